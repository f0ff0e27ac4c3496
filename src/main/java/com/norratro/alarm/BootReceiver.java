/*
 * Restores saved future alarms on the broadcast this receiver gets, since AlarmManager drops
 * scheduled alarms when the device restarts.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RuntimeLog.d("********** BootReceiver onReceive:" + intent);
        
        AlarmScheduler.resetAlarm(context);
    }
}
