/*
 * Keeps one shared instance that reads the ringing alarm IDs from the database helper, broadcasts
 * them locally under "ringingAlarms", and starts or stops UserAlarmNotifierService for the
 * earliest ringing alarm. The first call to getAlarmService registers a local receiver for
 * "alarmHasBeenStopped" that repeats this notification. didReceiveOS_Alarm follows the same path.
 * Each query builds a new AlarmClockDatabaseHelper from the given context.
 */
package de.zentanor.alarmclock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;
import de.zentanor.alarmclock.service.background.UserAlarmNotifierService;

public class AlarmService {
	
	/*
	 * The Singleton static variable
	 */
	private static AlarmService alarmService;


	/**
	 * 
	 * @return The singleton object of the AlarmService.
	 */
	public static AlarmService getAlarmService(Context context){
		// Setup runs only on the first call, so the receiver is registered once; later calls
		// return the existing instance and ignore their context.
		if (alarmService == null) {
			// setup
			alarmService = new AlarmService();
			// and listen for broadcasts
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
					.getInstance(context);
			localBroadcastManager.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					alarmService.notifyOthersAboutRingingAlarms(context);
				}
			}, new IntentFilter(
					"alarmHasBeenStopped"));
			// check if AlarmMode is already true during init
			if (alarmService.isAlarmMode(context)) {
				// If alarms are already ringing when the instance is created, listeners and the
				// notifier service are updated at once instead of waiting for the next OS alarm or
				// stop broadcast.
				alarmService.notifyOthersAboutRingingAlarms(context);
			}
		}
		return alarmService;
	}
	
	/**
	 * Private constructor to implement singleton
	 */
	private AlarmService(){
	}
	
	
	public void didReceiveOS_Alarm(Context context){
		notifyOthersAboutRingingAlarms(context);
	}
	public boolean isAlarmMode(Context context) {
		// An empty ID array means nothing is ringing, so the result is false.
		if(getRingingAlarmsIDs(context).length>0)
		{
			return true;
		}
		else
			return false;
	}


	public Alarm getEarliestRingingAlarm(Context context) {
		AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(
				context);
		long earliestRingingAlarmID = alarmClockDatabaseHelper
				.getEarliestRingingAlarmID();
		
		Alarm earliestRingingAlarm = Alarm.getAlarm(context,
				earliestRingingAlarmID);
		return earliestRingingAlarm;
	}

	public long[] getAlarmsIDs(Context context) {
		AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(
				context);
		long[] alarmsIDs = alarmClockDatabaseHelper.getAllAlarmIds();
		return alarmsIDs;
	}

	
	/**
	 * 
	 * @param context
	 *            The current context
	 * @return the IDs of all ringing alarms
	 */
	public long[] getRingingAlarmsIDs(Context context) {
		AlarmClockDatabaseHelper alarmClockDatabaseHelper = new AlarmClockDatabaseHelper(
				context);
		long[] ringingAlarmsIDs = alarmClockDatabaseHelper.getRingingAlarmsIDs();
		return ringingAlarmsIDs;
	}
	
	/**
	 * Broadcasts the IDs of the ringing alarms and starts or stops the
	 * UserAlarmNotifierService accordingly.
	 * 
	 * @param context
	 *            the context to resolve things
	 */
	private void notifyOthersAboutRingingAlarms(Context context) {
		long[] ringingAlarmsIDs = getRingingAlarmsIDs(context);
		boolean isAlarmMode;
		// For example, IDs {4, 7} give alarm mode, and an empty array does not.
		if (ringingAlarmsIDs.length>0) {
			isAlarmMode = true;
		} else {
			isAlarmMode = false;
		}
		
		//send the intent
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent =  new Intent("ringingAlarms");
		
		// The broadcast is sent even with an empty array, so receivers also learn when no alarm
		// rings any more.
		intent.putExtra("ringingAlarmsIDs",ringingAlarmsIDs);
		localBroadcastManager.sendBroadcast(intent);
		
		// start/stop the UserAlarmNotifierService
		Alarm earliestRingingAlarm = getEarliestRingingAlarm(context);
		Intent startUserAlarmNotification = new Intent(context,UserAlarmNotifierService.class);
		
		if (isAlarmMode) {
			// These extra keys match what UserAlarmNotifierService.onStartCommand reads, and the
			// URI is passed as a string for it to parse.
			startUserAlarmNotification.putExtra("alarmID",earliestRingingAlarm.getId());
			startUserAlarmNotification.putExtra("ringtoneURI",earliestRingingAlarm.getRingtoneURI(context).toString());
		
			context.startService(startUserAlarmNotification);
		} else {
			// Stopping by component ends the notifier, whose onDestroy releases the CPU wake lock
			// and stops the ringtone.
			context.stopService(startUserAlarmNotification);
		}
	}
}
