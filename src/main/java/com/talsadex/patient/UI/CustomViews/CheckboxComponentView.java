package com.talsadex.patient.UI.CustomViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsadex.patient.Model.IHHAPI_Preset;
import com.talsadex.patient.R;

import java.util.List;

/**
 * Survey question answered by picking one of the measure's presets. The presets are radio buttons
 * in the checkbox_component_container group, each tagged with its IHHAPI_Preset; the view itself is
 * tagged with the measure id. getValue is null until a preset is picked (or setValue is called).
 */
public class CheckboxComponentView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    private TextView titleTextView;
    private RadioGroup radioGroup;
    private Float value;

    public CheckboxComponentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_checkbox_component, this, true);
        titleTextView = (TextView) findViewById(R.id.checkbox_component_text);
        radioGroup = (RadioGroup) findViewById(R.id.checkbox_component_container);
        radioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * The default value is not preselected: the patient has to answer.
     */
    public void setupComponent(Context context, String measureId, String text, List<IHHAPI_Preset> presets, float defaultValue) {
        setTag(measureId);
        titleTextView.setText(text);
        radioGroup.removeAllViews();
        value = null;
        if (presets == null) {
            return;
        }
        for (IHHAPI_Preset preset : presets) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(generateViewId());
            radioButton.setText(preset.getName() != null ? preset.getName() : String.valueOf(preset.getValue()));
            radioButton.setTag(preset);
            radioGroup.addView(radioButton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton checked = (RadioButton) group.findViewById(checkedId);
        if (checked != null && checked.isChecked()) {
            value = ((IHHAPI_Preset) checked.getTag()).getValue();
        }
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }
}
