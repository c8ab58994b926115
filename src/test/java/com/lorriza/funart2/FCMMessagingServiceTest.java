/*
 * Drives FCMMessagingService through PushHost, one push per call, from a chosen app state, and
 * checks what each push leaves behind: counters in the FUNART2672 preferences, the NEW_MESSAGE
 * notification and what tapping it opens, started activities, badge broadcasts, toasts, vibration
 * and the refresh flags on AndromedaApplication. Robolectric builds a fresh application for each
 * test, so the settings a test writes first hold only for that test.
 */
package com.lorriza.funart2;

import static com.lorriza.funart2.PushHost.app;
import static com.lorriza.funart2.PushHost.notification;
import static com.lorriza.funart2.PushHost.prefs;
import static com.lorriza.funart2.PushHost.push;
import static com.lorriza.funart2.PushHost.standAt;
import static com.lorriza.funart2.PushHost.tapIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriza.funart2.activity.Intro;
import com.lorriza.funart2.activity.MainListTab;
import com.lorriza.funart2.activity.MainTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
	/**
	 * Reads a notification's body text, and throws NullPointerException when the notification has
	 * no text.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Checks that the intent targets the activity and carries each named extra as boolean true,
	 * along with ct "7" and aid "9", the values most pushes in these tests send.
	 */
	private static void assertOpens(Class<?> activity, Intent intent, String... extras) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		for(String strExtra : extras)
			assertTrue(strExtra, intent.getBooleanExtra(strExtra, false));
		assertEquals("7", intent.getStringExtra("ct"));
		assertEquals("9", intent.getStringExtra("aid"));
	}

	/**
	 * The last broadcast must be a badge update aimed at Intro; returns its count, or -1 when the
	 * count extra is absent.
	 */
	private static int lastBadge() {
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		Intent badge = broadcasts.get(broadcasts.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(Intro.class.getName(), badge.getStringExtra("badge_count_class_name"));
		return badge.getIntExtra("badge_count", -1);
	}

	@Test
	public void settingsGateDropsPushesWhenOffOrOutsideTheWindow() {
		// With bGetPush false, the push is dropped before any counter is written.
		prefs().edit().putInt("iLevel", 2).putBoolean("bGetPush", false).commit();
		push("type", "0", "message", "m");
		assertFalse(prefs().contains("NEW_TYPE_0"));

		// A window that ends before it starts holds no time of day.
		prefs().edit().putBoolean("bGetPush", true).putBoolean("bTimePush", true)
			.putString("alarmstart", "23:59").putString("alarmend", "0:00").commit();
		push("type", "0", "message", "m");
		assertFalse(prefs().contains("NEW_TYPE_0"));
		assertNull(notification());

		// A window from 0:00 to 23:59 covers every minute of the day, so this push gets through
		// whatever the clock reads.
		prefs().edit().putString("alarmstart", "0:00").putString("alarmend", "23:59").commit();
		push("type", "0", "message", "m");
		assertEquals(1, prefs().getInt("NEW_TYPE_0", 0));
		assertNotNull(notification());
	}

	@Test
	public void unknownTypesChangeNothing() {
		// iLevel is the only entry, so a size of 1 after both pushes shows that neither the
		// non-numeric type nor 3000 wrote anything.
		prefs().edit().putInt("iLevel", 2).commit();
		push("type", "abc", "message", "m");
		push("type", "3000", "message", "m");
		assertEquals(1, prefs().getAll().size());
		assertNull(notification());
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void messagePushWhileNotRunningOpensIntro() {
		// With no standAt call, no task is running. The planted counts are there for the badge
		// check below: 7 equals NEW_TYPE_0's 1 plus 1, 2 and 3.
		prefs().edit().putInt("iLevel", 3).putInt("NEW_TYPE_1", 1).putInt("NEW_TYPE_2", 2).putInt("NEW_TYPE_4", 3).commit();
		push("type", "0", "message", "m", "ct", "7", "aid", "9");
		assertFalse(prefs().contains("NEW_TYPE_0"));
		assertNull(notification());

		prefs().edit().putInt("iLevel", 2).commit();
		push("type", "0", "message", "m", "ct", "7", "aid", "9");
		assertEquals(1, prefs().getInt("NEW_TYPE_0", 0));
		assertEquals(7, lastBadge());
		// The text is the message with popup1 appended. Types 1, 2 and 4 below get popup2, popup3
		// and popup4.
		assertEquals("m" + app().getString(R.string.popup1), text(notification()));
		assertOpens(Intro.class, tapIntent(notification()), "bFromPush");

		// A later push's tap opens its own ct and aid, not the earlier one's.
		push("type", "0", "message", "m", "ct", "8", "aid", "10");
		assertEquals("8", tapIntent(notification()).getStringExtra("ct"));
		assertEquals("10", tapIntent(notification()).getStringExtra("aid"));
	}

	@Test
	public void messagePushInTheBackgroundOpensMainListTab() throws Exception {
		// Type 6 at iLevel 5 counts into NEW_TYPE_0, the same counter as type 0, and also sets
		// bFeedbackRe on the service.
		prefs().edit().putInt("iLevel", 5).commit();
		standAt("background");
		FCMMessagingService service = push("type", "6", "message", "m", "ct", "7", "aid", "9");
		assertTrue(service.bFeedbackRe);
		assertTrue(app().bRefresh);
		assertEquals(1, prefs().getInt("NEW_TYPE_0", 0));
		assertOpens(MainListTab.class, tapIntent(notification()), "Refresh", "bFromPush");
	}

	@Test
	public void messagePushOnMainListTabStartsItAgain() throws Exception {
		prefs().edit().putInt("iLevel", 2).commit();
		standAt("MainListTab");
		// Clearing drops the start that standAt itself made, so the next started activity can only
		// come from the push.
		shadowOf(app()).clearNextStartedActivities();
		push("type", "0", "message", "m", "ct", "7", "aid", "9");
		assertOpens(MainListTab.class, shadowOf(app()).getNextStartedActivity(), "Refresh", "bFromPush");
		assertNull(notification());
	}

	@Test
	public void messagePushOnAnotherScreenOpensNothing() throws Exception {
		prefs().edit().putInt("iLevel", 2).commit();
		standAt("Intro");
		push("type", "0", "message", "m");
		assertEquals("m" + app().getString(R.string.popup1), text(notification()));
		// On a screen other than MainListTab, the notification still shows but tapping it opens
		// nothing; bRefresh is set instead.
		assertNull(tapIntent(notification()));
		assertTrue(app().bRefresh);
	}

	@Test
	public void bulletinPushOnAnotherScreenOpensIntroOnBulletins() throws Exception {
		prefs().edit().putInt("iLevel", 2).commit();
		standAt("Intro");
		push("type", "1", "message", "m", "ct", "7", "aid", "9");
		assertEquals(1, prefs().getInt("NEW_TYPE_1", 0));
		assertEquals("m" + app().getString(R.string.popup2), text(notification()));
		assertOpens(Intro.class, tapIntent(notification()), "bTabBulletin", "bFromPush");
		assertTrue(app().bRefreshBulletin);
	}

	@Test
	public void bulletinToAllPushInTheBackgroundOpensMainListTab() throws Exception {
		prefs().edit().putInt("iLevel", 2).commit();
		standAt("background");
		push("type", "2", "message", "m", "ct", "7", "aid", "9");
		assertEquals(1, prefs().getInt("NEW_TYPE_2", 0));
		assertEquals("m" + app().getString(R.string.popup3), text(notification()));
		// A bulletin to all adds ToALL and Refresh to the bulletin tab extras and sets its own
		// refresh flag.
		assertOpens(MainListTab.class, tapIntent(notification()), "bTabBulletin", "ToALL", "Refresh", "bFromPush");
		assertTrue(app().bRefreshBulletinToAll);
	}

	@Test
	public void qnaPushOnAnotherScreenOpensIntroOnQna() throws Exception {
		prefs().edit().putInt("iLevel", 5).commit();
		standAt("Intro");
		push("type", "4", "message", "m", "ct", "7", "aid", "9");
		assertEquals(1, prefs().getInt("NEW_TYPE_4", 0));
		assertEquals("m" + app().getString(R.string.popup4), text(notification()));
		assertOpens(Intro.class, tapIntent(notification()), "bQna", "bFromPush");
		assertTrue(app().bRefreshQna);
	}

	@Test
	public void noticePushPostsItsMessageAtAnyLevel() {
		// No iLevel is set, so type 50 gets posted regardless of level. The title is app_name and
		// the text is the bare message, with no popup string appended.
		push("type", "50", "message", "notice");
		Notification notification = notification();
		assertEquals(app().getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("notice", text(notification));
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertEquals(Intro.class.getName(), tapIntent(notification).getComponent().getClassName());
	}

	@Test
	public void instructorPushCountsByCtAndOnlyToastsWhileTheAppIsInFront() throws Exception {
		standAt("Intro");
		shadowOf(app()).clearNextStartedActivities();
		push("type", "60", "message", "m", "ct", "1");
		push("type", "60", "message", "m", "ct", "3");
		push("type", "60", "message", "m", "ct", "x");
		push("type", "60", "message", "last", "ct", "7");
		// Of the four ct values, two count into NEW_QNA and one into NEW_REPLY, and the badge of 3
		// is their sum. While the app is in front, only the latest message is toasted; no
		// notification, start or vibration follows.
		assertEquals(2, prefs().getInt("NEW_QNA", 0));
		assertEquals(1, prefs().getInt("NEW_REPLY", 0));
		assertEquals(3, lastBadge());
		assertEquals("last", ShadowToast.getTextOfLatestToast());
		assertNull(notification());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void instructorPushOnMainTabStartsItAgain() throws Exception {
		standAt("MainTab");
		shadowOf(app()).clearNextStartedActivities();
		// With MainTab on top, the push toasts and also starts MainTab again.
		push("type", "60", "message", "m", "ct", "2");
		assertEquals("m", ShadowToast.getTextOfLatestToast());
		assertEquals(MainTab.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void instructorPushAlertsWhenTheAppIsNotInFront() throws Exception {
		standAt("background");
		// With bPopupAlarm false, no PopupNoti starts; the rest of the alert is checked after the
		// second push.
		prefs().edit().putBoolean("bPopupAlarm", false).commit();
		push("type", "60", "message", "m", "ct", "0");
		assertNull(shadowOf(app()).getNextStartedActivity());

		prefs().edit().putBoolean("bPopupAlarm", true).commit();
		push("type", "60", "message", "m", "ct", "0");
		Intent popup = shadowOf(app()).getNextStartedActivity();
		assertEquals(60, popup.getIntExtra("what", 0));
		// Builds the popup from the started intent to read its text; its only view is the TextView
		// set as content.
		PopupNoti popupNoti = Robolectric.buildActivity(PopupNoti.class, popup).setup().get();
		ViewGroup content = (ViewGroup)popupNoti.findViewById(android.R.id.content);
		assertEquals("m", ((TextView)content.getChildAt(0)).getText().toString());

		// Android vibration pattern: wait 200 ms, vibrate 200, wait 600, vibrate 600.
		assertArrayEquals(new long[] {200, 200, 600, 600}, shadowOf((Vibrator)app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals("m", text(notification()));
		assertEquals(Intro.class.getName(), tapIntent(notification()).getComponent().getClassName());
	}

	@Test
	public void showPopupStartsPopupNotiUnlessPopupsAreOff() {
		// This push only serves to obtain a created service to call ShowPopup on.
		FCMMessagingService service = push("type", "6");
		prefs().edit().putBoolean("bPopupAlarm", false).commit();
		service.ShowPopup(1, "7", "9");
		assertNull(shadowOf(app()).getNextStartedActivity());

		prefs().edit().putBoolean("bPopupAlarm", true).commit();
		service.ShowPopup(1, "7", "9");
		Intent popup = shadowOf(app()).getNextStartedActivity();
		// The popup intent carries the given ct and aid, sets bFeedbackRe, and holds the given
		// number as what.
		assertOpens(PopupNoti.class, popup, "bFeedbackRe");
		assertEquals(1, popup.getIntExtra("what", 0));
	}
}
