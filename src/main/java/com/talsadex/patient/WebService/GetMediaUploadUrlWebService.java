package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.MediaUrlResponse;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.util.HashMap;

/**
 * GET ...media/{name}?contentType=; result: MediaUrlResponse, whose uploadUrl takes the PUT of
 * the file (UploadMediaWebService). The media type picks the owner of the media:
 * MEDIA_OWNER_PERSON (1) = persons/{personId}/media/{name} (profile image),
 * MEDIA_OWNER_MESSAGE (2) = patients/{personId}/episodes/{episodeId}/messages/{messageId}/media/{name}.
 */
public class GetMediaUploadUrlWebService extends WebService {

    public static final int MEDIA_OWNER_PERSON = 1;
    public static final int MEDIA_OWNER_MESSAGE = 2;

    public interface GetMediaUploadUrlWebServiceListener extends WebServiceListener {
    }

    public GetMediaUploadUrlWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams, int mediaOwner, GetMediaUploadUrlWebServiceListener listener) {
        super(GET, mediaOwner == MEDIA_OWNER_PERSON ? Constants.PUT_PERSON_IMAGE_PATH_URL : Constants.GET_MESSAGE_MEDIA_UPLOAD_PATH_URL,
                pathParams, queryParams, null, MediaUrlResponse.class, listener);
    }
}
