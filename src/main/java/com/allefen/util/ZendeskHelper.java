/*
 * Posts a support ticket as a multipart form to the address in the SUPPORT_TICKETS_URL toggle. The
 * fields go as JSON in a "ticket" part, with an optional file part. The request blocks, so callers
 * must run it off the main thread, for example through TaskRunner.runInBackground. The outcome
 * reaches the caller only through the callback.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.util.json.GsonProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Files support tickets with the support-ticket service that ConfigKeys.SUPPORT_TICKETS_URL names.
 */
public class ZendeskHelper {

    private static final String LOG_TAG = "com.allefen.util.ZendeskHelper";

    public static class Client {

        /**
         * One client serves every submission, so its connections and threads are pooled and
         * reused.
         */
        private static final OkHttpClient client = new OkHttpClient();

        /**
         * Sends the ticket's fields, with the file attached when it exists, on the calling thread.
         * The callback, when given, learns whether the service took the ticket.
         */
        public static void submit(Map<String, Object> fields, ResultCallback<Boolean> callback, File attachment) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("ticket", GsonProvider.getGson().toJson(fields));
            if (attachment != null && attachment.isFile()) {
                body.addFormDataPart("attachment", attachment.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), attachment));
            }
            Request request = new Request.Builder().url(FeatureToggle.get(ConfigKeys.SUPPORT_TICKETS_URL)).post(body.build()).build();
            boolean sent = false;
            // try-with-resources closes the response. A non-2xx status leaves sent false, as does
            // an IOException, which is also logged.
            try (Response response = client.newCall(request).execute()) {
                sent = response.isSuccessful();
            } catch (IOException e) {
                Logger.error(LOG_TAG, "submit", e);
            }
            if (callback != null) {
                callback.execute(sent);
            }
        }
    }
}
