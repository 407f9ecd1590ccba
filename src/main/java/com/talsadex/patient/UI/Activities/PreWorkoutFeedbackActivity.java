/*
 * Builds a pre-workout daily survey from the episode's measures and submits the answers through
 * the therapy manager. onCreate looks up the episode by the "episode_id" extra and applies the
 * episode type's survey header and prompt when they are non-empty. It then adds one input view for
 * each measure that is both once-per-day and surveyed. Submitting walks the container's children
 * in order, turns each into a workout measure keyed by the view's tag, and stops with a toast at
 * the first unanswered one. The system Back button is overridden with an empty body, so the screen
 * closes through submit or the action bar home item.
 */
package com.talsadex.patient.UI.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_EpisodeOfCareType;
import com.talsadex.patient.Model.IHHAPI_Measure;
import com.talsadex.patient.Model.IHHAPI_WorkoutMeasure;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CheckboxComponentView;
import com.talsadex.patient.UI.CustomViews.PrecisionSliderComponentView;
import com.talsadex.patient.UI.CustomViews.SliderComponentView;

import java.util.ArrayList;

public class PreWorkoutFeedbackActivity extends IHH_BaseActivity implements View.OnClickListener {

    private static final String screenTitle = "PreWorkout Feedback View";

    /**
     * Compared case-sensitively with each measure's survey method to choose the precision slider.
     */
    private static final String SURVEY_METHOD_NUMERIC = "numeric";

