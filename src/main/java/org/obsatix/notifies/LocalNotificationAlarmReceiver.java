/*
 * Broadcast receiver at the end of the alarm path: each alarm that fires becomes a posted
 * notification on the channel hg-local.
 */
package org.obsatix.notifies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarms that LocalNotificationManager.notifyByAlarm arms, and posts their notification.
 */
public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("HGLocalPush", "LocalNotificationAlarmReceiver.onReceive " + intent.getStringExtra("com.hts.ams.notificationCodeKey"));
		// The manager holds nothing but the context, so a new one per broadcast is enough.
		new LocalNotificationManager(context).fireNotificationNew(context, intent, "hg-local");
	}
}
