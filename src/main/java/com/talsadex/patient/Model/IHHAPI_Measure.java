/*
 * A measure the patient reports (pain, effort...): how it is asked (slider with scale and precision,
 * or preset choices) and how its statistics are drawn (formats, units, colours).
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_Measure extends BaseModel {
    private String objectId;
    private String name;
    private String prompt;
    private String description;
    private int scale;
    private int precision;
    private boolean reversed;
    private boolean surveyed;
    private boolean oncePerDay;
    /**
     * "numeric" asks with a precision slider.
     */
    private String surveyMethod;
    private ArrayList<IHHAPI_Preset> presets;
    private float defaultValue;
    private String summaryFormat;
    private String detailFormat;
    private String units;
    /**
     * Hex colour, with or without a leading #.
     */
    private String color;
    private String secondaryColor;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getDescription() {
        return description;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        return precision;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isSurveyed() {
        return surveyed;
    }

    public boolean isOncePerDay() {
        return oncePerDay;
    }

    public String getSurveyMethod() {
        return surveyMethod;
    }

    public ArrayList<IHHAPI_Preset> getPresets() {
        return presets;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public String getSummaryFormat() {
        return summaryFormat;
    }

    public String getDetailFormat() {
        return detailFormat;
    }

    public String getUnits() {
        return units;
    }

    public String getColor() {
        return color;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }
}
