package de.zentanor.alarmclock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;
import de.zentanor.alarmclock.model.persistency.DatabaseAlarmsChangeListener;
import de.zentanor.alarmclock.ui.mathealarmclock.MatheSetAlarmActivity;

import java.util.ArrayList;

/**
 * Represents the service that can be used to observe and manipulate the
 * OS_AlarmClock. This to provide access to the necessary operations for other
 * components.
 * <p>
 * What the class does: Let the OS_AlarmClock always fire at the time when the
 * earliest user alarm should fire, but do not fire if the corresponding user
 * alarm is not (anymore) actived in the alarm database. For example, if the
 * user alarm at 5:55 is the earliest activated user alarm, the OS_AlarmClock
 * will be scheduled on 5:55. If the user now deactivates the alarm at 5:55 in
 * the alarm database, the OS_AlarmClock will be scheduled to be fired at 6:15
 * if that is the earliest activated alarm. (OS_AlarmClocks pendingIntent is
 * updated automatically inside this service.)
 * </p>
 * <p>
 * What the class does not: Listening to timeChanges of the OS.
 * </p>
 * 
 */
public class OS_AlarmSchedulingService implements DatabaseAlarmsChangeListener {

	/*
	 * START: Implementation of a "Binder service"
	 */
	public class LocalBinder extends Binder {
		OS_AlarmSchedulingService getService() {
			return OS_AlarmSchedulingService.this;
		}
	}

	/*
	 * END: Implementation of a "Binder service"
	 */

	/**
	 * Contains all observers
	 */
	private final ArrayList<OS_AlarmSchedulingObserver> observers = new ArrayList<OS_AlarmSchedulingObserver>(
			1);

	/*
	 * PendingIntent setAlarm: This is a PendingIntent to be invoked whenever the user
	 * clicks the clock icon in order to launch the app
	 */
	private PendingIntent setAlarm; 

	/**
	 * Private no-argument constructor
	 */
	private OS_AlarmSchedulingService() {

	}

	/**
	 * This is the show intent of the AlarmClockInfo and opens MatheSetAlarmActivity.
	 * FLAG_UPDATE_CURRENT keeps a single PendingIntent for it.
	 */
	public OS_AlarmSchedulingService(Context context) {
		setAlarm = PendingIntent.getActivity(context, 0, new Intent(context,
						MatheSetAlarmActivity.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

	}

	/*
	 * Methods with representing the interface
	 */
	public void addObserver(OS_AlarmSchedulingObserver observer) {
		// Duplicates are ignored, so each observer is notified only once per event.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(OS_AlarmSchedulingObserver observer) {
		observers.remove(observer);
	}

	/**
	 * The listener is registered before the first scheduling, so every later change rebuilds the
	 * schedule.
	 */
	public void startService(Context context) {
		// Register database observer
		startObservingTheDatabaseForAlarmChanges();

		// Set up initial alarms
		removeAllOS_AlarmsAndScheduleOnlyOS_AlarmsForTheEarliestAlarmThatIsActivated(context);
	}

	public void stopService() {
		// clean up
		stopObservingTheDatabaseForAlarmChanges();
	}

	/*
	 * Implementations, etc.
	 */
	/**
	 * @see de.zentanor.alarmclock.model.persistency.DatabaseAlarmsChangeListener#databaseDidAddAlarm(android.content.Context,
	 *      long)
	 */
	@Override
	public void databaseDidAddAlarm(Context context, long id) {

	}
	
	/**
	 * @see de.zentanor.alarmclock.model.persistency.DatabaseAlarmsChangeListener#databaseWillUpdateAlarm(android.content.Context,
	 *      long)
	 */
	@Override
	public void databaseWillUpdateAlarm(Context context, long id) {

	}

	/**
	 * @see de.zentanor.alarmclock.model.persistency.DatabaseAlarmsChangeListener#databaseDidUpdateAlarm(android.content.Context,
	 *      long)
	 */
	@Override
	public void databaseDidUpdateAlarm(Context context, long id) {
		// An update can change the time or the activation of the earliest alarm, so the whole
		// schedule is rebuilt rather than patched.
		removeAllOS_AlarmsAndScheduleOnlyOS_AlarmsForTheEarliestAlarmThatIsActivated(context);
	}

	@Override
	public void databaseWillDeleteAlarm(Context context, long id) {
		
	}
	
	/**
	 * @see de.zentanor.alarmclock.model.persistency.DatabaseAlarmsChangeListener#databaseDidDeleteAlarm(android.content.Context,
	 *      long)
	 */
	@Override
	public void databaseDidDeleteAlarm(Context context, long id) {
		removeAllOS_AlarmsAndScheduleOnlyOS_AlarmsForTheEarliestAlarmThatIsActivated(context);
	}

	private void startObservingTheDatabaseForAlarmChanges() {
		AlarmClockDatabaseHelper.addDatabaseAlarmsChangeListener(this);
	}

	private void stopObservingTheDatabaseForAlarmChanges() {
		AlarmClockDatabaseHelper.removeDatabaseAlarmsChangeListener(this);
	}

	private void removeAllOS_AlarmsAndScheduleOnlyOS_AlarmsForTheEarliestAlarmThatIsActivated(
			Context context) {
		// Cancel comes first so that only one OS alarm ever exists. If no alarm is still
		// activated, nothing is scheduled, so a deactivated alarm never fires.
		cancelAllOS_AlarmsRepresentingAlarms(context);
		scheduleOS_AlarmForTheEarliestSetAlarm(context);
	}

	private void cancelAllOS_AlarmsRepresentingAlarms(Context context) {
		PendingIntent pendingIntent = getReceiveOS_AlarmClockPendingIntent(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancel matches an equal PendingIntent (same action, request code 0), which is the one
		// passed to setAlarmClock.
		alarmManager.cancel(pendingIntent);
		// Send notification to observers AFTER the job has been done
		for (OS_AlarmSchedulingObserver observer : observers) {
			observer.unscheduledAllOS_Alarm();
		}
	}

	private void scheduleOS_AlarmForTheEarliestSetAlarm(Context context) {
		AlarmClockDatabaseHelper db = new AlarmClockDatabaseHelper(context);

		long id = db.getEarliestSetAlarmItsId();
		Alarm earliestSetAlarm = Alarm.getAlarm(context, id);

		// The alarm is null when no alarm is activated. Observers then get only the earlier
		// unscheduled call and no scheduled call.
		if (earliestSetAlarm != null) {
			long fireTimeInMillisOfEarliestSetAlarm = earliestSetAlarm
					.getFireDateInMillis(context);
			
			PendingIntent pendingIntent = getReceiveOS_AlarmClockPendingIntent(context);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Setting an alarm with an equal PendingIntent replaces any earlier one.
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
					fireTimeInMillisOfEarliestSetAlarm, setAlarm),
					pendingIntent);
			// Send notification to observers AFTER the job has been done
			for (OS_AlarmSchedulingObserver observer : observers) {
				observer.scheduledOS_Alarm(earliestSetAlarm);
			}
		}
	}

	/**
	 * 
	 * @param context
	 * @return the broadcast PendingIntent fired by the OS_AlarmClock
	 */
	private PendingIntent getReceiveOS_AlarmClockPendingIntent(
			Context context) {
		// Scheduling and cancelling both build the PendingIntent here. The action, request code 0
		// and the missing extras must stay identical, or cancel no longer matches the scheduled
		// alarm.
		return PendingIntent.getBroadcast(context, 0, new Intent(
				"de.zentanor.mathealarmclock.intent.action.OS_ALARM"), 0);
	}

}
