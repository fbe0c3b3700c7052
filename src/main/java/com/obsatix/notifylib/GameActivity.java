/*
 * A Unity activity that hands itself to PushHelper as the app context when it is created. It also
 * provides static methods that Unity calls to schedule, repeat and cancel local notifications. If
 * the launching intent carries the HG_Notice marker, it tells Unity's Main object that the game
 * was entered from a notification. It also reports the local time and the raw time zone offset.
 */
package com.obsatix.notifylib;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.obsatix.notifies.PushHelper;

public class GameActivity extends UnityPlayerActivity {

	private static GameActivity instance ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		instance = this;

		Log.d("HGLocalPush","GameActivity.onCreate...");
		// Runs before the notice check so later static calls to PushHelper have a context.
		PushHelper.getInstance().setAppContext(this);
		
		// launched by tapping a notification
		if (getIntent() != null && getIntent().hasExtra("HG_Notice")) {
			UnityPlayer.UnitySendMessage("Main",
					"OnClickNotificationsToEnterTheGame","");
		}
	}
	
	public static void PushNotification(final int noticeId, final int delayTime, 
			final String text,final String type){
		Log.d("HGLocalPush","call PushNotification");
		PushHelper.getInstance().pushNotification(noticeId, delayTime, text, type);
	}
	
	public static void RepeatNotification(final int noticeId, final int delayTime, 
			final String text,final String type, final int intervalSeconds){
		Log.d("HGLocalPush","call RepeatNotification");
		PushHelper.getInstance().pushNotification(noticeId, delayTime, text, type, intervalSeconds);
	}
	
	public static void CancelNotification(int noticeId)
	{
		PushHelper.getInstance().cancelNotification(noticeId);
	}
	
	public static void CancelAllNotification()
	{
		PushHelper.getInstance().cancelAll();
	}
	
	/**
	 * Formats the current instant in the device's default time zone.
	 */
	public static String GetSystemTime()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	public static int GetTimeZoneRawOffset()
	{
		Calendar cal = Calendar.getInstance();
		// The raw offset excludes daylight saving and is in milliseconds, so UTC+8 gives
		// 28800000/1000 = 28800 seconds.
		return cal.getTimeZone().getRawOffset()/1000;
	}
}
