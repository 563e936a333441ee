/*
 * Runs blocking GET, DELETE and POST calls on one shared OkHttp client. Each public method builds
 * its request through request(), which copies the headers and may force the network. execute()
 * then runs the request, reads the whole body and closes the response before it calls back once.
 */
package com.allefen.util.network;

import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;

import java.io.IOException;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Makes an HTTP request on the calling thread and hands its outcome to the callback as
 * execute(success, DownloaderResponse, url); the response is null when the request failed.
 */
public class HttpHelper {

    private static final String LOG_TAG = "com.allefen.util.network.HttpHelper";
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Map<String, String> headers, boolean cache, boolean retry, TaskRunner.TaskCallback callback) {
        execute(request(url, headers, cache).get().build(), retry, callback);
    }

    public static void delete(String url, Map<String, String> headers, boolean cache, boolean retry, TaskRunner.TaskCallback callback) {
        execute(request(url, headers, cache).delete().build(), retry, callback);
    }

    public static void post(String url, String body, Map<String, String> headers, TaskRunner.TaskCallback callback) {
        // The caller's Content-Type header, or else plain text, sets the body's media type; the
        // same header also goes onto the request through request().
        String type = headers != null && headers.containsKey("Content-Type") ? headers.get("Content-Type") : "text/plain";
        RequestBody requestBody = RequestBody.create(MediaType.parse(type), body == null ? "" : body);
        execute(request(url, headers, true).post(requestBody).build(), false, callback);
    }

    private static Request.Builder request(String url, Map<String, String> headers, boolean cache) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // header() replaces an earlier value of the same name; with cache off, FORCE_NETWORK makes
        // OkHttp skip any cached answer.
        return cache ? builder : builder.cacheControl(CacheControl.FORCE_NETWORK);
    }

    /**
     * A request that fails to connect is tried once more when retry is set.
     */
    @SuppressWarnings("unchecked")
    private static void execute(Request request, boolean retry, TaskRunner.TaskCallback callback) {
        String url = request.url().toString();
        DownloaderResponse downloaderResponse = null;
        // Only an IOException leaves the response null and uses the second try; any answer ends
        // the loop, so a 500 is passed on without a retry.
        for (int tries = retry ? 2 : 1; tries > 0 && downloaderResponse == null; tries--) {
            try (Response response = client.newCall(request).execute()) {
                downloaderResponse = new DownloaderResponse(response.code(), response.body() == null ? null : response.body().string(), url);
            } catch (IOException e) {
                Logger.error(LOG_TAG, request.method() + " " + url, e);
            }
        }
        if (callback != null) {
            // For example, 204 or 304 gives true, 404 gives false, and a failed connection gives
            // false with a null response.
            boolean success = downloaderResponse != null && downloaderResponse.getStatusCode() < 400;
            callback.execute(success, downloaderResponse, url);
        }
    }
}
