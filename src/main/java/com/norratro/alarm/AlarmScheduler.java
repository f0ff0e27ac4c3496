/*
 * Schedules, cancels and restores alarms through AlarmManager, each delivered as a broadcast to
 * AlarmReceiver. Plain alarms use the id 30000 + id, and banner alarms use appid * 10000 + id.
 * Unless the service id is 6 or 12, each alarm is also recorded in PreferenceStore as an entry in
 * a comma-separated id list plus a per-id "key:value," parameter string. resetAlarm reads these
 * after boot to set future alarms again. Banner alarms also write a file, named by the combined
 * id, that holds the scheduling app's id for AlarmReceiverService to check.
 */
package com.norratro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.ServiceManager;
import com.norratro.service.StoragePaths;
import com.norratro.utils.android.NetworkUtil;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AlarmScheduler {
    /**
     * Indexed by atype: 0 posts a notification and 1 opens the alarm dialog activity.
     */
    private static final String[] actions = {
        "intent.action.notification",
        "intent.action.dialog"};

    /**
     * Passed as the key argument to every PreferenceStore load and save in this class.
     */
    private static final String ALARM_PRIVATE_KEY = "ALARM_PRIVATE_KEY_PLACEHOLDER";

    /**
     * Passed as the file name argument to every PreferenceStore call, so the list and all
     * parameter entries share it.
     */
    private static final String ALARM_PREF_FILENAME = "alarm";

    
    /**
     * Banner alarms always use atype 0 and ltype 1. Example: appid "12" with id 3 gives 12 * 10000
     * + 3 = 120003. appid must parse as an integer or NumberFormatException reaches the caller,
     * and nothing is set when NetworkUtil.hasReceiver reports the receiver missing.
     */
    public static void setAlarmBanner(Context context, long alarmTime, int id,
    		String appid, String msg, String title, String banner) {
        RuntimeLog.d("setAlarmBanner time: " + alarmTime + " id: " + id);
        RuntimeLog.d("title:" + title + " msg:" + msg + " banner:" + banner);
        
        if (!NetworkUtil.hasReceiver(context, "com.norratro.alarm.AlarmReceiver")) {
            RuntimeLog.d("set alarm: receiver class error");
            return;
        }
        
        int _id = Integer.parseInt(appid) * 10000 + id;
        // The owner file is written before scheduling, so it exists even if setAlarmImpl then
        // fails.
        setGlobalAlarmId(String.valueOf(_id));
        setAlarmImpl(context, alarmTime, _id, 0, 1, msg, appid, title, banner);
        
    }
    
    /**
     * Uses the running app's id as the appid.
     */
    public static void setAlarm(Context context, long alarmTime, int id, int atype, int ltype, String msg) {
        setAlarmWithAppId(context, alarmTime, id, atype, ltype, msg, 
                ServiceManager.getInstance().getAppId());
    }
    
    public static void setAlarmWithAppId(Context context, long alarmTime, int id, int atype, int ltype, String msg, String appid) {
        RuntimeLog.d("setAlarm time: " + alarmTime + " id: " + id);
        RuntimeLog.d("          now: " + System.currentTimeMillis());

        // Plain alarms are offset by 30000, so id 5 becomes 30005; removeAlarm applies the same
        // offset.
        setAlarmImpl(context, alarmTime, 30000 + id, atype, ltype, msg, appid, null, null);
    }

    /**
     * Schedules with RTC_WAKEUP at alarmTime, wall-clock milliseconds, waking the device, and then
     * records the alarm for restoring. An atype outside 0..1 throws on actions[atype] and is
     * caught below, so nothing is scheduled.
     */
    private static void setAlarmImpl(Context context, long alarmTime, int id,
    		int atype, int ltype, String msg, String appid, String title, String banner) {
        try {
            Context applicationContext = context.getApplicationContext();
            AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Action and request code together identify the alarm; removeAlarmImpl rebuilds an
            // intent with the same action and id to cancel it.
            intent.setAction(actions[atype]);
            intent.putExtra("msg", msg);
            intent.putExtra("id", id);
            intent.putExtra("atype", atype);
            intent.putExtra("ltype", ltype);
            intent.putExtra("appid", appid);
            
            // Title and banner are added only together, and their presence is what makes the
            // service treat the alarm as a banner.
            if (title != null && banner != null) {
            	intent.putExtra("title", title);
            	intent.putExtra("banner", banner);
            }
            
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same id and action.
            // Setting an alarm with an equal PendingIntent replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(
                    applicationContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
            
            // For service ids 6 and 12 nothing is recorded, so those alarms are not restored by
            // resetAlarm.
            if (ServiceManager.getInstance().getServiceId() != 6 && ServiceManager.getInstance().getServiceId() != 12) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", actions[atype]);
                params.put("time", String.valueOf(alarmTime));
                params.put("msg", msg);
                params.put("atype", String.valueOf(atype));
                params.put("ltype", String.valueOf(ltype));
                params.put("appid", appid);
                if (title != null && banner != null) {
                	params.put("title", title);
                	params.put("banner", banner);
                }
                // addToAlarmList ignores duplicates. The parameters are cleared and then written,
                // so a rescheduled id holds only the new values.
                addToAlarmList(context, id);
                clearAlarmParams(context, id);
                setAlarmParams(context, id, params);
            }
        } catch (Exception e) {
            RuntimeLog.e("setAlarmImpl error", e);
        }
    }
    
    /**
     * Needs the same appid and id as setAlarmBanner to reach the same combined id.
     */
    public static void removeAlarmBanner(Context context, String appid, int id) {
    	RuntimeLog.d("removeAlarmBanner appid:appid id: " + id);
    	
    	int _id = Integer.parseInt(appid) * 10000 + id;
    	removeAlarmImpl(context, _id);
    }
    
    public static void removeAlarm(Context context, int id) {
        RuntimeLog.d("removeAlarm id: " + id);
        removeAlarmImpl(context, 30000 + id);
    }
    
    private static void removeAlarmImpl(Context context, int id) {
        Context applicationContext = context.getApplicationContext();

        try {
            AlarmManager am
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            
            // The stored action is needed because PendingIntent matching compares action,
            // component and request code but not extras. When nothing is stored, the notification
            // action is assumed.
            HashMap<String, String> params = getAlarmParams(context, id);

            String action = params.get("action");
            if (action == null) {
                intent.setAction(actions[0]);
            } else {
                intent.setAction(action);
            }

            PendingIntent pending = PendingIntent.getBroadcast(applicationContext,
                                                               id,
                                                               intent,
                                                               PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pending);
            
            if (ServiceManager.getInstance().getServiceId() != 6 && ServiceManager.getInstance().getServiceId() != 12) {
                removeFromAlarmList(context, id);
                clearAlarmParams(context, id);
            }
        } catch (Exception e) {
            RuntimeLog.e("removeAlarmImpl error", e);
        }
    }

    /**
     * For each stored id, past times are dropped, ids below 30000 are cancelled, and the rest are
     * set again with their saved parameters. Only rescheduled ids are written back, so expired,
     * cancelled and unparsable entries leave the list.
     */
    public static void resetAlarm(Context context) {
        RuntimeLog.d("resetAlarm");
        String list = getAlarmList(context);
        String[] ids = list.split(",");

        String newList = "";
        for (String _id : ids) {
            if (_id.length() > 0) {
                int id = 0;
                HashMap<String, String> params = new HashMap<String, String>();

                try {
                    id = Integer.parseInt(_id);
                    params = getAlarmParams(context, id);
                    // Throws when no time was stored, for example after AlarmReceiver cleared the
                    // parameters; the catch then drops the id.
                    long time = Long.parseLong(params.get("time"));
                    if (time < System.currentTimeMillis()) {
                        // 期限切れ.
                    } else {
                        // Example: plain alarm 30005 and banner 120003 are set again, while banner
                        // 20005 (appid 2, id 5) is cancelled.
                        if (id < 30000) {
                            removeAlarmImpl(context, id);
                        } else {
                            final String _msg = params.get("msg");
                            final int _atype = Integer.parseInt(params.get("atype"));
                            final int _ltype = Integer.parseInt(params.get("ltype"));
                            final String _appid = params.get("appid");
                            final String _title = params.get("title");
                            final String _banner = params.get("banner");
                            // setAlarmImpl also re-adds the id and rewrites its parameters; the
                            // list is replaced wholesale below anyway.
                            setAlarmImpl(context, time, id, _atype, _ltype, _msg, _appid, _title, _banner);
                            newList += id + ",";
                            RuntimeLog.d("resetAlarm id: " + id + " time: " + time
                                         + " msg: " + _msg + " atype: " + _atype
                                         + " ltype: " + _ltype + " appid: " + _appid);
                        }
                    }
                } catch (Exception e) {
                    RuntimeLog.d("resetAlarm error id: " + id
                    		     + " params: " + params + " e: " + e);
                }
            }
        }

        // Replaces the whole list with the ids that were set again.
        clearAlarmList(context);
        setAlarmList(context, newList);
    }

    /**
     * Parses the "key:value," pairs written by setAlarmParams; an empty stored string yields an
     * empty map.
     */
    static HashMap<String, String> getAlarmParams(Context context, int id) {
        HashMap<String, String> params = new HashMap<String, String>();
        String data = PreferenceStore.load(context,
                                       "alarm_params_" + id,
                                       ALARM_PRIVATE_KEY,
                                       ALARM_PREF_FILENAME);
        RuntimeLog.d("getAlarmParams id: " + id + " data: " + data);

        String[] keyvalues = data.split(",");
        for (String keyvalue : keyvalues) {
            if (keyvalue.length() > 0) {
                String[] _kvs = keyvalue.split(":");
                // Entries that do not split into exactly two parts are skipped. Values were
                // written with Uri.encode, so they contain no raw ":" or ",".
                if (_kvs.length == 2) {
                    params.put(_kvs[0], Uri.decode(_kvs[1]));
                }
            }
        }

        return params;
    }
    
    /**
     * Stores an empty string, so getAlarmParams returns an empty map for this id afterwards.
     */
    static void clearAlarmParams(Context context, int id) {
        PreferenceStore.save(context,
                          "alarm_params_" + id,
                          "",
                          ALARM_PRIVATE_KEY,
                          ALARM_PREF_FILENAME);
        RuntimeLog.d("clearAlarmParams id: " + id);
    }
    
    /**
     * Example: {time=1000, msg="a,b"} is stored as "time:1000,msg:a%2Cb," in HashMap iteration
     * order. Keys are not encoded, so they must not contain ":" or ",".
     */
    static void setAlarmParams(Context context, int id, HashMap<String, String> params) {
        try {
            String data = "";
            Set<String> set = params.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String _key = iterator.next();
                data += _key + ":" + Uri.encode(params.get(_key)) + ",";
            }
            PreferenceStore.save(context,
                              "alarm_params_" + id,
                              data,
                              ALARM_PRIVATE_KEY,
                              ALARM_PREF_FILENAME);
        } catch (Exception e) {
            RuntimeLog.d("setAlarmParams error: " + e);
        }
    }
    
    /**
     * Returns the comma-separated id list, for example "30005,120003,".
     */
    static String getAlarmList(Context context) {
        String list = PreferenceStore.load(context,
                                        "alarm_list",
                                        ALARM_PRIVATE_KEY,
                                        ALARM_PREF_FILENAME);
        RuntimeLog.d("getAlarmList list: " + list);
        return list;
    }
    
    static void clearAlarmList(Context context) {
        PreferenceStore.save(context,
                          "alarm_list",
                          "",
                          ALARM_PRIVATE_KEY,
                          ALARM_PREF_FILENAME);
        RuntimeLog.d("clearAlarmList");
    }
    
    /**
     * Rebuilds the list without any entry equal to id, keeping the trailing-comma format.
     */
    static void removeFromAlarmList(Context context, int id) {
        String list = getAlarmList(context);
        String[] ids = list.split(",");
        
        String newList = "";
        for (String _id : ids) {
            if (_id.length() > 0 && !_id.equals(String.valueOf(id))) {
                newList += _id + ",";
            }
        }
        
        PreferenceStore.save(context,
                          "alarm_list",
                          newList,
                          ALARM_PRIVATE_KEY,
                          ALARM_PREF_FILENAME);
        RuntimeLog.d("clearAlarmList id: " + id + " list: " + newList);
    }
    
    /**
     * Returns early when the id is already listed, so this path never adds an id twice.
     */
    static void addToAlarmList(Context context, int id) {
        if (isInAlarmList(context, id)) {
            RuntimeLog.d("clearAlarmList overwrite id: " + id);
            return;
        }
        
        String list = getAlarmList(context);
        if (list == null) list = "";
        list += id + ",";
        
        PreferenceStore.save(context,
                          "alarm_list",
                          list,
                          ALARM_PRIVATE_KEY,
                          ALARM_PREF_FILENAME);
        RuntimeLog.d("setAlarmList id: " + id + " list: " + list);
    }
    
    static void setAlarmList(Context context, String list) {
        PreferenceStore.save(context,
                          "alarm_list",
                          list,
                          ALARM_PRIVATE_KEY,
                          ALARM_PREF_FILENAME);
        RuntimeLog.d("setAlarmList list: " + list);
    }
    
    /**
     * Compares whole entries as strings, so id 5 does not match "30005".
     */
    static boolean isInAlarmList(Context context, int id) {
        boolean result = false;
        
        String list = getAlarmList(context);
        String[] ids = list.split(",");
        
        for (String _id : ids) {
            if (_id.length() > 0 && _id.equals(String.valueOf(id))) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Writes this app's id in UTF-8 to banner_alarm/<id> under StoragePaths.rootPath, replacing
     * any earlier owner of the same combined id.
     */
    static void setGlobalAlarmId(String id) {
        try {
            String path = StoragePaths.rootPath + "banner_alarm/";
            File dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            
            File file = new File(dir, id);
            OutputStream out = new FileOutputStream(file);
            out.write(ServiceManager.getInstance().getAppId().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            RuntimeLog.e("setGlobalAlarmId error", e);
        }
    }
    
    /**
     * Reads the whole file as characters; returns null when the file cannot be read, for example
     * when no banner with that id was set.
     */
    static String getGlobalAlarmId(String id) {
        String value = null;
        
        try {
            String path = StoragePaths.rootPath + "banner_alarm/";
            File dir = new File(path);
            File file = new File(dir, id);
            
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                StringBuffer sb = new StringBuffer();
                int i = 0;
                while ((i = br.read()) != -1){
                    sb.append((char) i);
                }

                value = sb.toString();
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("setGlobalAlarmId error", e);
        }
        
        return value;
    }
}
