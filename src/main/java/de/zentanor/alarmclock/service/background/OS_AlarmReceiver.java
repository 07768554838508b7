package de.zentanor.alarmclock.service.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zentanor.alarmclock.service.AlarmService;

/**
 * This class is a simple broadcast receiver to be notified if the Operating
 * System launches an OS_AlarmClock. It grabs the CPU wake lock of the
 * {@link UserAlarmNotifierService} and notifies the {@link AlarmService}.
 * 
 */
public class OS_AlarmReceiver extends BroadcastReceiver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Grab the cpu wake lock
		UserAlarmNotifierService.setCpuWakeLock(context, true);
		// The wake lock was taken first, so the CPU stays awake while this runs. It is the static
		// lock of UserAlarmNotifierService, and that service's onDestroy releases it.
		AlarmService alarmService = AlarmService.getAlarmService(context);
		alarmService.didReceiveOS_Alarm(context);
		
	}
	
}
