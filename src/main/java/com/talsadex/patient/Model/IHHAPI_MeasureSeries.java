/*
 * The statistics of one measure in an episode: the measure and its data points.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;

public class IHHAPI_MeasureSeries extends BaseModel {
    private IHHAPI_Measure measure;
    private ArrayList<IHHAPI_MeasureDataPoint> dataPoints;

    public IHHAPI_Measure getMeasure() {
        return measure;
    }

    public ArrayList<IHHAPI_MeasureDataPoint> getDataPoints() {
        if (dataPoints == null) {
            dataPoints = new ArrayList<>();
        }
        return dataPoints;
    }
}
