/*
 * Robolectric tests that call GameActivity's static entry points as the game does, then check what
 * reaches the platform: jobs, alarms, notifications, started activities and services, and the
 * Unity log. Each test launches GameActivity first so PushHelper gets its context. runJob stands
 * in for JobScheduler firing a due job, and postAndTap follows a notification from scheduling to
 * its tap. Background AsyncTask work waits on a paused executor, so a test must call
 * background.runAll() before checking its results.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.notifies.Config;
import org.obsatix.notifies.GCMAsyncTask;
import org.obsatix.notifies.LocalNotificationIntentService;
import org.obsatix.notifies.LocalNotificationJobService;
import org.obsatix.notifies.LocalNotificationManager;
import org.obsatix.notifies.PushHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job run the way the game runs it: GameActivity started by the host, then its statics.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private static final String TAP_MESSAGE = "UnitySendMessage Main.OnClickNotificationsToEnterTheGame()";

	/**
	 * Read when the test instance is built, so tearDown can restore it after olderDevicesUseAlarms
	 * lowers it.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	/**
	 * AsyncTasks queued here run only on runAll(), so tests can assert state both before and after
	 * background work.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private Application app;

	@Before
	public void setUp()
	{
		// PushHelper keeps these for the life of the process; each test has a new application.
		ReflectionHelpers.setStaticField(PushHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(PushHelper.class, "mJobScheduler", null);
		ReflectionHelpers.setStaticField(PushHelper.class, "manager", null);
		// The static flag outlives a test; clearing it means postAndTap's assertion proves that
		// the current tap set it.
		LocalNotificationManager.wasNotificationSelected = false;
		app = RuntimeEnvironment.getApplication();
		// Scheduling a persisted job needs RECEIVE_BOOT_COMPLETED, and the tests check
		// isPersisted.
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown()
	{
		// Restores the real SDK level so later tests in the same process do not run on the lowered
		// one.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private GameActivity launch(Intent intent)
	{
		// setup() runs create, start and resume, so GameActivity's start-up code has run before
		// any static is called.
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	private List<JobInfo> pendingJobs()
	{
		return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
	}

	/** Runs a job as JobScheduler does once it is due. */
	private void runJob(JobInfo job)
	{
		// JobParameters has no public constructor, so a mock returns the job's id and extras.
		JobParameters params = mock(JobParameters.class);
		when(params.getJobId()).thenReturn(job.getId());
		when(params.getExtras()).thenReturn(job.getExtras());
		// Robolectric schedules jobs but never runs them, so the job's entry point is called
		// directly on a service set up for the test.
		Robolectric.setupService(LocalNotificationJobService.class).onStartJob(params);
	}

	private List<Notification> posted()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private boolean gameWasTold()
	{
		// Scans every line logged under Unity, since other messages may come before the tap one.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			if (item.msg.equals(TAP_MESSAGE))
				return true;
		}
		return false;
	}

	@Test
	public void startHandsContextToPushHelperAndReportsTap()
	{
		// The HG_Notice extra marks a launch from a notification, which must reach the game.
		GameActivity activity = launch(new Intent().putExtra("HG_Notice", ""));
		// assertSame: PushHelper keeps the activity itself as its context.
		assertSame(activity, PushHelper.getInstance().getAppContext());
		assertTrue(gameWasTold());
	}

	@Test
	public void startWithoutNoticeSendsNoMessage()
	{
		launch(new Intent());
		assertFalse(gameWasTold());
	}

	@Test
	public void oneShotNotificationPostsWhenItsJobRuns()
	{
		launch(new Intent());
		// Code 7 with 60 seconds: the job id is the hash of the string "7" and its latency 60 *
		// 1000 = 60000 ms.
		GameActivity.PushNotification(7, 60, "Your crops are ready", "harvest");

		JobInfo job = pendingJobs().get(0);
		assertEquals("7".hashCode(), job.getId());
		assertEquals(60000, job.getMinLatencyMillis());
		assertTrue(job.isPersisted());
		runJob(job);

		Notification notification = posted().get(0);
		// The title is not among the arguments: the posted title is NotifyLib, while the text is
		// the body passed in.
		assertEquals("NotifyLib", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notify_icon_small, notification.getSmallIcon().getResId());
		// A one-shot job leaves nothing pending once it has run.
		assertTrue(pendingJobs().isEmpty());
	}

	@Test
	public void repeatingNotificationSchedulesTheNextOne()
	{
		launch(new Intent());
		// First after 5 seconds, then every 30. Each run reschedules under the same id, so get(0)
		// is always the next occurrence. Two runs still leave one posted notification and a job
		// with 30 * 1000 = 30000 ms latency.
		GameActivity.RepeatNotification(8, 5, "Daily reward", "reward", 30);
		runJob(pendingJobs().get(0));
		runJob(pendingJobs().get(0));

		assertEquals(1, posted().size());
		JobInfo next = pendingJobs().get(0);
		assertEquals("8".hashCode(), next.getId());
		assertEquals(30000, next.getMinLatencyMillis());
		assertEquals(30, next.getExtras().getInt("intervalSeconds"));
	}

	@Test
	public void cancelOneLeavesTheOthers()
	{
		launch(new Intent());
		GameActivity.PushNotification(1, 60, "first", "t");
		GameActivity.PushNotification(2, 60, "second", "t");
		// Cancelling by code 1 removes only the job whose id is the hash of "1".
		GameActivity.CancelNotification(1);

		assertEquals(1, pendingJobs().size());
		assertEquals("2".hashCode(), pendingJobs().get(0).getId());
	}

	@Test
	public void cancelAllRunsOffTheMainThread()
	{
		launch(new Intent());
		GameActivity.PushNotification(1, 60, "first", "t");
		GameActivity.RepeatNotification(2, 60, "second", "t", 60);
		GameActivity.CancelAllNotification();
		// Cancel-all runs as background work, so both jobs are still pending until the paused
		// executor runs.
		assertEquals(2, pendingJobs().size());

		background.runAll();
		assertTrue(pendingJobs().isEmpty());
	}

	/**
	 * Posts code 7 with no delay and runs its job, then hands the notification's tap intent to
	 * LocalNotificationIntentService by hand, as the system would on a tap.
	 */
	private Intent postAndTap()
	{
		launch(new Intent());
		GameActivity.PushNotification(7, 0, "Come back", "t");
		runJob(pendingJobs().get(0));
		// The shadow gives back the intent stored inside the notification's content PendingIntent.
		Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
		Robolectric.setupService(LocalNotificationIntentService.class).onHandleIntent(tap);
		assertTrue(LocalNotificationManager.wasNotificationSelected);
		assertEquals("7", LocalNotificationManager.selectedNotificationCode);
		return tap;
	}

	@Test
	public void tapInBackgroundLaunchesTheGame()
	{
		// An empty list of running processes makes the app count as in the background, so the tap
		// must start the game.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		postAndTap();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		// Launching the started intent carries the tap's extras into GameActivity, which must then
		// tell the game.
		launch(started);
		assertTrue(gameWasTold());
	}

	@Test
	public void tapInForegroundStartsNothing()
	{
		// Without the empty process list the app counts as in the foreground, and the tap starts
		// no activity.
		postAndTap();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void olderDevicesUseAlarms()
	{
		// At API 23 scheduling takes LocalNotificationManager's alarm path: no jobs, but one alarm
		// and one preference record per code.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		launch(new Intent());
		GameActivity.PushNotification(3, 60, "Energy is full", "energy");
		GameActivity.RepeatNotification(4, 60, "Daily reward", "reward", 120);
		assertTrue(pendingJobs().isEmpty());
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertEquals(2, app.getSharedPreferences("org.obsatix.notifies.LocalNotifications", Context.MODE_PRIVATE).getAll().size());

		// The second alarm scheduled belongs to code 4; its 120 seconds become a 120000 ms
		// interval.
		ShadowAlarmManager.ScheduledAlarm repeating = alarms().getScheduledAlarms().get(1);
		assertEquals(120000, repeating.getIntervalMs());
		alarms().fireAlarm(repeating);
		// Firing sends a broadcast; idling the main looper delivers it to
		// LocalNotificationAlarmReceiver, which posts the notification.
		shadowOf(app.getMainLooper()).idle();
		Notification notification = posted().get(0);
		assertEquals("NotifyLib", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TEXT));

		// Cancel by code 3 matches its alarm by request code, leaving code 4's repeating alarm
		// armed.
		GameActivity.CancelNotification(3);
		assertEquals(1, alarms().getScheduledAlarms().size());
		// Cancel-all clears alarms, preference records and posted notifications, but only after
		// the background executor runs.
		GameActivity.CancelAllNotification();
		background.runAll();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(app.getSharedPreferences("org.obsatix.notifies.LocalNotifications", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(posted().isEmpty());
	}

	@Test
	public void localTime() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// GMT+08:00 gives a raw offset of 8 * 3600 = 28800 seconds.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			assertEquals(28800, GameActivity.GetTimeZoneRawOffset());
			// The returned string must parse with this pattern and lie within 2 seconds of now.
			long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(GameActivity.GetSystemTime()).getTime();
			assertTrue(Math.abs(System.currentTimeMillis() - shown) < 2000);
		} finally {
			// Restored in finally so a failed assertion cannot leave the zone changed for later
			// tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void registrationSendsTheSenderId()
	{
		PackageInfo gcmService = new PackageInfo();
		// GCMRegistrar.checkDevice looks up this package; installing it lets registration go
		// ahead.
		gcmService.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gcmService);
		launch(new Intent());
		PushHelper.getInstance().registerGCMRemotePush();
		background.runAll();

		Intent request = shadowOf(app).getNextStartedService();
		// The REGISTER action with the sender extra is the service start that
		// GCMRegistrar.register makes.
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(Config.APP_GCM_SENDER_ID, request.getStringExtra("sender"));
	}

	@Test
	public void registrationWithoutGcmServiceSendsNothing()
	{
		launch(new Intent());
		// Without that package checkDevice throws, and the test expects no service request at all.
		PushHelper.getInstance().registerGCMRemotePush();
		background.runAll();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void storedRegistrationIdGoesToTheListener()
	{
		PackageInfo gcmService = new PackageInfo();
		gcmService.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gcmService);
		// commit writes at once, so getRegistrationId finds a non-empty id before the task runs.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "stored-id").commit();
		final String[] received = new String[1];
		GCMAsyncTask task = new GCMAsyncTask();
		// A lambda may capture only effectively final locals, so the id is written into a
		// one-element array.
		task.setListener(registeredId -> received[0] = registeredId);
		task.execute(app);
		background.runAll();

		assertEquals("stored-id", received[0]);
		// With an id already stored, no new REGISTER request is sent.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
