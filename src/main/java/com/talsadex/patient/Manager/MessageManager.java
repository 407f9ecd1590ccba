/*
 * Keeps the local message store in step with the server for the signed-in person's episodes, sends
 * text and media messages, and marks messages read. Each public entry point starts a chain of
 * web-service calls. Each completion callback saves the results through the repositories and then
 * either starts the next call or reports to the caller's listener. One shared instance holds the
 * chain state: a flag that lets only one reload chain run, the episode being paged, and the list
 * of running services that cancelAllActiveRequests stops. Paging uses resume tokens stored per
 * episode in UsageDataManager, and polling re-downloads one episode on a Handler timer.
 */
package com.talsadex.patient.Manager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talsadex.patient.Model.EpisodeOfCareMessage;
import com.talsadex.patient.Model.IHHAPI_Clinic;
import com.talsadex.patient.Model.IHHAPI_Episode;
import com.talsadex.patient.Model.IHHAPI_Message;
import com.talsadex.patient.Model.IHHAPI_Patient;
import com.talsadex.patient.Model.IHHAPI_Person;
import com.talsadex.patient.Model.IHHAPI_Therapist;
import com.talsadex.patient.Model.MediaUrlResponse;
import com.talsadex.patient.Model.MessageResponse;
import com.talsadex.patient.Model.MessageResume;
import com.talsadex.patient.Model.UnreadMessageStore;
import com.talsadex.patient.R;
import com.talsadex.patient.Repository.ClinicRepository;
import com.talsadex.patient.Repository.EpisodeRepository;
import com.talsadex.patient.Repository.MessageRepository;
import com.talsadex.patient.Repository.PatientRepository;
import com.talsadex.patient.Repository.PersonPatientsRepository;
import com.talsadex.patient.Repository.PersonTherapistRepository;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;
import com.talsadex.patient.Utility.FileDownloader;
import com.talsadex.patient.Utility.IHHPatientApplication;
import com.talsadex.patient.WebService.Common.WebService;
import com.talsadex.patient.WebService.GetMediaUploadUrlWebService;
import com.talsadex.patient.WebService.GetMessagesWebService;
import com.talsadex.patient.WebService.PostMessageWebService;
import com.talsadex.patient.WebService.PutMessageReceiptWebService;
import com.talsadex.patient.WebService.UploadMediaWebService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Obtained only through getSharedInstance. The instance is not locked in any way, so its mutable
 * fields are shared by every chain and callback that runs against it.
 */
public class MessageManager {

    /**
     * Polling waits this long after the previous poll's download has completed, because the next
     * run is only posted from that completion callback. The gap between requests is therefore 30
     * seconds plus the request time.
     */
    private final static long MESSAGE_POLLING_FREQUENCY = 30 * 1000; // 30 seconds

    private static MessageManager sharedInstance;
    /**
     * Task codes passed to TaskCompletedListener. Only mediaMessageTaskCompleted switches on them,
     * to pick the next upload step. The remaining codes are passed along but select nothing.
     */
    private static final int TASK_GET_MESSAGES= 1;
    private static final int TASK_PUT_MESSAGE_READ= 2;
    private static final int TASK_POST_MESSAGE= 3;
    private static final int TASK_GET_UPLOAD_MEDIA_URL= 4;
    private static final int TASK_UPLOAD_MEDIA= 5;

    /**
     * The started count rises on every downloadMessages call and is never reset here. The
     * completed count is reset to 0 when a reload chain starts and rises once per successful page.
     */
    private int activeStartedDownloadTasks= 0;
    private int activeCompletedDownloadTasks= 0;
    /**
     * Episode of the running reload chain. The paging callbacks read this field when they fire
     * rather than capturing it, so it must stay fixed while a chain runs, which downloadTaskActive
     * ensures. It is empty when no chain is running.
     */
    private String lastDownloadingMessageEpisodeId= "";
    /**
     * Stays 0 throughout, because each finished episode is removed from the front of episodes and
     * the next one moves into slot 0.
     */
    private int lastDownloadingEpisodeIndex= 0;
    /**
     * Item count of the last successful page; reset to 0 when a reload chain finishes.
     */
    private int lastDownloadedMessageCount= 0;
    private boolean isMessagePollingRequested;
    /**
     * Empty while polling is off. The polling Runnable returns early on an empty id, which is how
     * a pending poll is stopped.
     */
    private String messagePollingForEpisodeId;
    private MessageManagerListener messagePollingListener;
    private Handler messagePollingHandler;

    private Context managerContext;

    /**
     * Working list for reloadAllMessages. Entries are removed as each episode finishes paging, and
     * getTotalUnreadMessageCount also reassigns it.
     */
    private List<IHHAPI_Episode> episodes;

    /**
     * Set when a reload chain starts and cleared when it ends or fails. While it is set,
     * reloadAllMessages and reloadMessages return without calling their callback, and sendMessage
     * reports an error instead of sending.
     */
    private boolean downloadTaskActive= false;

    /**
     * Last successfully parsed page. The download callback passes it on only when the current
     * request succeeded.
     */
    private MessageResponse messageResponse;

