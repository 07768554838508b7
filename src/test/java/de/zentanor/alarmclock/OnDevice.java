package de.zentanor.alarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.model.persistency.AlarmClockDatabaseHelper;
import de.zentanor.alarmclock.service.AlarmService;
import de.zentanor.alarmclock.service.background.UserAlarmNotifierService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The app on Robolectric as its device, started from its manifest for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {

    protected Context context;

    /** The device's part: a phone has a default alarm sound and its alarm volume up. */
    public static void setUpSound(Context context) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
    }

    @Before
    public void startDevice() {
        context = RuntimeEnvironment.getApplication();
        setUpSound(context);
    }

    /** A phone starts each process with fresh static state; Robolectric keeps the classes loaded. */
    @After
    public void endProcess() throws Exception {
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        staticField(AlarmService.class, "alarmService").set(null, null);
        staticField(UserAlarmNotifierService.class, "wakeLock").set(null, null);
        staticField(UserAlarmNotifierService.class, "currentlyPlayingRingtone").set(null, null);
        ((List<?>) staticField(AlarmClockDatabaseHelper.class, "observers").get(null)).clear();
    }

    protected static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The first (sample) alarm. */
    protected Alarm firstAlarm() {
        return Alarm.getAlarm(context, new AlarmClockDatabaseHelper(context).getAllAlarmIds()[0]);
    }

    /** Switches the alarm on with a fire date that has just passed, as when its time has come. */
    protected void makeRing(Alarm alarm) {
        new AlarmClockDatabaseHelper(context).updateSet_On(context, alarm.getId(), System.currentTimeMillis() - 1000, true);
    }

    /** When the OS alarm clock is set to go off. */
    protected long scheduledTime() {
        return context.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime();
    }

    protected static Ringtone playingRingtone() throws Exception {
        return (Ringtone) staticField(UserAlarmNotifierService.class, "currentlyPlayingRingtone").get(null);
    }

    protected ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }
}
