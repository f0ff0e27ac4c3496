/*
 * Receives a fired alarm broadcast, deletes its saved record so a reboot will not set it again,
 * and forwards the intent to AlarmReceiverService.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RuntimeLog.d("********** AlarmReceiver onReceive:" + intent);
        
        // The "id" extra is the combined alarm id under which AlarmScheduler stored the record.
        if (intent.hasExtra("id")) {
            int id = intent.getIntExtra("id", 0);
            AlarmScheduler.clearAlarmParams(context, id);
            AlarmScheduler.removeFromAlarmList(context, id);
        }
        
        AlarmReceiverService.startIntentService(context, intent);
    }
}
