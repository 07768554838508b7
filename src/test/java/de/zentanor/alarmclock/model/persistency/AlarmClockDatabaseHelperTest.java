/*
 * Tests the database helper directly. A row counts as ringing when it is switched on and its fire
 * date is not in the future. The tests check how the earliest set alarm and the earliest ringing
 * alarm are chosen. They also check that a registered change listener gets will and did callbacks
 * around each update and delete, a did callback after an insert, and nothing once removed.
 */
package de.zentanor.alarmclock.model.persistency;

import static org.junit.Assert.*;

import android.content.Context;

import de.zentanor.alarmclock.OnDevice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockDatabaseHelperTest extends OnDevice {

    private long add(AlarmClockDatabaseHelper db, long fireDate, boolean on) {
        // Every row gets the same remaining values; only the fire date and the on flag, written by
        // updateSet_On, differ between rows.
        long id = db.insertAlarm(context, "", fireDate, 7, 0, 2, 3, 0);
        db.updateSet_On(context, id, fireDate, on);
        return id;
    }

    @Test
    public void ringingMeansSwitchedOnAndDue() {
        AlarmClockDatabaseHelper db = new AlarmClockDatabaseHelper(context);
        long now = System.currentTimeMillis();
        // -1 means no alarm is switched on; the sample alarm exists but is off.
        assertEquals(-1L, db.getEarliestSetAlarmItsId());
        long offAndPast = add(db, now - 60000, false);
        add(db, now + 7200000, true);
        long onInOneHour = add(db, now + 3600000, true);
        long onAndPast = add(db, now - 120000, true);
        long onAndJustPast = add(db, now - 1000, true);

        assertFalse(db.isAlarmRinging(offAndPast));
        assertFalse(db.isAlarmRinging(onInOneHour));
        assertTrue(db.isAlarmRinging(onAndPast));
        // Only switched-on alarms with past fire dates are ringing; the one that is off and past
        // is left out.
        assertArrayEquals(new long[]{onAndPast, onAndJustPast}, db.getRingingAlarmsIDs());
        assertEquals(onAndPast, db.getEarliestRingingAlarmID());
        // The alarm due two minutes ago is the earliest set alarm, ahead of those one and two
        // hours ahead.
        assertEquals(onAndPast, db.getEarliestSetAlarmItsId());

        // Switching both due alarms off with a future date leaves none ringing, and the alarm one
        // hour ahead becomes the earliest set.
        db.updateSet_On(context, onAndPast, now + 60000, false);
        db.updateSet_On(context, onAndJustPast, now + 60000, false);
        assertEquals(0, db.getRingingAlarmsIDs().length);
        assertEquals(-1L, db.getEarliestRingingAlarmID());
        assertEquals(onInOneHour, db.getEarliestSetAlarmItsId());
    }

    @Test
    public void listenersAreToldBeforeAndAfterEachChangeOnce() {
        final AlarmClockDatabaseHelper db = new AlarmClockDatabaseHelper(context);
        final List<String> calls = new ArrayList<>();
        DatabaseAlarmsChangeListener listener = new DatabaseAlarmsChangeListener() {
            public void databaseWillUpdateAlarm(Context context, long alarmId) {
                calls.add("willUpdate " + db.getAlarmName(alarmId));
            }

            public void databaseDidUpdateAlarm(Context context, long alarmId) {
                calls.add("didUpdate " + db.getAlarmName(alarmId));
            }

            public void databaseWillDeleteAlarm(Context context, long alarmId) {
                calls.add("willDelete " + db.getAlarmName(alarmId));
            }

            public void databaseDidDeleteAlarm(Context context, long alarmId) {
                calls.add("didDelete " + db.getAlarmName(alarmId));
            }

            public void databaseDidAddAlarm(Context context, long alarmId) {
                calls.add("didAdd " + db.getAlarmName(alarmId));
            }
        };
        AlarmClockDatabaseHelper.addDatabaseAlarmsChangeListener(listener);
        // Adding the same listener twice must not double its calls; the expected list holds one
        // entry per event.
        AlarmClockDatabaseHelper.addDatabaseAlarmsChangeListener(listener);

        long id = db.insertAlarm(context, "new", 0, 7, 0, 2, 3, 0);
        db.updateAlarmName(context, id, "renamed");
        db.deleteAlarm(context, id);
        AlarmClockDatabaseHelper.removeDatabaseAlarmsChangeListener(listener);
        db.updateAlarmName(context, id, "unheard");

        // Names read inside the callbacks show their timing. willUpdate still sees the old name,
        // didUpdate sees the new one, and didDelete finds the row gone (null). The rename after
        // removal adds nothing.
        assertEquals(List.of("didAdd new", "willUpdate new", "didUpdate renamed", "willDelete renamed", "didDelete null"), calls);
    }
}
