/*
 * Stores alarms in one SQLite table, ALARM, and reads or writes single columns of a row found by
 * its _id. Each query or update method opens its own database handle and closes it before
 * returning, so no connection is held between calls. Methods that change data notify a static list
 * of DatabaseAlarmsChangeListener observers. For updates and deletes, "will" callbacks run before
 * the write and "did" callbacks run after it; inserts get only a "did" callback once the row
 * exists. Getters return a sentinel when no row matches, and the ringing queries compare FIRE_DATE
 * with the current time in milliseconds.
 */
package de.zentanor.alarmclock.model.persistency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmClockDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "alarmclock";
	private static final int DB_VERSION = 1;
	/**
	 * Static, so every helper instance shares the same observers; callbacks run in registration
	 * order, and a listener stays registered until it is removed explicitly.
	 */
	private static final ArrayList<DatabaseAlarmsChangeListener> observers = new ArrayList<DatabaseAlarmsChangeListener>(1);

	public AlarmClockDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet; passing 0 as the old
		// version makes every schema step below run.
		updateMyDatabase(db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		updateMyDatabase(db, 0, DB_VERSION);
	}

	private void updateMyDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) { // create tables and insert some sample data
		// The step that builds the version 1 schema runs only when starting from a version below
		// 1.
		if (oldVersion < 1) {
			// FIRE_DATE holds epoch milliseconds, SET_ON holds 1 or 0 as an on/off flag, and
			// HOUR_OF_DAY, MINUTE and DAY_OF_WEEK hold java.util.Calendar field values.
			db.execSQL("CREATE TABLE ALARM (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "NAME TEXT, " + "FIRE_DATE INTEGER, "
					+ "HOUR_OF_DAY INTEGER, MINUTE INTEGER, DAY_OF_WEEK INTEGER, SET_ON INTEGER, "
					+ "NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM INTEGER, "
					+ "DIFFICULTY_LEVEL INTEGER, " + "RINGTONE_URI TEXT);");

			// insert first dummy alarm
			// alarm time is 3 minutes from now
			Calendar calendar = Calendar.getInstance();
			// Adds 180000 ms (3 minutes); for example, at 23:58 on a Saturday the Calendar rolls
			// over, giving hour 0, minute 1 and DAY_OF_WEEK Calendar.SUNDAY.
			long alarmTimeMillis = calendar.getTimeInMillis() + 3 * 60 * 1000L;
			calendar.setTimeInMillis(alarmTimeMillis);
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

			// Uses the private overload with the db handed to onCreate, because calling
			// getWritableDatabase from inside onCreate fails as a recursive open. No listeners are
			// told, and the sample row is stored unset with FIRE_DATE -1, an empty name, 3
			// successes and difficulty 0.
			insertAlarm(db, "", -1L, hourOfDay, minute, dayOfWeek, 3, 0);
		}
	}

	/**
	 * Writes through the private overload, closes the handle, then reports the new id to each
	 * observer. SQLiteDatabase.insert returns -1 on failure, and observers still receive that -1.
	 */
	public long insertAlarm(Context context, String name, long fireDate, int hourOfDay, int minute,
			int dayOfWeek, int numberOfSuccessesToTurnOffTheAlarm, int difficultyLevel) {
		SQLiteDatabase db = getWritableDatabase();
		long id = insertAlarm(db, name, fireDate, hourOfDay, minute, dayOfWeek,
				numberOfSuccessesToTurnOffTheAlarm, difficultyLevel);
		db.close();

		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidAddAlarm(context, id);
		}
		return id;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getAlarmName(long id) {
		String name = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id", "NAME" },
				"_id =?", new String[] { Long.toString(id) }, null, null,
				null);
		if (cursor.moveToFirst()) {
			// Index 1 because the projection puts _id at index 0; the same layout holds in every
			// single-column getter below.
			name = cursor.getString(1);
		}
		cursor.close();
		db.close();
		return name;
	}

	public void updateAlarmName(Context context, long id, String newName) {
		// Observers are told before the write, so they can still read the old values, and told
		// again after it.
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("NAME", newName);
		// An id that matches no row changes nothing, but both callback rounds still fire.
		db.update("ALARM", alarmValues, "_id =?", new String[] { Long.toString(id) });
		db.close();
		
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}

	public int getNumberOfSuccessesToTurnOffTheAlarm(long id) {
		// Integer.MIN_VALUE is returned when the id is not found, so callers can tell a missing
		// row from a stored value.
		int numberOfSuccessesToTurnOffTheAlarm = Integer.MIN_VALUE;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id",
				"NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM" }, "_id =?",
				new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			numberOfSuccessesToTurnOffTheAlarm = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		return numberOfSuccessesToTurnOffTheAlarm;
	}

	public void updateNumberOfSuccessesToTurnOffTheAlarm(Context context, long id,
			int newNumberOfSuccessesToTurnOffTheAlarm) {
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}

		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM",
				newNumberOfSuccessesToTurnOffTheAlarm);
		db.update("ALARM", alarmValues, "_id =?",
				new String[] { Long.toString(id) });
		db.close();
		
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}

	public int getDifficultyLevel(long id) {
		// Integer.MIN_VALUE is the not-found sentinel, as in the other int getters.
		int difficultyLevel = Integer.MIN_VALUE;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id",
				"DIFFICULTY_LEVEL" }, "_id =?",
				new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			difficultyLevel = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		return difficultyLevel;
	}

	public void updateDifficultyLevel(Context context, long id,
			int newDifficultyLevel) {
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}

		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("DIFFICULTY_LEVEL", newDifficultyLevel);
		db.update("ALARM", alarmValues, "_id =?",
				new String[] { Long.toString(id) });
		db.close();
		
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}

	public int getAlarmTimeHourOfDay(long id) {
		int hourOfDay = Integer.MIN_VALUE;
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query("ALARM", new String[] { "_id", "HOUR_OF_DAY" },
				"_id =?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			hourOfDay = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		return hourOfDay;
	}

	public int getAlarmTimeMinute(long id) {
		int minute = Integer.MIN_VALUE;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id", "MINUTE" },
				"_id =?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			minute = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		return minute;
	}

	public int getAlarmTimeDayOfWeek(long id) {
		int dayOfWeek = Integer.MIN_VALUE;
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query("ALARM",
				new String[] { "_id", "DAY_OF_WEEK" }, "_id =?",
				new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			dayOfWeek = cursor.getInt(1);
		}
		cursor.close();
		db.close();
		return dayOfWeek;
	}

	/**
	 * FIRE_DATE and the three Calendar fields are written in one update, so they cannot be seen
	 * half-changed.
	 */
	public void updateAlarmTime(Context context, long id, long newFireDate,
			int newHourOfDay, int newMinute, int newDayOfWeek) {
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("FIRE_DATE", newFireDate);
		alarmValues.put("HOUR_OF_DAY", newHourOfDay);
		alarmValues.put("MINUTE", newMinute);
		alarmValues.put("DAY_OF_WEEK", newDayOfWeek);
		db.update("ALARM", alarmValues, "_id =?",
				new String[] { Long.toString(id) });
		db.close();
		
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}

	/**
	 * Any SET_ON above 0 counts as set; a missing row also yields false, which looks the same as
	 * an unset alarm.
	 */
	public boolean isAlarmSet(long id) {
		boolean isSet = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id", "SET_ON" },
				"_id =?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			int setOnIntegerValue = cursor.getInt(1);
			if (setOnIntegerValue > 0) {
				isSet = true;
			} else {
				isSet = false;
			}
		}
		cursor.close();
		db.close();
		return isSet;
	}

	public void updateSet_On(Context context, long id,
			long triggerTimeRecommendation, boolean set) {
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}

		// SET_ON is stored as 1 or 0 because SQLite has no boolean column type.
		int set_on;
		if (set) {
			set_on = 1;
		} else {
			set_on = 0;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		// FIRE_DATE is overwritten with triggerTimeRecommendation whether the alarm is being
		// switched on or off.
		alarmValues.put("FIRE_DATE", triggerTimeRecommendation);
		alarmValues.put("SET_ON", set_on);
		db.update("ALARM", alarmValues, "_id =?",
				new String[] { Long.toString(id) });
		db.close();
		
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}

	public String getRingtoneURI(long id) {
		String ringtoneURI = null;
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query("ALARM", new String[] { "_id", "RINGTONE_URI" },
				"_id =?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			ringtoneURI = cursor.getString(1);
		}
		cursor.close();
		db.close();
		return ringtoneURI;
	}

	public void updateRingtoneURI(Context context, long id, Uri newRingtoneURI) {
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillUpdateAlarm(context, id);
		}

		SQLiteDatabase db = getWritableDatabase();
		ContentValues alarmValues = new ContentValues();
		// The Uri is stored as its string form; a null Uri throws here, after the "will" callbacks
		// have run and before anything is written.
		alarmValues.put("RINGTONE_URI", newRingtoneURI.toString());
		db.update("ALARM", alarmValues, "_id =?",
				new String[] { Long.toString(id) });
		db.close();

		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidUpdateAlarm(context, id);
		}
	}
	
	/**
	 * A row counts as ringing only if the SQL filter finds it switched on and its FIRE_DATE is not
	 * after now. For example, a FIRE_DATE of 1000 with now at 1000 is ringing, while 1001 is not.
	 * A missing or unset row returns false.
	 */
	public boolean isAlarmRinging(long id) {
		boolean ringing = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id",
				"FIRE_DATE", "SET_ON" }, "_id =? AND SET_ON > 0", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			long triggerTime = cursor.getLong(1);

			Calendar now = Calendar.getInstance();
			long nowInMillis = now.getTimeInMillis();
			if (triggerTime <= nowInMillis) {
				ringing = true;
			} else {
				ringing = false;
			}
		}
		cursor.close();
		db.close();
		return ringing;
	}
	
	public long getAlarmItsFireDateInMillis(long id) {
		// Long.MAX_VALUE is the not-found sentinel; it sorts after any real fire time.
		long fireDateInMillis = Long.MAX_VALUE;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id",
				"FIRE_DATE" }, "_id =?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			fireDateInMillis = cursor.getLong(1);
		}
		cursor.close();
		db.close();
		return fireDateInMillis;
	}

	public void deleteAlarm(Context context, long id) {
		// Observers are called before the row disappears, so they can still read its data.
		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseWillDeleteAlarm(context, id);
		}

		SQLiteDatabase db = getWritableDatabase();
		db.delete("ALARM", "_id = ?", new String[] { Long.toString(id) });
		db.close();

		for (DatabaseAlarmsChangeListener observer : observers) {
			observer.databaseDidDeleteAlarm(context, id);
		}
	}

	public long[] getAllAlarmIds() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id" }, null, null,
				null, null, null);
		// The array is sized from the row count; moveToNext starts before the first row, so every
		// row is visited once and an empty table gives an empty array.
		long[] alarmsIDs = new long[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			long alarmId = cursor.getLong(0);
			alarmsIDs[i] = alarmId;
			i++;
		}
		cursor.close();
		db.close();
		return alarmsIDs;
	}

	/**
	 * Sorts the set alarms by FIRE_DATE ascending and takes the first id, including alarms whose
	 * time has already passed; returns -1 if no alarm is set.
	 */
	public long getEarliestSetAlarmItsId() {
		long earliestSetAlarmId;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("ALARM", new String[] { "_id", "FIRE_DATE", "SET_ON" },
				"SET_ON > 0", null, null, null, "FIRE_DATE ASC");
		if (cursor.moveToFirst()) {
			earliestSetAlarmId = cursor.getLong(0);
		} else {
			earliestSetAlarmId = -1L;
		}
		cursor.close();
		db.close();
		return earliestSetAlarmId;
	}
	
	
	public static void addDatabaseAlarmsChangeListener(DatabaseAlarmsChangeListener observer) {
		// contains uses equals, so registering the same listener twice keeps one entry and it is
		// called once per event.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static void removeDatabaseAlarmsChangeListener(DatabaseAlarmsChangeListener observer) {
		observers.remove(observer);
	}

	/**
	 * Every new row starts with SET_ON 0 and an empty RINGTONE_URI, whatever the caller passes.
	 * The insert result is returned unchanged, and it is -1 if the row could not be written.
	 */
	private long insertAlarm(SQLiteDatabase db, String name, long fireDate, int hourOfDay, int minute,
			int dayOfWeek, int numberOfSuccessesToTurnOffTheAlarm, int difficultyLevel) {
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("NAME", name);
		alarmValues.put("FIRE_DATE", fireDate);
		alarmValues.put("HOUR_OF_DAY", hourOfDay);
		alarmValues.put("MINUTE", minute);
		alarmValues.put("DAY_OF_WEEK", dayOfWeek);
		alarmValues.put("SET_ON", 0);
		alarmValues.put("NUMBER_OF_SUCCESSES_TO_TURN_OFF_THE_ALARM",
				numberOfSuccessesToTurnOffTheAlarm);
		alarmValues.put("DIFFICULTY_LEVEL", difficultyLevel);
		alarmValues.put("RINGTONE_URI", "");
		long id = db.insert("ALARM", null, alarmValues);
		return id;
	}
	
	
	/**
	 * Returns the id of the set alarm with the smallest FIRE_DATE that is at or before now, or -1
	 * if none is due.
	 */
	public long getEarliestRingingAlarmID() {
		Calendar now = Calendar.getInstance();
		long nowInMillis = now.getTimeInMillis();

		long earliestRingingAlarmId;
		SQLiteDatabase db = getReadableDatabase();
		// now is bound as a string, but SQLite applies numeric affinity to it when comparing with
		// the INTEGER column FIRE_DATE, so the comparison is numeric.
		Cursor cursor = db.query("ALARM",
				new String[] { "_id", "FIRE_DATE", "SET_ON" }, "SET_ON >0 AND FIRE_DATE <=?", new String[] { Long.toString(nowInMillis) }, null, null,
				"FIRE_DATE ASC");
		if (cursor.moveToFirst()) {
			earliestRingingAlarmId = cursor.getLong(0);
		} else {
			earliestRingingAlarmId = -1L;
		}
		cursor.close();
		db.close();
		return earliestRingingAlarmId;
	}
	
	public long[] getRingingAlarmsIDs() {
		SQLiteDatabase db = getReadableDatabase();

		Calendar now = Calendar.getInstance();
		long nowInMillis = now.getTimeInMillis();

		// Same due-and-set filter as getEarliestRingingAlarmID, but with no ORDER BY, so the order
		// of the returned ids is not defined.
		Cursor cursor = db
				.query("ALARM",
						new String[] { "_id", "FIRE_DATE", "SET_ON" },
						"SET_ON >0 AND FIRE_DATE <=?",
						new String[] { Long.toString(nowInMillis) }, null,
						null, null);
		long[] ringingAlarmsIDs = new long[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			long alarmId = cursor.getLong(0);
			ringingAlarmsIDs[i] = alarmId;
			i++;
		}

		cursor.close();
		db.close();
		return ringingAlarmsIDs;
	}
}
