/*
 * Wraps four web calls for an episode's real-time rooms: list, fetch one, delete and create. Each
 * call is addressed by the signed-in person's id from UserSessionManager plus the episode id. Each
 * method builds its parameter maps, starts the web service with execute and returns at once. The
 * result arrives later through the caller's listener, which may be null and is then skipped. The
 * two reads check for AppError.NO_ERROR; delete and create pass the AppError to the listener
 * unchecked, so the caller has to inspect it.
 */
package com.talsadex.patient.Manager;

import com.talsadex.patient.Model.IHHAPI_RTCRoom;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.WebService.DeleteRTCRoomWithRoomIdWebService;
import com.talsadex.patient.WebService.GetRTCRoomWithRoomIDWebService;
import com.talsadex.patient.WebService.GetRTCRoomsWebService;
import com.talsadex.patient.WebService.PostRTCRoomWebService;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoChatManager {
    private static VideoChatManager videoChatManager;

    /**
     * Replaced by an empty list at the start of each getRTCRooms call and by the server's list on
     * success, so after an error it stays empty.
     */
    private ArrayList<IHHAPI_RTCRoom> rtcRooms;

    public static VideoChatManager getSharedInstance() {
        if (videoChatManager == null) {
            videoChatManager = new VideoChatManager();
        }
        return videoChatManager;
    }

    public interface PostRTCRoomListener {
        void onComplete(AppError err);
    }

    public interface DeleteRTCRoomListener {
        void onComplete(AppError err);
    }

    public interface GetRTCRoomsListener {
        void onComplete(ArrayList<IHHAPI_RTCRoom> rooms);
        void onError(AppError err);
    }

    public interface GetRTCRoomWithRoomIdListener {
        void onComplete(IHHAPI_RTCRoom room);
        void onError(AppError err);
    }

    public void getRTCRooms(String episodeId, final GetRTCRoomsListener getRTCRoomsListener) {
        rtcRooms = new ArrayList<>();

        HashMap<String, String> uriParameters = new HashMap<>();
        // The person id comes from the current session; after a logout it is "", and the request
        // is still sent.
        uriParameters.put("personId",
                UserSessionManager.getSharedUserSessionManager().getPersonId());
        uriParameters.put("episodeId", episodeId);

        HashMap<String, String> queryParameters = new HashMap<>();
        // Sends limit=1 as a query parameter with every list request.
        queryParameters.put("limit", String.valueOf(1));

        GetRTCRoomsWebService getRTCRoomsWebService = new GetRTCRoomsWebService(uriParameters, queryParameters,
                new GetRTCRoomsWebService.GetRTCRoomsWebServiceListener() {
                    @Override
                    public void onCompletion(Object results, AppError err) {
                        if (err.getErrorCode() == AppError.NO_ERROR) {
                            // results is cast to the room list without a check, so the web service
                            // must deliver an ArrayList of rooms.
                            rtcRooms = (ArrayList<IHHAPI_RTCRoom>) results;
                            if (getRTCRoomsListener != null) {
                                getRTCRoomsListener.onComplete(rtcRooms);
                            }
                        } else {
                            if (getRTCRoomsListener != null) {
                                getRTCRoomsListener.onError(err);
                            }
                        }
                    }
                });
        getRTCRoomsWebService.execute();
    }

    public void getRTCRoomWithRoomId(String roomId, String episodeId, final GetRTCRoomWithRoomIdListener getRTCRoomWithRoomIdListener) {

        HashMap<String, String> uriParameters = new HashMap<>();
        uriParameters.put("personId",
                UserSessionManager.getSharedUserSessionManager().getPersonId());
        // The room id goes under the key "rtc-room-id", next to personId and episodeId.
        uriParameters.put("rtc-room-id", roomId);
        uriParameters.put("episodeId", episodeId);

        // null is passed for the query parameters, so this request carries none.
        GetRTCRoomWithRoomIDWebService getRTCRoomWithRoomIDWebService = new GetRTCRoomWithRoomIDWebService(uriParameters, null, new GetRTCRoomWithRoomIDWebService.GetRTCRoomWithRoomIdWebServiceListener() {
            @Override
            public void onCompletion(Object results, AppError err) {
                if (err.getErrorCode() == AppError.NO_ERROR) {
                    IHHAPI_RTCRoom rtcRoom = (IHHAPI_RTCRoom)results;
                    if (getRTCRoomWithRoomIdListener != null) {
                        getRTCRoomWithRoomIdListener.onComplete(rtcRoom);
                    }
                }
                else {
                    if (getRTCRoomWithRoomIdListener != null) {
                        getRTCRoomWithRoomIdListener.onError(err);
                    }
                }
            }
        });
        getRTCRoomWithRoomIDWebService.execute();
    }

    public void deleteRTCRoomWithRoomId(String roomId, String episodeId, final DeleteRTCRoomListener deleteRTCRoomListener) {
        HashMap<String, String> uriParameters = new HashMap<>();
        uriParameters.put("personId",
                UserSessionManager.getSharedUserSessionManager().getPersonId());
        uriParameters.put("rtc-room-id", roomId);
        uriParameters.put("episodeId", episodeId);

        DeleteRTCRoomWithRoomIdWebService deleteRTCRoomWithRoomIdWebService = new DeleteRTCRoomWithRoomIdWebService(uriParameters, new DeleteRTCRoomWithRoomIdWebService.DeleteRTCRoomWebServiceListener() {
            @Override
            public void onCompletion(Object results, AppError err) {
                // The AppError is passed on whatever its code, and results are discarded.
                if (deleteRTCRoomListener != null) {
                    deleteRTCRoomListener.onComplete(err);
                }
            }
        });
        deleteRTCRoomWithRoomIdWebService.execute();
    }

    public void postRTCRoom(String episodeId, final PostRTCRoomListener postRTCRoomListener) {
        HashMap<String, String> uriParameters = new HashMap<>();
        uriParameters.put("personId",
                UserSessionManager.getSharedUserSessionManager().getPersonId());
        uriParameters.put("episodeId", episodeId);

        // Only personId and episodeId are sent. The created room in results is not passed on, so
        // the caller learns only the AppError.
        PostRTCRoomWebService postRTCRoomWebService = new PostRTCRoomWebService(uriParameters, new PostRTCRoomWebService.PostRTCRoomListener() {
            @Override
            public void onCompletion(Object results, AppError err) {
                if (postRTCRoomListener != null) {
                    postRTCRoomListener.onComplete(err);
                }
            }
        });
        postRTCRoomWebService.execute();
    }
}
