package com.talsadex.patient.WebService;

import com.talsadex.patient.Model.UploadMediaTaskParams;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.UploadMediaTask;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.Common.WebServiceListener;

import java.io.File;
import java.util.HashMap;

/**
 * PUT of a media file's bytes to the absolute upload URL that GetMediaUploadUrlWebService gave,
 * with the file's content type, handed on to UploadMediaTask (only 200 counts as success). The
 * upload URL is the server's own, so no session header goes with it; headerParams is unused.
 */
public class UploadMediaWebService extends WebService {

    public interface UploadMediaWebServiceListener extends WebServiceListener {
    }

    private final String uploadUrl;
    private final File mediaFile;
    private final String contentType;
    private UploadMediaTask uploadMediaTask;

    public UploadMediaWebService(String uploadUrl, HashMap<String, String> headerParams, File mediaFile, String fileName, String contentType, UploadMediaWebServiceListener listener) {
        super(PUT, null, null, null, null, null, listener);
        this.uploadUrl = uploadUrl;
        this.mediaFile = mediaFile;
        this.contentType = contentType;
    }

    @Override
    public void execute() {
        uploadMediaTask = new UploadMediaTask(new UploadMediaTask.TaskCompleteListener() {
            @Override
            public void onComplete(Object response, AppError appError) {
                deliver(response, appError);
            }
        });
        uploadMediaTask.execute(new UploadMediaTaskParams(uploadUrl, mediaFile, contentType));
    }

    @Override
    public void cancelWebService() {
        if (uploadMediaTask != null) {
            uploadMediaTask.cancel(true);
        }
        super.cancelWebService();
    }
}
