/*
 * Sets up alarm handling when the application process starts. It listens on the local broadcast
 * bus for "ringingAlarms" and opens MatheTurnOffAlarmActivity whenever that event lists at least
 * one ringing alarm ID. It then starts the alarm services.
 */
package de.zentanor.alarmclock;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.service.AlarmService;
import de.zentanor.alarmclock.service.OS_AlarmSchedulingService;
import de.zentanor.alarmclock.ui.mathealarmclock.MatheTurnOffAlarmActivity;

public class AlarmClockApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before setupServices runs, so a "ringingAlarms" broadcast
        // sent while the services start is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long[] ringingAlarmsIDs = intent.getLongArrayExtra("ringingAlarmsIDs");
                if (ringingAlarmsIDs.length > 0) {
                    Intent i = new Intent(context, MatheTurnOffAlarmActivity.class);
                    // This flag is required because the activity is started from a non-activity
                    // context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        }, new IntentFilter("ringingAlarms"));
        setupServices();
    }

    private void setupServices() {
        AlarmService.getAlarmService(this);
        OS_AlarmSchedulingService os_alarmSchedulingService = new OS_AlarmSchedulingService(this);
        os_alarmSchedulingService.startService(this);
    }
}
