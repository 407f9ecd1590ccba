/*
 * Lists the RTC rooms of one episode; the path map supplies patient and episode ids and the query
 * map the limit.
 */
package com.talsadex.patient.WebService;

import com.google.gson.reflect.TypeToken;
import com.talsadex.patient.Model.IHHAPI_RTCRoom;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GET patients/{personId}/episodes/{episodeId}/rtc-rooms?limit=; result: ArrayList&lt;IHHAPI_RTCRoom&gt;.
 */
public class GetRTCRoomsWebService extends WebService {

    public interface GetRTCRoomsWebServiceListener extends WebServiceListener {
    }

    public GetRTCRoomsWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetRTCRoomsWebServiceListener listener) {
        // Unlike GetRTCRoomWithRoomIDWebService, which takes one IHHAPI_RTCRoom, this call uses a
        // TypeToken for ArrayList<IHHAPI_RTCRoom> so the generic list type survives erasure.
        super(GET, Constants.GET_RTC_ROOMS_PATH_URL, pathParams, queryParams, null, new TypeToken<ArrayList<IHHAPI_RTCRoom>>() {}.getType(), listener);
    }
}
