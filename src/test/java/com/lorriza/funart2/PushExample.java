/*
 * Sets up one push from system properties and prints each effect it can observe. It writes any
 * given settings to the FUNART2672 preferences, optionally plants a token, and places the app with
 * PushHost.standAt. It then builds the push data from whichever of type, message, ct and aid are
 * set. After the push it reports the notification, every started activity (rendering PopupNoti to
 * read its text), the latest toast, badge broadcasts, vibration, the refresh flags and the final
 * preferences.
 */
package com.lorriza.funart2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * The start: delivers one push to the app, as FCM would, and prints what the app did. Not part of
 * the test suite; the README's command runs it, with the push and the state it meets given as
 * -D settings (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	@Test
	public void deliver() throws Exception {
		AndromedaApplication app = PushHost.app();
		SharedPreferences.Editor ed = PushHost.prefs().edit();
		// Only properties that are set get written. Boolean.parseBoolean writes false for anything
		// but "true", in any case.
		for(String strKey : new String[] {"bGetPush", "bTimePush", "bPopupAlarm"})
		{
			if(System.getProperty(strKey) != null)
				ed.putBoolean(strKey, Boolean.parseBoolean(System.getProperty(strKey)));
		}
		for(String strKey : new String[] {"alarmstart", "alarmend"})
		{
			if(System.getProperty(strKey) != null)
				ed.putString(strKey, System.getProperty(strKey));
		}
		if(System.getProperty("iLevel") != null)
			ed.putInt("iLevel", Integer.parseInt(System.getProperty("iLevel")));
		ed.commit();
		if(System.getProperty("token") != null)
			PushHost.plantToken(System.getProperty("token"));
		PushHost.standAt(System.getProperty("app", "none"));
		// standAt's own activity starts would otherwise be printed below as if the push had made
		// them.
		shadowOf(app).clearNextStartedActivities();

		// Compacts the given pairs to the front in place. With only type and ct set, the array
		// begins type, T, ct, C and nGiven is 4. Writes never overtake reads, because nGiven never
		// exceeds i.
		String[] data = {"type", null, "message", null, "ct", null, "aid", null};
		int nGiven = 0;
		for(int i = 0; i < data.length; i += 2)
		{
			if(System.getProperty(data[i]) != null)
			{
				data[nGiven++] = data[i];
				data[nGiven++] = System.getProperty(data[i]);
			}
		}
		// Records the threads alive before the push, so awaitUnregister can spot one the push
		// starts.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		System.out.println("push " + Arrays.toString(Arrays.copyOf(data, nGiven)) + " meets the app: " + System.getProperty("app", "none"));
		PushHost.push(Arrays.copyOf(data, nGiven));
		String strType = System.getProperty("type", "");
		// These are the two types that UnregisterTest shows sending a delete request.
		if(strType.equals("10000") || strType.equals("99"))
			System.out.println(awaitUnregister(before) ? "unregister: the delete request was sent and answered"
				: "unregister: no delete request in 15 s (no token?)");

		Notification notification = PushHost.notification();
		if(notification == null)
			System.out.println("notification: none");
		else
		{
			Intent tap = PushHost.tapIntent(notification);
			System.out.println("notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
				+ (tap == null ? "nothing" : describe(tap)));
		}
		Intent started;
		// Each getNextStartedActivity call removes one intent, so the loop prints every start in
		// order.
		while((started = shadowOf(app).getNextStartedActivity()) != null)
		{
			System.out.println("activity started: " + describe(started));
			if(started.getComponent().getClassName().equals(PopupNoti.class.getName()))
			{
				PopupNoti popup = Robolectric.buildActivity(PopupNoti.class, started).setup().get();
				TextView tvMessage = (TextView)((ViewGroup)popup.findViewById(android.R.id.content)).getChildAt(0);
				System.out.println("popup shows: \"" + tvMessage.getText() + "\"");
			}
		}
		// Runs pending main-looper work so that anything posted there has happened before the
		// toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		if(ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
		for(Intent broadcast : shadowOf(app).getBroadcastIntents())
		{
			if("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction()))
				System.out.println("badge: count " + broadcast.getIntExtra("badge_count", -1) + ", class "
					+ broadcast.getStringExtra("badge_count_class_name"));
		}
		Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		if(shadowOf(vibrator).getPattern() != null)
			System.out.println("vibration: " + Arrays.toString(shadowOf(vibrator).getPattern()));
		System.out.println("refresh flags: bRefresh=" + app.bRefresh + " bRefreshBulletin=" + app.bRefreshBulletin
			+ " bRefreshBulletinToAll=" + app.bRefreshBulletinToAll + " bRefreshQna=" + app.bRefreshQna);
		// The TreeMap sorts preference keys for a stable printout.
		System.out.println("FUNART2672: " + new TreeMap<String, Object>(PushHost.prefs().getAll()));
	}

	static private String describe(Intent intent) {
		// Class name relative to the package, then the extras sorted by key with uppercase keys
		// first, such as {Refresh=true, aid=9, bFromPush=true, ct=7}.
		StringBuilder sb = new StringBuilder(intent.getComponent().getShortClassName());
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			TreeMap<String, Object> map = new TreeMap<String, Object>();
			for(String strKey : extras.keySet())
				map.put(strKey, extras.get(strKey));
			sb.append(' ').append(map);
		}
		return sb.toString();
	}

	/**
	 * Idles the main looper, where Firebase hands over the token, until the thread that
	 * Unregister starts for the delete request has come and gone; false when none came in 15 s.
	 */
	static private boolean awaitUnregister(Set<Thread> before) throws InterruptedException {
		// Polls every 50 ms; counting the join below, the whole wait can reach 30 s.
		long lEnd = System.currentTimeMillis() + 15000;
		while(System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for(Thread thread : Thread.getAllStackTraces().keySet())
			{
				// A thread that is new since the push and carries Thread's default Thread-N name
				// is taken as the request thread.
				if(!before.contains(thread) && thread.getName().startsWith("Thread-"))
				{
					thread.join(15000);
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}
}
