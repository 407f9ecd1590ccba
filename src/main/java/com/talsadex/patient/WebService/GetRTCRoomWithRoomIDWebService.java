/*
 * Fetches a single RTC room of an episode, with all three ids from the path map plus whatever
 * query map the caller passes.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.IHHAPI_RTCRoom;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET patients/{personId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}; result: IHHAPI_RTCRoom.
 */
public class GetRTCRoomWithRoomIDWebService extends WebService {

    /**
     * The listener type spells the suffix RoomId, unlike the class's RoomID.
     */
    public interface GetRTCRoomWithRoomIdWebServiceListener extends WebServiceListener {
    }

    public GetRTCRoomWithRoomIDWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, GetRTCRoomWithRoomIdWebServiceListener listener) {
        // The result is one IHHAPI_RTCRoom object, not a list.
        super(GET, Constants.GET_RTC_ROOM_WITH_ROOM_ID_PATH_URL, pathParams, queryParams, null, IHHAPI_RTCRoom.class, listener);
    }
}
