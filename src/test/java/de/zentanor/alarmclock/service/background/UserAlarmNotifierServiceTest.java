/*
 * Drives the notifier service with start intents that carry an alarm id and a ringtone URI, then
 * inspects the ringtone the service keeps in a static field. A second start stops the first sound
 * and plays the new one, and destroying the service clears the field. A URI with no registered
 * media falls back to the default alarm sound.
 */
package de.zentanor.alarmclock.service.background;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import de.zentanor.alarmclock.OnDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class UserAlarmNotifierServiceTest extends OnDevice {

    private Intent ring(long alarmID, Uri ringtone) {
        return new Intent(context, UserAlarmNotifierService.class).putExtra("alarmID", alarmID).putExtra("ringtoneURI", ringtone.toString());
    }

    @Test
    public void aSecondRingingAlarmReplacesTheFirstOnesRingtone() throws Exception {
        Uri otherSound = Uri.parse("content://media/internal/audio/media/7");
        // Registered media info lets the shadow media player load this URI; the unregistered URI
        // in the second test is what makes its sound unloadable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, otherSound), new ShadowMediaPlayer.MediaInfo());
        // One service instance receives both starts, as a running service would, with start ids 1
        // and 2.
        ServiceController<UserAlarmNotifierService> service = Robolectric.buildService(UserAlarmNotifierService.class).create();

        service.withIntent(ring(1, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))).startCommand(0, 1);
        Ringtone first = playingRingtone();
        service.withIntent(ring(2, otherSound)).startCommand(0, 2);

        assertFalse(first.isPlaying());
        assertTrue(playingRingtone().isPlaying());
        assertEquals(RingtoneManager.getRingtone(context, otherSound).getTitle(context), playingRingtone().getTitle(context));
        service.destroy();
        assertNull(playingRingtone());
    }

    @Test
    public void anUnloadableRingtoneFallsBackToTheDefaultAlarmSound() throws Exception {
        Robolectric.buildService(UserAlarmNotifierService.class, ring(1, Uri.parse("content://media/internal/audio/media/404"))).create().startCommand(0, 1);

        assertTrue(playingRingtone().isPlaying());
        assertEquals(RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).getTitle(context),
                playingRingtone().getTitle(context));
    }
}
