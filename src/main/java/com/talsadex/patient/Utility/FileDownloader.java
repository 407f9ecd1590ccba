/*
 * Downloads one file over HTTP into an external-storage folder chosen by file type, off the main
 * thread, and hands its local path to a delegate. The caller builds the task with headers, source
 * URL, base name and type, then executes it with a delegate. doInBackground keeps that delegate
 * and runs downloadFileOnDevice, and onPostExecute passes the resulting path back on the main
 * thread. A file already at the target path is reused with no request, and a failed download
 * yields an empty string.
 */
package com.talsadex.patient.Utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class FileDownloader extends AsyncTask<FileDownloader.FetchedFileDelegate, Void, Void> {
    /**
     * Receives the absolute local path, or an empty string when the download failed.
     */
    public static abstract class FetchedFileDelegate {
        public abstract void fetchFileDone(String localFilePathString);
    }

    private static final String DEBUG_TAG = "FileDownloader";

    private String fileUrlOnServer;
    private Context context;
    private String localFileName;
    private String localFilePath;
    private int fileType;
    private FetchedFileDelegate fetchedFileDelegate;
    private HashMap<String, String> headerParams;
    private String NOMEDIA = ".nomedia";

    /**
     * Only stores its arguments; the target path is built later from fileType and localFileName.
     */
    public FileDownloader(Context context, HashMap<String, String> headerParams, String fileUrlOnServer, String localFileName, int fileType) {
        this.context = context;
        this.headerParams = headerParams;
        this.fileUrlOnServer = fileUrlOnServer;
        this.localFileName = localFileName;
        this.fileType = fileType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(FetchedFileDelegate... params) {
        // Only the first delegate is read, so execute must be given at least one; it is kept for
        // onPostExecute.
        fetchedFileDelegate = params[0];
        localFilePath = downloadFileOnDevice();

        return null;
    }

    /**
     * Does its network and file work synchronously on the calling thread and returns the absolute
     * path.
     */
    public String downloadFileOnDevice() {
        String localFilePathString = "";
        Log.d(DEBUG_TAG, "downloading file from url:" + fileUrlOnServer);

        addNoMediaFile();
        File finalOutputFile = new File(Environment.getExternalStorageDirectory()+ Common.getDownloadPath(fileType), localFileName + Common.getFileExtension(fileType));
        // Any file already at this path counts as complete, so no request is made for it.
        if (finalOutputFile.exists()) {
            localFilePathString = finalOutputFile.getAbsolutePath();
        } else {
            try {

                if (!finalOutputFile.exists()) {
                    // if file doesn't exists, then create a new file
                    finalOutputFile.getParentFile().mkdirs();
                    finalOutputFile.createNewFile();
                }

                URL downLoadURL = new URL(fileUrlOnServer);
                HttpURLConnection connection = (HttpURLConnection) downLoadURL.openConnection();

                // Each caller header is added unchanged; a null map sends none.
                if (headerParams != null) {
                    Iterator itr = headerParams.keySet().iterator();
                    while (itr.hasNext()) {
                        String headerKey = (String) itr.next();
                        String headerValue = headerParams.get(headerKey);
                        connection.addRequestProperty(headerKey, headerValue);
                    }
                }

                // Connecting and each read give up after 30 seconds, which lands in the catch
                // below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);

                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(finalOutputFile); // overwrites the file

                byte[] buffer = new byte[1024];
                int bufferLength = 0; // used to store a temporary size of the buffer

                // now, read through the input buffer and write the contents to the file
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }

                fileOutputStream.close();
                inputStream.close();

                // Set only after both streams close, so a failure at any earlier step leaves the
                // empty string.
                localFilePathString = finalOutputFile.getAbsolutePath();

            } catch (Exception e) {
                e.printStackTrace();
                // an incomplete file would otherwise be treated as already downloaded next time
                finalOutputFile.delete();
            }
        }

        return localFilePathString;
    }

    /**
     * Creates the .nomedia marker in IHH/Media on external storage if absent; errors are only
     * logged, so the download goes on.
     */
    private void addNoMediaFile(){
        try {
            File finalOutputFile = new File(Environment.getExternalStorageDirectory() + "/IHH/Media/" + NOMEDIA);
            if(!finalOutputFile.exists()){
                finalOutputFile.getParentFile().mkdirs();
                finalOutputFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The delegate gets the empty string when the download failed.
        fetchedFileDelegate.fetchFileDone(localFilePath);
    }
}
