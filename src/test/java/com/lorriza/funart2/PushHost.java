package com.lorriza.funart2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.lorriza.funart2.activity.Intro;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's and FCM's part around the app for the tests and PushExample: where the app
 * stands when a push comes, the push itself, and the token that FCM issued.
 */
final class PushHost {
	static AndromedaApplication app() {
		// The cast fails if the manifest's application class is not AndromedaApplication.
		return (AndromedaApplication)RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The settings file that holds the app's switches and counts.
		return app().getSharedPreferences("FUNART2672", Context.MODE_PRIVATE);
	}

	/**
	 * Puts the app where a push meets it: "none" (not running), "background" (Intro started and
	 * stopped, another app's task in front), or the simple name of the activity on top
	 * (Intro, MainListTab, MainTab), started for real in the app's task.
	 */
	static void standAt(String strState) throws ClassNotFoundException {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if(!"none".equals(strState))
		{
			boolean bBackground = "background".equals(strState);
			// Throws for a name that is not a class of the activity package or not an Activity.
			Class<? extends Activity> top = bBackground ? Intro.class
				: Class.forName(Intro.class.getPackage().getName() + "." + strState).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(top).setup();
			if(bBackground)
			{
				// Stopping brings Foreground's count back to zero, so the app reads as being in
				// the background.
				controller.pause().stop();
				ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
				// Running tasks are listed front first, so the launcher's task is in front.
				tasks.add(task(launcher, launcher));
			}
			// The app's task is rooted at Intro, with the chosen activity on top.
			tasks.add(task(new ComponentName(app(), Intro.class), new ComponentName(app(), top)));
		}
		ActivityManager am = (ActivityManager)app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(tasks);
	}

	static private ActivityManager.RunningTaskInfo task(ComponentName base, ComponentName top) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.baseActivity = base;
		info.topActivity = top;
		return info;
	}

	/** Hands a push with these data fields (key, value, ...) to the service, as FCM does. */
	static FCMMessagingService push(String... data) {
		// A new service for each push, so no service field carries over between pushes. Anything
		// that persists lives in the prefs or the app object.
		FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
		RemoteMessage.Builder builder = new RemoteMessage.Builder("x@gcm.googleapis.com");
		// A trailing key without a value is dropped.
		for(int i = 0; i + 1 < data.length; i += 2)
			builder.addData(data[i], data[i + 1]);
		service.onMessageReceived(builder.build());
		// Runs what the service posted to the main looper before the caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only id NEW_MESSAGE is read, and a later post under the same id replaces the earlier
		// one.
		return shadowOf(nm).getNotification(FCMMessagingService.NEW_MESSAGE);
	}

	/** What tapping the notification opens, or null when it opens nothing. */
	static Intent tapIntent(Notification notification) {
		return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * Leaves the push token where firebase-iid keeps what FCM issued, and a registered
	 * installation, so that FirebaseInstanceId answers offline.
	 */
	static void plantToken(String strToken) throws IOException {
		Context context = app();
		String strSender = context.getString(R.string.gcm_defaultSenderId);
		long lNow = System.currentTimeMillis();
		context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
			.putString("|T|" + strSender + "|*", "{\"token\":\"" + strToken + "\",\"appVersion\":\"0\",\"timestamp\":" + lNow + "}")
			.commit();
		new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
		String strKey = FirebaseApp.getInstance().getPersistenceKey();
		FileWriter writer = new FileWriter(new File(context.getFilesDir(), "PersistedInstallation." + strKey + ".json"));
		// ExpiresInSecs 604800 is 7 days from the creation time, lNow / 1000 in seconds.
		writer.write("{\"Fid\":\"fid-of-this-install\",\"Status\":3,\"AuthToken\":\"auth\",\"RefreshToken\":\"refresh\","
			+ "\"TokenCreationEpochInSecs\":" + lNow / 1000 + ",\"ExpiresInSecs\":604800}");
		writer.close();
	}
}
