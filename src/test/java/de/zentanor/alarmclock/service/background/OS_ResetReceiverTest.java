/*
 * Checks how the app handles system time broadcasts. A plain time change leaves fire dates alone.
 * A time-zone change or a completed boot recomputes each alarm's fire date onto its stored
 * weekday, hour and minute in the new default zone, and reschedules the earliest alarm.
 */
package de.zentanor.alarmclock.service.background;

import static org.junit.Assert.*;

import android.content.Intent;

import de.zentanor.alarmclock.OnDevice;
import de.zentanor.alarmclock.model.Alarm;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class OS_ResetReceiverTest extends OnDevice {

    private void broadcast(String action) {
        // idle() runs the main looper so the registered receivers handle the broadcast before the
        // assertions.
        context.sendBroadcast(new Intent(action));
        idle();
    }

    /** The fire date falls on the stored weekday, hour and minute in the current time zone. */
    private void assertFiresAtItsTime(Alarm alarm) {
        Calendar fire = Calendar.getInstance();
        fire.setTimeInMillis(alarm.getFireDateInMillis(context));
        assertEquals(alarm.getAlarmTime(context), new Alarm.HourMinuteAndDayOfWeek(fire.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.MINUTE), fire.get(Calendar.DAY_OF_WEEK)));
    }

    @Test
    public void timeZoneChangeAndBootReapplyTheAlarmTimes() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            Alarm first = firstAlarm();
            first.setOn(context, true);
            Alarm second = Alarm.addNewAlarm(context);
            long fireDate = first.getFireDateInMillis(context);

            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            broadcast(Intent.ACTION_TIME_CHANGED);
            assertEquals(fireDate, first.getFireDateInMillis(context));

            broadcast(Intent.ACTION_TIMEZONE_CHANGED);
            // The same wall-clock time at GMT+05:00 is five hours earlier in absolute terms: 07:00
            // at +05:00 is 02:00 GMT.
            assertEquals(fireDate - 5 * 3600000L, first.getFireDateInMillis(context));
            assertFiresAtItsTime(second);
            assertEquals(first.getFireDateInMillis(context), scheduledTime());

            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
            broadcast(Intent.ACTION_BOOT_COMPLETED);
            // Measured from the original GMT fire date, the same wall-clock time at GMT-03:00
            // comes three hours later.
            assertEquals(fireDate + 3 * 3600000L, first.getFireDateInMillis(context));
            assertFiresAtItsTime(second);
            assertEquals(first.getFireDateInMillis(context), scheduledTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
