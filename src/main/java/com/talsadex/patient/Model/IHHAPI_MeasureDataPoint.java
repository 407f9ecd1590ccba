/*
 * One value of a measure on one day (value 0..1, calendarDate in epoch milliseconds on the wire).
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.Date;

public class IHHAPI_MeasureDataPoint extends BaseModel {
    private Date calendarDate;
    private float value;

    public Date getCalendarDate() {
        return calendarDate;
    }

    public float getValue() {
        return value;
    }
}
