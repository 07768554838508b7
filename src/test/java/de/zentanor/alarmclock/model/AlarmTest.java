/*
 * Exercises the Alarm model against the real database and alarm manager. It covers a new alarm's
 * defaults, setters and getters, which alarm gets scheduled after changes and after a deletion,
 * and how the next fire time is computed across a daylight-saving change. It also covers how a
 * stored fire date is realigned to its weekday after calendar changes, and how a ringing alarm
 * ignores setters until stop() ends it and broadcasts the stop. Each scheduling check compares the
 * model's fire date with the trigger time of the alarm manager's next alarm clock.
 */
package de.zentanor.alarmclock.model;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.OnDevice;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class AlarmTest extends OnDevice {

    @Test
    public void alarmModelCalls() {
        Alarm sample = firstAlarm();
        sample.setOn(context, true);
        Alarm alarm = Alarm.addNewAlarm(context);
        Calendar inOneMinute = Calendar.getInstance();
        inOneMinute.add(Calendar.MINUTE, 1);
        inOneMinute.set(Calendar.SECOND, 0);
        inOneMinute.set(Calendar.MILLISECOND, 0);
        // A new alarm starts about a minute ahead. The 60000 ms tolerance covers the minute
        // rolling over between creation and this reading.
        assertTrue(Math.abs(alarm.getFireDateInMillis(context) - inOneMinute.getTimeInMillis()) <= 60000);
        assertEquals(3, alarm.getNumberOfSuccessesToTurnOffTheAlarm(context));
        assertEquals(0, alarm.getDifficultyLevel(context));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarm.getRingtoneURI(context));
        assertFalse(alarm.isOn(context));
        // An id with no row gives null instead of an alarm.
        assertNull(Alarm.getAlarm(context, 999));

        alarm.setName(context, "Work");
        alarm.setDifficultyLevel(context, 10);
        alarm.setNumberOfSuccessesToTurnOffTheAlarm(context, 6);
        alarm.setRingtone(context, Uri.parse("content://media/internal/audio/media/3"));
        alarm.setOn(context, true);
        assertEquals("Work", alarm.getName(context));
        assertEquals(10, alarm.getDifficultyLevel(context));
        assertEquals(6, alarm.getNumberOfSuccessesToTurnOffTheAlarm(context));
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), alarm.getRingtoneURI(context));
        // The new alarm, about a minute ahead, precedes the switched-on sample, so it is the one
        // scheduled.
        assertEquals(alarm.getFireDateInMillis(context), scheduledTime());

        Alarm.HourMinuteAndDayOfWeek time = alarm.getAlarmTime(context);
        // Moving the alarm to the next weekday puts it a day later, so the sample becomes the
        // earliest switched-on alarm.
        alarm.setAlarmTime(context, time.getHourOfDay(), time.getMinute(), time.getDayOfWeek() % 7 + 1);
        assertEquals(new Alarm.HourMinuteAndDayOfWeek(time.getHourOfDay(), time.getMinute(), time.getDayOfWeek() % 7 + 1), alarm.getAlarmTime(context));
        assertEquals("the sample is earlier now", sample.getFireDateInMillis(context), scheduledTime());
        assertFalse(alarm.isRinging(context));

        // Deleting the scheduled sample makes the scheduler fall back to the remaining switched-on
        // alarm.
        sample.delete(context);
        assertNull(Alarm.getAlarm(context, sample.getId()));
        assertEquals(alarm.getFireDateInMillis(context), scheduledTime());
    }

    @Test
    public void theNextFireTimeIsWithinAWeekWithSecondsZeroed() {
        // Daylight-saving time starts in two days, within the coming week.
        Calendar inTwoDays = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        TimeZone zone = TimeZone.getDefault();
        // The custom zone has raw offset 0. Its daylight time (one hour by default) starts at
        // 02:00 two days from now and ends half a year later, so the coming week contains a clock
        // change. A day-of-week of 0 makes the start an exact day of the month.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", inTwoDays.get(Calendar.MONTH), inTwoDays.get(Calendar.DAY_OF_MONTH), 0, 7200000,
                (inTwoDays.get(Calendar.MONTH) + 6) % 12, 1, 0, 7200000));
        // The default zone is restored in finally, so a failing assertion does not leave the
        // custom zone in place for later tests.
        try {
            Calendar past = Calendar.getInstance();
            past.add(Calendar.HOUR_OF_DAY, -1);
            past.set(Calendar.SECOND, 0);
            past.set(Calendar.MILLISECOND, 0);
            Calendar future = (Calendar) past.clone();
            future.add(Calendar.HOUR_OF_DAY, 2);
            Alarm alarm = firstAlarm();

            // An hour ago has already passed, so the next occurrence of that weekday and time lies
            // a week on.
            long pastFire = alarm.calculateTriggerTimeRecommendationForHourAndMinute(new Alarm.HourMinuteAndDayOfWeek(
                    past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), past.get(Calendar.DAY_OF_WEEK)));
            long futureFire = alarm.calculateTriggerTimeRecommendationForHourAndMinute(new Alarm.HourMinuteAndDayOfWeek(
                    future.get(Calendar.HOUR_OF_DAY), future.get(Calendar.MINUTE), future.get(Calendar.DAY_OF_WEEK)));

            // A week is 168 hours, minus the hour skipped when daylight time begins, so past + 167
            // h shows the same wall-clock time seven days later.
            assertEquals("the same wall-clock time a week later is an hour less away", past.getTimeInMillis() + 167 * 3600000L, pastFire);
            // A time two hours after past, ahead of now and before the clock change, fires at
            // exactly that instant with seconds zeroed.
            assertEquals(future.getTimeInMillis(), futureFire);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Stores the weekday, hour and minute with a fire date, then adjusts it in the zone's week that starts on Monday. */
    private long adjust(Alarm alarm, String zone, String fireDate, int dayOfWeek, int hourOfDay) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        long stored = java.time.Instant.parse(fireDate).toEpochMilli();
        // The stored fire date may disagree with the weekday, hour and minute written alongside
        // it. adjustToCalendarChanges then recomputes the fire date using the given calendar.
        new AlarmClockDatabaseHelper(context).updateAlarmTime(context, alarm.getId(), stored, hourOfDay, 0, dayOfWeek);
        alarm.adjustToCalendarChanges(context, calendar);
        return alarm.getFireDateInMillis(context);
    }

    @Test
    public void adjustingToCalendarChangesKeepsTheWeek() {
        Alarm alarm = firstAlarm();
        // Switched on so that each adjustment also reschedules, which the final assertion checks.
        alarm.setOn(context, true);
        // Monday 01:00 stored with a Sunday 23:00 fire date: Monday of this week lies six days back.
        assertEquals(java.time.Instant.parse("2026-12-21T01:00:00Z").toEpochMilli(), adjust(alarm, "UTC", "2026-12-20T23:00:00Z", Calendar.MONDAY, 1));
        // Sunday 23:00 stored with a Monday 01:00 fire date: Sunday of this week lies six days ahead.
        assertEquals(java.time.Instant.parse("2026-12-20T23:00:00Z").toEpochMilli(), adjust(alarm, "UTC", "2026-12-21T01:00:00Z", Calendar.SUNDAY, 23));
        // A shift of an hour within the day needs no correction.
        assertEquals(java.time.Instant.parse("2026-12-16T07:00:00Z").toEpochMilli(), adjust(alarm, "UTC", "2026-12-16T06:00:00Z", Calendar.WEDNESDAY, 7));
        // Monday 01:00 stored with Sunday 23:00 on the day summer time began: the week ahead is an hour shorter.
        assertEquals(java.time.Instant.parse("2027-03-28T23:00:00Z").toEpochMilli(), adjust(alarm, "Europe/Berlin", "2027-03-28T21:00:00Z", Calendar.MONDAY, 1));
        assertEquals("rescheduled", alarm.getFireDateInMillis(context), scheduledTime());
    }

    @Test
    public void aRingingAlarmIgnoresSettersUntilItIsStopped() {
        Alarm alarm = firstAlarm();
        final List<Long> stopped = new ArrayList<>();
        // Records the id carried by each stop broadcast, to check that stop() announces exactly
        // this alarm once.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped.add(intent.getLongExtra("stoppedAlarmID", -1));
            }
        }, new IntentFilter("alarmHasBeenStopped"));
        // An on flag with a fire date one second past is what makes the alarm ringing.
        makeRing(alarm);
        Alarm.HourMinuteAndDayOfWeek time = alarm.getAlarmTime(context);
        long fireDate = alarm.getFireDateInMillis(context);

        alarm.setName(context, "Changed");
        alarm.setAlarmTime(context, (time.getHourOfDay() + 1) % 24, time.getMinute(), time.getDayOfWeek());
        alarm.setRingtone(context, Uri.parse("content://media/internal/audio/media/3"));
        alarm.setDifficultyLevel(context, 20);
        alarm.setNumberOfSuccessesToTurnOffTheAlarm(context, 9);
        // Even switching off is ignored while the alarm rings; only stop() ends the ringing.
        alarm.setOn(context, false);
        assertTrue(alarm.isRinging(context));
        assertEquals("", alarm.getName(context));
        assertEquals(time, alarm.getAlarmTime(context));
        assertEquals(fireDate, alarm.getFireDateInMillis(context));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarm.getRingtoneURI(context));
        assertEquals(0, alarm.getDifficultyLevel(context));
        assertEquals(3, alarm.getNumberOfSuccessesToTurnOffTheAlarm(context));

        alarm.stop(context);
        // Local broadcasts are delivered through the main looper, so idle() lets the stop
        // broadcast arrive before it is checked.
        idle();
        assertFalse(alarm.isOn(context));
        assertFalse(alarm.isRinging(context));
        // stop() switches the alarm off and moves its fire date into the future, so it no longer
        // counts as ringing.
        assertTrue(alarm.getFireDateInMillis(context) > System.currentTimeMillis());
        assertEquals(List.of(alarm.getId()), stopped);
    }
}