    /**
     * 12-hour time with an AM/PM marker, such as 03:07 PM. The format is chosen by
     * formatdateForMessages.
     */
    private String MESSAGE_TIME_FORMAT_SAME_DAY = "hh:mm a";
    /**
     * Full weekday name in the default locale, such as Tuesday.
     */
    private String MESSAGE_TIME_FORMAT_SAME_WEEK = "EEEE";
    private String MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK = "dd/MM/yyyy";
    private String YESTERDAY = "Yesterday";
    private String VIDEO_FILE_NAME = "Video";
    private String AUDIO_FILE_NAME = "Audio";
    private String PDF_FILE_NAME = "PDF";
    /**
     * Summary lines that getMessageText shows in place of text when a message carries audio, video
     * or an image.
     */
    private String MESSAGE_STRING_AUDIO = "Attachment: 1 Audio";
    private String MESSAGE_STRING_VIDEO = "Attachment: 1 Video";
    private String MESSAGE_STRING_IMAGE = "Attachment: 1 Image";
    /**
     * Number of callbacks received in fetchAllMessagesForToday. Failed requests are counted too,
     * so the done signal waits for every episode.
     */
    private int counter;

    /**
     * Services that cancelAllActiveRequests can cancel. Each new chain replaces the list, so only
     * services started since then are reached. Receipt requests are never added to it.
     */
    private ArrayList<WebService> activeWebServices;
    public static final String DEBUG_TAG= "MessageManager";

    private ArrayList<UnreadMessageStore> unreadMessageCounts = new ArrayList<>();


