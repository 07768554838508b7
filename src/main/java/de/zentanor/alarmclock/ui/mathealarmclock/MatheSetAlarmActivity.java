/*
 * Alarm setup screen for the math-exercise alarm: on top of the shared time, toggle and ringtone
 * widgets, it lets the user pick a difficulty level and the number of exercises needed to turn the
 * alarm off. Each handler writes straight to the Alarm, and the refresh methods redraw the widgets
 * from the stored values.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import de.zentanor.alarmclock.ui.SetAlarmActivity;
import de.zentanor.mathealarmclock.R;

public class MatheSetAlarmActivity extends SetAlarmActivity {

    private TextView numberOfExercisesTextView;
    private Button reduceNumberOfExercisesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated after super.onCreate has loaded the alarm and before
        // setupUI, because the findViewById calls in setupUI need these views.
        setContentView(R.layout.activity_mathe_set_alarm);
        setupUI();
    }

    @Override
    protected void setupUI() {
        super.setupUI();
        this.numberOfExercisesTextView = findViewById(R.id.numberOfExercisesTextView);
        this.reduceNumberOfExercisesButton = findViewById(R.id.reduceNumberOfExercisesButton);
        refreshNumberOfExercisesWidgets();
        refreshDifficultyRadioButtons();
    }

    /**
     * The codes 0, 10 and 20 are the difficulty levels that Exercisor switches on when it
     * generates exercises.
     */
    public void onSetEasyLevelRadioButtonClicked(View view) {
        alarm.setDifficultyLevel(view.getContext(), 0);
    }

    public void onSetMediumLevelRadioButtonClicked(View view) {
        alarm.setDifficultyLevel(view.getContext(), 10);
    }

    public void onSetHardLevelRadioButtonClicked(View view) {
        alarm.setDifficultyLevel(view.getContext(), 20);
    }

    public void onIncreaseNumberOfExerciseButtonClicked(View view) {
        int numberOfExercises = alarm.getNumberOfSuccessesToTurnOffTheAlarm(this);
        int newNumberOfExercises = numberOfExercises + 1;
        alarm.setNumberOfSuccessesToTurnOffTheAlarm(view.getContext(), newNumberOfExercises);
        refreshNumberOfExercisesWidgets();
    }

    /**
     * The count never drops below 1: a decrement to 0 is ignored, and the refresh disables this
     * button once the count reaches 1.
     */
    public void onReduceNumberOfExerciseButtonClicked(View view) {
        int numberOfExercises = alarm.getNumberOfSuccessesToTurnOffTheAlarm(this);
        int newNumberOfExercises = numberOfExercises - 1;
        if (newNumberOfExercises > 0) {
            alarm.setNumberOfSuccessesToTurnOffTheAlarm(view.getContext(), newNumberOfExercises);
        }
        refreshNumberOfExercisesWidgets();
    }

    private void refreshNumberOfExercisesWidgets() {
        // The button is disabled at 1 or below, so the user cannot request a decrement that would
        // be ignored.
        if (alarm.getNumberOfSuccessesToTurnOffTheAlarm(this) < 2) {
            reduceNumberOfExercisesButton.setEnabled(false);
        } else {
            reduceNumberOfExercisesButton.setEnabled(true);
        }

        numberOfExercisesTextView.setText(Integer.toString(alarm.getNumberOfSuccessesToTurnOffTheAlarm(this)));
    }

    private void refreshDifficultyRadioButtons() {

        RadioButton radioButtonToSelect;
        // An unknown stored level selects the easy button, which matches Exercisor's fallback to
        // easy.
        switch (alarm.getDifficultyLevel(this)) {
            case 0:
                radioButtonToSelect = findViewById(R.id.easyLevelRadioButton);
                break;
            case 10:
                radioButtonToSelect = findViewById(R.id.mediumLevelRadioButton);
                break;
            case 20:
                radioButtonToSelect = findViewById(R.id.hardLevelRadioButton);
                break;
            default:
                radioButtonToSelect = findViewById(R.id.easyLevelRadioButton);
        }

        radioButtonToSelect.setChecked(true);
    }
}
