/*
 * The API's statistics of an episode: one series per measure.
 */
package com.talsadex.patient.Model;

import java.util.ArrayList;

public class MeasureResponse {
    private ArrayList<IHHAPI_MeasureSeries> measureDetails;

    public ArrayList<IHHAPI_MeasureSeries> getMeasureDetails() {
        if (measureDetails == null) {
            measureDetails = new ArrayList<>();
        }
        return measureDetails;
    }
}
