/*
 * Counts activities that are started but not yet stopped, using the lifecycle callbacks that init
 * registers on the application, so isBackground can tell whether any screen of the app is visible.
 * get returns null until init has run, and AndromedaApplication.onCreate calls init.
 */
package com.lorriza.funart2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the lifecycle of the app's activities. The app is in the background when none of its
 * activities is started (visible).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
	static private Foreground instance;

	/**
	 * When one screen opens another, the new one starts before the old one stops, so the count
	 * goes 1, 2, 1 and never touches zero in between.
	 */
	private int nStarted = 0;

	static public void init(Application application) {
		instance = new Foreground();
		application.registerActivityLifecycleCallbacks(instance);
	}

	static public Foreground get() {
		return instance;
	}

	public boolean isBackground() {
		return nStarted == 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		nStarted++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		nStarted--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
