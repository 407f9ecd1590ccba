/*
 * Requests a new RTC room for an episode using only the path ids; the request body is an empty
 * map.
 */
package com.talsadex.patient.WebService;

import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * POST patients/{personId}/episodes/{episodeId}/rtc-rooms/rtc-room-requests with an empty JSON object; the reply is ignored.
 */
public class PostRTCRoomWebService extends WebService {

    public interface PostRTCRoomListener extends WebServiceListener {
    }

    public PostRTCRoomWebService(HashMap<String, String> pathParams, PostRTCRoomListener listener) {
        // A fresh empty HashMap fills the body slot instead of null, and nothing is ever added to
        // it.
        super(POST, Constants.POST_RTC_ROOM_PATH_URL, pathParams, null, new HashMap<String, String>(), null, listener);
    }
}
