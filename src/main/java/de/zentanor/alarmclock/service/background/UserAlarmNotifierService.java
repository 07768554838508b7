package de.zentanor.alarmclock.service.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import de.zentanor.alarmclock.ui.mathealarmclock.MatheTurnOffAlarmActivity;
import de.zentanor.mathealarmclock.R;

/**
 * This class represents the service that is responsible to notify the user about
 * a ringing alarm. While it runs, a CPU wake lock is held. To start an alarm one
 * just need to use the the startService(intent) command.
 * <p>
 * IMPORTANT: Start cmd expects Extras with the id and the ringtone URI of the
 * alarm to start.
 * </p>
 * 
 */
public class UserAlarmNotifierService extends Service {

	/**
	 * Contains all needed information from an Alarm for this service.
	 */
	class AlarmInfo {
		private long alarmID;
		private Uri ringtoneURI;

		/**
		 * Compared by value: equal when alarm id and ringtone URI match.
		 */
		@Override
		public boolean equals(Object anObject) {
			return anObject instanceof AlarmInfo && ((AlarmInfo) anObject).alarmID == alarmID
					&& ringtoneURI.equals(((AlarmInfo) anObject).ringtoneURI);
		}
	}

	/**
	 * Needed to prevent that the Android device goes into "sleep" mode.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * The Alarm which is currently notified to the user. If null there is no
	 * alarm notified.
	 */
	private AlarmInfo alarmCurrentlyNotifiedToTheUser = null;

	/**
	 * The ringtone that is currently playing, or null if none is playing.
	 */
	private static Ringtone currentlyPlayingRingtone;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Grab a partial CPU wake lock
	 * 
	 * @param context
	 * @param wakeLockCpu
	 *            Whether the cpu wake should be obtained or not
	 */
	static void setCpuWakeLock(Context context, boolean wakeLockCpu) {
		// The lock is static, so at most one is held per process. A repeated acquire is a no-op,
		// and a release happens only if a lock is held.
		if (wakeLockCpu && wakeLock == null) {
			PowerManager powerManager = ((PowerManager) context
					.getSystemService(Context.POWER_SERVICE));
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE,
					UserAlarmNotifierService.class.getName());
			wakeLock.acquire();
		} else if (!wakeLockCpu && wakeLock != null) {
			wakeLock.release();
			// Clearing the field lets the next acquire create a fresh lock.
			wakeLock = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Grab the cpu wake lock
		setCpuWakeLock(this, true);
		super.onCreate();
	}

	@Override
    public void onDestroy() {
        // Release the cpu wake lock
        setCpuWakeLock(this, false);
        // The wake lock is released before the ringtone stops.
        stopNotifyingTheUser();
        super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// extract Ringtone from intent and start playing it
		if (intent != null) {
			// The intent is null when START_STICKY restarts the service after its process was
			// killed. Nothing plays then until AlarmService sends a new start.
			AlarmInfo earliestRingingAlarm = new AlarmInfo();
			// Long.MIN_VALUE marks a missing alarmID extra.
			earliestRingingAlarm.alarmID = intent.getLongExtra("alarmID", Long.MIN_VALUE);
			// The ringtoneURI extra must be present, because Uri.parse throws on null.
			earliestRingingAlarm.ringtoneURI = Uri.parse(intent.getStringExtra("ringtoneURI"));
			startOrContinueNotifyingTheUserExclusivelyForThisAlarm(earliestRingingAlarm);
		}

		// START_STICKY makes the system recreate the service after a kill and deliver a null
		// intent.
		return START_STICKY;
	}
	
	/**
	 * 
	 * @param earliestRingingAlarm (null represents that the receiver shall not be
	 *            used anymore. In other words the receiver must be un-hooked.)
	 */
	private void startOrContinueNotifyingTheUserExclusivelyForThisAlarm(AlarmInfo earliestRingingAlarm) {
		if (earliestRingingAlarm == null) {
			stopNotifyingTheUser();
		} else if(!earliestRingingAlarm.equals(alarmCurrentlyNotifiedToTheUser)) {
			// The previous alarm's ringtone stops before the new one starts.
			if (alarmCurrentlyNotifiedToTheUser != null) {
				stopNotifyingTheUser();
			}
			
			showUI(this, earliestRingingAlarm);
			playRingtone(this, earliestRingingAlarm);
			
			// The alarm is recorded only after the notification and ringtone have been started.
			alarmCurrentlyNotifiedToTheUser = earliestRingingAlarm;
		}
	}
	private void stopNotifyingTheUser() {
		if (alarmCurrentlyNotifiedToTheUser != null) {
			stopRingtone();
			
			alarmCurrentlyNotifiedToTheUser = null;
		}
	}
	/**
	 * Shows notification. 
	 * @param context
	 * @param earliestRingingAlarm
	 */
	private void showUI(Context context, AlarmInfo earliestRingingAlarm) {
		
	
		// Build PendingIntent to be invoked at notification time
				Intent turnOffTheRingingAlarm = new Intent(context, MatheTurnOffAlarmActivity.class);

				// Set the Activity to start in a new task
				turnOffTheRingingAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with flags 0 reuses any existing PendingIntent for this same
				// activity intent. Posting again under the same notification ID replaces the
				// ongoing notification rather than adding one.
				final PendingIntent pendingOS_AlarmNotificationIntent = PendingIntent
						.getActivity(context, 0, turnOffTheRingingAlarm, 0);

				// Build Notification
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.tapToStop))
						.setContentIntent(pendingOS_AlarmNotificationIntent)
						.setPriority(Notification.PRIORITY_MAX)
						.setCategory(Notification.CATEGORY_ALARM).setOngoing(true)
						.build();

				// Get the notification manager service
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(NOTIFICATION_SERVICE);

				// Issue the notification
				notificationManager.notify(R.integer.ringingAlarmNotificationID,
						notification);
	}
	/**
	 * Plays a ringtone.
	 * 
	 * If no ringtone could be loaded from the uri, a default alarm sound will
	 * be loaded (if no alarm default ringtone is found, a default notification
	 * sound will be loaded).
	 * 
	 * @param context
	 * @param earliestRingingAlarm the alarm whose ringtone is played
	 */
	private void playRingtone(Context context, AlarmInfo earliestRingingAlarm) {
		// The playing ringtone is static, so stopping it first ensures only one ringtone plays per
		// process.
		stopRingtone();
		
		Ringtone ringtone = RingtoneManager.getRingtone(context, earliestRingingAlarm.ringtoneURI);
		
		// A null ringtone means the alarm's URI could not be loaded. The default alarm sound is
		// tried first, then the default notification sound.
		if (ringtone == null) {
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (uri == null) {
				// Check notification sound
				uri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			ringtone = RingtoneManager.getRingtone(context, uri);
		} 
		currentlyPlayingRingtone = ringtone;
		AudioAttributes aa = new AudioAttributes.Builder()
		   .setUsage(AudioAttributes.USAGE_ALARM)
		   .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
		   .build();
		// USAGE_ALARM routes playback to the alarm audio stream.
		currentlyPlayingRingtone.setAudioAttributes(aa);
		currentlyPlayingRingtone.play();
	}
	
	private void stopRingtone() {
		if (currentlyPlayingRingtone != null) {
			currentlyPlayingRingtone.stop();
			currentlyPlayingRingtone = null;
		}
	}
}
