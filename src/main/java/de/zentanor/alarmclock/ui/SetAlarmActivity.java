/*
 * Provides the shared screen for editing one alarm: onCreate loads the alarm whose ID comes first
 * in the service's list and starts listening for local "ringingAlarms" broadcasts. A subclass must
 * inflate its layout and call setupUI before onResume, because the refresh methods use the views
 * that setupUI looks up. The time picker, the on/off toggle and the ringtone picker write straight
 * to the Alarm, and the widgets are then redrawn from the Alarm's stored state rather than from
 * local copies. Turning the alarm on, or changing its time while it is on, shows a short toast
 * with the next fire weekday and time, and bursts of such changes are merged into one toast.
 */
package de.zentanor.alarmclock.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.zentanor.alarmclock.model.Alarm;
import de.zentanor.alarmclock.service.AlarmService;
import de.zentanor.mathealarmclock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class SetAlarmActivity extends AppCompatActivity {

    /**
     * Request code for the ringtone picker; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int PICK_RINGTONE = 42;

    /**
     * Alarm being edited, shared with subclasses; it is assigned in onCreate, so it is null before
     * then.
     */
    protected Alarm alarm;

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver broadcastReceiver;

    private ToggleButton setOnButton;

    private ImageView setOnVisualizationImageView;
    private ImageView setOnVisualizationImageView2;

    private Button ringtoneButtonThatLooksLikeTextView;

    /**
     * Last toast shown; it is cancelled before a new one appears, so toasts do not queue up behind
     * each other.
     */
    private Toast currentToast;

    /**
     * willShowToastText is true while a toast runnable is posted but has not yet run, and
     * futureToastText holds the text it will show; later calls in that window only overwrite the
     * text.
     */
    private boolean willShowToastText = false;
    private String futureToastText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmService alarmService = AlarmService.getAlarmService(this);
        // Only the first ID is used, so this screen edits a single alarm.
        long alarmID = alarmService.getAlarmsIDs(this)[0];
        this.alarm = Alarm.getAlarm(this, alarmID);
        // Any "ringingAlarms" broadcast makes the toggle and indicator colors match the stored on
        // state again.
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAlarmSetVisualization();
            }
        };
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("ringingAlarms"));
    }

    @Override
    protected void onResume() {
        // Re-reads the on state whenever the screen returns, since the alarm may have changed
        // meanwhile; this needs setupUI to have run.
        refreshAlarmSetVisualization();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Matches the registration in onCreate; without it the broadcast manager would keep a
        // reference to the destroyed activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Looks up the shared widgets, loads the stored time into the picker and wires the time
     * listener; subclasses override this to add their own widgets and call super first.
     */
    protected void setupUI() {
        this.ringtoneButtonThatLooksLikeTextView = findViewById(R.id.ringtoneButtonThatLooksLikeText);

        TimePicker timePicker = findViewById(R.id.timePicker);
        this.setOnButton = findViewById(R.id.setButton);

        this.setOnVisualizationImageView = findViewById(R.id.setOnVisualizationImageView);
        this.setOnVisualizationImageView2 = findViewById(R.id.setOnVisualizationImageView2);

        Alarm.HourMinuteAndDayOfWeek hourMinuteAndDayOfWeek = this.alarm.getAlarmTime(this);

        // setHour and setMinute exist from API 23 on; older versions use setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hourMinuteAndDayOfWeek.getHourOfDay());
            timePicker.setMinute(hourMinuteAndDayOfWeek.getMinute());
        }
        else {
            timePicker.setCurrentHour(hourMinuteAndDayOfWeek.getHourOfDay());
            timePicker.setCurrentMinute(hourMinuteAndDayOfWeek.getMinute());
        }

        // Follows the device's 12/24-hour setting.
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        timePicker.setIs24HourView(is24HourFormat);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                Calendar cal = Calendar.getInstance();
                int currentHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                int currentMinute = cal.get(Calendar.MINUTE);

                // The alarm falls on today if the chosen time is still ahead and on tomorrow
                // otherwise, and an equal time counts as passed. Example: at 14:30, picking 14:30
                // or 09:00 gives tomorrow, while picking 14:31 gives today.
                boolean shouldAddOneDayToDate =
                        currentHourOfDay > hourOfDay || currentHourOfDay == hourOfDay && currentMinute >= minute;

                if (shouldAddOneDayToDate) {
                    //the chosen time has already passed today, so move on to the next day
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

                // Only the weekday is passed on. Adding a day on Saturday wraps to Sunday
                // through Calendar.
                int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                SetAlarmActivity.this.setAlarmTime(hourOfDay, minute, currentDayOfWeek);
            }
        });

        refreshRingtoneButtonText();
        refreshAlarmSetVisualization();

        // Moves the initial focus to the on/off toggle.
        setOnButton.requestFocus();
    }

    /**
     * Click handler for the toggle: its checked state becomes the stored on state, and the
     * indicators and the toast then follow from that state.
     */
    public void onSetSwitchClicked(View view) {
        CompoundButton compoundButton = (CompoundButton) view;
        boolean alarmSwitchedOn = compoundButton.isChecked();
        alarm.setOn(this, alarmSwitchedOn);
        refreshAlarmSetVisualization();
        showAlarmSetToast(alarmSwitchedOn);
    }

    /**
     * Builds the toast text, then shows it after 40 ms through a Handler on the current thread. If
     * a toast is already pending, only the text is replaced, so a quick run of calls, such as
     * scrolling the time picker, yields one toast with the latest text.
     */
    private void showAlarmSetToast(boolean alarmSwitchedOn) {
        if (alarmSwitchedOn) {
            // The text is the short weekday name in the first configured locale followed by a
            // short time, for example "Mon, 7:30 AM" in an English locale.
            long fireDateInMillis = this.alarm.getFireDateInMillis(this);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(fireDateInMillis);
            Date fireTime = calendar.getTime();
            Locale currentLocale;
            // Configuration.getLocales exists from API 24 on; earlier versions expose a single
            // locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale =  getResources().getConfiguration().getLocales().get(0);
            } else{
                currentLocale =  getResources().getConfiguration().locale;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("E", currentLocale);
            String dateString = dateFormat.format(fireTime);
            java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            String timeString = timeFormat.format(fireTime);
            futureToastText = "\uD83D\uDD14  " + dateString + ", " + timeString;
        } else {
            futureToastText = "Off";
        }

        if (futureToastText != null && !willShowToastText) {
            willShowToastText = true;

            final Runnable r = new Runnable() {
                public void run() {
                    // Cancelling the previous toast lets the new text replace it at once.
                    if (currentToast != null) {
                        currentToast.cancel();
                    }

                    Context context = getApplicationContext();
                    currentToast = Toast.makeText(context, futureToastText, Toast.LENGTH_SHORT);
                    currentToast.setGravity(Gravity.CENTER, 0, 0);
                    currentToast.show();

                    // Clearing the flag lets the next call post a fresh runnable.
                    futureToastText = null;
                    willShowToastText = false;
                }
            };

            new Handler().postDelayed(r, 40);
        }
    }

    /**
     * Opens the system alarm-sound picker with the current ringtone preselected, the default entry
     * shown and the silent entry hidden; the choice comes back in onActivityResult.
     */
    public void onRingtoneButtonClicked(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selectRingtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, this.alarm.getRingtoneURI(this));
        startActivityForResult(intent, PICK_RINGTONE);
    }

    /**
     * Opens a mail composer with the support recipient and subject; the resolveActivity check
     * skips startActivity when no app handles mailto, since startActivity would then throw
     * ActivityNotFoundException.
     */
    public void onSupportButtonClicked(View view) {
        String[] supportAddress = {"contact@helpdesk.example"};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, supportAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Opens the privacy policy page in whichever app handles ACTION_VIEW for web links.
     */
    public void onPrivacyPolicyButtonClicked(View view) {
        Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/335778");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results with other request codes leave the ringtone unchanged.
        if (requestCode == PICK_RINGTONE && resultCode == RESULT_OK) {
            Uri ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            alarm.setRingtone(this, ringtoneURI);
            refreshRingtoneButtonText();
        }
    }

    /**
     * Saves the new time and weekday; the toast appears only when the alarm is on, because it
     * announces the next fire time.
     */
    private void setAlarmTime(int hourOfDay, int minute, int dayOfWeek) {
        this.alarm.setAlarmTime(this, hourOfDay, minute, dayOfWeek);
        boolean alarmIsSetOn = this.alarm.isOn(this);
        if (alarmIsSetOn) {
            showAlarmSetToast(alarmIsSetOn);
        }
    }

    private void refreshRingtoneButtonText() {
        // Shows the ringtone's readable title, which RingtoneManager looks up from the stored URI.
        String ringtoneName = RingtoneManager.getRingtone(this, this.alarm.getRingtoneURI(this)).getTitle(this);
        this.ringtoneButtonThatLooksLikeTextView.setText(ringtoneName);
    }

    /**
     * Makes the toggle and both indicator images match the stored on state: accent color when on,
     * primary color when off.
     */
    private void refreshAlarmSetVisualization() {
        boolean alarmSet = this.alarm.isOn(this);

        this.setOnButton.setChecked(alarmSet);

        if (alarmSet) {
            this.setOnVisualizationImageView.setImageResource(R.color.colorAccent);
            this.setOnVisualizationImageView2.setImageResource(R.color.colorAccent);
        } else {
            this.setOnVisualizationImageView.setImageResource(R.color.colorPrimary);
            this.setOnVisualizationImageView2.setImageResource(R.color.colorPrimary);
        }
    }
}
