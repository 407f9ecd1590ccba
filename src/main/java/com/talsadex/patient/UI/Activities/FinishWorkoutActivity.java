/*
 * Collects the end-of-workout survey for one exercise set and saves the answers as a finished
 * workout. onCreate looks up the exercise set and its episode, builds one input view per surveyed
 * measure inside measureContainer and, when the set asks for it, pre-fills them from values stored
 * in UsageDataManager. The finish button reads every view back into workout measures, then either
 * updates the set's in-progress workout or creates a new one through TherapyManager. After a
 * delayed callback it stores the answers, may create reminders and shows an award or
 * congratulations dialog, whose close returns the episode id to the caller. A local
 * "workoutUpdated" broadcast, heard only while resumed, refreshes the cached exercise set and
 * workout.
 */
package com.talsadex.patient.UI.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.ReminderManager;
import com.talsadex.patient.Manager.SoundEffectsManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UsageDataManager;
import com.talsadex.patient.Manager.UserAppSettingsManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_EpisodeOfCareType;
import com.talsadex.patient.Model.IHHAPI_ExerciseSet;
import com.talsadex.patient.Model.IHHAPI_Measure;
import com.talsadex.patient.Model.IHHAPI_Preset;
import com.talsadex.patient.Model.IHHAPI_Workout;
import com.talsadex.patient.Model.IHHAPI_WorkoutMeasure;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CheckboxComponentView;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;
import com.talsadex.patient.UI.CustomViews.PrecisionSliderComponentView;
import com.talsadex.patient.UI.CustomViews.SliderComponentView;
import com.talsadex.patient.UI.Fragments.CongratulationsNoReminderFragment;
import com.talsadex.patient.UI.Fragments.FirstWorkoutAwardDialogFragment;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Constants;

import java.util.ArrayList;
import java.util.Date;

/**
 * Expects an "exercise_set_id" extra and an optional "disable_back" flag; onCreate reads the
 * extras bundle without a null check, so the launching intent must carry extras.
 */
public class FinishWorkoutActivity extends IHH_BaseActivity implements View.OnClickListener {
    public static final String DEBUG_TAG = "FinishWorkoutActivity";
    private Button finishWorkoutBtn;
    CheckBox exerciseCompletedCheckbox;
    /**
     * Each child's tag, read with getTag().toString(), serves as the measure key for restoring,
     * submitting and saving values, so child views must keep their tags.
     */
    private LinearLayout measureContainer;
    private TextView titleQuestionText;

