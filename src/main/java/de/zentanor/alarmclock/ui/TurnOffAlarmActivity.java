/*
 * Base screen shown while an alarm rings: onCreate takes the earliest ringing alarm from the
 * service and closes at once when none is ringing. Subclasses call turnOffAlarm to stop that
 * alarm, cancel the ringing notification and close the screen.
 */
package de.zentanor.alarmclock.ui;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.service.AlarmService;
import de.zentanor.mathealarmclock.R;

public abstract class TurnOffAlarmActivity extends AppCompatActivity {

    private Alarm ringingAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmService alarmService = AlarmService.getAlarmService(this);
        Alarm earliestRingingAlarm = alarmService.getEarliestRingingAlarm(this);
        if (earliestRingingAlarm != null) {
            this.ringingAlarm = earliestRingingAlarm;
        } else {
            finish();
        }
    }

    /**
     * The Back key does nothing, so the screen can only be left through turnOffAlarm.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Null when no alarm was ringing at creation; in that case the activity is already finishing.
     */
    protected Alarm getRingingAlarm() {
        return this.ringingAlarm;
    }

    protected void turnOffAlarm() {
        // The null check covers the case where onCreate found no ringing alarm.
        if (this.ringingAlarm != null) {
            this.ringingAlarm.stop(this);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // The resource identifier itself serves as the notification ID here.
        mNotifyMgr.cancel(R.integer.ringingAlarmNotificationID);

        finish();
    }

}
