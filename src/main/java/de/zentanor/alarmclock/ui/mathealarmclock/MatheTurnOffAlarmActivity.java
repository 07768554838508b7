/*
 * Lets the user stop a ringing alarm by solving arithmetic exercises. Each round generates one
 * exercise whose result is shown and a second exercise with a different result; both appear on two
 * buttons in random order. Each click adds or removes one success, flashes the background, and
 * starts a new round. Once the successes reach the alarm's configured count, an interstitial ad is
 * shown if it has loaded and the alarm is turned off.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import de.zentanor.alarmclock.ui.TurnOffAlarmActivity;
import de.zentanor.mathealarmclock.R;

import java.util.Random;

/**
 * This activity is to switch off the alarm by doing some mathematical exercises.
 */
public class MatheTurnOffAlarmActivity extends TurnOffAlarmActivity {

    /**
     * Current round as displayed: the two exercises with '*' shown as '×', and the correct result
     * as text.
     */
    private String correctExerciseInLocalFormat, wrongExerciseInLocalFormat, solution;
    /**
     * Counts up on a right answer and down on a wrong one, so it can go below zero.
     */
    private int numberOfExercisesSolved = 0;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            //do nothing more if the activity is already finishing
            if (isFinishing())
                return;

            // setupExercise must run before setupUI, which reads the fields it fills.
            setContentView(R.layout.activity_mathe_turn_off_alarm);
            setupExercise();
            setupUI();

            //ads
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void onMathematicalExerciseButtonClicked(View view) {
        Button mathematicalExerciseButtonClickedOn = (Button) view;
        // Matching works because setupUI put this same display string on one of the buttons.
        boolean correct = mathematicalExerciseButtonClickedOn.getText().equals(correctExerciseInLocalFormat);
        int flashColor;
        if (correct) {
            numberOfExercisesSolved++;
            flashColor = Color.GREEN;
        }else{
            numberOfExercisesSolved--;
            flashColor = Color.RED;
        }
        // Example: three successes required, so the third net correct answer ends the alarm.
        if(numberOfExercisesSolved >= getRingingAlarm().getNumberOfSuccessesToTurnOffTheAlarm(this)) {
            //turn off the alarm and present an ad
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            turnOffAlarm();
        }else{
            //start over with a new exercise and flash the background green or red if the exercise has been solved correctly or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            /*Change the background color when an exercise is solved*/
                ConstraintLayout activityLayout = findViewById(R.id.activityLayout);
                // The background jumps to green or red within 50 ms and then fades back to black
                // over 450 ms; this runs only on N_MR1 or newer.
                ObjectAnimator colorFadeOn = ObjectAnimator.ofObject(activityLayout, "backgroundColor", new ArgbEvaluator(), Color.BLACK, flashColor);
                colorFadeOn.setDuration(50);
                ObjectAnimator colorFadeOff = ObjectAnimator.ofObject(activityLayout, "backgroundColor", new ArgbEvaluator(), flashColor, Color.BLACK);
                colorFadeOff.setDuration(450);
                AnimatorSet colorFadeSet = new AnimatorSet();
                colorFadeSet.playSequentially(colorFadeOn, colorFadeOff);
                colorFadeSet.start();
            }
                //generate a new exercise
                setupExercise();
                setupUI();
        }
    }

    private void setupExercise(){
        Exercisor exercisor = new Exercisor();
        String correctExercise;
        int correctResult;
        int counter = 0;
        final int ACCEPTABLE_NUMBER_OF_LOOPS_FINDING_THE_SOLUTION = 100;
        //look for a non-negative result, preferably not above 20
        do {
            // Negative results are always rejected; results above 20 are rejected only during the
            // first 100 attempts.
            correctExercise = exercisor.generateExerciseOfDifficultyLevel(getRingingAlarm().getDifficultyLevel(this));
            correctResult = exercisor.solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(correctExercise);
            counter++;
        } while (correctResult < 0 || (correctResult > 20 && counter < ACCEPTABLE_NUMBER_OF_LOOPS_FINDING_THE_SOLUTION));

        String wrongExercise;
        int wrongResult;
        counter = 0;
        //generate a second, wrong exercise with a result close to the correct one
        int resultDiff;
         do {
             wrongExercise = exercisor.generateExerciseOfDifficultyLevel(getRingingAlarm().getDifficultyLevel(this));
             wrongResult = exercisor.solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(wrongExercise);
             counter++;
             // The wrong exercise must give a different result, and during the first 100 attempts
             // it must lie within 3 of the correct one, e.g. 7 allows 4 to 10.
             resultDiff = Math.abs(correctResult - wrongResult);
         } while (correctResult == wrongResult ||
                 (wrongResult > 20 && counter > ACCEPTABLE_NUMBER_OF_LOOPS_FINDING_THE_SOLUTION) ||
                 (resultDiff > 3 && counter < ACCEPTABLE_NUMBER_OF_LOOPS_FINDING_THE_SOLUTION));

        // Both exercise strings are converted the same way so the button text and the click
        // comparison agree.
        correctExerciseInLocalFormat = correctExercise.replace('*', '×');
        solution = String.valueOf(correctResult);
        wrongExerciseInLocalFormat = wrongExercise.replace('*', '×');
    }

    private void setupUI(){
        Button mathematicalExcerciseButton1 = findViewById(R.id.mathematicalExerciseButton1);
        Button mathematicalExcerciseButton2 = findViewById(R.id.mathematicalExerciseButton2);
        TextView solutionView = findViewById(R.id.solutionView);

        Random random = new Random();
        // Random placement keeps the correct exercise from always appearing on the same button.
        if(random.nextBoolean()) {
            mathematicalExcerciseButton1.setText(correctExerciseInLocalFormat);
            mathematicalExcerciseButton2.setText(wrongExerciseInLocalFormat);
        }else{
            mathematicalExcerciseButton1.setText(wrongExerciseInLocalFormat);
            mathematicalExcerciseButton2.setText(correctExerciseInLocalFormat);
        }
        solutionView.setText(solution);

        // Example: five required and two solved gives three in the title; a net negative score
        // raises this above the configured count.
        int numberOfExercisesToSolveToStopTheAlarm = getRingingAlarm().getNumberOfSuccessesToTurnOffTheAlarm(this) - numberOfExercisesSolved;
        this.setTitle(getString(R.string.solve_X_to_stop_the_alarm, numberOfExercisesToSolveToStopTheAlarm));
    }
}
