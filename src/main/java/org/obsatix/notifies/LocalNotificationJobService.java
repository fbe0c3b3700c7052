package org.obsatix.notifies;

import android.app.Activity;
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
		boolean isAppOnForeground  = PushHelper.isAppOnForeground(this.getApplicationContext());
		if( isAppOnForeground ){
			Log.d(TAG,"onStartJob.AppOnForeground");
		}
		showNotify(params);
		// Work is done synchronously, so the job is finished before returning, with no reschedule.
		jobFinished(params, false);
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true;
	}

	private void showNotify(JobParameters params) {
		
		// Resolves the launch activity by name so the notification opens the app's entry screen.
		String activityClassName = LocalNotificationManager.getLanuchActivityClassName( this.getApplicationContext() );
		Log.d(TAG, "showNotify..." + activityClassName );
		
		Class<Activity> clazz = null;
		try{
			clazz = (Class<Activity>) Class.forName( activityClassName );
		}catch( ClassNotFoundException ignored )
		{
			ignored.printStackTrace();
			
			try{
				// Fallback class used only when the launch activity name cannot be loaded; clazz
				// stays null if this also fails.
				clazz = (Class<Activity>) Class.forName( "com.obsatix.kings.EmpireActivity" );
			}catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		Intent notificationIntent = new Intent(this, clazz);
		// Marker that GameActivity checks to detect a launch from a notification.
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
		
		// action extras
		{
			// Every notification is flagged as having an action, with empty action data.
			boolean hasAction       = true;
			byte[] actionData   = new byte[0];
			
			notificationIntent.putExtra("NOTIF_HAS_ACTION", hasAction);
			notificationIntent.putExtra("com.hts.ams.actionDataKey", actionData);
		}
		
		// Reads the repeat interval stored with the job; -1 means the notification does not
		// repeat.
		int Num_Cycle  = pb.getInt("intervalSeconds");

		Log.d(TAG,  title + "," + body + " when:" + hgTime + ", current:" + System.currentTimeMillis() + " intervalSeconds:" + Num_Cycle );
		
		try
		{
			LocalNotificationManager service = new LocalNotificationManager(this.getApplicationContext());
			service.fireNotificationNew(this.getApplicationContext(), notificationIntent, "hg-local" );
			JobScheduler mJobScheduler = (JobScheduler)this.getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE );
			// Cancels this job so a one-shot schedule does not run again.
			mJobScheduler.cancel(params.getJobId());
			
			// -1 means the notification does not repeat
			if( Num_Cycle  != -1 )
			{
				Log.d(TAG, "PUSH REPEATE..." );
				PushHelper.getInstance().setAppContext( this.getApplicationContext() );
				// Repeats by scheduling a new one-shot job whose delay equals the interval; id
				// must parse as an int or the throw is caught below.
				PushHelper.getInstance().pushNotification(Integer.parseInt(id), Num_Cycle, body, hgType, Num_Cycle );
			}
		}catch( Throwable tx )
		{
			tx.printStackTrace();
		}
	}
}