    private String exerciseSetId;
    private IHHAPI_Episode episode;
    private IHHAPI_ExerciseSet exerciseSet;
    private IHHAPI_Workout activeWorkout;
    private static final String screenTitle = "Finish Workout View";
    /**
     * A measure whose survey method equals this exact string gets a precision slider, even when it
     * also has presets.
     */
    private static final String SURVEY_METHOD_NUMERIC = "numeric";
    /**
     * When true, the up arrow is hidden and onBackPressed ignores the press, so the user can leave
     * only by finishing.
     */
    private boolean disableBack;
    /**
     * Set by messageReceiver; while true, finishActiveWorkout keeps the workout the broadcast
     * supplied instead of reloading it.
     */
    private boolean isWorkoutUpdatedInDB = false;
    /**
     * Runs the delayed handling of save results; onDestroy clears its queue so no dialog opens on
     * a destroyed screen.
     */
    private final Handler handler = new Handler();
    CustomProgressDialog finishProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_workout);
        Bundle extras = getIntent().getExtras();
        // Defaults to false, so back navigation stays enabled unless the caller asks otherwise.
        disableBack = extras.getBoolean("disable_back", false);
        final ActionBar bar =getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(!disableBack);
        this.screenName = screenTitle;
        exerciseSetId = extras.getString("exercise_set_id");

        //Get Exercise Set from Therapy Manager
        this.exerciseSet = TherapyManager.getSharedInstance().getExerciseSet(exerciseSetId);
        // The exercise set must exist for the given id, since its episode id is read straight
        // away.
        this.episode = TherapyManager.getSharedInstance().getEpisode(this.exerciseSet.getEpisodeId());
        // Label choice: with exercises and activities it shows the finishing-activity text, with
        // exercises but no activities the finishing-workout text, and with null or empty exercises
        // the sending-report text.
        finishProgressDialog = CustomProgressDialog.init(this, this.exerciseSet.getExercises() != null && !this.exerciseSet.getExercises().isEmpty()? (TherapyManager.getSharedInstance().hasActivities(this.exerciseSet)? this.getResources().getString(R.string.progress_dialog_finishing_activity_label) : this.getResources().getString(R.string.progress_dialog_finishing_workout_label)): this.getResources().getString(R.string.progress_dialog_sending_report_label));
        // A null or empty survey header leaves the action bar title unchanged.
        if(this.episode.getType().getSurveyHeader() != null && !this.episode.getType().getSurveyHeader().isEmpty())
            bar.setTitle(this.episode.getType().getSurveyHeader());

        // Reusing the in-progress workout means finishing will update it; otherwise a fresh
        // workout is created on the server later. finishActiveWorkout may still replace this
        // choice via loadActiveWorkout.
        if(this.exerciseSet.getCurrentWorkout() != null){
            //In progress workout
            activeWorkout = exerciseSet.getCurrentWorkout();
        }
        else{
            activeWorkout = new IHHAPI_Workout();
        }

        // Must run before addViews, which writes into titleQuestionText and measureContainer.
        setupViews();
        this.addViews(episode);

        // Restores the last saved answers, keyed by exercise set id and the view's tag; a null
        // level means nothing was saved, and the view keeps its default.
        if (this.shouldRememberValues()) {
            for (int i = 0; i < measureContainer.getChildCount(); i++) {
                View child = measureContainer.getChildAt(i);
                if (child instanceof SliderComponentView) {
                    SliderComponentView measureSlider = (SliderComponentView) measureContainer.getChildAt(i);
                    Float previousLevel = UsageDataManager.getSharedInstance().getMeasureLevel(this.exerciseSetId, measureSlider.getTag().toString());
                    if (previousLevel != null) {
                        measureSlider.setLevel(previousLevel);
                        // The value is set as well as the level because finishActiveWorkout reads
                        // getValue() and rejects null, so a restored answer can be submitted
                        // unchanged.
                        measureSlider.setValue(previousLevel);
                    }
                }
                if (child instanceof PrecisionSliderComponentView) {
                    PrecisionSliderComponentView precisionComponent = (PrecisionSliderComponentView) measureContainer.getChildAt(i);
                    Float previousLevel = UsageDataManager.getSharedInstance().getMeasureLevel(this.exerciseSetId, precisionComponent.getTag().toString());
                    if (previousLevel != null) {
                        precisionComponent.setLevel(previousLevel);
                        precisionComponent.setValue(previousLevel);
                    }
                }
                if (child instanceof CheckboxComponentView) {
                    CheckboxComponentView checkboxComponent = (CheckboxComponentView) measureContainer.getChildAt(i);
                    Float previousLevel = UsageDataManager.getSharedInstance().getMeasureLevel(this.exerciseSetId, checkboxComponent.getTag().toString());
                    if (previousLevel != null) {
                        // Each radio button carries its preset as its tag; the stored level is
                        // compared with exact float equality, so with presets 1, 2, 3 and a stored
                        // 2.0 only the second button is checked, while a value matching no preset
                        // leaves all unchecked.
                        RadioGroup radioContainer = (RadioGroup) checkboxComponent.findViewById(R.id.checkbox_component_container);
                        for (int j = 0; j < radioContainer.getChildCount(); j++) {
                            RadioButton radioButton = (RadioButton) radioContainer.getChildAt(j);
                            IHHAPI_Preset preset = (IHHAPI_Preset) radioButton.getTag();
                            if (preset.getValue() == previousLevel.floatValue()) {
                                radioButton.setChecked(true);
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                        checkboxComponent.setValue(previousLevel);
                    }
                }
            }
        }


        // The tip is flagged as shown as soon as TipsActivity is launched, so it appears at most
        // once.
        if (!UsageDataManager.getSharedInstance().isFinishWorkoutTipShown()) {
            this.showFinishWorkoutTipsScreen();
        }
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused are not received.
        super.onResume();
        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter("workoutUpdated"));
    }

    private void setupViews() {
        finishWorkoutBtn = (Button)findViewById(R.id.finish_workout_btn);
        finishWorkoutBtn.setOnClickListener(this);

        // With no exercises the screen only reports measures, so the button reads as sending a
        // report.
        if ((this.exerciseSet.getExercises() == null || this.exerciseSet.getExercises().isEmpty())) {
            finishWorkoutBtn.setText(getResources().getString(R.string.exercise_set_progress_send_report));
        }

        exerciseCompletedCheckbox = (CheckBox) findViewById(R.id.exercise_completed_chkbx);
        exerciseCompletedCheckbox.setOnCheckedChangeListener(exerciseCompletedCheckedListener);

        measureContainer = (LinearLayout) findViewById(R.id.finish_workout_measure_container);
        titleQuestionText = (TextView) findViewById(R.id.finish_workout_title_question);
    }

    /**
     * Adds a component view to the layout for each surveyed measure of the episode's care pathway.
     * @param EpisodeOfCare the episode whose care pathway supplies the survey prompt and measures
     */
    private void addViews(IHHAPI_Episode EpisodeOfCare) {
        // Measures appear in the order getMeasures returns them, which is also the order they are
        // submitted in.
        IHHAPI_EpisodeOfCareType carePathway = EpisodeOfCare.getType();

        //Populate the question text from carePathway
        if(carePathway.getSurveyPrompt() != null && !carePathway.getSurveyPrompt().isEmpty())
            titleQuestionText.setText(carePathway.getSurveyPrompt());

        for (IHHAPI_Measure measure : carePathway.getMeasures()) {
            // Measures asked once per day or not surveyed get no view and are never submitted from
            // here.
            if (!measure.isOncePerDay() && measure.isSurveyed()) {
                if(measure.getSurveyMethod() != null && measure.getSurveyMethod().equals(SURVEY_METHOD_NUMERIC)) {
                    measureContainer.addView(getPrecisionSliderComponent(measure));
                    continue;
                }

                // Measures with at least one preset become radio choices; those with none fall
                // back to a plain slider.
                if (measure.getPresets() != null && measure.getPresets().size() > 0) {
                    measureContainer.addView(getCheckboxComponent(measure));
                } else {
                    measureContainer.addView(getSliderComponent(measure));
                }
            }
        }
    }

    /**
     * The prompt is used as the title when it is non-empty; otherwise the measure's name is used,
     * as in the two builders below.
     */
    private SliderComponentView getSliderComponent(IHHAPI_Measure measure){
        //populate SliderComponent
        SliderComponentView sliderContainer = new SliderComponentView(this);
        //(String objectId, String sliderTitle, boolean reversed,int scale)
        sliderContainer.setupComponent(measure.getObjectId(), measure.getPrompt() != null && !measure.getPrompt().isEmpty() ? measure.getPrompt() : measure.getName(), measure.isReversed(), measure.getScale());
        return sliderContainer;
    }

    private CheckboxComponentView getCheckboxComponent(IHHAPI_Measure measure){
        //populate CheckboxComponent
        CheckboxComponentView checkboxContainer = new CheckboxComponentView(this);
        // Only the preset component receives the measure's default value.
        checkboxContainer.setupComponent(this, measure.getObjectId(), measure.getPrompt() != null && !measure.getPrompt().isEmpty() ? measure.getPrompt() : measure.getName(), measure.getPresets(), measure.getDefaultValue());
        return checkboxContainer;
    }

    /**
     * Same as the slider, with the measure's precision passed as well.
     */
    private View getPrecisionSliderComponent(IHHAPI_Measure measure){
        //populate PrecisionSliderComponent
        PrecisionSliderComponentView sliderContainer = new PrecisionSliderComponentView(FinishWorkoutActivity.this);
        //(String objectId, String sliderTitle, boolean reversed, int scale, int precision)
        sliderContainer.setupComponent(measure.getObjectId(), measure.getPrompt() != null && !measure.getPrompt().isEmpty() ? measure.getPrompt() : measure.getName(), measure.isReversed(), measure.getScale(), measure.getPrecision());
        return sliderContainer;
    }


    @Override
    public void onBackPressed() {
        // Consuming the press here keeps the user on the survey when the caller disabled back.
        if(disableBack)
            return;
        super.onBackPressed();
    }

    private void showFinishWorkoutTipsScreen() {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", Constants.TIP_TYPE_FINISH_WORKOUT);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setFinishWorkoutTipShown(true);
    }

    CompoundButton.OnCheckedChangeListener exerciseCompletedCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isCompleted) {
        }
    };

    /**
     * Re-reads the exercise set from TherapyManager and takes its current workout, then raises the
     * flag so finishActiveWorkout will not overwrite this workout.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exerciseSet = TherapyManager.getSharedInstance().getExerciseSet(exerciseSetId);
            activeWorkout = exerciseSet.getCurrentWorkout();
            isWorkoutUpdatedInDB = true;
        }
    };

    /**
     * Precedence: a temporary workout held by TherapyManager wins, then the cached set's current
     * workout, else a new empty workout.
     */
    private void loadActiveWorkout(){
        IHHAPI_Workout tempWorkout = TherapyManager.getSharedInstance().getTempWorkout();
        if(tempWorkout == null) {
            if(exerciseSet.getCurrentWorkout() != null){
                //In progress workout
                activeWorkout = exerciseSet.getCurrentWorkout();
            }
            else{
                activeWorkout = new IHHAPI_Workout();
            }
        }
        else
            activeWorkout = tempWorkout;
    }

    private void finishActiveWorkout(){
        // Skipped when a broadcast has already delivered a fresher workout.
        if(!isWorkoutUpdatedInDB)
            loadActiveWorkout();

        // The sound plays before validation, so it also plays when the loop below stops on a
        // missing answer.
        SoundEffectsManager.getSharedManager().playSound(R.raw.feedback_complete);

        ArrayList<IHHAPI_WorkoutMeasure> measureList = new ArrayList<>();
        // Any view with a null value shows a toast and returns before anything is set or sent;
        // measures already gathered in this pass are dropped.
        for (int i = 0; i < measureContainer.getChildCount(); i++) {
            View child = measureContainer.getChildAt(i);
            if (child instanceof SliderComponentView) {
                SliderComponentView measureSlider = (SliderComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(measureSlider.getTag().toString());
                if (measureSlider.getValue() == null) {
                    Toast.makeText(this, this.getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Slider values are divided by the scale before sending, so 7 on a scale of 10 is
                // sent as 0.7.
                workoutMeasure.setValue(measureSlider.getValue() / measureSlider.getScale());
                measureList.add(workoutMeasure);
            }
            if (child instanceof PrecisionSliderComponentView) {
                PrecisionSliderComponentView measureSlider = (PrecisionSliderComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(measureSlider.getTag().toString());
                if (measureSlider.getValue() == null) {
                    Toast.makeText(this, this.getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                workoutMeasure.setValue(measureSlider.getValue() / measureSlider.getScale());
                measureList.add(workoutMeasure);
            }
            if (child instanceof CheckboxComponentView) {
                CheckboxComponentView measureCheckbox = (CheckboxComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(measureCheckbox.getTag().toString());
                if (measureCheckbox.getValue() == null) {
                    Toast.makeText(this, this.getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Preset answers are sent as the chosen preset value, with no scaling.
                workoutMeasure.setValue(measureCheckbox.getValue());
                measureList.add(workoutMeasure);
            }
        }

        // The collected list replaces any measures already on the workout, and the finish time is
        // stamped now.
        activeWorkout.setMeasures(measureList);
        activeWorkout.setFinished(new Date());

        // update workout using Therapy Manager
        if(this.exerciseSet.getCurrentWorkout() != null){
            // Shown before the asynchronous call and dismissed only in the delayed runnable below.
            finishProgressDialog.show();
            Log.d("FinishWorkoutActivity", "Updating Workout:" + activeWorkout.getObjectId());
            TherapyManager.getSharedInstance().updateWorkoutForExerciseSet(this.exerciseSet, activeWorkout, new TherapyManager.TherapyManagerListener() {
                @Override
                public void onCompletion(final AppError error) {
                    Log.d("FinishWorkoutActivity", "Workout updated.");
                    // Results are acted on 1500 ms later; a network error shows a toast and leaves
                    // the screen open for another try, any other non-NO_ERROR code shows an alert,
                    // and only NO_ERROR proceeds to workoutCompleted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishProgressDialog.dismiss();
                            if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_NETWORK) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.finish_workout_failure_msg), Toast.LENGTH_LONG).show();
                            }
                            else if (error.getErrorCode() != AppError.NO_ERROR)
                                Common.createAlertDialog(FinishWorkoutActivity.this, "", getString(R.string.error_message), "Ok", null, null, null, null, null).show();
                            else
                                workoutCompleted();
                        }
                    }, 1500);
                }
            });
        }
        else{
            //Create the workout using Therapy Manager
            finishProgressDialog.show();
            // Mirrors the update path, with the same delay and error handling.
            TherapyManager.getSharedInstance().createWorkoutForExerciseSet(this.exerciseSet, activeWorkout, new TherapyManager.TherapyManagerListener() {
                @Override
                public void onCompletion(final AppError error) {
                    Log.d("FinishWorkoutActivity", "Workout created.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishProgressDialog.dismiss();
                            if (error.getErrorCode() == AppError.WEBSERVICE_ERROR_NETWORK) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.finish_workout_failure_msg), Toast.LENGTH_LONG).show();
                            }
                            else if (error.getErrorCode() != AppError.NO_ERROR)
                                Common.createAlertDialog(FinishWorkoutActivity.this, "", getString(R.string.error_message), "Ok", null, null, null, null, null).show();
                            else
                                workoutCompleted();
                        }
                    },1500);
                }
            });
        }

        // These run right after the request is started, before its result arrives and whatever
        // that result is.
        TherapyManager.getSharedInstance().expireTherapyData();
        UserAppSettingsManager.getSharedInstance().addExerciseSetCompleted(exerciseSet.getObjectId());
    }

    private void workoutCompleted(){
        // Answers are stored only after a successful save, under the same keys onCreate reads them
        // from.
        if (shouldRememberValues()) {
            for (int i = 0; i < measureContainer.getChildCount(); i++) {
                View child = measureContainer.getChildAt(i);
                if (child instanceof SliderComponentView) {
                    SliderComponentView measureSlider = (SliderComponentView) measureContainer.getChildAt(i);
                    UsageDataManager.getSharedInstance().setMeasureLevel(this.exerciseSetId, measureSlider.getTag().toString(), measureSlider.getValue());
                }
                if (child instanceof PrecisionSliderComponentView) {
                    PrecisionSliderComponentView measureSlider = (PrecisionSliderComponentView) measureContainer.getChildAt(i);
                    UsageDataManager.getSharedInstance().setMeasureLevel(this.exerciseSetId, measureSlider.getTag().toString(), measureSlider.getValue());
                }
                if (child instanceof CheckboxComponentView) {
                    CheckboxComponentView measureCheckbox = (CheckboxComponentView) measureContainer.getChildAt(i);
                    UsageDataManager.getSharedInstance().setMeasureLevel(this.exerciseSetId, measureCheckbox.getTag().toString(), measureCheckbox.getValue());
                }
            }
        }

        // Frequent enough and no reminder yet: reminders are created when frequency and period are
        // both set, then the award shows; a reminder already present closes the screen directly;
        // infrequent sets get the congratulations dialog.
        if (shouldSetReminder(exerciseSet)) {
            if (!TherapyManager.getSharedInstance().isReminderPresent(exerciseSet.getObjectId())) {
                if (exerciseSet.getFrequency() != null && exerciseSet.getFrequencyPeriod() != null) {
                    // The frequency is a string parsed as an int, so a non-numeric value throws
                    // NumberFormatException.
                    ReminderManager.getSharedInstance().createRemindersForFrequency(Integer.parseInt(exerciseSet.getFrequency()), exerciseSet.getFrequencyPeriod(), new Date(), exerciseSet.getName(), exerciseSet.getObjectId());
                }
                // reminder is not present
                showFirstWorkoutAward(exerciseSet.getObjectId());
            }
            else
                finishWorkoutActivity();
        } else {
            showCongratulationsNoReminderFragment();
        }
    }

    /**
     * Determines whether a reminder should be set for a workout (at least once a week).
     */
    private boolean shouldSetReminder(IHHAPI_ExerciseSet exerciseSet) {
        // Threshold is one per week as a daily rate: 1/7 ≈ 0.143, so once a week passes and once
        // every two weeks (≈ 0.071) fails; a null frequency means no reminder.
        return exerciseSet.getFrequencyPerDay() == null ? false : exerciseSet.getFrequencyPerDay() >= (1.0 / 7.0);
    }

    private void finishWorkoutActivity() {
        // The caller receives the episode id with RESPONSE_FINISH_WORKOUT_COMPLETED as the result
        // code.
        Intent intent = new Intent();
        intent.putExtra("episode_id", episode.getObjectId());
        setResult(Constants.RESPONSE_FINISH_WORKOUT_COMPLETED, intent);
        this.finish();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        super.onPause();
        // unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The delayed result handling must not show dialogs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both buttons of the award dialog only close this screen with the completed result.
     */
    FirstWorkoutAwardDialogFragment.CloseButtonListener closeButtonListener = new FirstWorkoutAwardDialogFragment.CloseButtonListener() {
        @Override
        public void closeButtonTapped() {
            finishWorkoutActivity();
        }

        @Override
        public void editReminderButtonTapped() {
            finishWorkoutActivity();
        }
    };

    /**
     * The dialog receives the completion text, the frequency summary and the set id as arguments;
     * its listener is assigned as a field.
     */
    private void showFirstWorkoutAward(String exerciseSetId) {
        FirstWorkoutAwardDialogFragment dialogFragment = new FirstWorkoutAwardDialogFragment();
        dialogFragment.closeButtonListener = closeButtonListener;
        final Bundle args = new Bundle();
        args.putString("completed_description", getCompletedText());
        args.putString("frequency", getFrequencyText());
        args.putString("exercise_set_id", exerciseSetId);
        dialogFragment.setArguments(args);
        // Committed allowing state loss: the save's result can arrive after the user has left the
        // app, when a plain show would throw; the dialog then shows on return.
        getFragmentManager().beginTransaction().add(dialogFragment, "FirstWorkoutAwardDialogFragment").commitAllowingStateLoss();
    }

    private String getCompletedText() {
        return getResources().getString(R.string.text_completed, exerciseSet.getName());
    }

    /**
     * Uses the care pathway's activity terms when set, else "activity" and "activities"; for 3
     * exercises, frequency "2" and period "day" this yields "3 activities for 2x a day", and it is
     * empty when there are no exercises.
     */
    private String getFrequencyText() {
        IHHAPI_EpisodeOfCareType carePathway = this.episode.getType();
        String exerciseTermSingular = "activity";
        String exerciseTermPlural = "activities";
        if(carePathway != null){
            if(this.episode.getType().getActivityTermSingular() != null) exerciseTermSingular = this.episode.getType().getActivityTermSingular();
            if(this.episode.getType().getActivityTermPlural() != null) exerciseTermPlural = this.episode.getType().getActivityTermPlural();
        }

        if (exerciseSet.getExercises() == null || exerciseSet.getExercises().isEmpty())
            return "";

        // The singular term is used only when there is exactly one exercise.
        return String.format("%1$d %2$s for %3$sx a %4$s", exerciseSet.getExercises().size(), (exerciseSet.getExercises().size() > 1) ? exerciseTermPlural : exerciseTermSingular, exerciseSet.getFrequency(), exerciseSet.getFrequencyPeriod());
    }

    private void showCongratulationsNoReminderFragment() {
        CongratulationsNoReminderFragment dialogFragment = new CongratulationsNoReminderFragment();
        final Bundle args = new Bundle();
        // Builds the same text as getCompletedText.
        args.putString("completed_description", getResources().getString(R.string.text_completed, exerciseSet.getName()));
        dialogFragment.setArguments(args);
        dialogFragment.closeButtonListener = new CongratulationsNoReminderFragment.CloseButtonListener() {
            @Override
            public void closeButtonTapped() {
                finishWorkoutActivity();
            }
        };
        getFragmentManager().beginTransaction().add(dialogFragment, "congratulationsNoReminderFragment").commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up finishes without setting a result; the call still falls through to the superclass.
        if (menuItem.getItemId() == android.R.id.home)
            this.finish();

        return super.onOptionsItemSelected(menuItem);
    }

    private boolean shouldRememberValues() {
        // A null setting counts as false.
        return exerciseSet.getRememberWorkoutValues() != null && exerciseSet.getRememberWorkoutValues() == true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.finish_workout_btn) {
            finishActiveWorkout();
        }
    }
}
