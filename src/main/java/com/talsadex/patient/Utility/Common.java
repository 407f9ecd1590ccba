/*
 * Groups stateless helpers with two pieces of shared static state: the single progress dialog kept
 * between showProgressDialog and hideProgressDialog, and a lazily built Picasso that adds the
 * session's headers to each image request. The media helpers form a chain: the copy methods open
 * their source through openStream and name their target with newMediaFile, which builds the folder
 * from getDownloadPath and the suffix from getFileExtension. Date helpers create a fresh
 * SimpleDateFormat on each call, and the validators return false for null input instead of
 * throwing.
 */
package com.talsadex.patient.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CustomProgressDialog;
import com.talsadex.patient.UI.Activities.LoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens and managers: dialogs, notifications, validation, dates,
 * and the local media files.
 */
public class Common {

    /**
     * Date form of the measures query (startDate, endDate), e.g. "2024-03-05".
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The one dialog currently shown; being static, it keeps its context referenced until
     * hideProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Built on the first call to getImageLoader and shared by every later caller.
     */
    private static Picasso imageLoader;

    /**
     * A null label leaves that button out; an empty or null title shows no title.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message,
                                                String positiveLabel, DialogInterface.OnClickListener positiveListener,
                                                String negativeLabel, DialogInterface.OnClickListener negativeListener,
                                                String neutralLabel, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        // Both a null and an empty title leave the title out.
        if (title != null && !title.equals("")) builder.setTitle(title);
        if (positiveLabel != null) builder.setPositiveButton(positiveLabel, positiveListener);
        if (negativeLabel != null) builder.setNegativeButton(negativeLabel, negativeListener);
        if (neutralLabel != null) builder.setNeutralButton(neutralLabel, neutralListener);
        return builder.create();
    }

    public static void showAlertWithMessage(Activity activity, String title, String message) {
        // Shows a single OK button that only closes the dialog.
        createAlertDialog(activity, title, message, activity.getString(android.R.string.ok), null, null, null, null, null).show();
    }

    /**
     * Asks the API to answer a media request with a redirect to the file. A URL that already has a
     * query string (the PDF URLs) gets "&redirect=true", any other "?redirect=true"; null stays null.
     */
    public static String getRedirectQueryParamUrl(String url) {
        if (url == null) return null;
        // The check is for "?" anywhere in the URL, e.g. "…/doc?id=2" gets AND_REDIRECT and
        // "…/media/1" gets REDIRECT.
        return url + (url.contains("?") ? Constants.AND_REDIRECT : Constants.REDIRECT);
    }

