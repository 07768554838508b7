package de.zentanor.alarmclock.service.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;
import de.zentanor.alarmclock.service.AlarmService;

import java.util.ArrayList;

/**
 * Handles system time and boot broadcasts by recomputing the fire dates of all alarms.
 */
public class OS_ResetReceiver extends BroadcastReceiver {

	/**
	 * Contains all OS_ResetReceiverObservers
	 */
	private static final ArrayList<OS_ResetReceiverObserver> observers = new ArrayList<OS_ResetReceiverObserver>(
			1);

	/**
	 * Adds an OS_ResetReceiverObserver.
	 * 
	 * @param observer
	 */
	static void addObserver(OS_ResetReceiverObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Removes an OS_ResetReceiverObserver.
	 * 
	 * @param observer
	 */
	static void removeObserver(OS_ResetReceiverObserver observer) {
		observers.remove(observer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Init the alarm service if necessary
		AlarmService.getAlarmService(context);

		// ACTION_TIME_CHANGED causes no work. Only a timezone change or a completed boot adjusts
		// the alarms, and only a timezone change notifies observers.
		if (!intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				adjustAllAlarmsToCalendarChanges(context);
				for (OS_ResetReceiverObserver observer : observers) {
					// Observers are called only after every alarm has been adjusted.
					observer.received_OSAction_TIMEZONE_CHANGED();
				}
			} else if (intent.getAction().equals(
					Intent.ACTION_BOOT_COMPLETED)) {
				adjustAllAlarmsToCalendarChanges(context);
			}
		}

	}

	/**
	 * Adjusts all alarms to Calendar changes e.g. when TimeZone has been
	 * changed.
	 * 
	 * @param context
	 */
	private void adjustAllAlarmsToCalendarChanges(Context context) {
		AlarmClockDatabaseHelper db = new AlarmClockDatabaseHelper(context);
		// Load and adjust all alarms
		long[] allAlarmsIds = db.getAllAlarmIds();
		// An empty ID array leaves nothing to adjust.
		for (long alarmID : allAlarmsIds) {
			Alarm alarm = Alarm.getAlarm(context, alarmID);
			alarm.adjustToCalendarChanges(context);
		}
	}
}
