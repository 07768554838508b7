/*
 * Opens the launcher activity, the set-alarm screen, and checks how its widgets show and edit the
 * first alarm. These are the time picker, the on/off toggle with its colored bars, the ringtone
 * button and picker result, the difficulty radio buttons, the exercise-count buttons, and the
 * support and privacy buttons. Edits are made through the widgets and read back through Alarm and
 * the alarm manager. Toasts are checked after idle() lets them post. next() and pickAndCheck()
 * compute the fire date the screen should store for a picked time.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import de.zentanor.alarmclock.OnDevice;
import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.mathealarmclock.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MatheSetAlarmActivityTest extends OnDevice {

    private MatheSetAlarmActivity open() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every test here starts from this screen, so the helper fails early if the launch intent
        // names another activity.
        assertEquals(MatheSetAlarmActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MatheSetAlarmActivity.class, launch).setup().get();
    }

    private int barColor(Activity activity, int id) {
        // The cast assumes each bar's drawable is a plain ColorDrawable; any other drawable throws
        // here.
        return ((ColorDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getColor();
    }

    private void assertBars(Activity activity, int color) {
        // Both bars take one color: accent while the alarm is on and primary while it is off, as
        // the tests below use it.
        assertEquals(context.getColor(color), barColor(activity, R.id.setOnVisualizationImageView));
        assertEquals(context.getColor(color), barColor(activity, R.id.setOnVisualizationImageView2));
    }

    /** The next time of day hour:minute strictly after the current minute. */
    private static Calendar next(int hourOfDay, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // An equal minute counts as passed. Now 08:15 with a pick of 08:15 gives 495 <= 495 and
        // moves to tomorrow, while 08:16 stays today.
        if (hourOfDay * 60 + minute <= now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next;
    }

    /** Moves the picker to the time minutesFromNow ahead and checks what is stored. */
    private Calendar pickAndCheck(MatheSetAlarmActivity activity, int minutesFromNow) {
        Calendar picked = Calendar.getInstance();
        // A negative offset picks an earlier time of day, which next() puts on the following day:
        // -120 at 09:00 gives 07:00 tomorrow.
        picked.add(Calendar.MINUTE, minutesFromNow);
        TimePicker timePicker = activity.findViewById(R.id.timePicker);
        // Setting the picker is enough for the screen to store the time, since the checks that
        // follow read it straight back from the database.
        timePicker.setHour(picked.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(picked.get(Calendar.MINUTE));
        Calendar expected = next(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
        Alarm alarm = firstAlarm();
        Alarm.HourMinuteAndDayOfWeek stored = alarm.getAlarmTime(context);
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), stored.getHourOfDay());
        assertEquals(expected.get(Calendar.MINUTE), stored.getMinute());
        // After a time has passed, the stored weekday is that of the next occurrence, not today's.
        assertEquals(expected.get(Calendar.DAY_OF_WEEK), stored.getDayOfWeek());
        // The stored fire date has seconds and milliseconds zeroed, matching next().
        assertEquals(expected.getTimeInMillis(), alarm.getFireDateInMillis(context));
        return expected;
    }

    private static void assertToastShows(Calendar fireDate) {
        idle();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast begins with a fixed prefix and the short weekday name of the fire date in the
        // default locale, and ends with the short-format time.
        assertTrue(toast, toast.startsWith("\uD83D\uDD14  " + new SimpleDateFormat("E").format(fireDate.getTime()) + ", "));
        assertTrue(toast, toast.endsWith(DateFormat.getTimeInstance(DateFormat.SHORT).format(fireDate.getTime())));
    }

    @Test
    public void showsTheFirstAlarm() {
        Alarm alarm = firstAlarm();
        // The values are set before the screen opens, so the checks see what it loads and not what
        // it kept from its own edits.
        alarm.setOn(context, true);
        alarm.setDifficultyLevel(context, 20);
        alarm.setNumberOfSuccessesToTurnOffTheAlarm(context, 5);

        MatheSetAlarmActivity activity = open();

        TimePicker timePicker = activity.findViewById(R.id.timePicker);
        assertEquals(alarm.getAlarmTime(context).getHourOfDay(), timePicker.getHour());
        assertEquals(alarm.getAlarmTime(context).getMinute(), timePicker.getMinute());
        assertTrue(((ToggleButton) activity.findViewById(R.id.setButton)).isChecked());
        assertBars(activity, R.color.colorAccent);
        assertEquals(RingtoneManager.getRingtone(context, alarm.getRingtoneURI(context)).getTitle(context),
                ((Button) activity.findViewById(R.id.ringtoneButtonThatLooksLikeText)).getText().toString());
        // Difficulty 20 shows as the hard radio button.
        assertTrue(((RadioButton) activity.findViewById(R.id.hardLevelRadioButton)).isChecked());
        assertEquals("5", ((TextView) activity.findViewById(R.id.numberOfExercisesTextView)).getText().toString());
    }

    @Test
    public void changingTheTimeStoresAndReschedulesIt() {
        firstAlarm().setOn(context, true);
        MatheSetAlarmActivity activity = open();

        // Two hours back lands on tomorrow. Because the alarm is on, the alarm manager and a toast
        // both follow the change.
        Calendar fireDate = pickAndCheck(activity, -120);

        assertEquals(fireDate.getTimeInMillis(), scheduledTime());
        assertToastShows(fireDate);
    }

    @Test
    public void anEqualTimeGoesToTomorrowAndALaterOneStaysToday() {
        MatheSetAlarmActivity activity = open();
        Calendar now = Calendar.getInstance();

        Calendar equal = pickAndCheck(activity, 0);
        // The day difference is taken modulo 7, so tomorrow is 1 even across the week's end:
        // Saturday 7 to Sunday 1 gives (1 - 7 + 7) % 7 = 1.
        assertEquals(1, (equal.get(Calendar.DAY_OF_WEEK) - now.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        pickAndCheck(activity, 1);
        // The sample starts switched off, so neither pick shows a toast.
        assertNull("an alarm that is off shows no toast", ShadowToast.getLatestToast());
    }

    @Test
    public void switchingOnAndOff() {
        MatheSetAlarmActivity activity = open();
        ToggleButton toggle = activity.findViewById(R.id.setButton);
        assertBars(activity, R.color.colorPrimary);

        // Clicking the toggle runs its handler, which switches the alarm on, schedules it and
        // posts the toast.
        toggle.performClick();
        Alarm alarm = firstAlarm();
        assertTrue(alarm.isOn(context));
        assertBars(activity, R.color.colorAccent);
        assertEquals(alarm.getFireDateInMillis(context), scheduledTime());
        Calendar fireDate = Calendar.getInstance();
        fireDate.setTimeInMillis(alarm.getFireDateInMillis(context));
        assertToastShows(fireDate);

        toggle.performClick();
        assertFalse(alarm.isOn(context));
        assertBars(activity, R.color.colorPrimary);
        // Switching off cancels the scheduled alarm and leaves the alarm manager empty.
        assertNull(alarmManager().peekNextScheduledAlarm());
        idle();
        assertEquals("Off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingTheRingtone() {
        MatheSetAlarmActivity activity = open();
        Button ringtoneButton = activity.findViewById(R.id.ringtoneButtonThatLooksLikeText);
        String defaultName = ringtoneButton.getText().toString();

        ringtoneButton.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker opens preselected on the alarm's current sound, here the default alarm URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // A cancelled pick changes neither the stored URI nor the button's title.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), firstAlarm().getRingtoneURI(context));
        assertEquals(defaultName, ringtoneButton.getText().toString());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Registered media makes the picked URI loadable, so its ringtone title can be read for
        // the button.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, picked), new ShadowMediaPlayer.MediaInfo());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked, firstAlarm().getRingtoneURI(context));
        assertEquals(RingtoneManager.getRingtone(context, picked).getTitle(context), ringtoneButton.getText().toString());
    }

    @Test
    public void choosingTheDifficulty() {
        MatheSetAlarmActivity activity = open();
        int[] buttons = {R.id.hardLevelRadioButton, R.id.easyLevelRadioButton, R.id.mediumLevelRadioButton};
        // The levels run parallel to the buttons: clicking hard, easy, then medium must store 20,
        // 0 and 10. In this order every click changes the stored value.
        int[] levels = {20, 0, 10};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(levels[i], firstAlarm().getDifficultyLevel(context));
        }
        // A freshly opened screen checks the last stored level, medium.
        assertTrue(((RadioButton) open().findViewById(R.id.mediumLevelRadioButton)).isChecked());
    }

    @Test
    public void theNumberOfExercisesNeverGoesBelowOne() {
        MatheSetAlarmActivity activity = open();
        TextView count = activity.findViewById(R.id.numberOfExercisesTextView);
        Button reduce = activity.findViewById(R.id.reduceNumberOfExercisesButton);

        // The sample starts with 3 exercises, so one increase gives 4.
        activity.findViewById(R.id.increaseNumberOfExercisesButton).performClick();
        assertEquals("4", count.getText().toString());
        assertEquals(4, firstAlarm().getNumberOfSuccessesToTurnOffTheAlarm(context));
        // Three reductions take 4 down to 1, and the button must be enabled before each one.
        for (int i = 0; i < 3; i++) {
            assertTrue(reduce.isEnabled());
            reduce.performClick();
        }
        assertEquals("1", count.getText().toString());
        assertFalse(reduce.isEnabled());
        // Calling the handler directly bypasses the disabled button and shows the handler itself
        // keeps the count at 1.
        activity.onReduceNumberOfExerciseButtonClicked(reduce);
        assertEquals(1, firstAlarm().getNumberOfSuccessesToTurnOffTheAlarm(context));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void supportAndPrivacyPolicy() {
        MatheSetAlarmActivity activity = open();

        activity.findViewById(R.id.supportButton).performClick();
        // With no activity that handles mailto, the support button starts nothing.
        assertNull("no mail app, no mail", shadowOf(activity).getNextStartedActivity());

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // Adds a mail composer to the shadow package manager that handles SENDTO with the mailto
        // scheme, so the support intent now resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        activity.findViewById(R.id.supportButton).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The intent uses a bare mailto: URI and passes the recipient in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"contact@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.findViewById(R.id.privacyPolicyButton).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The privacy policy opens as an ACTION_VIEW intent on a web page.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.iubenda.com/privacy-policy/335778", web.getDataString());
    }
}