    /**
     * Lazily builds the single instance and sets the fields the empty constructor leaves unset. An
     * Android Handler created with no arguments binds to the calling thread's Looper, so the first
     * call must come from a thread that has one.
     */
    public static MessageManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MessageManager();
            sharedInstance.managerContext = IHHPatientApplication.getAppContext();
            sharedInstance.isMessagePollingRequested = false;
            sharedInstance.messagePollingForEpisodeId = "";
            sharedInstance.messagePollingListener = null;
            sharedInstance.messagePollingHandler = new Handler();
            sharedInstance.activeWebServices = new ArrayList<>();
        }

        return sharedInstance;
    }

    /**
     * Drops the instance so that the next getSharedInstance builds a fresh one. Callbacks and
     * polls already started still hold the old instance and keep writing to its fields.
     */
    public static void resetManager() {
        sharedInstance = null;
    }

    private MessageManager() {

    }

    /**
     * Reads from the local repository only and starts no network call.
     */
    public List<IHHAPI_Message> getMessageArrayList(String episodeId) {
        return getStoredMessages(managerContext, episodeId);
    }

    /**
     * Fetches one page for an episode: personId and episodeId go in the request args, and limit
     * and resume go in the filters. The service is added to activeWebServices before it runs, so a
     * later cancel can stop it.
     */
    private void downloadMessages(final String episodeID, int limit, String resume, final TaskCompletedListener taskListener) {
        HashMap<String, String> args = new HashMap<>();
        args.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        args.put("episodeId", episodeID);

        HashMap<String, String> filters = new HashMap<>();
        filters.put("limit", "" + limit);
        filters.put("resume", resume);
        GetMessagesWebService getMessageHistoryWebService = new GetMessagesWebService(args, filters, new GetMessagesWebService.GetMessagesWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // Error code 0 means success. The messages are saved only then, but the listener
                // is always called. On failure it receives no response, so no earlier page's
                // resume token (perhaps another episode's) is saved for this episode.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    messageResponse = (MessageResponse) result;
                    ArrayList<IHHAPI_Message> messages = messageResponse.getItems();
                    // Records how many items this page held, before they are stored.
                    lastDownloadedMessageCount = messages.size();
                    for (IHHAPI_Message message : messages) {
                        // Each stored message is tagged with the episode it was requested for.
                        message.setEpisodeId(episodeID);
                        Log.d(DEBUG_TAG, "saving message");
                        // Only one sender is stored per message: the patient sender when
                        // isFromPatient is true, otherwise the therapist sender. Senders are saved
                        // before the message.
                        if (message.isFromPatient()) {
                            savePatientSender(managerContext, message.getPatientSender());
                        } else {
                            saveTherapistSender(managerContext, message.getTherapistSender());
                        }
                        saveMessage(managerContext, message);
                    }
                }
                taskListener.completedTask(TASK_GET_MESSAGES, null, (error.getErrorCode() == AppError.NO_ERROR) ? messageResponse : null, error);
            }
        });

        activeWebServices.add(getMessageHistoryWebService);
        activeStartedDownloadTasks++;
        getMessageHistoryWebService.execute();
    }

    /**
     * Posts a message to the episode. On success, the server's returned copy is stored and passed
     * to the listener, not the object that was passed in. On failure, the listener receives a null
     * message.
     */
    private void uploadMessage(final IHHAPI_Message message, final String episodeId, final TaskCompletedListener taskListener) {
        HashMap<String, String> args = new HashMap<>();
        args.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        args.put("episodeId", episodeId);


        PostMessageWebService postMessageWebService = new PostMessageWebService(args, message, new PostMessageWebService.PostMessageWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    // This local shadows the parameter, so everything below acts on the server's
                    // copy.
                    IHHAPI_Message message = (IHHAPI_Message) result;
                    message.setEpisodeId(episodeId);
                    // The posted message is stored as already read.
                    message.setRead(true);
                    savePatientSender(managerContext, message.getPatientSender());
                    saveMessage(managerContext, message);
                    Log.d(DEBUG_TAG, "Message sent successfully.");
                    taskListener.completedTask(TASK_POST_MESSAGE, message, null, error);
                } else {
                    taskListener.completedTask(TASK_POST_MESSAGE, null, null, error);
                }
            }
        });

        activeWebServices.add(postMessageWebService);
        postMessageWebService.execute();
    }

    /**
     * Asks the server for an upload URL for the message's media. The media GUID is used as both
     * the messageId and the name. The URL is written onto the message object itself, and that same
     * object goes to the listener whether or not the call succeeded, so the caller must check the
     * error before uploading.
     */
    private void fetchMessageMediaUploadUrl(final IHHAPI_Message message, final String mediaContentType, final TaskCompletedListener taskListener) {
        HashMap<String, String> args = new HashMap<>();
        args.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        args.put("episodeId", message.getEpisodeId());
        args.put("messageId", message.getMediaGUID());
        // String.valueOf on a null String gives the text "null", whereas the messageId entry above
        // would hold null.
        args.put("name", String.valueOf(message.getMediaGUID()));

        HashMap<String, String> filters = new HashMap<>();
        filters.put("contentType", mediaContentType);
        GetMediaUploadUrlWebService getMediaUploadUrlWebService = new GetMediaUploadUrlWebService(args, filters, GetMediaUploadUrlWebService.MEDIA_OWNER_MESSAGE, new GetMediaUploadUrlWebService.GetMediaUploadUrlWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {

                if (error.getErrorCode() == AppError.NO_ERROR) {
                    MediaUrlResponse mediaUrlResponse = (MediaUrlResponse) result;
                    message.setUploadUrl(mediaUrlResponse.getUploadUrl());
                }
                taskListener.completedTask(TASK_GET_UPLOAD_MEDIA_URL, message, null, error);
            }
        });

        activeWebServices.add(getMediaUploadUrlWebService);
        getMediaUploadUrlWebService.execute();
    }

    /**
     * Uploads the file at the message's local media path to the upload URL that
     * fetchMessageMediaUploadUrl set, so that step must run first. The listener receives the same
     * message object and the error, whatever the outcome.
     */
    private void uploadMessageMedia(final IHHAPI_Message message, final String mediaContentType, final String mediaFileName, final TaskCompletedListener taskListener) {
        String mediaUrl = message.getLocalMediaUrl();
        File mediaFile = new File(mediaUrl);
        UploadMediaWebService putMediaWebService = new UploadMediaWebService(message.getUploadUrl(), null, mediaFile, mediaFileName, mediaContentType, new UploadMediaWebService.UploadMediaWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                Log.d(DEBUG_TAG, "Message sent successfully.");
                taskListener.completedTask(TASK_UPLOAD_MEDIA, message, null, error);
            }
        });

        activeWebServices.add(putMediaWebService);
        putMediaWebService.execute();
    }

    /**
     * Sends a read receipt listing the ids of the episode's unread messages. The list is fetched
     * before the request and captured, so the success handler updates exactly those messages. With
     * no unread messages, an empty id list is still sent.
     */
    private void putMessageReceipt(final String episodeId, final TaskCompletedListener taskListener) {
        HashMap<String, String> args = new HashMap<>();
        args.put("personId", UserSessionManager.getSharedUserSessionManager().getPersonId());
        args.put("episodeId", episodeId);

        ArrayList<String> mids = new ArrayList<>();
        // Unread status is looked up for the signed-in person's profile, fetched through
        // ProfileManager.
        final List<IHHAPI_Message> messageList = MessageRepository.getUnreadMessagesForEpisode(managerContext, episodeId, ProfileManager.getSharedInstance().getPerson(UserSessionManager.getSharedUserSessionManager().getPersonId()));
        for (IHHAPI_Message message : messageList) {
            mids.add(message.getObjectId());
        }
        PutMessageReceiptWebService putMessageReceiptWebService = new PutMessageReceiptWebService(args, mids, new PutMessageReceiptWebService.PutMessageReceiptWebServiceListener() {
            @Override
            public void onCompletion(Object result, AppError error) {
                // Local messages are marked read only after the server has accepted the receipt,
                // and only those it named: others may have arrived while it was on its way.
                if (error.getErrorCode() == AppError.NO_ERROR) {
                    for (IHHAPI_Message message : messageList) {
                        message.setRead(true);
                        saveMessage(managerContext, message);
                    }
                }
                taskListener.completedTask(TASK_PUT_MESSAGE_READ, null, null,  error);
            }
        });

        putMessageReceiptWebService.execute();
    }

    /**
     * Pages through the messages of every episode in turn, starting each one from its stored
     * resume token. With no episodes, the callback receives a new AppError at once. If a chain is
     * already running, the call returns without calling back.
     */
    public void reloadAllMessages(final MessageManagerListener callback) {
        episodes = TherapyManager.getSharedInstance().getEpisodeArray();
        if(episodes != null && episodes.size() > 0) {
            lastDownloadingEpisodeIndex = 0;
            String episodeId = episodes.get(lastDownloadingEpisodeIndex).getObjectId();
            if(downloadTaskActive) return;
            downloadTaskActive = true;
            activeCompletedDownloadTasks = 0;
            // A new list drops references to services from earlier chains, so
            // cancelAllActiveRequests reaches only this chain's requests.
            activeWebServices = new ArrayList<>();
            lastDownloadingMessageEpisodeId = episodeId;
            getStoredMessageCount(managerContext, episodeId);
            Log.d(DEBUG_TAG, "Started downloading all messages");
            downloadMessages(episodeId, Constants.REQUEST_LIMIT_DEFAULT, UsageDataManager.getSharedInstance().getMessageResumeByEpisodeId(episodeId), new TaskCompletedListener() {
                @Override
                public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                    downloadAllMessagesTaskCompleted(TASK_GET_MESSAGES, error, messageResponse, callback);
                }
            });
        }else{
            callback.onCompletion(new AppError());
        }
    }

    /**
     * Handles each page of the all-episode chain. A full page (item count equal to
     * REQUEST_LIMIT_DEFAULT) means more may follow, so the next page is requested with this page's
     * resume token. A shorter page finishes the episode. For a limit of 20, pages of 20, 20 and 7
     * make three requests. On failure, the busy flag is cleared; a cancelled request is reported
     * to no one, and any other error is reported and the remaining requests are cancelled.
     */
    private void downloadAllMessagesTaskCompleted(int taskId, AppError error, final MessageResponse messageResponse, final MessageManagerListener callbackListener) {
        if (error.getErrorCode() != AppError.NO_ERROR) {
            downloadTaskActive = false;
            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActiveRequests();
            }
        } else {
            activeCompletedDownloadTasks++;
            getStoredMessageCount(managerContext, lastDownloadingMessageEpisodeId);
            if (messageResponse.getItems().size() == Constants.REQUEST_LIMIT_DEFAULT) {
                downloadMessages(lastDownloadingMessageEpisodeId, Constants.REQUEST_LIMIT_DEFAULT, messageResponse.getResume(), new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                        saveMessageResume(lastDownloadingMessageEpisodeId, messageResponse);
                        downloadAllMessagesTaskCompleted(taskType, error, messageResponse, callbackListener);
                    }
                });
            }else{
                // Move to the next episode id
                episodes.remove(lastDownloadingEpisodeIndex);
                // The next episode sits at index 0 after the removal.
                if (episodes.size() > 0) {
                    lastDownloadingEpisodeIndex = 0;
                    String episodeId = episodes.get(lastDownloadingEpisodeIndex).getObjectId();
                    lastDownloadingMessageEpisodeId = episodeId;
                    getStoredMessageCount(managerContext, episodeId);
                    downloadMessages(episodeId, Constants.REQUEST_LIMIT_DEFAULT, UsageDataManager.getSharedInstance().getMessageResumeByEpisodeId(episodeId), new TaskCompletedListener() {
                        @Override
                        public void completedTask(int taskType, IHHAPI_Message message, MessageResponse response, AppError error) {
                            downloadAllMessagesTaskCompleted(TASK_GET_MESSAGES, error, response, callbackListener);
                        }
                    });
                }else{
                    Log.d(DEBUG_TAG, "ALl messages to downloaded");
                    // The chain ends only here or on error, and the busy flag is cleared before
                    // the callback, so the callback may start a new reload.
                    lastDownloadedMessageCount = 0;
                    lastDownloadingMessageEpisodeId = "";
                    downloadTaskActive = false;
                    callbackListener.onCompletion(error);
                }
            }
        }
    }

    /**
     * Pages through one episode from its stored resume token. Every page's callback, the first
     * included, stores the returned resume token before handling the page. If a chain is already
     * running, the call returns silently.
     */
    public void reloadMessages(final String episodeId, final MessageManagerListener callback) {
        if(downloadTaskActive) return;
        downloadTaskActive = true;
        activeCompletedDownloadTasks = 0;
        activeWebServices = new ArrayList<>();
        lastDownloadingMessageEpisodeId = episodeId;
        getStoredMessageCount(managerContext, episodeId);
        downloadMessages(episodeId, Constants.REQUEST_LIMIT_DEFAULT, UsageDataManager.getSharedInstance().getMessageResumeByEpisodeId(episodeId), new TaskCompletedListener() {
            @Override
            public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                saveMessageResume(episodeId, messageResponse);
                downloadMessagesTaskCompleted(taskType, error, messageResponse, callback);
            }
        });
    }

    /**
     * Unlike the all-episode handler, this one keeps paging while a page has any items and stops
     * at the first empty page. Pages of 20, 5 and 0 therefore make three requests, where the
     * all-episode chain would stop after the page of 5. Error handling is the same.
     */
    private void downloadMessagesTaskCompleted(int taskId, AppError error, MessageResponse messageResponse, final MessageManagerListener callbackListener) {
        if (error.getErrorCode() != AppError.NO_ERROR) {
            downloadTaskActive = false;
            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActiveRequests();
            }
        } else {
            activeCompletedDownloadTasks++;
            getStoredMessageCount(managerContext, lastDownloadingMessageEpisodeId);
            if (messageResponse.getItems().size() > 0) {

                downloadMessages(lastDownloadingMessageEpisodeId, Constants.REQUEST_LIMIT_DEFAULT, messageResponse.getResume(), new TaskCompletedListener() {
                    @Override
                    public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                        saveMessageResume(lastDownloadingMessageEpisodeId, messageResponse);
                        downloadMessagesTaskCompleted(taskType, error, messageResponse, callbackListener);
                    }
                });
            }else{
                lastDownloadedMessageCount = 0;
                lastDownloadingMessageEpisodeId = "";
                downloadTaskActive = false;
                callbackListener.onCompletion(error);
            }
        }
    }

    /**
     * A null response, which a failed download gives, saves nothing. A non-null response stores its
     * resume token for the episode, even when it is null.
     */
    private void saveMessageResume(String episodeId, MessageResponse messageResponse) {
        if(messageResponse != null) {
            MessageResume messageResume = new MessageResume();
            messageResume.setEpisodeId(episodeId);
            messageResume.setResume(messageResponse.getResume());
            UsageDataManager.getSharedInstance().addMessageResume(messageResume);
        }
    }

    /**
     * Posts a plain message. The busy flag is only checked, never set, so a reload may start while
     * the post is running.
     */
    public void sendMessage(IHHAPI_Message message, final MessageManagerListener callbackListener) {
        // Sending is refused while a download is running, and the callback is told so.
        if(downloadTaskActive) {
            callbackListener.onCompletion(new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, "Messages are being downloaded."));
            return;
        }

        // Replacing the list means a cancel during this send reaches only the post request.
        activeWebServices = new ArrayList<>();
        uploadMessage(message, message.getEpisodeId(), new TaskCompletedListener() {
            @Override
            public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                callbackListener.onCompletion(error);
            }
        });
    }

    /**
     * Runs the media send as three steps: fetch an upload URL, upload the local file, then post
     * the message. Each step's listener re-enters mediaMessageTaskCompleted with its own task
     * code, which selects the next step. Unlike sendMessage, this path does not check the busy
     * flag.
     */
    public void sendMediaMessage(IHHAPI_Message message, String mediaContentType, final MessageManagerListener callbackListener) {
        Log.d(DEBUG_TAG, "Media Message to upload with ID:" + message.getObjectId());
        fetchMessageMediaUploadUrl(message, mediaContentType, new TaskCompletedListener() {
            @Override
            public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                mediaMessageTaskCompleted(message, taskType, error, callbackListener);
            }
        });
    }

    /**
     * Advances the media chain by the task code that just finished. Any error other than a cancel
     * is reported, and the chain's requests are cancelled. On success, the upload URL step leads
     * to the file upload, the upload leads to the post, and the post ends the chain with a report
     * to the caller.
     */
    private void mediaMessageTaskCompleted(final IHHAPI_Message message, int taskType, AppError error, final MessageManagerListener callbackListener) {
        if (error.getErrorCode() != AppError.NO_ERROR) {
            if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                callbackListener.onCompletion(error);
                cancelAllActiveRequests();
            }
        } else {
            switch (taskType) {
                case TASK_POST_MESSAGE:
                    downloadTaskActive = false;
                    callbackListener.onCompletion(error);
                    break;
                case TASK_GET_UPLOAD_MEDIA_URL:
                    // The checks run in the order image, video, audio, and a later match
                    // overwrites an earlier one. A message with both an image and audio therefore
                    // uploads the first audio id as audio/x-wav. Only element 0 of each array is
                    // used, and with no media both values stay empty strings.
                    String type = "";
                    String mediaId = "";
                    if (message.getImages() != null) {
                        mediaId = message.getImages()[0];
                        type = "image/png";
                    }
                    if (message.getVideo() != null) {
                        mediaId = message.getVideo()[0];
                        type = "video/mp4";
                    }
                    if (message.getAudio() != null) {
                        mediaId = message.getAudio()[0];
                        type = "audio/x-wav";
                    }
                    // The media id becomes the file name in the upload request.
                    uploadMessageMedia(message, type, mediaId, new TaskCompletedListener() {
                        @Override
                        public void completedTask(int taskType, IHHAPI_Message uploadedMessage, MessageResponse messageResponse, AppError error) {
                            // The outer message, which carries the upload URL and local path, is
                            // passed on, not the object the upload callback received.
                            mediaMessageTaskCompleted(message, taskType, error, callbackListener);
                        }
                    });
                    break;
                case TASK_UPLOAD_MEDIA:
                    // The post's completion arrives here as TASK_POST_MESSAGE, which ends the
                    // chain. The message in that callback is the server's stored copy.
                    uploadMessage(message, message.getEpisodeId(), new TaskCompletedListener() {
                        @Override
                        public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                            mediaMessageTaskCompleted(message, taskType, error, callbackListener);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Marks the episode's unread messages read on the server and then locally. A cancelled request
     * is not reported; any other error is reported and the active requests are cancelled.
     */
    public void acknowledgeMessages(final String episodeId, final MessageManagerListener callbackListener) {
        putMessageReceipt(episodeId, new TaskCompletedListener() {
            @Override
            public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                if (error.getErrorCode() != AppError.NO_ERROR) {
                    if (error.getErrorCode() != AppError.WEBSERVICE_ERROR_CANCELLED) {
                        callbackListener.onCompletion(error);
                        cancelAllActiveRequests();
                    }
                } else {
                    callbackListener.onCompletion(error);
                }
            }
        });
    }

    /**
     * The call is ignored if polling is already on, so the first episode and listener stay in use.
     * The first poll runs one interval from now, not immediately.
     */
    public void startMessagePolling(final String episodeId, MessageManagerListener callback) {
        Log.d(DEBUG_TAG, "Message polling started.");
        if (isMessagePollingRequested) return;
        isMessagePollingRequested = true;
        messagePollingForEpisodeId = episodeId;
        messagePollingListener = callback;
        messagePollingHandler.postDelayed(messagePoll, MESSAGE_POLLING_FREQUENCY);
    }

    /**
     * The posted Runnable is not removed from the Handler. It stops because a pending run finds an
     * empty episode id and returns without reposting. A download already in flight completes with
     * no listener to call and, since the polling flag is now false, posts no further run.
     */
    public void stopMessagePolling() {
        Log.d(DEBUG_TAG, "Message polling stopped.");
        isMessagePollingRequested = false;
        messagePollingForEpisodeId = "";
        messagePollingListener = null;
    }

    /**
     * Each run downloads one page for the polled episode, starting from its stored resume token.
     * It reports to the listener and reposts itself after every completion, success or failure,
     * while polling stays on.
     */
    private Runnable messagePoll = new Runnable() {
        public void run() {
            if (messagePollingForEpisodeId.equals("")) return;
            getStoredMessageCount(managerContext, messagePollingForEpisodeId);
            String resume = UsageDataManager.getSharedInstance().getMessageResumeByEpisodeId(messagePollingForEpisodeId);
            downloadMessages(messagePollingForEpisodeId, Constants.REQUEST_LIMIT_DEFAULT, resume, new TaskCompletedListener() {
                @Override
                public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {
                    if (messagePollingListener != null) {
                        messagePollingListener.onCompletion(error);
                    }
                    if (isMessagePollingRequested) {
                        messagePollingHandler.postDelayed(messagePoll, MESSAGE_POLLING_FREQUENCY);
                    }
                }
            });
        }
    };

    /**
     * Cancels every service in the current list, including ones that have already finished. The
     * handlers in this class treat the code WEBSERVICE_ERROR_CANCELLED as silent: they clear the
     * busy flag but call no listener.
     */
    public void cancelAllActiveRequests() {
        for (int i = 0; i < activeWebServices.size(); i++) {
            activeWebServices.get(i).cancelWebService();
        }
    }

    private boolean saveMessage(Context context, IHHAPI_Message message) {
        return MessageRepository.save(context, message);
    }

    private int getStoredMessageCount(Context context, String episodeId) {
        return MessageRepository.getMessagesCount(context, episodeId);
    }

    private List<IHHAPI_Message> getStoredMessages(Context context, String episodeId) {
        return MessageRepository.getMessages(context, episodeId);
    }

    private void setMessagesRead(Context context, String episodeId) {
        MessageRepository.markAllMessagesRead(managerContext, episodeId);
    }

    /**
     * Stores a message's patient sender. The nested person and clinic ids are copied into the
     * patient's own id fields, and those nested objects are saved first. The person is stored with
     * its patients set to null. The patient must not be null, since it is dereferenced at once.
     */
    private boolean savePatientSender(Context context, IHHAPI_Patient patient) {
        if (patient.getPerson() != null) {
            patient.setPersonId(patient.getPerson().getObjectId());
            patient.getPerson().setPatients(null);
            savePerson(context, patient.getPerson());
        }
        if (patient.getClinic() != null) {
            patient.setClinicId(patient.getClinic().getObjectId());
            saveClinic(context, patient.getClinic());
        }
        return PersonPatientsRepository.save(context, patient);
    }

    private boolean saveClinic(Context context, IHHAPI_Clinic clinic) {
        return ClinicRepository.save(context, clinic);
    }

    /**
     * Any exception here, including one from a null therapist, is printed and turned into a false
     * result, so a message download is not broken by a bad sender.
     */
    private boolean saveTherapistSender(Context context, IHHAPI_Therapist therapist) {
        boolean result = false;
        try {
            if (therapist.getPerson() != null) {
                therapist.getPerson().setPatients(null);
                savePerson(context, therapist.getPerson());
            }
            result = PersonTherapistRepository.save(context, therapist);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private boolean savePerson(Context context, IHHAPI_Person person) {
        return PatientRepository.save(context, person);
    }

    /**
     * Adds up the unread counts of every episode TherapyManager returns, giving 0 for an empty
     * list. The list must not be null. The call also overwrites the episodes field.
     */
    public int getTotalUnreadMessageCount() {
        episodes = TherapyManager.getSharedInstance().getEpisodeArray();
        int totalUnreadMessages = 0;

        for (IHHAPI_Episode episode : episodes) {
            String episodeId = episode.getObjectId();
            int unreadCount = getUnreadMessageCountForEpisodeId(managerContext, episodeId);
            totalUnreadMessages += unreadCount;
        }
        return totalUnreadMessages;
    }

    /**
     * Builds one summary row per episode: the first exercise set if any, plus the last stored
     * message's text, sender first name and relative date. An episode with no messages gets the
     * no-messages string resource and empty date and sender. The given context is used for the
     * repository and the manager's context for resources.
     */
    public List<EpisodeOfCareMessage> fetchEpisodeOfCareMessages(Context context) {
        List<EpisodeOfCareMessage> episodeOfCareMessageList = new ArrayList<>();

        for (IHHAPI_Episode episode : TherapyManager.getSharedInstance().getEpisodeArray()) {
            EpisodeOfCareMessage episodeOfCareMessage = new EpisodeOfCareMessage();
            episodeOfCareMessage.setEpisode(episode);
            if (episode.getExerciseSets() != null && episode.getExerciseSets().size() != 0) {
                episodeOfCareMessage.setExerciseSet(episode.getExerciseSets().get(0));
            }
            IHHAPI_Message message = MessageRepository.getLastMessage(context, episode.getObjectId());
            if (message != null) {
                episodeOfCareMessage.setMessageContent(getMessageText(message));
                String senderName = "";
                if (message.isFromPatient()) {
                    // The sender object must be present for the message's direction, or this call
                    // fails on null.
                    senderName = message.getPatientSender().getFirstName();
                } else {
                    senderName = message.getTherapistSender().getFirstName();
                }
                episodeOfCareMessage.setSenderName(senderName);
                episodeOfCareMessage.setDateOfLastMessage(formatdateForMessages(message.getTimestamp()));
            } else {
                episodeOfCareMessage.setMessageContent(managerContext.getResources().getString(R.string.text_no_messages));
                episodeOfCareMessage.setDateOfLastMessage("");
                episodeOfCareMessage.setSenderName("");
            }
            episodeOfCareMessageList.add(episodeOfCareMessage);
        }

        return episodeOfCareMessageList;

    }

    /**
     * Finds the stored episode, then the stored patient record for that episode's clinic. The
     * episode must be stored locally, or this call fails on null.
     */
    public IHHAPI_Patient getPatientSender(String episodeId) {
        IHHAPI_Episode episode = EpisodeRepository.getEpisode(managerContext, episodeId);
        return PersonPatientsRepository.getPatientByClinic(managerContext, episode.getClinic());
    }

    /**
     * Buckets by elapsed 24-hour periods, not calendar days. A message sent at 23:00, seen at
     * 08:00 the next morning, is 9 hours old, so it gives 0 and shows as a time. At 30 hours old
     * it shows Yesterday. At 3 days old the week count is 0, so it shows the weekday name. At 8
     * days old it shows dd/MM/yyyy.
     */
    private String formatdateForMessages(Date timestamp) {

        Date today = new Date();
        int daysBetween = daysBetween(timestamp.getTime(), today.getTime());

        if (daysBetween == 0) {
            return new SimpleDateFormat(MESSAGE_TIME_FORMAT_SAME_DAY, Locale.getDefault()).format(timestamp);
        } else if (daysBetween == 1) {
            return YESTERDAY;
        } else if (weeksBetween(timestamp.getTime(), today.getTime()) == 0) {
            return new SimpleDateFormat(MESSAGE_TIME_FORMAT_SAME_WEEK, Locale.getDefault()).format(timestamp);
        } else {
            return new SimpleDateFormat(MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK, Locale.getDefault()).format(timestamp);
        }
    }

    /**
     * Attachments take priority over text, in the order audio, video, image. The result is null
     * when a message has none of these.
     */
    private String getMessageText(IHHAPI_Message message) {

        if (message.getAudio() != null) {
            return MESSAGE_STRING_AUDIO;
        } else if (message.getVideo() != null) {
            return MESSAGE_STRING_VIDEO;
        } else if (message.getImages() != null) {
            return MESSAGE_STRING_IMAGE;
        } else if (message.getText() != null) {
            return message.getText();
        }
        return null;
    }

    /**
     * Integer division truncates, so 13 days give 1 week and 6 days give 0.
     */
    private int weeksBetween(long valueInThePast, long now) {
        long oneWeekInMillis = 604800000; // 7 * 24 * 60 * 60 * 1000;
        return (int) ((now - valueInThePast) / oneWeekInMillis);
    }

    /**
     * Truncates like weeksBetween, so 36 hours give 1 day and 23 hours give 0. A timestamp less
     * than a day in the future also gives 0.
     */
    private int daysBetween(long valueInThePast, long now) {
        long oneDayInMillis = 24 * 60 * 60 * 1000;
        return (int) ((now - valueInThePast) / oneDayInMillis);
    }

    /**
     * Two summaries match by their episodes' object ids, so the check tests whether the list
     * already holds a row for that episode.
     */
    private boolean checkIfMessagesForEpisodeExist(EpisodeOfCareMessage episodeOfCareMessage, List<EpisodeOfCareMessage> episodeOfCareMessageList) {
        for (EpisodeOfCareMessage episodeOfCareMessageItem : episodeOfCareMessageList) {
            if (episodeOfCareMessage.getEpisode().getObjectId().equals(episodeOfCareMessageItem.getEpisode().getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts unread messages for the signed-in person's profile, the same filter putMessageReceipt
     * uses.
     */
    public int getUnreadMessageCountForEpisodeId(Context context, String episodeId) {
        return MessageRepository.getUnreadMessagesCountForEpisode(context, episodeId, ProfileManager.getSharedInstance().getPerson(UserSessionManager.getSharedUserSessionManager().getPersonId()));
    }

    public void fetchVideoFileUrl(String mediaContentUrl, String messageId, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {

        // The last argument selects the download kind in FileDownloader: 1 for video, 2 for audio
        // and 4 for PDF. The local file name is the prefix plus the message id passed in.
        FileDownloader fileDownloader = new FileDownloader(managerContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), mediaContentUrl, VIDEO_FILE_NAME + messageId, Constants.MEDIA_TYPE_VIDEO);
        fileDownloader.execute(new FileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String fileName) {
                messageManagerFileDownloadListener.onCompletion(fileName);
            }
        });
    }

    /**
     * Works like fetchVideoFileUrl, with the audio name prefix and MEDIA_TYPE_AUDIO_MP3.
     */
    public void fetchAudioFileUrl(String mediaContentUrl, String messageId, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {

        FileDownloader fileDownloader = new FileDownloader(managerContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), mediaContentUrl, AUDIO_FILE_NAME + messageId, Constants.MEDIA_TYPE_AUDIO_MP3);
        fileDownloader.execute(new FileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String fileName) {
                messageManagerFileDownloadListener.onCompletion(fileName);
            }
        });
    }

    /**
     * Works like fetchVideoFileUrl, with the PDF name prefix and MEDIA_TYPE_PDF.
     */
    public void fetchPDFFileUrl(String mediaContentUrl, String messageId, final MessageManagerFileDownloadListener messageManagerFileDownloadListener) {

        FileDownloader fileDownloader = new FileDownloader(managerContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders(), mediaContentUrl, PDF_FILE_NAME + messageId, Constants.MEDIA_TYPE_PDF);
        fileDownloader.execute(new FileDownloader.FetchedFileDelegate() {
            @Override
            public void fetchFileDone(String fileName) {
                messageManagerFileDownloadListener.onCompletion(fileName);
            }
        });
    }

    /**
     * Returns true when no download date is stored (stored value 0) or the stored date falls on an
     * earlier calendar day in the default time zone. Formatting to yyyy/MM/dd and parsing back
     * drops the time of day. A download at 23:50 followed by a check at 00:10 the next day gives
     * true. A stored date later than today, or a parse failure, gives false.
     */
    public boolean shouldFetchAllMessagesToday() {

        Date lastMessagesDownloadDate = getLastMessagesDownloadDate();

        if (lastMessagesDownloadDate.equals(new Date(0))) return true;

        Date today = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String todayDate = sdf.format(today);
        String lastDownloadDate = sdf.format(lastMessagesDownloadDate);

        Log.d(DEBUG_TAG, "Last downloaded:" + lastDownloadDate + " today:" + todayDate);

        try {
            if (sdf.parse(todayDate).after(sdf.parse(lastDownloadDate))) {
                return true;
            } else {
                Log.d(DEBUG_TAG, "Messages already downloaded today");
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface MessageFetchListener {
        /**
         * Signals that every episode's request has returned, and carries no error information.
         */
        void onComplete();
    }

    /**
     * Stamps today's date before any request runs, so even a failed fetch counts as today's. It
     * then requests one page for every stored episode at once, each from its resume token. Each
     * response's resume token is saved, and the listener fires once, when the last episode's
     * callback arrives, whether the requests succeeded or failed.
     */
    public void fetchAllMessagesForToday(final MessageFetchListener messageFetchListener) {

        UsageDataManager.getSharedInstance().setLastMsgsDownloadedDate((new Date()).getTime());

        counter = 0;
        final List<IHHAPI_Episode> dbEpisodes = EpisodeRepository.getEpisodes(managerContext);
        activeWebServices = new ArrayList<>();

        for (final IHHAPI_Episode episode : dbEpisodes) {

            String messageResume = UsageDataManager.getSharedInstance().getMessageResumeByEpisodeId(episode.getObjectId());
            // This is the same object as this whenever the method is called on the shared
            // instance.
            MessageManager.getSharedInstance().downloadMessages(episode.getObjectId(), Constants.REQUEST_LIMIT_DEFAULT, messageResume, new TaskCompletedListener() {
                @Override
                public void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error) {

                    saveMessageResume(episode.getObjectId(), messageResponse);
                    counter++;
                    if (counter == dbEpisodes.size()) {
                        messageFetchListener.onComplete();
                    }
                }
            });

        }

    }

    /**
     * After clearing, later downloads start with no stored resume token for any episode.
     */
    public void clearMessageResumes() {
        UsageDataManager.getSharedInstance().clearMessageResumes();
    }

    /**
     * A stored value of 0 gives the epoch, which shouldFetchAllMessagesToday reads as never
     * downloaded.
     */
    private Date getLastMessagesDownloadDate() {

        long storedDate = UsageDataManager.getSharedInstance().getLastMsgsDownloadedDate();

        return new Date(storedDate);
    }

    /**
     * Filtering by message type is left to the repository.
     */
    public List<IHHAPI_Message> getStoredSystemMessages(Context context, String episodeId, String messageType) {
        return MessageRepository.getSystemMessages(context, episodeId, messageType);
    }

    /**********************************************************************************************
    ** Interfaces
    **********************************************************************************************/

    public interface MessageManagerListener {
        /**
         * On success, the error's code is AppError.NO_ERROR, except that reloadAllMessages with no
         * episodes passes a new AppError.
         */
        void onCompletion(AppError error);
    }


    private interface TaskCompletedListener {
        /**
         * Steps that produce no message or no page pass null for that argument.
         */
        void completedTask(int taskType, IHHAPI_Message message, MessageResponse messageResponse, AppError error);
    }


    public interface MessageManagerFileDownloadListener {
        /**
         * Receives the file name that FileDownloader reports when it finishes.
         */
        void onCompletion(String fileLocalUrl);
    }

}
