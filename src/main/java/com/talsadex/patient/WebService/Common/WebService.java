/*
 * Base class for API calls. A subclass passes the method, path template, maps, body and result
 * type to the constructor, and a caller then runs execute once. execute runs perform on a shared
 * thread pool; by default perform makes a single request, which builds the URL, opens the
 * connection, writes the JSON body, then reads and parses the reply into a Response. deliver posts
 * the outcome to the listener, and the completed flag lets only the first deliver through, whether
 * it comes from the worker or from cancelWebService. Subclasses can override perform to chain
 * several request calls.
 */
package com.talsadex.patient.WebService.Common;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Utility.AppError;
import com.talsadex.patient.Utility.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One call to the API: the URL is Constants.getBaseUrl() plus the service's path template with
 * its {placeholders} filled from the path map, then the URL-encoded query map (null values
 * dropped). It runs on a background thread with HttpURLConnection, sends the session's
 * Authorization header and a JSON body (Gson, dates as epoch milliseconds), parses the reply into
 * the service's result type and calls the listener once, on the main thread.
 */
public abstract class WebService {

    protected static final String GET = "GET";
    protected static final String POST = "POST";
    protected static final String PUT = "PUT";
    protected static final String DELETE = "DELETE";

    private static final int TIMEOUT_MS = 30000;

