/*
 * Drives the whole app on Robolectric through its model, broadcasts and system services. The first
 * test checks what a fresh start leaves behind: one sample alarm, switched off, about three
 * minutes ahead. It also checks that switching alarms on schedules the earliest one and that the
 * ringing broadcast opens the turn-off screen. The second test sends the scheduled pending intent
 * and follows it through the wake lock, the turn-off screen, the notifier service's ongoing
 * notification and the playing ringtone. The third sends the next-alarm-clock show intent and
 * lands on the set-alarm screen with its toggle checked.
 */
package de.zentanor.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;
import de.zentanor.alarmclock.service.background.UserAlarmNotifierService;
import de.zentanor.alarmclock.ui.mathealarmclock.MatheSetAlarmActivity;
import de.zentanor.alarmclock.ui.mathealarmclock.MatheTurnOffAlarmActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

public class AlarmClockApplicationTest extends OnDevice {

    @Test
    public void startHoldsTheSampleAlarmAndSetsUpTheServices() {
        long[] ids = new AlarmClockDatabaseHelper(context).getAllAlarmIds();
        assertEquals(1, ids.length);
        Alarm sample = Alarm.getAlarm(context, ids[0]);
        Calendar now = Calendar.getInstance();
        Alarm.HourMinuteAndDayOfWeek time = sample.getAlarmTime(context);
        // Minutes from now to the alarm's hour and minute on a 24-hour clock. Adding 1440 before
        // the modulo keeps the result non-negative across midnight: now 23:58 and alarm 00:01
        // gives (1 - 1438 + 1440) % 1440 = 3.
        int minutesAhead = (time.getHourOfDay() * 60 + time.getMinute() - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440;
        // Two is accepted as well, because a minute boundary may pass between the sample being
        // stored and this reading of the clock.
        assertTrue("3 minutes ahead, not " + minutesAhead, minutesAhead == 3 || minutesAhead == 2);
        assertFalse(sample.isOn(context));
        assertEquals(3, sample.getNumberOfSuccessesToTurnOffTheAlarm(context));
        assertEquals(0, sample.getDifficultyLevel(context));
        // A switched-off sample leaves nothing in the alarm manager.
        assertNull(alarmManager().peekNextScheduledAlarm());

        // The scheduling service listens to the database: the earliest alarm switched on is scheduled.
        Alarm later = Alarm.addNewAlarm(context);
        // Same hour and minute one weekday later. getDayOfWeek() % 7 + 1 maps Calendar's 1..7 to
        // the next day, with Saturday (7) wrapping to Sunday (1).
        later.setAlarmTime(context, time.getHourOfDay(), time.getMinute(), time.getDayOfWeek() % 7 + 1);
        later.setOn(context, true);
        sample.setOn(context, true);
        // The sample is switched on after the later alarm, yet it replaces the scheduled alarm
        // instead of adding a second one, as the size check confirms.
        assertEquals(sample.getFireDateInMillis(context), scheduledTime());
        assertEquals(1, alarmManager().getScheduledAlarms().size());

        // The "ringingAlarms" receiver opens the turn-off screen for ringing alarms only.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ringingAlarms").putExtra("ringingAlarmsIDs", new long[0]));
        // An empty id array starts no activity at all.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ringingAlarms").putExtra("ringingAlarmsIDs", new long[]{sample.getId()}));
        assertEquals(MatheTurnOffAlarmActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAlarmRings() throws Exception {
        // notYet keeps its normal future fire date, while makeRing gives the new alarm a fire date
        // one second past, so only the new alarm counts as ringing.
        Alarm notYet = firstAlarm();
        notYet.setOn(context, true);
        Alarm ringing = Alarm.addNewAlarm(context);
        makeRing(ringing);

        // Sends the scheduled pending intent as the alarm manager would at trigger time. idle()
        // then runs the main looper so the receivers and posted work execute before the checks.
        alarmManager().getNextScheduledAlarm().operation.send();
        idle();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(MatheTurnOffAlarmActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(UserAlarmNotifierService.class.getName(), start.getComponent().getClassName());
        // The service is started for the ringing alarm, not for the alarm that is merely switched
        // on.
        assertEquals(ringing.getId(), start.getLongExtra("alarmID", -1));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), start.getStringExtra("ringtoneURI"));

        // Robolectric only records the service start, so the service is built from the recorded
        // intent and started here to check its notification and sound.
        Robolectric.buildService(UserAlarmNotifierService.class, start).create().startCommand(0, 1);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Tap to stop the alarm", shadowOf(notification).getContentText());
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the alarm
        // rings.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MatheTurnOffAlarmActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(playingRingtone().isPlaying());
    }

    @Test
    public void theNextAlarmDisplayOpensTheSetAlarmScreen() throws Exception {
        firstAlarm().setOn(context, true);

        // The show intent of the next alarm clock is what the system sends when the user taps its
        // next-alarm display.
        context.getSystemService(AlarmManager.class).getNextAlarmClock().getShowIntent().send();
        idle();

        Intent shown = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MatheSetAlarmActivity.class.getName(), shown.getComponent().getClassName());
        MatheSetAlarmActivity activity = Robolectric.buildActivity(MatheSetAlarmActivity.class, shown).setup().get();
        assertTrue(((android.widget.ToggleButton) activity.findViewById(de.zentanor.mathealarmclock.R.id.setButton)).isChecked());
    }
}
