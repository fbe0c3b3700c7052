/*
 * Plain data holder for one scheduled notification: its code, fire time, repeat interval, texts,
 * badge number, icon, vibration flag and opaque action bytes. The constructor sets only the
 * activity class name.
 */
package org.obsatix.notifies;

import java.util.Date;

/**
 * One local notification sent on the alarm path.
 */
public class LocalNotification {
	public String activityClassName;
	public String code;
	public Date fireDate;
	public int repeatInterval;
	public String body;
	public String pushType;
	public String title;
	public int numberAnnotation;
	public int iconResourceId;
	public boolean vibrate;
	public byte[] actionData;

	public LocalNotification(String activityClassName)
	{
		this.activityClassName = activityClassName;
	}
}
