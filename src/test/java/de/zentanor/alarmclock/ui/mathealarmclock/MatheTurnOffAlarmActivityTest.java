/*
 * Tests the math-exercise screen that silences a ringing alarm, using Robolectric and the alarm
 * helpers inherited from OnDevice. The first test fires the scheduled alarm and starts the
 * notifier service from the intent it produces. It then opens the activity that the alarm launched
 * and solves exercises until the alarm stops. The second test checks back handling and what
 * happens when nothing rings. The service and activity are taken from Robolectric's queue of
 * started intents, so the alarm must be sent and the looper idled before they are built.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.widget.Button;
import android.widget.TextView;

import de.zentanor.alarmclock.OnDevice;
import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.service.background.UserAlarmNotifierService;
import de.zentanor.mathealarmclock.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class MatheTurnOffAlarmActivityTest extends OnDevice {

    private final Exercisor exercisor = new Exercisor();

    /**
     * Evaluates a button's label as arithmetic; labels show multiplication as '×', which is
     * swapped for '*' before evaluation, so "3×4+1-2" becomes "3*4+1-2" and gives 11.
     */
    private int valueOf(Button button) {
        return exercisor.solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(button.getText().toString().replace('×', '*'));
    }

    @Test
    public void solvingTheExercisesTurnsTheAlarmOff() throws Exception {
        Alarm alarm = firstAlarm();
        alarm.setNumberOfSuccessesToTurnOffTheAlarm(context, 2);
        alarm.setDifficultyLevel(context, 10);
        makeRing(alarm);
        alarmManager().getNextScheduledAlarm().operation.send();
        idle();
        Intent start = shadowOf((Application) context).getNextStartedService();
        ServiceController<UserAlarmNotifierService> notifier = Robolectric.buildService(UserAlarmNotifierService.class, start).create().startCommand(0, 1);
        Ringtone ringtone = playingRingtone();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notificationManager).size());

        MatheTurnOffAlarmActivity activity = Robolectric.buildActivity(MatheTurnOffAlarmActivity.class,
                shadowOf((Application) context).getNextStartedActivity()).setup().get();
        assertEquals("Solve 2 to stop the alarm", activity.getTitle().toString());
        int solution = Integer.parseInt(((TextView) activity.findViewById(R.id.solutionView)).getText().toString());
        Button button1 = activity.findViewById(R.id.mathematicalExerciseButton1);
        Button button2 = activity.findViewById(R.id.mathematicalExerciseButton2);
        // A label is four whole numbers joined by three operators, such as "12+3×4-5".
        assertTrue(button1.getText().toString().matches("\\d+([-+×]\\d+){3}"));
        // The exclusive or requires exactly one button to match, so clicking the other one is
        // surely a wrong answer.
        assertTrue("exactly one gives the result", valueOf(button1) == solution ^ valueOf(button2) == solution);

        // Pausing the choreographer lets animation frames advance only as the looper is idled step
        // by step below.
        ShadowChoreographer.setPaused(true);
        (valueOf(button1) == solution ? button2 : button1).performClick();
        // A wrong answer raises the required count from 2 to 3 instead of resetting it.
        assertEquals("Solve 3 to stop the alarm", activity.getTitle().toString());
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.activityLayout).getBackground();
        // Twenty 5 ms steps move 100 ms into the background flash, where the colour must be
        // strongly red with no green.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertTrue(Integer.toHexString(background.getColor()), Color.red(background.getColor()) > 0x80 && Color.green(background.getColor()) == 0);
        // After 600 ms more, the flash has ended and the background is black again.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Color.BLACK, background.getColor());
        // Three correct answers are now needed, and the alarm must still ring before each one.
        for (int solved = 0; solved < 3; solved++) {
            assertTrue(alarm.isRinging(context));
            solution = Integer.parseInt(((TextView) activity.findViewById(R.id.solutionView)).getText().toString());
            (valueOf(button1) == solution ? button1 : button2).performClick();
        }
        idle();

        // No interstitial ad can load here, so the activity logs that under "TAG" instead of
        // showing one.
        assertTrue(ShadowLog.getLogsForTag("TAG").get(0).msg.contains("interstitial wasn't loaded"));
        assertFalse(alarm.isOn(context));
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(UserAlarmNotifierService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        notifier.destroy();
        assertFalse(ringtone.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDoesNothingAndWithNothingRingingTheScreenCloses() {
        makeRing(firstAlarm());
        MatheTurnOffAlarmActivity ringingScreen = Robolectric.buildActivity(MatheTurnOffAlarmActivity.class).setup().get();
        // While an alarm rings, back must leave the screen open.
        ringingScreen.onBackPressed();
        assertFalse(ringingScreen.isFinishing());

        // Once the alarm is stopped, a newly built screen finishes immediately.
        firstAlarm().stop(context);
        assertTrue(Robolectric.buildActivity(MatheTurnOffAlarmActivity.class).setup().get().isFinishing());
    }
}
