/*
 * Fetches measure series for the signed-in person and one episode over a date range and passes
 * them to a listener, and formats a date a given number of days from today.
 */
package com.talsadex.patient.Manager;

import com.talsadex.patient.Model.IHHAPI_MeasureSeries;
import com.talsadex.patient.Model.MeasureResponse;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.WebService.GetMeasuresWebService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StatisticsManager {

    private static StatisticsManager sharedInstance;

    public static StatisticsManager getSharedManager() {

        if (sharedInstance == null) {
            sharedInstance = new StatisticsManager();
        }

        return sharedInstance;
    }

    public interface StatisticsListener {

        public void statisticsDownloaded(ArrayList<IHHAPI_MeasureSeries> IHHAPI_measureSeriesList, AppError error);
    }

    /**
     * The person ID from UserSessionManager and episodeId go into the URL parameters, and both
     * dates are passed unchanged as query parameters. The listener is called only when the error
     * code is NO_ERROR, and it gets null series when the response is null.
     */
    public void downloadMeasures(String episodeId, String startDate, String endDate, final StatisticsListener callbackListener) {
        HashMap<String, String> requestUrlParams = new HashMap<>();
        requestUrlParams.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        requestUrlParams.put("episodeId", episodeId);

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("startDate", startDate);
        queryParams.put("endDate", endDate);

        new GetMeasuresWebService(requestUrlParams, queryParams, new GetMeasuresWebService.GetMeasuresWebServiceListener() {
            @Override
            public void onCompletion(Object response, AppError error) {
                if (error.getErrorCode() == AppError.NO_ERROR) {

                    MeasureResponse measureResponse = (MeasureResponse) response;
                    if (measureResponse != null) {
                        callbackListener.statisticsDownloaded(measureResponse.getMeasureDetails(), error);
                    } else {
                        callbackListener.statisticsDownloaded(null, error);
                    }
                }
            }
        }).execute();
    }

    /**
     * Adds days to today with Calendar.add, which carries over month and year ends and accepts
     * negative values for past dates. The result is formatted with the full month name, an
     * unpadded day and a four-digit year in the default locale.
     */
    public String getFutureDate(int days) {
        DateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
        Date date = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(Calendar.DATE, days);

        return dateFormat.format(cal.getTime());
    }
}
