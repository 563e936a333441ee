/*
 * Sends JSON POSTs to the DVR service in the background through TaskRunner and HttpHelper, parses
 * each answer with Gson into the caller's type and hands it to a TaskCallback. Most requests go
 * through call(), which runs an optional success hook before the callback. login and reconnect use
 * that hook, or their own copy of it, to save the returned token per room. The service's base
 * address is read from the toggles at every request.
 */
package com.allefen.util;

import android.content.Context;

import com.allefen.config.ConfigKeys;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.DvrStatusResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.prefs.FeatureToggle;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.network.DownloaderResponse;
import com.allefen.util.network.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the DVR service (ConfigKeys.DVR_URL) in the background. A login's token is kept in
 * the "private_prefs" preferences under "<room id>_token".
 */
public class DvrHelper {

    private static final String LOG_TAG = "com.allefen.util.DvrHelper";

    /**
     * The providers whose DVRs the service reaches, with the service's ids for them.
     */
    private static final Map<String, Integer> SUPPORTED = new HashMap<>();

    static {
        // Keys are upper case because getCapabilities upper-cases the provider id before the
        // lookup.
        SUPPORTED.put("DIRECTV", 1);
    }

    /**
     * A successful pair() sets this to the token it sent, and reset() clears it.
     */
    private static String pairedToken;

    public static DvrCapabilities getCapabilities(String providerId) {
        // The lookup ignores the id's case. A null or unknown provider gives null, which
        // isDvrSupported reads as unsupported.
        Integer id = providerId == null ? null : SUPPORTED.get(providerId.toUpperCase());
        return id == null ? null : new DvrCapabilities(id, providerId);
    }

    public static boolean isDvrSupported(String providerId) {
        return getCapabilities(providerId) != null;
    }

    public static void login(Context context, String roomId, String token, String user, String password,
                             TaskRunner.TaskCallback<LoginResponse> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("user", user);
        body.put("password", password);
        body.put("token", token);
        // The token is stored only when the call succeeds and the answer carries one. The hook
        // runs before the caller's callback, so the callback can already read the stored token.
        call("login", body, LoginResponse.class, response -> {
            if (response != null && response.getToken() != null) {
                storeToken(context, roomId, response.getToken());
            }
        }, callback);
    }

    /**
     * Logs in again with the account of the room; on failure the result is the service's reason.
     */
    @SuppressWarnings("unchecked")
    public static void reconnect(Context context, String token, String roomId, String userId, String capabilitiesId,
                                 int roomIntId, TaskRunner.TaskCallback<String> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        // The user field joins the user id and the room's number, so user u42 in room 3 becomes
        // "u42_3".
        body.put("user", userId + "_" + roomIntId);
        body.put("provider", capabilitiesId);
        // Unlike call(), this parses the answer itself, so the callback gets the raw response text
        // rather than a LoginResponse; on failure that text is the service's reason.
        TaskRunner.runInBackground(LOG_TAG, "reconnect", () -> HttpHelper.post(url("reconnect"), json(body), jsonHeaders(),
                new TaskRunner.TaskCallback() {
                    @Override
                    public void execute(boolean success, Object result, String msg) {
                        DownloaderResponse response = (DownloaderResponse) result;
                        LoginResponse login = success ? GsonProvider.getGson().fromJson(response.getResult(), LoginResponse.class) : null;
                        if (login != null && login.getToken() != null) {
                            storeToken(context, roomId, login.getToken());
                        }
                        // The success flag passed on means the text parsed into a LoginResponse,
                        // not that a token came back.
                        callback.execute(login != null, response == null ? null : response.getResult(), msg);
                    }
                }));
    }

    public static void pair(String token, String capabilitiesId, String user, String password,
                            TaskRunner.TaskCallback<DvrListResponse> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        body.put("provider", capabilitiesId);
        body.put("user", user);
        body.put("password", password);
        call("pair", body, DvrListResponse.class, response -> pairedToken = token, callback);
    }

    /**
     * Succeeds only when the service reaches the DVR.
     */
    public static void checkStatus(String token, TaskRunner.TaskCallback<DvrStatusResponse> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        // There is no success hook here. The wrapper narrows success to a connected DVR, so a
        // reachable service that reports the DVR offline still counts as a failure, while its
        // status is passed on.
        call("status", body, DvrStatusResponse.class, null, new TaskRunner.TaskCallback<DvrStatusResponse>() {
            @Override
            public void execute(boolean success, DvrStatusResponse result, String msg) {
                callback.execute(success && result != null && result.isConnected(), result, msg);
            }
        });
    }

    public static void logout(String token, TaskRunner.TaskCallback<String> callback) {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        call("logout", body, String.class, null, callback);
    }

    /**
     * Forgets the DVR this run paired with.
     */
    public static void reset() {
        pairedToken = null;
    }

    private static void storeToken(Context context, String roomId, String token) {
        // Tokens are keyed by room: room "r1" keeps its token under "r1_token", and a new login
        // for the same room overwrites the old token.
        context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).edit()
                .putString(roomId + "_token", token).apply();
    }

    private static String url(String path) {
        // DVR_URL is joined directly to the path, so it must already end with the separator the
        // path needs.
        return FeatureToggle.get(ConfigKeys.DVR_URL) + path;
    }

    private static String json(Map<String, String> body) {
        return GsonProvider.getGson().toJson(body);
    }

    private static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @SuppressWarnings("unchecked")
    private static <T> void call(String path, Map<String, String> body, Class<T> type, ResultCallback<T> onSuccess,
                                 TaskRunner.TaskCallback<T> callback) {
        TaskRunner.runInBackground(LOG_TAG, path, () -> HttpHelper.post(url(path), json(body), jsonHeaders(),
                new TaskRunner.TaskCallback() {
                    @Override
                    public void execute(boolean success, Object result, String msg) {
                        DownloaderResponse response = (DownloaderResponse) result;
                        // String answers skip Gson and take the response text as it is. On failure
                        // the answer is null, whatever the type.
                        T answer = success && type != String.class ? GsonProvider.getGson().fromJson(response.getResult(), type)
                                : success ? (T) response.getResult() : null;
                        if (success && onSuccess != null) {
                            onSuccess.execute(answer);
                        }
                        if (callback != null) {
                            // msg carries the response text; a missing response gives "no answer"
                            // instead.
                            callback.execute(success, answer, response == null ? "no answer" : response.getResult());
                        }
                    }
                }));
    }
}
