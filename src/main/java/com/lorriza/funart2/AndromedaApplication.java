package com.lorriza.funart2;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class AndromedaApplication extends Application {
	/**
	 * Refresh flags that FCMMessagingService sets when a push arrives while the app runs. Each
	 * screen reads its own flag to reload its list.
	 */
	public boolean bRefresh = false;
	public boolean bRefreshBulletin = false;
	public boolean bRefreshBulletinToAll = false;
	public boolean bRefreshQna = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs before any activity starts, so Foreground counts every started activity and
		// Foreground.get() is set from then on.
		Foreground.init(this);
		// FirebaseInitProvider does this on a device before onCreate, and then this call returns
		// the app it made.
		FirebaseApp.initializeApp(this);
	}
}
