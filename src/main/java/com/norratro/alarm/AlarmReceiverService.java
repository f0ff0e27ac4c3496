/*
 * Turns a fired alarm intent into either a status-bar notification or a started AlarmActivity,
 * doing the work on an IntentService worker thread. startIntentService acquires a static partial
 * wake lock and retargets the broadcast intent at this service. onHandleIntent releases that lock
 * in finally, so each start is paired with one release. Notification intents with a "banner" extra
 * are shown only when they belong to this app, either by app id directly or through the owner id
 * AlarmScheduler recorded when scheduling. Other notification intents become a plain notification
 * that opens the main activity.
 */
package com.norratro.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.MainActivityResolver;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

public class AlarmReceiverService extends IntentService {
    public AlarmReceiverService() {
        // The empty string names the IntentService worker thread.
        super("");
        RuntimeLog.d("********** AlarmReceiverService create");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Dispatches on the action; an intent carries a single action, so at most one branch runs.
        try {
            Context context = getApplicationContext();

            if (intent.getAction().equals("intent.action.notification")) {
                handleNotification(context, intent);
            }
            if (intent.getAction().equals("intent.action.dialog")) {
                // Extras are copied so AlarmActivity receives msg, id and the other alarm values.
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context.
                Intent intentActivity = new Intent(context, AlarmActivity.class);
                intentActivity.putExtras(intent.getExtras());
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentActivity);
            }
        } finally {
            // Releases the lock acquired in startIntentService. Wake locks are reference-counted
            // by default, so every acquire needs this matching release.
            wakeLock.release();
        }
    }
    
    /**
     * Static so the receiver-side start and the service instance share one lock; it is created
     * lazily on first use.
     */
    protected static PowerManager.WakeLock wakeLock;
    
    public static void startIntentService(Context context, Intent intent) {
        RuntimeLog.d("runIntentInService start");
        
        // Created once and reused for all later alarms.
        if (wakeLock == null) {
            //処理中にスリープしないようにする
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALARM_LIB");
        }
        wakeLock.acquire();
        
        // Keeps the broadcast's action and extras but redirects the intent to this service.
        intent.setClassName(context, AlarmReceiverService.class.getName());
        context.startService(intent);
    }
    
    private void handleNotification(Context context, Intent intent) {
        RuntimeLog.d("setNotification");
        
        // Only alarms set through setAlarmBanner carry "banner", because setAlarmImpl adds it only
        // when both title and banner are non-null.
        if (intent.hasExtra("banner")) {
            if (isNotificationForApp(context, intent)) {
                showBannerNotification(context, intent);
            }
        } else {
            showNormalNotification(context, intent);
        }
    }
    
    private void showNormalNotification(Context context, Intent intent) {
        RuntimeLog.d("setNormalNotification");
        
        Context applicationContext = context.getApplicationContext();
        
        String msg = intent.getStringExtra("msg");
        int id = intent.getIntExtra("id", 0);
        int ltype = intent.getIntExtra("ltype", 0);
        String appid = intent.getStringExtra("appid");
        
        NotificationManager notifyManager
        = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_ACTIVITY_NEW_TASK plus FLAG_ACTIVITY_CLEAR_TOP brings an existing task forward and
        // removes activities above the main activity.
        Intent intentmain = new Intent(Intent.ACTION_MAIN);
        intentmain.setClassName(context, MainActivityResolver.getMainActivityName(context));
        intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentmain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (appid != null) {
            intentmain.putExtra("appid", appid);
        }
        // ltype 1 marks a direct launch; other values add no playtype extra.
        if (ltype == 1) {
            intentmain.putExtra("playtype", "direct");
        }
        // Using the alarm id as request code gives each id its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one for the same id so the extras are current.
        PendingIntent contentIntent
            = PendingIntent.getActivity(applicationContext,
                                        id,
                                        intentmain,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Notifying under the alarm id replaces any notification already shown with that id.
        notifyManager.notify(id, NotificationBuilder.createNormal(
                applicationContext,
                id,
                msg,
                System.currentTimeMillis(),
                contentIntent));
        
    }
    
    private void showBannerNotification(Context context, Intent intent) {
        try {
            Context applicationContext = context.getApplicationContext();
            
            String title = intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String banner = intent.getStringExtra("banner");
            String appid = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            
            // A banner without appid shows nothing.
            if (appid != null) {
                // isOtherApp is true when the banner was scheduled for an app id other than the
                // running app's.
                boolean isOtherApp = !ServiceManager.getInstance().getAppId().equals(appid);
                
                Notification notification
                    = NotificationBuilder.createBanner(
                            applicationContext,
                            id,
                            title,
                            msg,
                            banner,
                            System.currentTimeMillis(),
                            isOtherApp,
                            createBannerIntent(context, intent));
                
                NotificationManager notifyManager
                    = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.notify(id, notification);
                
                // tracking info
                TrackingUtil.lock(this.getClass().getSimpleName());
                TrackingUtil.setContext(context.getApplicationContext());
                TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
                // Example page path: appid "12" and id 120003 track "12/alarm_banner/120003".
                TrackingUtil.trackPageView(appid + "/alarm_banner/" + id);
                TrackingUtil.unlock(this.getClass().getSimpleName());
            }
        } catch (Exception e) {
            // Any exception is logged and the banner is skipped.
            RuntimeLog.e("setBannerNotification error", e);
        }
    }
    
    private PendingIntent createBannerIntent(Context context, Intent intent) {
        PendingIntent contentIntent = null;
    
        try {
            Context applicationContext = context.getApplicationContext();
            String appid = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            
            // The app's own banners open its main activity with playtype "direct"; other apps'
            // banners open the trial activity with the target appid.
            if (ServiceManager.getInstance().getAppId().equals(appid)) {
                Intent intentmain = new Intent(Intent.ACTION_MAIN);
                intentmain.setClassName(context, MainActivityResolver.getMainActivityName(context));
                intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentmain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentmain.putExtra("appid", appid);
                intentmain.putExtra("playtype", "direct");
                contentIntent
                    = PendingIntent.getActivity(applicationContext,
                                                id,
                                                intentmain,
                                                PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent intentmain = new Intent(Intent.ACTION_MAIN);
                // The trial activity is loaded by name; if the class is absent, the exception is
                // caught below and null is returned.
                intentmain.setClass(context,
                                    Class.forName("com.norratro.webgame.TrialActivity"));
                intentmain.putExtra("appid", appid);
                intentmain.putExtra("alarm", true);
                // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to the trial activity if it is
                // already on top instead of creating another.
                intentmain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent
                    = PendingIntent.getActivity(applicationContext,
                                                id,
                                                intentmain,
                                                PendingIntent.FLAG_CANCEL_CURRENT);
            }
        } catch (Exception e) {
            RuntimeLog.e("getIntent error", e);
        }
        
        return contentIntent;
    }
    
    private boolean isNotificationForApp(Context context, Intent intent) {
        boolean flag = true;
        
        try {
            String appid = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            // マイアプリかどうかチェック
            if (ServiceManager.getInstance().getAppId().equals(appid)) {
                return flag;
            } else {
                // 他アプリ
                String globalId = AlarmScheduler.getGlobalAlarmId(String.valueOf(id));
                RuntimeLog.d("appid:" + appid);
                RuntimeLog.d("globalId:" + globalId);
                // 登録元として保存されたアプリIDで比較
                if (ServiceManager.getInstance().getAppId().equals(globalId)) {
                    return flag;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("isNotification error", e);
        }
    
        RuntimeLog.d("isNotification false");
        // Reached when neither id matches or when a lookup throws.
        return false;
    }

}
