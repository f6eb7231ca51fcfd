/*
 * Sends HTTP requests through OkHttp clients derived from HttpDownloader's shared client, each
 * rebuilt with 60-second read and connect timeouts. sendAsync queues the call and hands the
 * outcome to the caller's Callback. sendRequest, fetchWithDict and uploadForm run the call on the
 * calling thread and fill an ApiResponse with the status code and, in some cases, the body text.
 * Exceptions raised while building or executing a request are caught and passed to
 * AndroidUtils.reportException. In the synchronous methods, a failed call sets code to 505 when
 * the internet is reported unreachable.
 */
package com.velbevik.core.api;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Content type of every body built from a string here, including the empty POST body in
     * uploadForm; multipart uploads use the form type instead.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * Copies each key of the JSON object into a request header, with its value read through
     * optString; a null object adds nothing. Keys in a JSONObject are unique, so addHeader never
     * adds a name twice from one object.
     */
    private static void addHeaders(Request.Builder builder, JSONObject headers) throws UnsupportedEncodingException {
        if (headers == null) return;
        Iterator<String> iterator = headers.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.addHeader(key, headers.optString(key));
        }
    }

    /**
     * Returns as soon as the call is queued; completion is invoked later on an OkHttp thread. If
     * building the request throws, the exception is reported here and completion is never called.
     */
    public static void sendAsync(String dataUrl, String content, JSONObject headers,
                                 String httpMethod, Callback completion, Context context) throws IOException {
        HttpHelper.class.getName();
        new Diagnostics((short) 0);
        try {
            Request.Builder builder = new Request.Builder();
            addHeaders(builder, headers);

            // Only POST, PUT and DELETE (in any letter case) attach content as a JSON body; any
            // other method leaves the builder at its default GET and content is ignored.
            if ("POST".equalsIgnoreCase(httpMethod))
                builder = builder.post(RequestBody.create(JSON_MEDIA_TYPE, content));
            else if ("PUT".equalsIgnoreCase(httpMethod))
                builder = builder.put(RequestBody.create(JSON_MEDIA_TYPE, content));
            else if ("DELETE".equalsIgnoreCase(httpMethod))
                builder = builder.delete(RequestBody.create(JSON_MEDIA_TYPE, content));

            // The URL is set after the method so one builder chain serves every method branch
            // above.
            final Request request = builder.url(dataUrl).build();

            // newBuilder keeps the shared client's settings and connection pool and overrides only
            // the timeouts: 60 * 1000 ms is 60 seconds for both connect and read.
            OkHttpClient client = HttpDownloader.getClient().newBuilder()
                    .readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            client.newCall(request).enqueue(completion);

        } catch (Exception e) {
            boolean internetReachable = AndroidUtils.isInternetReachable(context);
            AndroidUtils.reportException(e, internetReachable);
        }
    }

    /**
     * Serializes content with toString, or sends an empty string when it is null, then delegates
     * to sendRequest with the same headers and method; reportError is not passed on.
     */
    public static ApiResponse<String> postJson(String dataUrl, JSONObject content, JSONObject headers, boolean reportError, String httpMethod, Context context) throws IOException {
        return sendRequest(dataUrl, content != null ? content.toString() : "", headers, httpMethod, context);
    }

    /**
     * Builds the request the same way as sendAsync but executes it on the calling thread and
     * blocks until the response arrives or the 60-second timeouts expire.
     */
    public static ApiResponse<String> sendRequest(String dataUrl, String content, JSONObject headers, String httpMethod, Context context) throws IOException {
        HttpHelper.class.getName();
        new Diagnostics((short) 0);
        ApiResponse<String> retVal = new ApiResponse<>();
        try {
            Request.Builder builder = new Request.Builder();
            addHeaders(builder, headers);

            if ("POST".equalsIgnoreCase(httpMethod))
                builder = builder.post(RequestBody.create(JSON_MEDIA_TYPE, content));
            else if ("PUT".equalsIgnoreCase(httpMethod))
                builder = builder.put(RequestBody.create(JSON_MEDIA_TYPE, content));
            else if ("DELETE".equalsIgnoreCase(httpMethod))
                builder = builder.delete(RequestBody.create(JSON_MEDIA_TYPE, content));

            final Request request = builder.url(dataUrl).build();

            OkHttpClient client = HttpDownloader.getClient().newBuilder()
                    .readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            // try-with-resources closes the response; body.string() reads the whole body into
            // memory, so this suits small responses only.
            try (Response httpResponse = client.newCall(request).execute()) {
                retVal.code = httpResponse.code();
                ResponseBody body = httpResponse.body();
                if (body != null) {
                    retVal.body = body.string();
                }
            } catch (NetworkOnMainThreadException e) {
                // Raised when called from the UI thread; the response keeps the code ApiResponse
                // starts with.
                AndroidUtils.reportException(e, false);
            } catch (Exception e) {
                // Only an unreachable internet marks the result with 505; otherwise the code stays
                // at its initial value and the report flag is true only when the network is not
                // limited.
                boolean internetReachable = AndroidUtils.isInternetReachable(context);
                if (!internetReachable) {
                    AndroidUtils.reportException(e, internetReachable);
                    retVal.code = 505;
                } else {
                    boolean networkLimited = AndroidUtils.isNetworkLimited(context);
                    AndroidUtils.reportException(e, internetReachable && !networkLimited);
                }
            }
        } catch (Exception e) {
            // Reached when request building fails, for example on a malformed URL or an invalid
            // header name.
            AndroidUtils.reportException(e, true);
        }
        return retVal;
    }

    /**
     * Performs a GET with an optional custom header carrying dict and returns the body only for a
     * successful response; a failed status still sets code but leaves body unset.
     */
    public static ApiResponse<String> fetchWithDict(String url, String dict, Context context) {
        HttpHelper.class.getName();
        new Diagnostics((short) 0);
        ApiResponse<String> retVal = new ApiResponse<>();
        ResponseBody body = null;
        try {
            // Without a connected network no request is made and 505 is returned at once; the
            // finally block then closes a null body, which closeQuietly ignores.
            boolean networkConnected = AndroidUtils.isNetworkConnected(context);
            if (!networkConnected) {
                retVal.code = 505;
                return retVal;
            }

            // The dict header is added only when dict is not blank per AppUtils.isBlank.
            final Request request = !AppUtils.isBlank(dict) ?
                    new Request.Builder().url(url).addHeader("X-mTrip-Dict", dict).build() :
                    new Request.Builder().url(url).build();

            OkHttpClient client = HttpDownloader.getClient().newBuilder()
                    .readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            try (Response httpResponse = client.newCall(request).execute()) {
                retVal.code = httpResponse.code();
                body = httpResponse.body();
                // isSuccessful is OkHttp's 2xx check; for example a 404 keeps code 404 and no
                // body.
                if (httpResponse.isSuccessful() && body != null) {
                    retVal.body = body.string();
                }
            } catch (Exception e) {
                boolean internetReachable = AndroidUtils.isInternetReachable(context);
                if (!internetReachable) {
                    AndroidUtils.reportException(e, internetReachable);
                    retVal.code = 505;
                } else {
                    boolean networkLimited = AndroidUtils.isNetworkLimited(context);
                    AndroidUtils.reportException(e, networkConnected && !networkLimited);
                }
            }
        } catch (Exception e) {
            boolean internetReachable = AndroidUtils.isInternetReachable(context);
            if (!internetReachable) {
                AndroidUtils.reportException(e, internetReachable);
                retVal.code = 505;
            } else {
                boolean networkLimited = AndroidUtils.isNetworkLimited(context);
                AndroidUtils.reportException(e, internetReachable && !networkLimited);
            }
        } finally {
            // Closes the body a second time after try-with-resources; closeQuietly discards any
            // exception from it.
            IOUtils.closeQuietly(body);
        }
        return retVal;
    }

    /**
     * POSTs a multipart form filled by filler, or an empty JSON-typed body when filler is null.
     * headerSetter is applied in both branches and is dereferenced without a null check.
     */
    public static ApiResponse<String> uploadForm(String url, boolean readBody, FormFiller filler, HeaderSetter headerSetter, Context context) throws IOException {
        HttpHelper.class.getName();
        new Diagnostics((short) 0);
        ApiResponse<String> retVal = new ApiResponse<>();
        try {
            final Request request;
            Request.Builder builder = new Request.Builder();
            // The form type is set before filler.fill so the parts added there are encoded as
            // multipart/form-data.
            if (filler != null) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                filler.fill(multipartBuilder);
                final RequestBody requestBody = multipartBuilder.build();
                headerSetter.apply(builder);
                request = builder.post(requestBody).url(url).build();
            } else {
                RequestBody emptyBody = RequestBody.create(JSON_MEDIA_TYPE, "");
                headerSetter.apply(builder);
                request = builder.url(url).post(emptyBody).build();
            }

            OkHttpClient client = HttpDownloader.getClient().newBuilder()
                    .readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            try (Response httpResponse = client.newCall(request).execute()) {
                retVal.code = httpResponse.code();
                // The body is read only when the caller asked for it and ApiResponse.isSuccessful
                // accepts the code just stored; otherwise only the status code is returned.
                if (readBody && retVal.isSuccessful()) {
                    ResponseBody body = httpResponse.body();
                    if (body != null) {
                        retVal.body = body.string();
                    }
                }
            } catch (Exception ex) {
                // Unreachable internet marks the result with 505; in both branches the
                // reachability value is passed to reportException.
                boolean connected = AndroidUtils.isInternetReachable(context);
                if (!connected) {
                    AndroidUtils.reportException(ex, connected);
                    retVal.code = 505;
                } else {
                    AndroidUtils.reportException(ex, connected);
                }
            }
        } catch (Exception ex) {
            // Covers failures before the call, such as filler or headerSetter throwing; code is
            // left at its initial value.
            boolean connected = AndroidUtils.isInternetReachable(context);
            AndroidUtils.reportException(ex, connected);
        }
        return retVal;
    }

}
