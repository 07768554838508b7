/*
 * Alarm is a thin handle that holds only a database row id. Every getter and setter opens an
 * AlarmClockDatabaseHelper and reads or writes that ALARM row on each call, so nothing but the id
 * is cached. Most setters first check isRinging and do nothing while the alarm rings. stop goes
 * through forceSetOn to switch the alarm off anyway and then broadcasts "alarmHasBeenStopped".
 * Fire instants are derived from the stored weekday, hour and minute by
 * calculateTriggerTimeRecommendationForHourAndMinute. adjustToCalendarChanges re-derives the
 * stored instant when zone or week rules change.
 */
package de.zentanor.alarmclock.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;

import java.util.Calendar;

public class Alarm {

    /**
     * Row id in the ALARM table and the only state an Alarm holds, so two handles with the same id
     * see the same data.
     */
    private long id;

    /**
     * Inserts a row for an alarm due one minute from now, with an empty name, three required
     * successes and difficulty level 0. Returns a handle bound to the id that insertAlarm returns.
     */
    public static Alarm addNewAlarm(Context context) {

        // The weekday is taken from in1Minute, not from now, so a rollover past midnight moves the
        // day too. At Sunday 23:59:30 this gives Monday 00:00. The trigger calculation then yields
        // the coming Monday 00:00 under either week layout, adding a week if the locale's Monday
        // lies behind.
        Calendar in1Minute = Calendar.getInstance();
        in1Minute.add(Calendar.MINUTE, 1);

        // the id is assigned once the alarm has been persisted
        final Alarm newAlarm = new Alarm();

        // add to persistency
        final String NEW_ALARMS_NAME = "";
        final int NEW_ALARMS_HOUR_OF_DAY = in1Minute.get(Calendar.HOUR_OF_DAY);
        final int NEW_ALARMS_MINUTE = in1Minute.get(Calendar.MINUTE);
        final int NEW_ALARMS_DAY_OF_WEEK = in1Minute.get(Calendar.DAY_OF_WEEK);
        final HourMinuteAndDayOfWeek newAlarmsTime = new HourMinuteAndDayOfWeek(NEW_ALARMS_HOUR_OF_DAY, NEW_ALARMS_MINUTE, NEW_ALARMS_DAY_OF_WEEK);
        // The minute start taken from in1Minute lies less than a minute before now plus one
        // minute, so it is still ahead of now. The first firing therefore lands within the next
        // minute instead of a week later.
        final long newAlarmFireTimeMillis = newAlarm.calculateTriggerTimeRecommendationForHourAndMinute(newAlarmsTime);
        final int NEW_ALARMS_NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM = 3;
        final int NEW_ALARMS_DIFFICULTY_LEVEL = 0;
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        newAlarm.id = alarmClockDatabaseHelper.insertAlarm(context, NEW_ALARMS_NAME, newAlarmFireTimeMillis, NEW_ALARMS_HOUR_OF_DAY, NEW_ALARMS_MINUTE, NEW_ALARMS_DAY_OF_WEEK, NEW_ALARMS_NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM, NEW_ALARMS_DIFFICULTY_LEVEL);

        return newAlarm;
    }