    public static void trackGoogleAnalytics(Context context, String screenName) {
        // A new tracker is made on each call from the shared GoogleAnalytics instance and sends
        // one screen view.
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(Constants.GOOGLE_ANALYTICS_KEY);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static int convertDpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One dialog at a time: a new call replaces the one shown before.
     */
    public static void showProgressDialog(Context context, String message) {
        // The old dialog is dismissed before the static field is overwritten; otherwise it would
        // stay on screen with nothing left to dismiss it.
        hideProgressDialog();
        progressDialog = CustomProgressDialog.init(context, message);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show starts fresh.
        progressDialog = null;
    }

    /**
     * Posts a notification that opens the app (the login screen forwards a signed-in person home).
     * The same id replaces the notification posted before under it.
     */
    public static void sendNotification(Context context, String message, String title, int id) {
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; the channel is named after the app and
            // is created with the same id on each call.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP reuses an existing
        // LoginActivity by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id is also the request code, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE is required on recent
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(id, builder.build());
    }

    public static boolean isValidEmail(String email) {
        // Only the platform's email pattern is checked; nothing confirms that the address exists.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // Any non-empty string passes, even one made only of spaces.
        return password != null && password.length() > 0;
    }

    public static boolean isValidUrl(String url) {
        // Both the URLUtil check and the web URL pattern must accept the string.
        return url != null && URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True when an active network reports itself connected; whether the server can be reached
        // is not tested.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Message for a failed sign-in. The email, when given, is named in the message.
     */
    public static String getErrorMessageForErrorCode(Context context, int errorCode, String email) {
        if (errorCode == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST) {
            return context.getString(R.string.error_message_invalid_credentials);
        } else if (errorCode == AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS) {
            // A null email is formatted as an empty string so the message placeholder is still
            // filled.
            return context.getString(R.string.error_message_access_denied, email == null ? "" : email);
        } else if (errorCode == AppError.WEBSERVICE_ERROR_NETWORK) {
            return context.getString(R.string.error_message_no_network);
        }
        // Any other code, including success codes, gets the generic message.
        return context.getString(R.string.error_message_unexpected_error);
    }

    /**
     * Folder of the app's media under the external storage root, for every media type.
     */
    public static String getDownloadPath(int fileType) {
        // The path is relative; newMediaFile prefixes it with the external storage root.
        return Constants.DEVICE_FILE_LOCATION + Constants.FILE_TYPE_MEDIA;
    }

    public static String getFileExtension(int fileType) {
        switch (fileType) {
            case Constants.MEDIA_TYPE_VIDEO:
                return Constants.FILE_EXTENSION_VIDEO;
            case Constants.MEDIA_TYPE_AUDIO_MP3:
                return Constants.FILE_EXTENSION_AUDIO_MP3;
            case Constants.MEDIA_TYPE_AUDIO_WAV:
                return Constants.FILE_EXTENSION_AUDIO_WAVE;
            case Constants.MEDIA_TYPE_PDF:
                return Constants.FILE_EXTENSION_PDF;
            default:
                // Any other type falls to ".png", which matches the PNG data
                // copyResizedImageToLocalDirectory writes whenever MEDIA_TYPE_IMAGE is none of the
                // cases above.
                return ".png";
        }
    }

    /**
     * Copies the media (a content or file Uri, or a bare path) into the media folder and returns
     * the copy's absolute path.
     */
    public static String copyToLocalDirectory(Context context, Uri uri, int mediaType) throws IOException {
        // The target File is only named here; the file itself is created by the FileOutputStream
        // below, after the source has opened.
        File target = newMediaFile(mediaType);
        InputStream in = openStream(context, uri);
        OutputStream out = new FileOutputStream(target);
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            // Both streams are closed whether the copy succeeds or throws.
            in.close();
            out.close();
        }
        return target.getAbsolutePath();
    }

    /**
     * Copies the image as a png, scaled down to IMAGE_SCALE_SIZE_LANDSCAPE wide (landscape) or
     * IMAGE_SCALE_SIZE_PORTRAIT wide (portrait); a smaller image keeps its size.
     */
    public static String copyResizedImageToLocalDirectory(Uri uri) throws IOException {
        InputStream in = openStream(IHHPatientApplication.getAppContext(), uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // decodeStream returns null for data it cannot decode, which is turned into an
        // IOException.
        if (bitmap == null) throw new IOException("Not an image: " + uri);
        // Only width strictly greater than height counts as landscape, so a square image uses the
        // portrait limit.
        int maxWidth = bitmap.getWidth() > bitmap.getHeight() ? Constants.IMAGE_SCALE_SIZE_LANDSCAPE : Constants.IMAGE_SCALE_SIZE_PORTRAIT;
        if (bitmap.getWidth() > maxWidth) {
            // Height scales in proportion and is at least 1, e.g. with a limit of 1000, a
            // 4000×3000 image becomes 1000×750.
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        File target = newMediaFile(Constants.MEDIA_TYPE_IMAGE);
        OutputStream out = new FileOutputStream(target);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return target.getAbsolutePath();
    }

    private static File newMediaFile(int mediaType) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory() + getDownloadPath(mediaType));
        // Throws when the folder is missing and mkdirs cannot create it.
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        // The name is "Local_" plus the current time in milliseconds plus the type's extension.
        return new File(folder, "Local_" + System.currentTimeMillis() + getFileExtension(mediaType));
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        // A bare path such as "/sdcard/a.mp4" parses to a Uri with no scheme and is opened as a
        // file; file and content Uris go through the ContentResolver.
        if (uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The ContentResolver can return null instead of throwing, so null is turned into an
        // IOException.
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    /**
     * Deletes a file given as a path or a Uri; a missing file is left alone.
     */
    public static void deleteMediaFile(Context context, String pathOrUri) {
        Uri uri = Uri.parse(pathOrUri);
        if ("content".equals(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
        } else if (uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(File directory) {
        // listFiles returns null for something that is not a readable folder; then only the final
        // delete is tried.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // The result reflects only this last delete, which fails if any child could not be
        // removed.
        return directory.delete();
    }

    public static boolean checkIfLocalFile(String path) {
        // True for an existing folder as well as a file.
        return path != null && new File(path).exists();
    }

    /**
     * Picasso that sends the current session's Authorization header with each request, as the
     * API's media need.
     */
    public static synchronized Picasso getImageLoader(Context context) {
        if (imageLoader == null) {
            // Built once on the application context, so no activity is held; the synchronized
            // method keeps two first callers from building two instances.
            imageLoader = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new UrlConnectionDownloader(context.getApplicationContext()) {
                        @Override
                        protected HttpURLConnection openConnection(Uri uri) throws IOException {
                            HttpURLConnection connection = super.openConnection(uri);
                            // The headers are read for each connection, so a session that changes
                            // after the loader was built still applies; headers with null values
                            // are skipped.
                            for (Map.Entry<String, String> header : UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders().entrySet()) {
                                if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                            }
                            return connection;
                        }
                    })
                    .build();
        }
        return imageLoader;
    }

    /**
     * Date and time of a message, e.g. "Mar 5, 2024 3:07 PM".
     */
    public static String formatTimeStamp(long millis) {
        // A fresh formatter per call, in the device's locale, since SimpleDateFormat instances are
        // not safe to share across threads.
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(new Date(millis));
    }

    public static String getDateString(Date date) {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat(API_DATE_FORMAT, Locale.US).format(date);
    }

    public static String getCurrentDate() {
        return getDateString(new Date());
    }

    /**
     * Day and month, e.g. "5 Mar".
     */
    public static String getDateInDayMonthFormat(Date date) {
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
    }

    /**
     * Whole days from the date until now, e.g. 0 when less than 24 hours have passed.
     */
    public static int getDaysSinceDate(Date date) {
        // Integer division truncates, e.g. 36 hours gives 1; a date in the future gives 0 or a
        // negative number.
        return (int) ((System.currentTimeMillis() - date.getTime()) / (24L * 60 * 60 * 1000));
    }

    /**
     * Free space on the external storage in megabytes, the unit of
     * TherapyManager.ESTIMATED_AVERAGE_VIDEO_SIZE.
     */
    public static int getAvailableSpaceOnDisk() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long keeps the product from overflowing int, e.g. 1,000,000 blocks of 4096
        // bytes is 4,096,000,000 bytes, giving 3906 MB.
        return (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() / (1024 * 1024));
    }
}
