/*
 * Schedules, cancels and persists local notifications for the app, choosing one of two back ends
 * by API level. From API 24 up, a notification becomes a persisted JobScheduler job for
 * LocalNotificationJobService, keyed by the hash of its code string; below that, it goes through
 * LocalNotificationManager as an alarm plus a persisted record. One shared instance holds the
 * context, the manager and the scheduler in fields, so setAppContext must be called before
 * scheduling or cancelling. Static helpers check foreground state, request permissions and read
 * the app's name and icon.
 */
package org.obsatix.notifies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.obsatix.notifylib.R;

import java.util.Date;
import java.util.List;

/**
 * Also registered as its own GCM listener when registerGCMRemotePush starts registration.
 */
public class PushHelper  implements OnRegistedGCMListener, OnReceivedGCMMsgListener {
    public static final String TAG = "HGLocalPush";
    /**
     * Sentinel code that tells cancel to drop everything; codes are ints turned into strings, so
     * cancelNotification(-1) also becomes "-1" and cancels all.
     */
    public static final String CANCEL_ALL_NOTICE = "-1";
    /**
     * Passed as repeatEverySeconds to mean no repeat; the job path stores it as intervalSeconds.
     */
    public static final int NOTICE_ONLY_ONCE = -1;
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 109999;
    private static PushHelper instance;
    private static JobScheduler mJobScheduler;
    /**
     * Lazily creates the single instance on first call; later calls return the same object and its
     * stored context.
     */
    public static PushHelper getInstance()
    {
        if (instance == null)
            instance = new PushHelper();
        return instance;

    }

    /**
     * True from API 24 up, so API 23 and below always take the alarm path.
     */
    private boolean isSendByJobService()
    {
        return Build.VERSION.SDK_INT > 23;
    }

    private static LocalNotificationManager manager = null;
    /**
     * The manager is static and built once from the context current at first use; a later
     * setAppContext does not rebuild it.
     */
    private LocalNotificationManager getManager()
    {
        if (manager == null)
        {
            manager = new LocalNotificationManager(getAppContext());
        }
        return manager;
    }

    @Override
    public void onSuccessRegister(String registeredId) {

    }

    @Override
    public boolean onHandleMesssage(Intent data) {

        return false;
    }

    /**
     * Results go to onSuccessRegister and onHandleMesssage, which here ignore the id and report
     * the message as unhandled.
     */
    public void registerGCMRemotePush()
    {
        GCMAsyncTask task = new GCMAsyncTask();
        task.setListener(this);
        task.execute(getAppContext());
    }

    /**
     * push local notification
     */
    public void pushNotification( int notificationCode, int afterSeconds , String notificationBody , String pushType, int repeatEverySeconds) {
        // The app label becomes the notification title.
        String app_name = getAppName(getAppContext());
        if (isSendByJobService()) {
            // The code goes out as a decimal string, e.g. 42 becomes "42", and cancel later
            // matches on that same string.
            sendNotifyByJob(app_name, notificationBody, afterSeconds, notificationCode+"", pushType, repeatEverySeconds);
        } else {
            sendNotifyByAlarm(app_name, notificationBody, afterSeconds, notificationCode+"", pushType, repeatEverySeconds);
        }
    }

    public void pushNotification( int notificationCode, int afterSeconds , String notificationBody , String pushType) {
        pushNotification(notificationCode, afterSeconds, notificationBody, pushType, NOTICE_ONLY_ONCE);
    }

    public void cancelNotification(int notificationCode) {
        cancel(notificationCode+"");
    }

    public void cancelAll() {
       // Runs off the calling thread, so cancelAll returns before cancellation has finished.
       new AsyncTask<Void, Void, Void>() {
           @Override
           protected Void doInBackground(Void... params) {
                Log.d(TAG, "start cancel all");
                PushHelper.getInstance().cancel(CANCEL_ALL_NOTICE);
               Log.d(TAG, "end cancel all");
               return null;
           }
       }.execute();
    }

    public String getGcmSenderId()
    {
        return Config.APP_GCM_SENDER_ID;
    }

    public int getDrawableId_NotificationIcon()
    {
        return R.drawable.notify_icon_small;
    }

    private Context mAppContext = null;
    public void setAppContext(Context mCtx)
    {
        mAppContext = mCtx;
    }

    public Context getAppContext()
    {

        return mAppContext;
    }

