/*
 * Deletes one RTC room of a patient's episode through a body-less DELETE whose path ids all come
 * from the caller.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * DELETE patients/{personId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}; the reply is ignored.
 */
public class DeleteRTCRoomWithRoomIdWebService extends WebService {

    /**
     * The listener type is named DeleteRTCRoomWebServiceListener, without the WithRoomId part of
     * this class's name.
     */
    public interface DeleteRTCRoomWebServiceListener extends WebServiceListener {
    }

    public DeleteRTCRoomWithRoomIdWebService(HashMap<String, String> pathParams, DeleteRTCRoomWebServiceListener listener) {
        // Query, body and result type are null, so only the path ids shape the request.
        super(DELETE, Constants.DELETE_RTC_ROOM_PATH_URL, pathParams, null, null, null, listener);
    }
}
