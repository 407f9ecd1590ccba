package com.talsadex.patient.Utility;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.talsadex.patient.Manager.MediaDownloadManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.FileDownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bound service that downloads queued media one item at a time; callers reach it through
 * LocalBinder and the queue head is always the item being downloaded.
 */
public class DowloadMediaService extends Service {

    private volatile boolean isProcessingQueue;

    InputStream inputStream;
    int totalSize = 0;
    private List<FileDownloadInfo> downloadQueue;
    private FileDownloadInfo activeDownloadingItem;
    private volatile Thread activeDownloadThread;
    IBinder mBinder = new LocalBinder();
    private String NOMEDIA = ".nomedia";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadQueue = new ArrayList<FileDownloadInfo>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Appends to the tail and starts work only if nothing is running; the callback fires once per
     * item, on the download thread.
     */
    public synchronized void addToDownloadQueue (String sourceURL, String destinationPath,  MediaDownloadManager.DownloadMediaManagerListener completionCallback) {
        if (downloadQueue == null) {
            downloadQueue = new ArrayList<FileDownloadInfo>();
        }

        FileDownloadInfo fileDownloadInfo = new FileDownloadInfo(sourceURL, destinationPath, completionCallback);
        downloadQueue.add(fileDownloadInfo);
        startDownloading();
    }

    public synchronized void startDownloading () {
        if (!isProcessingQueue) {
            processNextQueueItem();
        }
    }

    /**
     * Takes the head without removing it; the item leaves the queue only after its download
     * finishes or fails.
     */
    private synchronized void processNextQueueItem () {
        // Set before the thread starts, so a quick second call starts no second download.
        isProcessingQueue = downloadQueue != null && downloadQueue.size() > 0;
        if (isProcessingQueue) {
            // something in queue, download first item
            downloadInNewThread(downloadQueue.get(0));
        }
    }

    /**
     * Clears the flag, then puts the new item at the head so it goes before the interrupted one;
     * the running loop stops at its next chunk, as its thread is no longer the active one.
     */
    public synchronized void downloadPriorityFile(String sourceURL, String destinationPath,  MediaDownloadManager.DownloadMediaManagerListener completionCallback){
        if (downloadQueue == null) {
            downloadQueue = new ArrayList<FileDownloadInfo>();
        }
        pauseDownloading();
        FileDownloadInfo fileDownloadInfo = new FileDownloadInfo(sourceURL, destinationPath, completionCallback);
        downloadQueue.add(0, fileDownloadInfo);
        // The flag is already false here, so the new item's thread starts at once; the old one
        // stops when its next chunk arrives, without writing it.
        startDownloading();
    }

    private synchronized FileDownloadInfo getDownloadItembyTaskId(long downloadTaskId) {
        if (downloadQueue == null) {
            return  null;
        }

        for (int index = 0; index < downloadQueue.size(); index++) {
            if (downloadTaskId == downloadQueue.get(index).getDownloadTaskId()) {
                return downloadQueue.get(index);
            }
        }

        return null;
    }

    public synchronized void pauseDownloading () {
        // the running download loop checks this flag and stops at its next chunk, without writing it
        isProcessingQueue = false;
    }

    /**
     * Each queue item gets its own thread, and the one started last is the active one; the queue
     * and the flag are shared across these threads, and change only while the service is locked.
     */
    private void downloadInNewThread(final FileDownloadInfo fileDownloadInfo) {
        activeDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadItem(fileDownloadInfo);
            }
        });
        activeDownloadThread.start();
    }

    private void downloadItem(FileDownloadInfo fileDownloadInfo){
        addNoMediaFile();
        File finalOutputFile = new File(fileDownloadInfo.getDestinationPath());

        fileDownloadInfo.setIsDownloading(true);
        // A saved byte count from an earlier pause makes this a resumed download.
        long downloadedSize = fileDownloadInfo.getDownloadSize(); // check this to support resume
        try {


            if (!finalOutputFile.exists()) {

                // if file doesn't exists, then create a new file
                finalOutputFile.getParentFile().mkdirs();
                 finalOutputFile.createNewFile();
            }

            URL downLoadURL = new URL(fileDownloadInfo.getSourceURL());
            HttpURLConnection connection = (HttpURLConnection) downLoadURL.openConnection();

            HashMap<String, String> requestHeaders = UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders();
            if (requestHeaders != null) {
                Iterator itr = requestHeaders.keySet().iterator();
                while (itr.hasNext()) {
                    String headerKey = (String) itr.next();
                    String headerValue = requestHeaders.get(headerKey);
                    connection.addRequestProperty(headerKey, headerValue);
                }
            }

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            // Asks only for the bytes not yet on disk, e.g. 4096 saved gives "bytes=4096-", so the
            // output is appended rather than rewritten.
            if (downloadedSize > 0) {
                connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
            }

            InputStream inputStream = connection.getInputStream();
            FileOutputStream fileOutputStream;
            // A server that ignores the range sends the whole file, which then replaces the part.
            if (downloadedSize > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                downloadedSize = 0;
            }

            if (downloadedSize > 0) {
                System.out.println("Video Download video name"+ fileDownloadInfo.getDestinationPath() + "at bytes"+downloadedSize);
                fileOutputStream = new FileOutputStream(finalOutputFile, true); // append to existing file
            } else {
                System.out.println("Video Download video name"+ fileDownloadInfo.getDestinationPath() + "at bytes"+downloadedSize);
                fileOutputStream = new FileOutputStream(finalOutputFile);
            }

            byte[] buffer = new byte[1024];
            int length = 0;
            // A paused item, or one put behind a priority item, stays in the queue with its byte
            // count so it can resume later; its callback is not called.
            while ((length = inputStream.read(buffer)) > 0) {
                // Checked before writing, so a thread that another has taken over writes nothing more.
                if (!isProcessingQueue || activeDownloadThread != Thread.currentThread()) {
                    System.out.println("Video Download closing file " + fileDownloadInfo.getDestinationPath() +"  at bytes " + downloadedSize) ;
                    fileOutputStream.close();
                    return;
                }
                fileOutputStream.write(buffer, 0, length);
                downloadedSize = downloadedSize + length;
                fileDownloadInfo.setDownloadSize(downloadedSize);

            }
            fileDownloadInfo.getCompletionCallback().mediaDownloaded(new AppError(), true);

            inputStream.close();
            fileOutputStream.close();

            // Removes this thread's item, wherever it now stands; the next starts only if no
            // priority item's thread has taken over.
            synchronized (this) {
                downloadQueue.remove(fileDownloadInfo);
                if (activeDownloadThread == Thread.currentThread()) {
                    processNextQueueItem();
                }
            }

        } catch (Exception e) {
            AppError appError = new AppError();
            // Out-of-space errors are marked with "ENOSPC" so the listener can tell them apart; a
            // timeout may have no message.
            if (String.valueOf(e.getLocalizedMessage()).contains("ENOSPC")) {
                appError.setErrorMessage("ENOSPC");
            }
            fileDownloadInfo.getCompletionCallback().mediaDownloaded(appError, false);
            e.printStackTrace();
            synchronized (this) {
                downloadQueue.remove(fileDownloadInfo);
                if (activeDownloadThread == Thread.currentThread()) {
                    processNextQueueItem();
                }
            }
        }

    }


    public class LocalBinder extends Binder {
        public  DowloadMediaService getServerInstance() {
            return DowloadMediaService.this;
        }
    }

    /**
     * Keeps a .nomedia file in the shared media folder so downloaded files stay out of the device
     * gallery; failures are only logged.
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



}
