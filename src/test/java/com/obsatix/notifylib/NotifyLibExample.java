package com.obsatix.notifylib;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.notifies.LocalNotificationJobService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Unity's part and no more: launches GameActivity, calls its statics as the game's scripts do,
 * runs the due job and prints what came back. Run it with: mvn -q test -Dtest=NotifyLibExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyLibExample {

	@Test
	public void run()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The scheduled job is persisted, which needs this permission.
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		// The activity must be set up first, so PushHelper has a context before the statics are
		// called.
		Robolectric.buildActivity(GameActivity.class).setup();

		System.out.println("GetSystemTime: " + GameActivity.GetSystemTime() + ", GetTimeZoneRawOffset: " + GameActivity.GetTimeZoneRawOffset());
		System.out.println("PushNotification(42, 10, \"Your army is ready\", \"army\")");
		// A 10 s delay gives a 10000 ms minimum latency and job id "42".hashCode().
		GameActivity.PushNotification(42, 10, "Your army is ready", "army");

		// Robolectric schedules jobs but does not run them: run this one as JobScheduler does when it is due.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
		System.out.println("scheduled job " + job.getId() + " after " + job.getMinLatencyMillis() + " ms");
		// JobParameters cannot be constructed, so a mock supplies the job's id and extras.
		JobParameters params = mock(JobParameters.class);
		when(params.getJobId()).thenReturn(job.getId());
		when(params.getExtras()).thenReturn(job.getExtras());
		Robolectric.setupService(LocalNotificationJobService.class).onStartJob(params);

		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Expect one notification, titled "NotifyLib".
		for (Notification notification : shadowOf(notificationManager).getAllNotifications())
		{
			System.out.println("posted: \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\": \""
					+ notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
		}
	}
}