    /**
     * Returns a handle for an existing row, or null when no row has this id. Only column 0 (_id)
     * is read; every other value is fetched on demand by the getters. The cursor and database are
     * closed before returning.
     */
    public static Alarm getAlarm(Context context, final long id) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        SQLiteDatabase db = alarmClockDatabaseHelper.getReadableDatabase();
        Cursor query = db.query("ALARM",
                new String[]{
                        "_id",
                        "NAME",
                        "FIRE_DATE",
                        "HOUR_OF_DAY",
                        "MINUTE",
                        "SET_ON",
                        "NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM",
                        "DIFFICULTY_LEVEL",
                        "RINGTONE_URI",
                        "DAY_OF_WEEK"

                },
                "_id = ?",
                new String[]{"" + id},
                null,
                null,
                null
        );
        Alarm alarm = null;
        if (query.moveToFirst()) {
            alarm = new Alarm();
            alarm.id = query.getLong(0);
        }
        query.close();
        db.close();
        return alarm;
    }

    private Alarm() {
        // prevent direct instantiation
    }

    public long getId() {
        return id;
    }

    /**
     * Switches the alarm off even while it rings, bypassing setOn's guard. It stores a fire time
     * recomputed from the stored weekday, hour and minute. Once the fire instant has passed, that
     * recomputation lands one week later. Listeners on "alarmHasBeenStopped" receive the id under
     * "stoppedAlarmID".
     */
    public void stop(final Context context) {
        forceSetOn(context, false);
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);

        alarmClockDatabaseHelper.updateSet_On(context, id, calculateTriggerTimeRecommendationForHourAndMinute(getAlarmTime(context)), false);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("alarmHasBeenStopped");
        intent.putExtra("stoppedAlarmID", getId());
        localBroadcastManager.sendBroadcast(intent);
    }

    public boolean isOn(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        boolean set = alarmClockDatabaseHelper.isAlarmSet(id);
        return set;
    }

    /**
     * Does nothing while the alarm is ringing; only stop may change the on-state then.
     */
    public void setOn(Context context, boolean on) {
        if (!isRinging(context)) {
            forceSetOn(context, on);
        }
    }

    /**
     * Every on/off switch also rewrites the fire time from the stored weekday and time, so turning
     * an alarm on schedules its next future occurrence.
     */
    private void forceSetOn(Context context, boolean on) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        alarmClockDatabaseHelper.updateSet_On(context, id, calculateTriggerTimeRecommendationForHourAndMinute(getAlarmTime(context)), on);
    }

    public String getName(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        String alarmName = alarmClockDatabaseHelper.getAlarmName(id);
        return alarmName;
    }

    public void setName(Context context, String newName) {
        if (!isRinging(context)) {
            AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
            alarmClockDatabaseHelper.updateAlarmName(context, id, newName);
        }
    }

    public int getNumberOfSuccessesToTurnOffTheAlarm(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        int numberOfSuccessesToTurnOffTheAlarmColumnValue = alarmClockDatabaseHelper.getNumberOfSuccessesToTurnOffTheAlarm(getId());
        return numberOfSuccessesToTurnOffTheAlarmColumnValue;
    }

    public void setNumberOfSuccessesToTurnOffTheAlarm(Context context, int newNumberOfSuccessesToTurnOffTheAlarm) {
        if (!isRinging(context)) {
            AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
            alarmClockDatabaseHelper.updateNumberOfSuccessesToTurnOffTheAlarm(context, id, newNumberOfSuccessesToTurnOffTheAlarm);
        }
    }

    public int getDifficultyLevel(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        int difficultyLevel = alarmClockDatabaseHelper.getDifficultyLevel(getId());
        return difficultyLevel;
    }

    public void setDifficultyLevel(Context context, int newDifficultyLevel) {
        if (!isRinging(context)) {
            AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
            alarmClockDatabaseHelper.updateDifficultyLevel(context, id, newDifficultyLevel);
        }
    }

    /**
     * A stored empty string falls back to the system default alarm sound. If no default alarm
     * sound exists, the default notification sound is used instead.
     */
    public Uri getRingtoneURI(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        Uri ringtoneUri = Uri.parse(alarmClockDatabaseHelper.getRingtoneURI(getId()));
        if (ringtoneUri == null || ringtoneUri.toString().equals("")) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (ringtoneUri == null) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        return ringtoneUri;
    }

    public void setRingtone(Context context, Uri newRingtone) {
        if (!isRinging(context)) {
            AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
            alarmClockDatabaseHelper.updateRingtoneURI(context, id, newRingtone);
        }
    }

    public HourMinuteAndDayOfWeek getAlarmTime(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        int hourOfDay = alarmClockDatabaseHelper.getAlarmTimeHourOfDay(getId());
        int minute = alarmClockDatabaseHelper.getAlarmTimeMinute(getId());
        int dayOfWeek = alarmClockDatabaseHelper.getAlarmTimeDayOfWeek(getId());
        HourMinuteAndDayOfWeek timeValues = new HourMinuteAndDayOfWeek(hourOfDay, minute, dayOfWeek);
        return timeValues;
    }

    /**
     * Ignored while ringing. Otherwise the new weekday, hour, minute and the fire instant derived
     * from them are written together, so they cannot disagree.
     */
    public void setAlarmTime(Context context, int newHourOfDay, int newMinute, int newDayOfWeek) {
        if (!isRinging(context)) {
            final HourMinuteAndDayOfWeek hourMinuteAndDayOfWeek = new HourMinuteAndDayOfWeek(newHourOfDay, newMinute, newDayOfWeek);
            long newFireDate = calculateTriggerTimeRecommendationForHourAndMinute(hourMinuteAndDayOfWeek);
            AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
            alarmClockDatabaseHelper.updateAlarmTime(context, id, newFireDate, newHourOfDay, newMinute, newDayOfWeek);
        }
    }

    /**
     * Uses a Calendar in the device's current default zone and locale, so the adjustment follows
     * whatever settings changed.
     */
    public void adjustToCalendarChanges(Context context) {
        Calendar currentCalendar = Calendar.getInstance();
        adjustToCalendarChanges(context, currentCalendar);
    }

    /**
     * Re-applies the stored weekday, hour and minute to the stored fire instant in the calendar's
     * current zone and week layout. If the instant now falls on a Sunday in a locale whose week
     * starts on Monday, setting Monday jumps back about six days. The 48-hour check catches that
     * and adds a week, giving the following Monday.
     */
    void adjustToCalendarChanges(final Context context, final Calendar calendar) {

        long newAlarmFireTime = getFireDateInMillis(context);
        HourMinuteAndDayOfWeek hourMinuteAndDayOfWeek = getAlarmTime(context);
        calendar.setTimeInMillis(newAlarmFireTime);
        calendar.set(Calendar.HOUR_OF_DAY, hourMinuteAndDayOfWeek.hourOfDay);
        calendar.set(Calendar.MINUTE, hourMinuteAndDayOfWeek.minute);
        calendar.set(Calendar.DAY_OF_WEEK, hourMinuteAndDayOfWeek.dayOfWeek);

        long timeAdjustedToCalendarChanges = calendar.getTimeInMillis();
        long differenceTimeAdjustedToCalendarChangesToOldAlarmFireTime = Math.abs(timeAdjustedToCalendarChanges - newAlarmFireTime);
        // The threshold is 172,800,000 ms. Example for the first branch: a fire time stored as
        // Sunday 23:30 now reads Monday 00:30 after a zone change, in a week that starts on
        // Monday. Setting Sunday then jumps almost a week ahead, so one week is taken off,
        // restoring Sunday 23:30.
        if (differenceTimeAdjustedToCalendarChangesToOldAlarmFireTime > (48L * 60L * 1000L *60L)) {
            // if the difference of new and old fire time is greater than 48 hours then we need to do some adjustments
            // to keep the alarm from being scheduled a week too early or too late
            if (timeAdjustedToCalendarChanges > newAlarmFireTime) {
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
            }
            else {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
            // Re-read after the week shift; otherwise the unshifted instant would be stored.
            timeAdjustedToCalendarChanges = calendar.getTimeInMillis();
        }

        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        alarmClockDatabaseHelper.updateAlarmTime(context, id, timeAdjustedToCalendarChanges, hourMinuteAndDayOfWeek.hourOfDay, hourMinuteAndDayOfWeek.minute, hourMinuteAndDayOfWeek.dayOfWeek);
    }

    public boolean isRinging(final Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        boolean alarmRinging = alarmClockDatabaseHelper.isAlarmRinging(getId());
        return alarmRinging;
    }

    public long getFireDateInMillis(Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        long alarmsNextFireTime = alarmClockDatabaseHelper.getAlarmItsFireDateInMillis(getId());
        return alarmsNextFireTime;
    }

    public void delete(final Context context) {
        AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(context);
        alarmClockDatabaseHelper.deleteAlarm(context, getId());
    }

    /**
     * Places the given weekday, hour and minute in the current week with zero seconds, and moves
     * it one week ahead if that instant is already past. Example: on Wednesday 10:00, Monday 07:30
     * falls behind now, so the result is next Monday 07:30. Friday 07:30 is still ahead and stays
     * this Friday.
     */
    long calculateTriggerTimeRecommendationForHourAndMinute(HourMinuteAndDayOfWeek hourMinuteAndDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_WEEK, hourMinuteAndDayOfWeek.dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hourMinuteAndDayOfWeek.hourOfDay);
        calendar.set(Calendar.MINUTE, hourMinuteAndDayOfWeek.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long triggerTimeRecommendation = calendar.getTimeInMillis();
        // a time already past in this week fires next week
        if (triggerTimeRecommendation < now) {
            // Days and hours set above stay within the current week, so one week is enough to
            // reach a future time. A week of the calendar keeps the wall-clock time across a
            // daylight-saving change.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            triggerTimeRecommendation = calendar.getTimeInMillis();
        }
        return triggerTimeRecommendation;
    }

    /**
     * An immutable weekday, hour and minute of an alarm. dayOfWeek uses Calendar.DAY_OF_WEEK
     * numbering, since it is read from and passed to Calendar.
     */
    public static class HourMinuteAndDayOfWeek {
        final int hourOfDay;
        final int minute;
        final int dayOfWeek;

        public HourMinuteAndDayOfWeek(int hourOfDay, int minute, int dayOfWeek) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            this.dayOfWeek = dayOfWeek;
        }

        /**
         * Two values are equal when all three fields match.
         */
        @Override
        public boolean equals(Object anObject) {
            boolean equals;
            if (anObject == this) {
                equals = true;
            } else if (anObject instanceof HourMinuteAndDayOfWeek) {
                HourMinuteAndDayOfWeek hourMinuteAndDayOfWeek = (HourMinuteAndDayOfWeek) anObject;
                equals = hourMinuteAndDayOfWeek.hourOfDay == this.hourOfDay && hourMinuteAndDayOfWeek.minute == this.minute
                        && hourMinuteAndDayOfWeek.dayOfWeek == this.dayOfWeek;
            } else {
                equals = false;
            }
            return equals;
        }

        public int getHourOfDay() {
            return hourOfDay;
        }

        public int getMinute() {
            return minute;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }
    }

}
