package com.dewbu.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alarm.AlarmAttempt;
import app.deadline.DeadlineScheduler;

/** Receives the deadline alarm. An alarm may start a fresh process, so the first call restores the deadline. */
public final class AiCycleDeadlineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Context must be set before loadDeadline reads preferences; later alarms in the same
        // process skip the restore.
        if (!DeadlineScheduler.initialized) {
            // The receiver's own context is only valid during onReceive.
            DeadlineScheduler.context = context.getApplicationContext();
            DeadlineScheduler.initialized = true;
            DeadlineScheduler.instance.loadDeadline();
        }
        // Keeps the broadcast open after onReceive returns, until the callback calls finish.
        PendingResult result = goAsync();
        DeadlineScheduler.onAlarm(new AlarmAttempt(result::finish));
    }
}
