package de.zentanor.alarmclock.service;

import de.zentanor.alarmclock.model.Alarm;

/**
 * Observers are called synchronously and without a try block, so an exception thrown here reaches
 * the database change callback that caused the rescheduling.
 */
interface OS_AlarmSchedulingObserver {
	
	/**
	 * Is invoked during OS_AlarmSchedulingService cancel alarms.
	 * Can be used to do extra work which should be performed together with canceling
	 * the alarms.
	 * Requirements: Should not fail. Should neither throw nor return anything but
	 * just do its job. Should not watch/observe the OS_AlarmSchedulingService.
	 */
	public abstract void unscheduledAllOS_Alarm();

	/**
	 * Is invoked during OS_AlarmSchedulingService start alarms.
	 * Can be used to do extra work which should be performed together with scheduling
	 * the alarm.
	 * Requirements: Should not fail. Should neither throw nor return anything but
	 * just do its job. Should not watch/observe the OS_AlarmSchedulingService.
	 * Also: if an OS_AlarmSchedulingObserver is interested in adding/updating alarms
	 * he should do his job asynchronously, since this method runs within the
	 * OS_AlarmSchedulingService while it is scheduling alarms.
	 */
	public abstract void scheduledOS_Alarm(Alarm earliestSetAlarm);
}