    /**
     * Incremented only on the alarm path and never reset, so the badge number keeps growing across
     * cancels.
     */
    private static int notifyCount = 0;
    private void sendNotifyByJob(String title, String content, final int after, String notificationCode, String type, int repeatInterval) {
        // Runs outside the try, so a failure here reaches the caller; the request is asynchronous
        // and scheduling continues whether or not it is granted.
        requirePermission(new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
        try {
            if (Build.VERSION.SDK_INT > 21) {
                Log.d(TAG, "sendNotifyByJob:" + notificationCode + " : " + content+" after:"+after);
                if (mJobScheduler == null)
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(
                            Context.JOB_SCHEDULER_SERVICE);
                long now = System.currentTimeMillis();
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("com.hts.ams.notificationCodeKey",
                                notificationCode);
                bundle.putString("NOTIF_TITLE",
                        title);
                bundle.putString("NOTIF_BODY",
                        content);
                bundle.putString("hg_push_type",
                        type);
                // Absolute fire time in milliseconds, e.g. now 1,000,000 with after 30 gives
                // "1030000"; multiplying by 1000L keeps it in long, since after 3,000,000 times
                // 1000 would pass the int limit.
                bundle.putString("hg_push_time",
                        (now+after*1000L)+"");
                bundle.putBoolean("NOTIF_VIBRATE",
                        true);
                // The job id is the hash of the code string, so scheduling the same code again
                // replaces the earlier job, and cancel finds it by the same hash.
                JobInfo.Builder builder = new JobInfo.Builder(notificationCode.hashCode(), new ComponentName(
                                getAppContext().getPackageName(),
                                LocalNotificationJobService.class
                                        .getName()));
                // Persisted jobs survive a reboot, which JobScheduler allows only with
                // RECEIVE_BOOT_COMPLETED, hence the request above.
                builder.setRequiresCharging(false)
                        .setPersisted(true);
                //repeat setting
                if (repeatInterval != NOTICE_ONLY_ONCE) {
                    // The job itself is one-shot; the delay and interval travel only in the extras
                    // for the job service to act on.
                    Log.d(TAG, "Send push repeate...");
                    //repeat
                    bundle.putInt("delaySeconds", after);
                    bundle.putInt("intervalSeconds", repeatInterval);
                } else {
                    Log.d(TAG, "Send push onlyonce...");
                    bundle.putInt("intervalSeconds", NOTICE_ONLY_ONCE);
                }

                // Long math for the same reason. after = 0 gives no minimum latency, so the job
                // may run at once.
                //set time after send
                builder.setMinimumLatency(after * 1000L);

                JobInfo jobInfo = builder
                        .setExtras(bundle)
                        .build();
                mJobScheduler.schedule(jobInfo);  //start the job setting

            }
        } catch (Exception ex) {
            // Any failure, including a missing context or scheduler, is logged and swallowed, so
            // the caller gets no signal.
            Log.d(TAG, "sendNotifyByJob failure:" + ex.toString());
            ex.printStackTrace();
        }
    }

    private void sendNotifyByAlarm(String title, String content, final int after, String notificationCode, String type, int repeatInterval) {
        notifyCount++;
        Log.d(TAG, "send notify after " + after + " seconds with body: " + content + "with type" + notificationCode);
        // Built with the context's class name, and with a fire date computed as in the job path.
        LocalNotification notification = new LocalNotification(getAppContext().getClass().getName());
        notification.code = notificationCode;
        long now  = System.currentTimeMillis();
        notification.fireDate = new Date(now + after * 1000L);
        // The field stays 0; the real interval is passed to notifyByAlarm separately.
        notification.repeatInterval = 0;
        notification.body = content;
        notification.pushType = type;
        notification.title = title;
        notification.numberAnnotation = notifyCount;
        notification.iconResourceId = getDrawableId_NotificationIcon();
        notification.vibrate = true;
        notification.actionData = new byte[0];

        // Scheduled first, then persisted; the persisted record is what unpersistNotification
        // removes on cancel.
        getManager().notifyByAlarm(notification, repeatInterval);
        getManager().persistNotification(notification);
    }
    private void cancel(final String notificationCode)
    {
        Log.d(TAG, "cancel id:"+notificationCode);
        // Decides between clearing everything and removing a single code.
        if (CANCEL_ALL_NOTICE.equals(notificationCode))
        {

            if (isSendByJobService())
            {
                if (mJobScheduler == null)
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(
                            Context.JOB_SCHEDULER_SERVICE
                    );
                // Cancels every job this package has scheduled, not only notification jobs.
                mJobScheduler.cancelAll();
            }else {
                // The alarm path must clear the pending alarms, the persisted records and the
                // shown content, since each is kept separately.
                getManager().cancelAll();
                getManager().unpersistAllNotifications();
                getManager().clearCurrentNotificationContent();
            }

        }else
        {
            if (isSendByJobService()) {
                if (mJobScheduler == null)
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(
                            Context.JOB_SCHEDULER_SERVICE
                    );
                // Must hash the same string used at scheduling, e.g. "42" hashes to 1662 in both
                // places.
                mJobScheduler.cancel(notificationCode.hashCode());
            }else {

                getManager().cancel(notificationCode);
                getManager().unpersistNotification(notificationCode);
            }
        }
    }



    /**
     * check if app is foreground
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        // Before API 21 the top task's activity is checked first; if it belongs to another package
        // the process check below still runs.
        if (Build.VERSION.SDK_INT < 21) {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager
                    .getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }

        // A null list is treated as background.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly after the package counts, so processes with a suffix
            // such as ":remote" never match.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(String[] permissions) {
        // ANDs the result over all permissions; an empty array returns true.
        boolean ret = true;

        for (String perm : permissions)
            ret &= (getAppContext().getApplicationContext().checkCallingOrSelfPermission(perm) == PackageManager
                    .PERMISSION_GRANTED);

        return ret;
    }

    public void requirePermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!hasPermission(permissions)) {
                // The context must be an Activity here, or the cast throws; the answer arrives in
                // that activity's permission callback with REQUEST_CODE_ASK_PERMISSIONS.
                ActivityCompat.requestPermissions((Activity) getAppContext(), permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }


    static public String getAppName(Context context ) {
        // Kept if the lookup throws, for example when the app has no label resource.
        String name = "App-?";

        try {
            // Get application's name
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            name = context.getResources().getString(pi.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    static public int getAppIcon(Context context ) {
        // Default icon, returned if the package lookup throws.
        int resid = R.drawable.notify_icon_small;

        try {
            // Get application's icon
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            resid = pi.applicationInfo.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resid;
    }


}
