package com.lorriza.funart2.activity;

import android.app.Activity;

/**
 * A screen of the larger app that a push opens. Its content is not part of this project.
 */
public class MainTab extends Activity {
}
