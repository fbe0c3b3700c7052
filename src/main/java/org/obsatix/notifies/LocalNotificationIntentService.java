/*
 * Handles the intent delivered when a local notification is clicked, on IntentService's worker
 * thread. It records the clicked notification's code and action data in static fields of
 * LocalNotificationManager. If the app is not in the foreground, it starts the package's launch
 * activity with the click intent's extras. When those extras exist, it also adds an HG_Notice
 * marker, which GameActivity.onCreate checks to tell Unity the game was opened from a
 * notification.
 */
package org.obsatix.notifies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Service class that will receive information that it was clicked and will start the app in foreground
 *
 */
public class LocalNotificationIntentService extends IntentService {
    
	public LocalNotificationIntentService()
	{
		// The name given here labels the service's worker thread.
		super("org.obsatix.notifies.LocalNotificationIntentService Click.Push");
	}
	
    @Override
    public final void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // These static fields are set before the foreground check, so they record the click
            // whether or not an activity is started.
            LocalNotificationManager.wasNotificationSelected = true;
            LocalNotificationManager.selectedNotificationCode = intent.getStringExtra("com.hts.ams.notificationCodeKey");
            LocalNotificationManager.selectedNotificationData = intent.getByteArrayExtra("com.hts.ams.actionDataKey");
            
            Context context = this.getApplicationContext();
            boolean isAppOnForeground  = PushHelper.isAppOnForeground(context);
            
            if (isAppOnForeground){            	
            	Log.d("HGLocalPush","HG LocalNotificationIntentService::onHandleIntent App is running in foreground");
            }else{
            	Log.d("HGLocalPush","HG LocalNotificationIntentService::onHandleIntent App is running in background");

                Intent launchIntent = this.getBaseContext().getPackageManager()
	                      .getLaunchIntentForPackage(getBaseContext().getPackageName());

	              // Needed because the activity is started from a service context rather than from
	              // an activity.
	              launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	              
	              if(intent.getExtras() != null){
	            	  launchIntent.putExtras(intent.getExtras());	            	  
	            	  // The marker is added only if it is absent, so a value already copied from
	            	  // the click intent is kept.
	            	  if( !launchIntent.hasExtra("HG_Notice") ){
	            		  launchIntent.putExtra("HG_Notice", ""); // trick to detect from notification bar roll!
	            	  }
	              }
	              
	              context.startActivity(launchIntent);
            }
            
            
                       Log.d("HGLocalPush", "LocalNotificationIntentService::onHandleIntent : " + intent.toString());
        }
    }
}
