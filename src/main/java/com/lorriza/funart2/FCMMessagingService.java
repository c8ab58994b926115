/*
 * Receives Firebase push messages and turns each one into launcher badge counts, notifications,
 * direct activity starts, toasts or popups, depending on its "type" field and on user settings.
 * onMessageReceived first applies the preference gates, which are a push on/off switch and an
 * optional daily time window, all read from the "FUNART2672" preferences file. For types 0, 1, 2,
 * 4 and 6 it needs a stored level of 2 or 5. It then raises a per-type counter, rebroadcasts the
 * badge total, and picks a route code from the running tasks and the Foreground state for
 * handleMessage to act on. Types 50 and 60 build their alerts inline. Types 10000 and 99 call
 * Unregister, and 99 also wipes the preferences file. Every notification uses the same ID and,
 * from Android O on, the same channel.
 */
package com.lorriza.funart2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorriza.funart2.activity.Intro;
import com.lorriza.funart2.activity.MainListTab;
import com.lorriza.funart2.activity.MainTab;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
	/**
	 * Every notify call in this class passes this ID, so a new notification replaces the one
	 * already shown instead of stacking beside it.
	 */
	final static public int NEW_MESSAGE = 10672;
	/**
	 * Only a type-6 message sets this, and nothing in this class resets it. Once such a push
	 * arrives, this service instance reports true to ShowPopup for every later popup it builds.
	 */
	boolean bFeedbackRe = false;
	
	private String title;
	private String msg;

	/**
	 * Runs once per incoming push, with the gates in a fixed order: it parses the type, snapshots
	 * the running tasks, returns if push is switched off, returns if the time window excludes now,
	 * and only then dispatches on the type. The level check happens inside each case that needs
	 * it.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// The fallback 3000 matches no case below, so a push with a missing or non-numeric "type"
		// passes the gates and then does nothing. For example, if the key is absent, get returns
		// null, parseInt throws, and the catch sets 3000.
		int nType = 3000;
		try
		{
			nType = Integer.parseInt(remoteMessage.getData().get("type"));
		}
		catch(Exception e)
		{
			nType = 3000;
		}
		Context context = this.getApplication().getApplicationContext();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The task list is taken once, before any gate, and every routing loop below walks this
		// same snapshot in the order ActivityManager returns it, most recent first.
		List<ActivityManager.RunningTaskInfo> rs = am.getRunningTasks(Integer.MAX_VALUE);

		// All state kept here lives in this one file: the counters NEW_TYPE_0, NEW_TYPE_1,
		// NEW_TYPE_2, NEW_TYPE_4, NEW_QNA and NEW_REPLY, and the settings iLevel, bGetPush,
		// bTimePush, alarmstart, alarmend and bPopupAlarm. Route 99 clears all of it.
		SharedPreferences pref = getSharedPreferences("FUNART2672", Context.MODE_PRIVATE);
		// A missing iLevel reads as 0, which fails every "level 2 or 5" test. Types 0, 1, 2, 4, 6
		// and 99 are therefore dropped until a level is stored, while types 50, 60 and 10000
		// ignore the level.
		int nLevel = pref.getInt("iLevel", 0);
		// Push defaults to on. Only an explicit false stops messages, and then it stops every
		// type, including the unregister types 10000 and 99.
		if(pref.getBoolean("bGetPush", true) == false)
			return;
		
		boolean bAlarm = pref.getBoolean("bTimePush", false);
		if(bAlarm) {
			Calendar cal = Calendar.getInstance();
			int nHour = cal.get(Calendar.HOUR_OF_DAY);
			int nMin = cal.get(Calendar.MINUTE);
			String strTime = pref.getString("alarmstart", "9:00");
			// Each stored time must have the form hours:minutes. A value without a colon leaves
			// strTemp with one element, so reading strTemp[1] throws.
			String[] strTemp = strTime.split(":");
			int nAlarmstart = Integer.parseInt(strTemp[0]) * 100 + Integer.parseInt(strTemp[1]);
			strTime = pref.getString("alarmend", "19:00");
			strTemp = strTime.split(":");
			int nAlarmend = Integer.parseInt(strTemp[0]) * 100 + Integer.parseInt(strTemp[1]);
			
			// Times are packed as hour*100+minute so they compare as plain integers. With the
			// defaults "9:00" and "19:00", the window is 900 to 1900 inclusive. At 18:45 nNow is
			// 1845 and the message goes on; at 19:01 nNow is 1901 and the method returns. A window
			// such as 22:00 to 6:00 gives start 2200 and end 600, and no time passes both tests.
			int nNow = nHour * 100 + nMin;
			if((nNow < nAlarmstart) || (nNow > nAlarmend))
				return;
		}

		// The one editor is shared by every case. Each counting branch commits before it calls a
		// badge method, because those methods reread the counters from preferences and must see
		// this message's increment.
		SharedPreferences.Editor ed = pref.edit();

		// These three payload values go unchanged into every route. ct and aid become intent
		// extras, and message becomes the notification or toast text. Each is null when its key is
		// absent.
		String strMsg = remoteMessage.getData().get("message");
		String strCt = remoteMessage.getData().get("ct");
		String strAid = remoteMessage.getData().get("aid");
		// For types 0, 1, 2 and 4, the code handed to handleMessage is ten times the type plus a
		// route digit, and type 6 reuses type 0's codes. The digit is 1 when no task has this
		// app's base activity, and 2 when one does but Foreground reports background. It is 3 in
		// the foreground with MainListTab on top of that task, and 5 in the foreground with any
		// other activity on top. For example, a type-2 push while MainListTab is showing gives 23.
		switch(nType)
		{
		case 0:
			if((nLevel == 2) || (nLevel == 5))
			{
				int nParMsgCount0 = pref.getInt("NEW_TYPE_0", 0);
				// Type 6 adds to this same key, so type-0 and type-6 pushes show as one count in
				// the badge.
				ed.putInt("NEW_TYPE_0", nParMsgCount0+1);
				ed.commit();
				
				// This must run after the commit so the sum includes this message. For example,
				// counters of 2, 1, 0, 0 before a type-0 push become 3, 1, 0, 0, and the badge is
				// sent as 4.
				setParBadge(context, pref);

				boolean bSame = false;
				Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
				while(it.hasNext()) {
					ActivityManager.RunningTaskInfo ar = it.next();
					// The first task whose base activity belongs to this package decides the
					// route. The break below makes sure only one handleMessage call happens for
					// each incoming message. If no task matches, the app is not running, and route
					// 1 posts a notification that opens Intro.
					if (ar.baseActivity.getClassName().startsWith(context.getPackageName())) {
						bSame = true;

						// Foreground is consulted only after a matching task is found. The task
						// list alone tells whether the app is running at all, and this call
						// chooses between posting a notification and acting on the visible screen.
						if (Foreground.get().isBackground()) {
							handleMessage(2, strCt, strAid, strMsg);
						} else {
							// This is a prefix test, so any class in that package whose name
							// starts with MainListTab also takes route 3.
							if (ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
								handleMessage(3, strCt, strAid, strMsg);
							}else
								handleMessage(5, strCt, strAid, strMsg);
						}
						break;
					}
				}

				// Reached when the whole snapshot held no task of this package, or when the
				// snapshot was empty.
				if(!bSame)
					handleMessage(1, strCt, strAid, strMsg);
			}
			break;
		// Type 1 follows type 0's structure but counts under NEW_TYPE_1 and routes through codes
		// 11, 12, 13 and 15. The intents for those codes carry bTabBulletin.
		case 1:
			if((nLevel == 2)||(nLevel == 5))
			{
				int nParMsgCount1 = pref.getInt("NEW_TYPE_1", 0);
				ed.putInt("NEW_TYPE_1", nParMsgCount1+1);
				ed.commit();
				
				setParBadge(context, pref);

				boolean bSame = false;
				Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
				while(it.hasNext())
				{
					ActivityManager.RunningTaskInfo ar = it.next();
					if(ar.baseActivity.getClassName().startsWith(context.getPackageName()))
					{
						bSame = true;

						if (Foreground.get().isBackground()) {
							handleMessage(12, strCt, strAid, strMsg);
						} else {
							if (ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab"))
								handleMessage(13, strCt, strAid, strMsg);
							else
								handleMessage(15, strCt, strAid, strMsg);
						}
						break;
					}
				}

				if(!bSame)
				{
					handleMessage(11, strCt, strAid, strMsg);
				}
			}
			break;
		// Type 2 counts under NEW_TYPE_2 and routes through codes 21 to 25. The intents for those
		// codes carry both bTabBulletin and ToALL.
		case 2:
			if((nLevel == 2) || (nLevel == 5)) {
				int nParMsgCount2 = pref.getInt("NEW_TYPE_2", 0);
				ed.putInt("NEW_TYPE_2", nParMsgCount2 + 1);
				ed.commit();

				setParBadge(context, pref);

				boolean bSame = false;
				Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
				while (it.hasNext()) {
					ActivityManager.RunningTaskInfo ar = it.next();
					if (ar.baseActivity.getClassName().startsWith(context.getPackageName())) {
						bSame = true;

						if (Foreground.get().isBackground()) {
							handleMessage(22, strCt, strAid, strMsg);
						} else {
							if (ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab"))
								handleMessage(23, strCt, strAid, strMsg);
							else
								handleMessage(25, strCt, strAid, strMsg);
						}
						break;
					}
				}

				if(!bSame)
				{
					handleMessage(21, strCt, strAid, strMsg);
				}
			}
			break;
		// Type 4 counts under NEW_TYPE_4 and routes through codes 41 to 45. The intents for those
		// codes carry bQna. Type 3 has no case here, so it is ignored like an unparsable type.
		case 4:
			if((nLevel == 2)||(nLevel == 5))
			{
				int nParMsgCount4 = pref.getInt("NEW_TYPE_4", 0);
				ed.putInt("NEW_TYPE_4", nParMsgCount4+1);
				ed.commit();
				
				setParBadge(context, pref);

				boolean bSame = false;
				Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
				while(it.hasNext())
				{
					ActivityManager.RunningTaskInfo ar = it.next();
					if(ar.baseActivity.getClassName().startsWith(context.getPackageName()))
					{
						bSame = true;

						if (Foreground.get().isBackground()) {
							handleMessage(42, strCt, strAid, strMsg);
						} else {
							if (ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab"))
								handleMessage(43, strCt, strAid, strMsg);
							else
								handleMessage(45, strCt, strAid, strMsg);
						}
						break;
					}
				}

				if(!bSame)
				{
					handleMessage(41, strCt, strAid, strMsg);
				}
			}
			break;
		case 6:
			// The flag is set before the level test, so it stays true for this service instance
			// even when the level test then skips the message.
			bFeedbackRe = true;
			if((nLevel == 2)||(nLevel == 5))
			{
				// Apart from the flag, type 6 behaves exactly as type 0: same counter key, same
				// badge sum and same route codes.
				int nParMsgCount0 = pref.getInt("NEW_TYPE_0", 0);
				ed.putInt("NEW_TYPE_0", nParMsgCount0+1);
				ed.commit();
				
				setParBadge(context, pref);

				boolean bSame = false;
				Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
				while(it.hasNext()) {
					ActivityManager.RunningTaskInfo ar = it.next();
					if (ar.baseActivity.getClassName().startsWith(context.getPackageName())) {
						bSame = true;

						if (Foreground.get().isBackground()) {
							handleMessage(2, strCt, strAid, strMsg);
						} else {
							if (ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
								handleMessage(3, strCt, strAid, strMsg);
							}else
								handleMessage(5, strCt, strAid, strMsg);
						}
						break;
					}
				}
				if(!bSame)
					handleMessage(1, strCt, strAid, strMsg);
			}
			break;
		// Unregisters without any level check and without touching preferences, unlike route 99,
		// which clears the file first.
		case 10000:
			Unregister();
			break;
		case 50:
			boolean bPopup = pref.getBoolean("bPopupAlarm", true);

			// Type 50 does not check the level and has no routing. It always posts a notification
			// that opens Intro.
			Intent intent = new Intent(getApplicationContext(), Intro.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with no extras means this matches any live Intro PendingIntent from
			// route 1 and replaces its ct and aid extras with none. The notification it belongs to
			// is already being replaced, because both use the same notification ID.
			PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = null;
			// Below Android O, no channel is needed, so the builder without a channel ID is used.
			// From O on, the channel must exist before notify. Creating a channel whose ID already
			// exists does not add a second one, so repeating this for every message is harmless.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(strMsg)
						.setSmallIcon(R.drawable.icon)
						.setContentIntent(pIntent);
				notification = notificationBuilder.build();
			}
			else {
				NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(notificationChannel);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(strMsg)
						.setSmallIcon(R.drawable.icon)
						.setContentIntent(pIntent)
						.setPriority(Notification.PRIORITY_HIGH)
						.setAutoCancel(true);

				notification = notificationBuilder.build();
			}

			// These fields are set on the built object as well as through the builder. Auto-cancel
			// and the default sound therefore apply on every version. The pattern waits 200 ms,
			// vibrates 200 ms, pauses 600 ms, then vibrates 600 ms.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.vibrate = new long[]{200, 200, 600, 600};
			notificationManager.notify(NEW_MESSAGE, notification);
			break;
		case 60:
			int nSubType = 0;
			try
			{
				// For this type, "ct" is read as a numeric subtype rather than passed on as an
				// extra. A missing value makes parseInt throw, and the catch turns that into 0.
				nSubType = Integer.parseInt(remoteMessage.getData().get("ct"));
			}
			catch(Exception e)
			{
				nSubType = 0;
			}

			// For type 60, "ct" is read as a subtype. Values 0 and 1 add to NEW_QNA, and values 2
			// and 3 add to NEW_REPLY. A "ct" that fails to parse becomes 0 and so counts as QnA,
			// while any other number leaves both counters unchanged. In that last case the badge
			// and the alerts still fire.
			switch(nSubType){
			case 0:
			case 1:
				int nNewQna = pref.getInt("NEW_QNA", 0);
				ed.putInt("NEW_QNA", nNewQna + 1);
				break;
			case 2:
			case 3:
				int nNewReply = pref.getInt("NEW_REPLY", 0);
				ed.putInt("NEW_REPLY", nNewReply + 1);
				break;
			}

			// Written before setInstBadge so its reread counters include this message.
			ed.commit();

			// This sends the same broadcast action as setParBadge but sums only NEW_QNA and
			// NEW_REPLY. Until the next type 0, 1, 2, 4 or 6 push, the badge shows this sum alone.
			// For example, with NEW_QNA 1 and NEW_REPLY 2, the badge is 3 whatever the NEW_TYPE
			// counters hold.
			setInstBadge(context, pref);
			
			// when this app's task is the front-most one, only a toast is shown
			int nOtherTask = 0;
			Iterator<ActivityManager.RunningTaskInfo> it = rs.iterator();
			while(it.hasNext())
			{
				ActivityManager.RunningTaskInfo ar = it.next();
				// Tasks are counted until the first one of this package. If that task is first in
				// the snapshot, the toast path runs and returns. If other tasks come before it,
				// the break leaves nOtherTask above 0 and the alerts below follow. If no task
				// matches, the loop simply ends and the alerts also follow.
				if(!ar.baseActivity.getClassName().startsWith(context.getPackageName()))
				{
					nOtherTask++;
					continue;
				}
				if(nOtherTask == 0)
				{
					// With MainTab on top, the toast is followed by a restart of MainTab.
					// CLEAR_TOP with SINGLE_TOP hands the intent to the existing instance instead
					// of stacking a new one. NEW_TASK is required because the start comes from a
					// service.
					if(ar.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab"))
					{
						showMessage(context, strMsg);
						
						Intent intent2 = new Intent(this, MainTab.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						this.startActivity(intent2);
						return;
					}
					showMessage(context, strMsg);
					return;
				}
				break;
			}

			Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			long[] pattern = {200, 200, 600, 600};
			// A repeat index of -1 plays the pattern once. This direct vibration and the ringtone
			// below come on top of the sound and vibration settings carried by the notification
			// posted afterwards.
			vibe.vibrate(pattern, -1);
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), uri);

			// getRingtone returns null when the default notification URI can't be resolved, so the
			// sound is skipped rather than throwing.
			if(rt!= null)
				rt.play();
			
			boolean bPopupInst = pref.getBoolean("bPopupAlarm", true);
			// The type-60 popup carries what=60 and the message text, but no ct, aid or
			// bFeedbackRe. It is started from the application context, which needs NEW_TASK.
			if(bPopupInst){
				Intent transIntent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				transIntent.putExtra("what", 60);
				transIntent.putExtra("message", strMsg);
				getApplicationContext().startActivity(transIntent);					
			}
			
			// The closing notification opens Intro with no extras, built the same way as for type
			// 50.
			Intent intent3 = new Intent(getApplicationContext(), Intro.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, intent3, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager2 = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification2 = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				NotificationCompat.Builder notificationBuilder2 = new NotificationCompat.Builder(getApplicationContext())
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(strMsg)
						.setSmallIcon(R.drawable.icon)
						.setContentIntent(pIntent2);
				notification2 = notificationBuilder2.build();
			}
			else{
				NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
				notificationManager2.createNotificationChannel(notificationChannel);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(strMsg)
						.setSmallIcon(R.drawable.icon)
						.setContentIntent(pIntent2)
						.setPriority(Notification.PRIORITY_HIGH)
						.setAutoCancel(true);

				notification2 = notificationBuilder.build();
			}
			
			notification2.flags |= Notification.FLAG_AUTO_CANCEL;
			notification2.defaults |= Notification.DEFAULT_SOUND;
			notification2.vibrate = new long[]{200, 200, 600, 600};
			notificationManager2.notify(NEW_MESSAGE, notification2);
			break;
		case 99:
			// Route 99 leaves the counters and badge untouched because the wipe in handleMessage
			// removes them anyway.
			if((nLevel == 2) || (nLevel == 5))
			{
				handleMessage(99, strCt, strAid, strMsg);
			}
			break;
		}
	}
	
	/**
	 * The Runnable is executed inline by run(), on the caller's thread. It only packs the text and
	 * context into a Hashtable and posts them to the static handler, and the toast appears on that
	 * handler's looper thread. Hashtable rejects null values, so a push without "message" makes
	 * put throw here.
	 */
	public void showMessage(Context context, final String message)
	{
		Runnable r = new Runnable() {
			public void run() {
				Map<String, Object> objs = new Hashtable<String, Object>();
				Message msg = new Message();
				msg.what = 0;

				objs.put("message", message);
				objs.put("context", context);
				msg.obj = objs;
				handler.sendMessage(msg);
			}
		};
		r.run();
	}

	/**
	 * A Handler built without a looper argument binds to the looper of the thread that initialises
	 * this class, and being static it is shared by every instance. handleSendMessage ignores
	 * msg.what and expects obj to be the Hashtable that showMessage builds.
	 */
	static private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			this.handleSendMessage(msg);
		}
		
		private void handleSendMessage(Message msg) {
			Map<String, Object> objs = (Hashtable<String, Object>)msg.obj;
			String message = (String)objs.get("message");
			Context context = (Context)objs.get("context");

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Queries every activity that answers MAIN with LAUNCHER and returns the first whose package
	 * equals this app's, ignoring case. It returns null when none matches, and both badge methods
	 * then send nothing.
	 */
	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}
	
	/**
	 * The badge sum covers the four type counters and leaves out NEW_QNA and NEW_REPLY. The intent
	 * uses the BADGE_COUNT_UPDATE action with package, class and count extras, for launchers that
	 * listen for it. Any exception from sending is swallowed, so a badge failure never stops the
	 * notification that follows.
	 */
	public void setParBadge(Context context, SharedPreferences pref) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) return;
		int nBadgeCount = pref.getInt("NEW_TYPE_0", 0)+ pref.getInt("NEW_TYPE_1", 0)+ pref.getInt("NEW_TYPE_2", 0)+ pref.getInt("NEW_TYPE_4", 0);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		intent.putExtra("badge_count", nBadgeCount);

		try {
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * This mirrors setParBadge but sums only NEW_QNA and NEW_REPLY. It is called only from type
	 * 60.
	 */
	public void setInstBadge(Context context, SharedPreferences pref) {
		String launcherClassName = getLauncherClassName(context);
		if (launcherClassName == null) return;
		int nBadgeCount = pref.getInt("NEW_QNA", 0)+ pref.getInt("NEW_REPLY", 0);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		intent.putExtra("badge_count", nBadgeCount);

		try {
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the popup preference and returns early when popups are off. Otherwise it starts
	 * PopupNoti with an intent that carries what, ct, aid and the current bFeedbackRe flag.
	 */
	public void ShowPopup(int what, String strct, String straid){
		SharedPreferences pref = getSharedPreferences("FUNART2672", Context.MODE_PRIVATE);
		boolean bPopup = pref.getBoolean("bPopupAlarm", true);
		
		if(bPopup == false)
			return;
		// Started from the application context, so NEW_TASK is required for the start to succeed.
		Intent transIntent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		transIntent.putExtra("what", what);
		transIntent.putExtra("ct", strct);
		transIntent.putExtra("aid", straid);
		transIntent.putExtra("bFeedbackRe", bFeedbackRe);
		getApplicationContext().startActivity(transIntent);
	}
	
	/**
	 * The tens digit picks the content and the units digit picks the action. Route 1 posts a
	 * notification that opens Intro. Route 2 sets a refresh flag on the application and posts a
	 * notification that opens MainListTab. Route 3 starts MainListTab at once with no
	 * notification. Route 5 posts a notification with no tap action, then sets the refresh flag.
	 * The flag is bRefresh for 0x, bRefreshBulletin for 1x, bRefreshBulletinToAll for 2x and
	 * bRefreshQna for 4x. The text suffix is popup1 to popup4 in the same order. Codes not listed
	 * do nothing.
	 */
	private void handleMessage(int what, String strCt, String strAid, String strMessage) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	    switch (what) {
	        case 99:
	        	SharedPreferences pref = getSharedPreferences("FUNART2672", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor ed = pref.edit();

	    		// This removes every key, including bGetPush and iLevel. Afterwards the level
	    		// reads as 0, so level-gated types are dropped until a level is stored again.
	    		ed.clear();
	    		ed.commit();
	        
	    		Unregister();
	    		break;
	        case 1:
	    	{
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
				// Request code 0 hands back a still-live earlier PendingIntent for the same target;
				// FLAG_UPDATE_CURRENT replaces its extras with this push's ct and aid.
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
				else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);

					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	    	}
	        case 2:
	        {
	    		((AndromedaApplication)getApplication()).bRefresh = true;

	    		Intent intent = new Intent(getApplicationContext(), MainListTab.class);
				// If MainListTab already exists in the task, CLEAR_TOP with SINGLE_TOP finishes
				// the activities above it and delivers this intent to that instance instead of
				// creating another.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("Refresh", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

	    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 3:
	        {
	    		Intent intent = new Intent(this, MainListTab.class);
				// Route 3 acts immediately instead of notifying. A service context has no task of
				// its own, so NEW_TASK is needed. With CLEAR_TOP and SINGLE_TOP, the MainListTab
				// already on top receives the intent as a new intent carrying Refresh, ct and aid.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		intent.putExtra("Refresh", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

				this.startActivity(intent);
				break;
	        }
	        case 5:
	        {
				Notification notification = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(null);
					notification = notificationBuilder.build();
				}
				else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup1))
							.setSmallIcon(R.drawable.icon)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);

					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);

				((AndromedaApplication)getApplication()).bRefresh = true;
				break;
	        }
	        case 11:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// bTabBulletin is the extra that separates type-1 intents from type-0 intents,
				// which otherwise carry the same keys.
				intent.putExtra("bTabBulletin", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 12:
	        {
	    		((AndromedaApplication)getApplication()).bRefreshBulletin = true;

	    		Intent intent = new Intent(getApplicationContext(), MainListTab.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("bTabBulletin", true);
	    		
	    		intent.putExtra("Refresh", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
	    		
	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}
	    		
	    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 13:
	        {
	    		Intent intent = new Intent(this, MainListTab.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("Refresh", true);
	    		intent.putExtra("bTabBulletin", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

				this.startActivity(intent);
				break;
	        }
	        case 15:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bTabBulletin", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
				else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup2))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);

				((AndromedaApplication)getApplication()).bRefreshBulletin = true;
				break;
	        }
	        case 21:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bTabBulletin", true);
				// ToALL, together with bTabBulletin, marks type-2 intents. Type 1 sends
				// bTabBulletin alone.
				intent.putExtra("ToALL", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);

					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 22:
	        {
	    		((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;

	    		Intent intent = new Intent(getApplicationContext(), MainListTab.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("bTabBulletin", true);
	    		intent.putExtra("ToALL", true);
	    		
	    		intent.putExtra("Refresh", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 23:
	        {
	    		Intent intent = new Intent(this, MainListTab.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("Refresh", true);
	    		intent.putExtra("bTabBulletin", true);
				intent.putExtra("ToALL", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

				this.startActivity(intent);
				break;
	        }
	        case 25:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bTabBulletin", true);
				intent.putExtra("ToALL", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
				else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup3))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);

				((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
				break;
	        }
	        case 41:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// bQna marks type-4 intents in place of the bulletin extras.
				intent.putExtra("bQna", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 42:
	        {
	    		((AndromedaApplication)getApplication()).bRefreshQna = true;

	    		Intent intent = new Intent(getApplicationContext(), MainListTab.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("bQna", true);
	    		
	    		intent.putExtra("Refresh", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	    		Notification notification = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
	    		else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);
				break;
	        }
	        case 43:
	        {
	    		Intent intent = new Intent(this, MainListTab.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		
	    		intent.putExtra("Refresh", true);
	    		intent.putExtra("bQna", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);

				this.startActivity(intent);
				break;
	        }
	        case 45:
	        {
	    		Intent intent = new Intent(getApplicationContext(), Intro.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bQna", true);
				intent.putExtra("bFromPush", true);
				intent.putExtra("ct", strCt);
				intent.putExtra("aid", strAid);
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = null;
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent);
					notification = notificationBuilder.build();
				}
				else{
					NotificationChannel notificationChannel = new NotificationChannel("FUNART2672", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(notificationChannel);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId())
							.setContentTitle(getResources().getString(R.string.app_name))
							.setContentText(strMessage + getResources().getString(R.string.popup4))
							.setSmallIcon(R.drawable.icon)
							.setContentIntent(pIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.setAutoCancel(true);
					notification = notificationBuilder.build();
				}

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.vibrate = new long[]{200, 200, 600, 600};
				notificationManager.notify(NEW_MESSAGE, notification);

				((AndromedaApplication)getApplication()).bRefreshQna = true;
				break;
	        }
	    }
	}
	
	/**
	 * Static and asynchronous: it returns at once, and the token is fetched through a Firebase
	 * task. No failure listener is attached, so if the token can't be fetched nothing happens. It
	 * is called from type 10000 and from route 99.
	 */
	static public void Unregister() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String regId = instanceIdResult.getToken();
				
			// An empty token is skipped, so no delete request goes out for it.
			if(!"".equals(regId))
			{
				// The delete call runs on a new thread started from the success listener, so the
				// listener itself returns immediately.
				Thread th = new Thread(new Runnable() {
					public void run() {
						String encoded = regId;
						try
						{
							// The token is URL-encoded before use; for example, a ':' becomes
							// "%3A". Java always supports UTF-8, so the catch does not run, and
							// encoded keeps the encoded form.
							encoded = URLEncoder.encode(encoded, "UTF-8");
						}
						catch(UnsupportedEncodingException e)
						{
						}

						String strServer = "http://push-db.example";
						// The server base and the encoded token are handed to
						// DBHandler.DeletePushItem on this worker thread. Any result or failure
						// from that call is not checked here.
						DBHandler.DeletePushItem(strServer, encoded);
					}
				});
				th.start();
			}
			}
		});
	}

}