    /**
     * Cached pool: each concurrent request gets a thread, idle threads are reused, and daemon
     * threads do not hold up process exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WebService");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** JSON of the API and of the local store: dates as epoch milliseconds. */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src.getTime());
                }
            })
            .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    try {
                        // A JSON number or numeric string is read as epoch milliseconds; anything
                        // else, such as an ISO date string, becomes a JsonParseException, which
                        // request reports as a conversion error.
                        return new Date(json.getAsJsonPrimitive().getAsLong());
                    } catch (RuntimeException e) {
                        throw new JsonParseException(e);
                    }
                }
            })
            .create();

    private final String method;
    private final String pathTemplate;
    private final HashMap<String, String> pathParams;
    private final HashMap<String, String> queryParams;
    private final Object body;
    private final Type resultType;
    private final WebServiceListener listener;

    /**
     * Set by the first deliver; it guarantees the listener is called once.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Volatile so that a cancel made on another thread is seen by the worker inside request.
     */
    private volatile boolean cancelled;
    /**
     * The connection in flight, published so that cancelWebService on another thread can
     * disconnect it.
     */
    private volatile HttpURLConnection connection;

    /**
     * @param resultType the type the caller casts the result to, or null when the reply is ignored
     */
    protected WebService(String method, String pathTemplate, HashMap<String, String> pathParams,
                         HashMap<String, String> queryParams, Object body, Type resultType,
                         WebServiceListener listener) {
        this.method = method;
        this.pathTemplate = pathTemplate;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.body = body;
        this.resultType = resultType;
        this.listener = listener;
    }

    public void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Response response = perform();
                deliver(response.result, response.error);
            }
        });
    }

    /**
     * Stops the call; the listener is still called, with WEBSERVICE_ERROR_CANCELLED, unless it
     * already had the result.
     */
    public void cancelWebService() {
        // The flag is set first, so a request that has not started yet returns cancelled. If a
        // connection is open, disconnecting makes its blocked I/O fail, and the catch in request
        // reports that as a cancel.
        cancelled = true;
        HttpURLConnection activeConnection = connection;
        if (activeConnection != null) {
            activeConnection.disconnect();
        }
        // The cancel is delivered at once, so the worker's later deliver does nothing.
        deliver(null, new AppError(AppError.WEBSERVICE_ERROR_CANCELLED, "Request cancelled."));
    }

    /** Runs on the background thread; the default is the one request the constructor describes. */
    protected Response perform() {
        return request(method, pathTemplate, pathParams, queryParams, body, resultType);
    }

    /** Calls the listener once, on the main thread; later calls do nothing. */
    protected void deliver(final Object result, final AppError error) {
        // compareAndSet lets exactly one caller past, the worker or the cancel, whichever comes
        // first.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompletion(result, error);
                }
            }
        });
    }

    protected Response request(String method, String pathTemplate, Map<String, String> pathParams,
                               Map<String, String> queryParams, Object body, Type resultType) {
        // Checked at the start of every request, so chained requests in an overriding perform stop
        // at the next call after a cancel.
        if (cancelled) {
            return new Response(null, new AppError(AppError.WEBSERVICE_ERROR_CANCELLED, "Request cancelled."));
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(buildUrl(pathTemplate, pathParams, queryParams),
                    UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
            connection = urlConnection;
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Accept", "application/json");

            if (POST.equals(method) || PUT.equals(method)) {
                // A POST or PUT without a body still sends a zero-length body with a fixed
                // Content-Length of 0, as the alert acknowledgement does.
                byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes("UTF-8");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setFixedLengthStreamingMode(bytes.length);
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(bytes);
                outputStream.close();
            }

            int status = urlConnection.getResponseCode();
            if (status >= 200 && status < 300) {
                String text = readFully(urlConnection.getInputStream());
                // A 2xx reply with no result type or a blank body counts as success with a null
                // result, so callers that expect data must handle null.
                if (resultType == null || text.trim().isEmpty()) {
                    return new Response(null, new AppError());
                }
                try {
                    return new Response(GSON.fromJson(text, resultType), new AppError());
                } catch (JsonParseException e) {
                    // JSON that does not fit the result type becomes a conversion error carrying
                    // the parser's message.
                    return new Response(null, new AppError(AppError.WEBSERVICE_ERROR_CONVERSION, String.valueOf(e.getMessage())));
                }
            }
            String message = "";
            try {
                // The error body, if it can be read, becomes the message.
                message = readFully(urlConnection.getErrorStream());
            } catch (IOException e) {
                // the status alone tells the error
            }
            // Statuses not listed in errorCodeForStatus map to WEBSERVICE_ERROR_UNKNOWN; an empty
            // error body gives a message such as "HTTP 503".
            return new Response(null, new AppError(errorCodeForStatus(status), message.isEmpty() ? "HTTP " + status : message));
        } catch (IOException e) {
            // After a cancel, the I/O failure comes from the disconnect, so it is reported as
            // cancelled rather than as a network error.
            if (cancelled) {
                return new Response(null, new AppError(AppError.WEBSERVICE_ERROR_CANCELLED, "Request cancelled."));
            }
            return new Response(null, new AppError(AppError.WEBSERVICE_ERROR_NETWORK, String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            // Runtime failures, for example while serializing the body, become an unexpected error
            // instead of escaping run and leaving the listener uncalled.
            return new Response(null, new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, String.valueOf(e.getMessage())));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Opens a connection to the URL with the request timeouts, following redirects, with each of
     * the headers that has a value.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_MS);
        urlConnection.setReadTimeout(TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol, so a redirect between
        // http and https is returned as the 3xx status.
        urlConnection.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Null or empty values are skipped, so an absent value sends no header instead of
                // an empty one.
                if (header.getValue() != null && !header.getValue().equals("")) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return urlConnection;
    }

    private static int errorCodeForStatus(int status) {
        switch (status) {
            case AppError.STATUS_BAD_REQUEST:
                return AppError.WEBSERVICE_ERROR_HTTP_BAD_REQUEST;
            case AppError.STATUS_UNAUTHORISED_REQUEST:
                return AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST;
            case AppError.STATUS_UNAUTHORISED_ACCESS:
                return AppError.WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS;
            case AppError.STATUS_RESOURCE_NOT_FOUND:
                return AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_NOT_FOUND;
            case AppError.STATUS_UPDATE_CONFLICT:
                return AppError.WEBSERVICE_ERROR_HTTP_RESOURCE_UPDATE_CONFLICT;
            case AppError.STATUS_INTERNAL_SERVER_ERROR:
                return AppError.WEBSERVICE_ERROR_HTTP_INTERNAL_ERROR;
            default:
                return AppError.WEBSERVICE_ERROR_UNKNOWN;
        }
    }

    private static String buildUrl(String pathTemplate, Map<String, String> pathParams, Map<String, String> queryParams)
            throws UnsupportedEncodingException {
        String path = pathTemplate;
        if (pathParams != null) {
            for (Map.Entry<String, String> entry : pathParams.entrySet()) {
                // Each value is form-encoded and then "+" becomes "%20", because a plus in a path
                // is literal: "a b" becomes "a%20b". A null value becomes the text "null", and a
                // placeholder with no matching key stays as "{name}".
                path = path.replace("{" + entry.getKey() + "}",
                        URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8").replace("+", "%20"));
            }
        }
        StringBuilder url = new StringBuilder(Constants.getBaseUrl()).append(path);
        if (queryParams != null) {
            // Null values are skipped before the separator is used, so the first kept entry gets
            // "?": {a=null, b=1} gives "?b=1". Entries follow the map's iteration order.
            String separator = "?";
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                url.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = "&";
            }
        }
        return url.toString();
    }

    /**
     * A null stream reads as empty text. Bytes are decoded as UTF-8, and the stream is closed even
     * if a read fails.
     */
    private static String readFully(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /** Result and error of one request, before they are delivered. */
    protected static class Response {
        public final Object result;
        public final AppError error;

        public Response(Object result, AppError error) {
            this.result = result;
            this.error = error;
        }
    }
}
