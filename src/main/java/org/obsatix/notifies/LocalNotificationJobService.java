/*
 * A job that posts a scheduled local notification when it runs. It builds an intent aimed at the
 * app's launch activity, copying the title, body, type, time, code and sound from the job's
 * extras, and has LocalNotificationManager fire it. The job is then cancelled. If the stored
 * interval differs from PushHelper.NOTICE_ONLY_ONCE, PushHelper schedules the same code and body
 * again after that many seconds. A repeat is therefore a chain of one-shot jobs.
 */
package org.obsatix.notifies;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

public class LocalNotificationJobService extends JobService {

	private static final String TAG = "HGLocalPush.JobService" ;

	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d(TAG,"onStartJob");
		// Only logged; the notification is shown whether or not the app is in the foreground.
		boolean isAppOnForeground  = PushHelper.isAppOnForeground(this.getApplicationContext());
		if( isAppOnForeground ){
			Log.d(TAG,"onStartJob.AppOnForeground");
		}
		showNotify(params);
		// The work finishes synchronously, so the job is reported done at once and not
		// rescheduled.
		jobFinished(params, false);
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning true asks the scheduler to retry if the job is stopped early.
		return true;
	}

	private void showNotify(JobParameters params) {
		
		String activityClassName = LocalNotificationManager.getLanuchActivityClassName( this.getApplicationContext() );
		Log.d(TAG, "showNotify..." + activityClassName );
		
		Class<?> clazz = null;
		try{
			clazz = Class.forName( activityClassName );
		}catch( ClassNotFoundException notFound )
		{
			notFound.printStackTrace();
			
			try{
				// Used when the launch activity's class name cannot be loaded.
				clazz = Class.forName( "com.obsatix.kings.EmpireActivity" );
			}catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		Intent notificationIntent = new Intent(this, clazz);
		// The marker lets GameActivity.onCreate report to Unity that the game was entered from
		// this notification.
		notificationIntent.putExtra("HG_Notice", "");
		
		PersistableBundle pb = params.getExtras();
		String title = pb.getString(  "NOTIF_TITLE" );
		notificationIntent.putExtra("NOTIF_TITLE", title ) ;
		
		String body = pb.getString("NOTIF_BODY" );
		notificationIntent.putExtra("NOTIF_BODY", body) ;
		
		String hgType = pb.getString( "hg_push_type" );
		notificationIntent.putExtra("hg_push_type",hgType);
		
		String hgTime = pb.getString( "hg_push_time" );
		notificationIntent.putExtra("hg_push_time",hgTime);
		
		notificationIntent.putExtra("NOTIF_TICKER", "" );
		
		String id = pb.getString( "com.hts.ams.notificationCodeKey" );
		notificationIntent.putExtra("com.hts.ams.notificationCodeKey", id );
		String soundKey = pb.getString( "NOTIF_SOUND_KEY" );
		notificationIntent.putExtra("NOTIF_SOUND_KEY", soundKey );
		
		notificationIntent.putExtra("NOTIF_VIBRATE", true);
		notificationIntent.putExtra("com.obsatix.kings.EmpireActivity.mainActivityClassNameKey", LocalNotificationManager.getLanuchActivityClassName(this.getApplicationContext()) );
		
		notificationIntent.putExtra("NOTIF_HAS_ACTION", true);
		notificationIntent.putExtra("com.hts.ams.actionDataKey", new byte[0]);
		
		// Reads the repeat interval stored with the job; NOTICE_ONLY_ONCE means the notification
		// does not repeat.
		int intervalSeconds  = pb.getInt("intervalSeconds");

		Log.d(TAG,  title + "," + body + " when:" + hgTime + ", current:" + System.currentTimeMillis() + " intervalSeconds:" + intervalSeconds );
		
		try
		{
			LocalNotificationManager manager = new LocalNotificationManager(this.getApplicationContext());
			manager.fireNotificationNew(this.getApplicationContext(), notificationIntent, "hg-local" );
			JobScheduler jobScheduler = (JobScheduler)this.getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE );
			// Cancels this job id so that only the next link in a repeat stays scheduled.
			jobScheduler.cancel(params.getJobId());
			
			if( intervalSeconds  != PushHelper.NOTICE_ONLY_ONCE )
			{
				Log.d(TAG, "PUSH REPEATE..." );
				PushHelper.getInstance().setAppContext( this.getApplicationContext() );
				// The delay equals the interval, so with intervalSeconds 3600 the next job fires
				// an hour later. The title is not passed on, and the code must parse as an int.
				PushHelper.getInstance().pushNotification(Integer.parseInt(id), intervalSeconds, body, hgType, intervalSeconds );
			}
		}catch( Throwable tx )
		{
			// Any failure, including a code that won't parse, is printed, and no repeat is
			// scheduled.
			tx.printStackTrace();
		}
	}
}
