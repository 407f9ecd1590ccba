package com.talsadex.patient.Utility;

import com.talsadex.patient.Model.IHHAPI_MeasureDataPoint;

import java.util.Comparator;

/**
 * Orders measure data points by their date, oldest first, so the last one is the newest.
 */
public class StringDateComparator implements Comparator<IHHAPI_MeasureDataPoint> {

    @Override
    public int compare(IHHAPI_MeasureDataPoint first, IHHAPI_MeasureDataPoint second) {
        return first.getCalendarDate().compareTo(second.getCalendarDate());
    }
}