    private Button feedbackButton;
    private TextView titleQuestionText;
    private LinearLayout measureContainer;
    private IHHAPI_Episode episode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_workout_feedback);
        screenName = screenTitle;

        String episodeId = getIntent().getExtras().getString("episode_id");
        this.episode = TherapyManager.getSharedInstance().getEpisode(episodeId);

        // The survey header replaces the action bar title only when it is non-null and non-empty;
        // otherwise the default title stays.
        if(episode.getType().getDailySurveyHeader()!=null&&!episode.getType().getDailySurveyHeader().isEmpty()){
            getSupportActionBar().setTitle(episode.getType().getDailySurveyHeader());
        }

        setupViews();
        addViews(episode);
    }

    private void setupViews() {
        feedbackButton = (Button) findViewById(R.id.feedback_submit_btn);
        feedbackButton.setOnClickListener(this);

        measureContainer = (LinearLayout) findViewById(R.id.pre_workout_measure_container);
        titleQuestionText = (TextView) findViewById(R.id.pre_workout_title_question);
    }

    private void addViews(IHHAPI_Episode episode) {
        // With a null episode no measure views are added.
        if (episode != null) {
            IHHAPI_EpisodeOfCareType episodeOfCareType = episode.getType();

            if(episodeOfCareType.getDailySurveyPrompt()!=null&&!episodeOfCareType.getDailySurveyPrompt().isEmpty()){
                titleQuestionText.setText(episodeOfCareType.getDailySurveyPrompt());
            }

            // Measures that are not both once-per-day and surveyed get no view and are therefore
            // not submitted.
            for (IHHAPI_Measure measure: episodeOfCareType.getMeasures()) {
                if (measure.isOncePerDay()&&measure.isSurveyed()) {
                    // Branch priority: a numeric survey method wins even when presets exist,
                    // presets come next, and anything else gets a plain slider. For example, a
                    // numeric measure with three presets still gets a precision slider.
                    if (measure.getSurveyMethod()!=null&&measure.getSurveyMethod().equals(SURVEY_METHOD_NUMERIC)){
                        measureContainer.addView(getPrecisionSliderComponent(measure));
                    }
                    else if (measure.getPresets()!=null&&measure.getPresets().size()>0){
                        measureContainer.addView(getCheckboxComponent(measure));
                    }
                    else {
                        measureContainer.addView(getSliderComponent(measure));
                    }
                }
            }
        }
    }

    private SliderComponentView getSliderComponent(IHHAPI_Measure measure) {
        SliderComponentView sliderComponent = new SliderComponentView(PreWorkoutFeedbackActivity.this);
        // The prompt is shown when it is non-empty and falls back to the measure name otherwise.
        // The same rule is used by all three component builders.
        String txt = measure.getPrompt() !=null &&!measure.getPrompt().isEmpty()? measure.getPrompt(): measure.getName();
        // The object id given here is what submitFeedback later reads back from the view's tag as
        // the measure's id.
        sliderComponent.setupComponent(measure.getObjectId(), txt , measure.isReversed(), measure.getScale());
        return sliderComponent;
    }

    private CheckboxComponentView getCheckboxComponent(IHHAPI_Measure measure) {
        CheckboxComponentView checkboxComponentView = new CheckboxComponentView(PreWorkoutFeedbackActivity.this);
        String txt = measure.getPrompt() !=null &&!measure.getPrompt().isEmpty()? measure.getPrompt(): measure.getName();
        checkboxComponentView.setupComponent(PreWorkoutFeedbackActivity.this, measure.getObjectId(), txt, measure.getPresets(), measure.getDefaultValue());
        return checkboxComponentView;
    }

    private View getPrecisionSliderComponent(IHHAPI_Measure measure) {
        PrecisionSliderComponentView precisionSliderComponentView = new PrecisionSliderComponentView(PreWorkoutFeedbackActivity.this);
        String txt = measure.getPrompt() !=null &&!measure.getPrompt().isEmpty()? measure.getPrompt(): measure.getName();
        precisionSliderComponentView.setupComponent(measure.getObjectId(), txt , measure.isReversed(), measure.getScale(), measure.getPrecision());
        return precisionSliderComponentView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handles presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitFeedback(){
        ArrayList<IHHAPI_WorkoutMeasure> workoutMeasures = new ArrayList<IHHAPI_WorkoutMeasure>();
        // Each child is checked against the three component types in turn. A child of none of
        // these types is skipped and sends nothing.
        for (int i=0; i<measureContainer.getChildCount(); i++) {
            View view = measureContainer.getChildAt(i);

            if (view instanceof SliderComponentView) {
                SliderComponentView sliderComponentView = (SliderComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(sliderComponentView.getTag().toString());
                // A null value aborts the whole submit with a toast. Nothing is sent, answers
                // already collected are dropped, and the screen stays open.
                if (sliderComponentView.getValue()!=null) {
                    // For sliders, the stored value is the slider value divided by the component's
                    // scale.
                    workoutMeasure.setValue(sliderComponentView.getValue()/sliderComponentView.getScale());
                }
                else {
                    Toast.makeText(PreWorkoutFeedbackActivity.this, getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                workoutMeasures.add(workoutMeasure);
            }

            if (view instanceof PrecisionSliderComponentView) {
                PrecisionSliderComponentView precisionSliderComponentView = (PrecisionSliderComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(precisionSliderComponentView.getTag().toString());
                if (precisionSliderComponentView.getValue()!=null) {
                    // Precision sliders use the same value-over-scale rule as plain sliders.
                    workoutMeasure.setValue(precisionSliderComponentView.getValue()/precisionSliderComponentView.getScale());
                }
                else {
                    Toast.makeText(PreWorkoutFeedbackActivity.this, getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                workoutMeasures.add(workoutMeasure);
            }

            if (view instanceof CheckboxComponentView) {
                CheckboxComponentView checkboxComponentView = (CheckboxComponentView) measureContainer.getChildAt(i);
                IHHAPI_WorkoutMeasure workoutMeasure = new IHHAPI_WorkoutMeasure();
                workoutMeasure.setObjectId(checkboxComponentView.getTag().toString());
                if (checkboxComponentView.getValue()!=null) {
                    // Checkbox values are stored as returned, with no scaling.
                    workoutMeasure.setValue(checkboxComponentView.getValue());
                }
                else {
                    Toast.makeText(PreWorkoutFeedbackActivity.this, getResources().getString(R.string.message_change_measure_level), Toast.LENGTH_SHORT).show();
                    return;
                }
                workoutMeasures.add(workoutMeasure);
            }
        }

        // Reached only when every survey view produced a value; the screen closes right after
        // handing the list over.
        TherapyManager.getSharedInstance().submitPreWorkoutFeedback(episode, workoutMeasures);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener.
        if(view.getId()== R.id.feedback_submit_btn){
            submitFeedback();
        }
    }

    @Override
    public void onBackPressed() {

    }
}
