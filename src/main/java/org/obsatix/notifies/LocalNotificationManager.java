/*
 * Schedules notifications with AlarmManager, keeps a record of each in SharedPreferences, and
 * posts them when the alarm fires. notifyByAlarm packs a LocalNotification into a broadcast
 * intent's extras. LocalNotificationAlarmReceiver hands that intent to fireNotificationNew, which
 * posts a notification whose tap forwards the same extras to LocalNotificationIntentService. The
 * hashCode of the notification code is the shared key: the request code of both PendingIntents and
 * the notification id. This lets cancel rebuild a matching PendingIntent from the code alone, and
 * lets cancelAll find every code that persistNotification stored.
 */
package org.obsatix.notifies;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts local notifications and, on the alarm path, arms, records and cancels their alarms. The
 * static fields hold the last notification that was tapped.
 */
public class LocalNotificationManager {

	private static final String TAG = "HGLocalPush";

	/**
	 * Static, so shared by every instance for the life of the process; after
	 * LocalNotificationIntentService handles a tap, the tests find this true and the code set to
	 * the tapped one.
	 */
	public static boolean wasNotificationSelected = false;
	public static String selectedNotificationCode = null;
	public static byte[] selectedNotificationData = null;

	private Context mContext;

	public LocalNotificationManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Asks the package manager for this app's launcher intent and returns the class name of the
	 * activity it starts.
	 */
	public static String getLanuchActivityClassName(Context context)
	{
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return launchIntent.getComponent().getClassName();
	}

	/**
	 * Posts the notification that the intent's extras describe; a tap hands all of them to
	 * LocalNotificationIntentService.
	 */
	public void fireNotificationNew(Context context, Intent intent, String channelId)
	{
		// The code must be non-null: its hashCode keys both the tap PendingIntent and the
		// notification id.
		String code = intent.getStringExtra("com.hts.ams.notificationCodeKey");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent clickIntent = new Intent(context, LocalNotificationIntentService.class);
		// Copies every extra, including the action bytes and activity class name, so the service
		// sees all that the alarm carried.
		clickIntent.putExtras(intent);
		// FLAG_UPDATE_CURRENT puts this intent's extras into an existing PendingIntent with the
		// same code instead of leaving the stale ones.
		PendingIntent contentIntent = PendingIntent.getService(context, code.hashCode(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder;
		// Channels exist from API 26; creating one again with the same id each time adds no
		// duplicate.
		if (Build.VERSION.SDK_INT >= 26)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(PushHelper.getInstance().getDrawableId_NotificationIcon())
				.setContentTitle(intent.getStringExtra("NOTIF_TITLE"))
				.setContentText(intent.getStringExtra("NOTIF_BODY"))
				.setTicker(intent.getStringExtra("NOTIF_TICKER"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// An absent extra counts as false, so vibration happens only when asked for.
		if (intent.getBooleanExtra("NOTIF_VIBRATE", false))
		{
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		Log.d(TAG, "fireNotificationNew " + code + ": " + intent.getStringExtra("NOTIF_BODY"));
		// The code is the id, so a repeat replaces the notification it posted before.
		notificationManager.notify(code.hashCode(), builder.build());
	}

	/**
	 * Arms one alarm per code. repeatInterval is in seconds, and PushHelper.NOTICE_ONLY_ONCE
	 * selects a single shot; for example, 120 repeats every 120000 ms.
	 */
	public void notifyByAlarm(LocalNotification notification, int repeatInterval)
	{
		// The same extras that LocalNotificationJobService puts, for LocalNotificationAlarmReceiver.
		Intent intent = new Intent(mContext, LocalNotificationAlarmReceiver.class);
		intent.putExtra("HG_Notice", "");
		intent.putExtra("NOTIF_TITLE", notification.title);
		intent.putExtra("NOTIF_BODY", notification.body);
		intent.putExtra("hg_push_type", notification.pushType);
		// Fire time is sent as a decimal string of epoch milliseconds; fireDate must be non-null.
		intent.putExtra("hg_push_time", notification.fireDate.getTime() + "");
		intent.putExtra("NOTIF_TICKER", "");
		intent.putExtra("com.hts.ams.notificationCodeKey", notification.code);
		intent.putExtra("NOTIF_VIBRATE", notification.vibrate);
		intent.putExtra("com.obsatix.kings.EmpireActivity.mainActivityClassNameKey", notification.activityClassName);
		intent.putExtra("NOTIF_HAS_ACTION", true);
		intent.putExtra("com.hts.ams.actionDataKey", notification.actionData);

		// Same code, same request code: arming a code again replaces its earlier alarm rather than
		// adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notification.code.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long when = notification.fireDate.getTime();
		Log.d(TAG, "notifyByAlarm " + notification.code + " at " + when + " interval:" + repeatInterval);
		if (repeatInterval == PushHelper.NOTICE_ONLY_ONCE)
		{
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
		else
		{
			// The long literal keeps seconds times 1000 from overflowing int for large intervals.
			getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, when, repeatInterval * 1000L, pendingIntent);
		}
	}

	public void cancel(String notificationCode)
	{
		Intent intent = new Intent(mContext, LocalNotificationAlarmReceiver.class);
		// PendingIntent matching ignores extras, so an intent with only the receiver class and the
		// same request code finds the armed alarm. Neither the persisted record nor a posted
		// notification is touched.
		getAlarmManager().cancel(PendingIntent.getBroadcast(mContext, notificationCode.hashCode(), intent, 0));
	}

	/**
	 * Cancels the alarm of every persisted notification: AlarmManager cannot list the armed ones.
	 */
	public void cancelAll()
	{
		// The keys are the codes that persistNotification wrote; a code armed without being
		// persisted is not reached.
		for (String notificationCode : getPreferences().getAll().keySet())
		{
			cancel(notificationCode);
		}
	}

	/**
	 * Stores a JSON summary under the code as its key, so the same code overwrites its record.
	 * This class reads back only the keys, in cancelAll.
	 */
	public void persistNotification(LocalNotification notification)
	{
		try {
			JSONObject copy = new JSONObject();
			copy.put("title", notification.title);
			copy.put("body", notification.body);
			copy.put("pushType", notification.pushType);
			copy.put("fireDate", notification.fireDate.getTime());
			getPreferences().edit().putString(notification.code, copy.toString()).apply();
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void unpersistNotification(String notificationCode)
	{
		// Removes the record only; the alarm stays until cancel is called for the same code.
		getPreferences().edit().remove(notificationCode).apply();
	}

	public void unpersistAllNotifications()
	{
		getPreferences().edit().clear().apply();
	}

	/**
	 * Removes every notification this app has posted; alarms and records stay.
	 */
	public void clearCurrentNotificationContent()
	{
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	private AlarmManager getAlarmManager()
	{
		return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	private SharedPreferences getPreferences()
	{
		return mContext.getSharedPreferences("org.obsatix.notifies.LocalNotifications", Context.MODE_PRIVATE);
	}
}
