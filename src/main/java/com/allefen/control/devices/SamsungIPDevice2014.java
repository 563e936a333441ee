package com.allefen.control.devices;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.allefen.config.AppConfig;
import com.allefen.control.DeviceControl;
import com.allefen.data.Device;
import com.allefen.util.Logger;
import com.allefen.util.PrefsUtil;
import com.allefen.util.ResultCallback;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.network.DownloaderResponse;
import com.allefen.util.network.HttpHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does IP control of 2014 Samsung TV. Method:
 *<ol>
 *<li>REST call to <code>/ws/apps/CloudPINPage</code> {POST} - shows pairing PIN on the TV.
 *<li>REST call to <code>/ws/pairing</code> step 0 {GET}, then show the PIN dialog in the remote.
 *<li>Use provided PIN to call <code>/ws/pairing</code> step 1 {POST}. TV provides request ID and ClientHello msg.
 *<li>REST call to <code>/ws/pairing</code> step 2 {POST} with ServerAckMsg. TV provides session ID and ClientAckMsg.
 *<li>REST call to <code>/ws/apps/CloudPINPage/run</code> {DELETE} - dismiss pairing dialog.
 *<li>Open and manage the WebSocket session.
 *<ul><li>REST call to <code>/common/1.0.0/service/startService</code> {GET}</li>
 *<li>REST call to <code>/socket.io/1</code> {GET} - TV provides WebSocket session ID.</li>
 *<li>Open WebSocket via <code>/socket.io/1/websocket/wssession</code> (String) to receive status, commands and set up event listeners.
 *<ul><li>encrypt commands with encryption key from the handshake and TV-provided session ID.</li>
 *<li>TV can push events (<code>receiveCommon</code>) for subscribed plugin (e.g. Remote, DUID). Decrypt with handshake encryption key.</li>
 *<li>app can {@code emit} events, like <code>registerPush</code>. Also encrypt using encryption key from the handshake.</li>
 *</ul>
 *</li>
 *</ul>
 *</ol>
 */
public class SamsungIPDevice2014 extends DeviceControl {

	private final static String TAG = "";

    private boolean paired; // tv requires separate handshake/auth session
    static private String lastCommand = ""; // last command sent to tv - needed for pairing/re-sending command

    private OkHttpClient httpClient; // for websocket
    private WebSocket socket; // websocket connection
    private SocketListener socketListener; // ws listener
    private Request request;
    private SessionIdentity identity; // tv auth record
    private String duid;

    // Samsung 2014 keycodes
    public static Map<String, String> keyCodeMap = new HashMap<>();

    static {
        keyCodeMap.put("0", "KEY_0");
        keyCodeMap.put("1", "KEY_1");
        keyCodeMap.put("2", "KEY_2");
        keyCodeMap.put("3", "KEY_3");
        keyCodeMap.put("4", "KEY_4");
        keyCodeMap.put("5", "KEY_5");
        keyCodeMap.put("6", "KEY_6");
        keyCodeMap.put("7", "KEY_7");
        keyCodeMap.put("8", "KEY_8");
        keyCodeMap.put("9", "KEY_9");
        keyCodeMap.put("11", "KEY_11");
        keyCodeMap.put("12", "KEY_12");
        keyCodeMap.put("Power", "KEY_POWER");
        keyCodeMap.put("PowerOff", "KEY_POWEROFF");
        keyCodeMap.put("Volume_Up", "KEY_VOLUP");
        keyCodeMap.put("Volume_Down", "KEY_VOLDOWN");
        keyCodeMap.put("Mute", "KEY_MUTE");
        keyCodeMap.put("Input", "KEY_SOURCE");
        keyCodeMap.put("Pause", "KEY_PAUSE");
        keyCodeMap.put("Play", "KEY_PLAY");
        keyCodeMap.put("Skip_Back", "KEY_PREV");
        keyCodeMap.put("Skip_Forward", "KEY_NEXT");
        keyCodeMap.put("Rewind", "KEY_REWIND");
        keyCodeMap.put("Fast_Forward", "KEY_FF");
        keyCodeMap.put("Record", "KEY_REC");
        keyCodeMap.put("Menu", "KEY_MENU");
        keyCodeMap.put("Smart_Hub", "KEY_CONTENTS");
        keyCodeMap.put("Back", "KEY_BACK");
        keyCodeMap.put("Info", "KEY_INFO");
        keyCodeMap.put("Exit", "KEY_EXIT");
        keyCodeMap.put("Options", "");
        keyCodeMap.put("LiveTV", "KEY_TV");
        keyCodeMap.put("", "");
        keyCodeMap.put("Red", "KEY_RED");
        keyCodeMap.put("Blue", "KEY_CYAN");
        keyCodeMap.put("Yellow", "KEY_YELLOW");
        keyCodeMap.put("Green", "KEY_GREEN");
        keyCodeMap.put("Select", "KEY_ENTER");
        keyCodeMap.put("Previous", "");
        keyCodeMap.put("Channel_Up", "KEY_CHUP");
        keyCodeMap.put("Channel_Down", "KEY_CHDOWN");
        keyCodeMap.put("Navigate_Left", "KEY_LEFT");
        keyCodeMap.put("Navigate_Right", "KEY_RIGHT");
        keyCodeMap.put("Navigate_Down", "KEY_DOWN");
        keyCodeMap.put("Navigate_Up", "KEY_UP");
        keyCodeMap.put("", "KEY_PLUS100");
        keyCodeMap.put("Stop", "KEY_STOP");
        keyCodeMap.put("Tools", "KEY_TOOLS");
        keyCodeMap.put("CHList", "KEY_CH_LIST");
        keyCodeMap.put("AUDIO", "");
        keyCodeMap.put("Anynet", "KEY_ANYNET");
        keyCodeMap.put("Antenna", "KEY_ANTENA");
        keyCodeMap.put("", "");
        keyCodeMap.put("Svideo1", "KEY_SVIDEO1");
        keyCodeMap.put("Component1", "KEY_COMPONENT1");
        keyCodeMap.put("Component2", "KEY_COMPONENT2");
        keyCodeMap.put("", "");
        keyCodeMap.put("", "KEY_AV1");
        keyCodeMap.put("", "KEY_GUIDE");
    }

    public SamsungIPDevice2014(Device device) {
        super(device);
    }

    public SamsungIPDevice2014(int id, String name, boolean ipControl, String ip, int port,
                               String brand, String model) {
        super(id, name, true, ip, port, brand, model);
    }

    // ------------------------------------------------------------------------
    // COMMAND
    // ------------------------------------------------------------------------

    @Override
    public boolean sendCommand(String cmd) {
        return dispatchCommand(cmd, -1, -1, null);
    }

    @Override
    public boolean sendCommandWithDelay(String cmd, int context) {
        return dispatchCommand(cmd, -1, context, null);
    }

    @Override
    public boolean sendCommandWithData(String cmd, String args) {
        return dispatchCommand(cmd, -1, -1, args);
    }

    @Override
    public boolean sendCommandWithDataAndDelay(String cmd, String args, int context) {
        return dispatchCommand(cmd, -1, context, args);
    }

    @Override
    public boolean handleUriCommand(URI uri, String data, int accessPoint) {
        if (!"live".equals(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        String cmd = path.substring(path.lastIndexOf('/') + 1);

        if (cmd != null && cmd.matches("")) {
            Logger.debug(TAG, "\n ********** sendCommand(" + cmd + ")");
            sendCommandWithData(cmd, data);
        } else {
            dispatchCommand(cmd, -1, accessPoint, data);
        }
        return true;
    }

    //region commands dispatch
    // =========================


    /**
     * Check for pairing success, and return status to callback.
     */
    private void restorePairing(String ip, ResultCallback<Boolean> callback) {
        String json = PrefsUtil.getString(AppConfig.getContext(), "SAMSUNG_TV_CODE_" + getId());
        Logger.debug(TAG, "checkIsPairingDone:" + !TextUtils.isEmpty(json));

        if (!TextUtils.isEmpty(json)) {
            // saved identity found - we're paired
            identity = GsonProvider.getGson().fromJson(json, SessionIdentity.class);
            paired = true;
            if (callback != null) {
                callback.execute(true);
            }
        }
        else if (callback != null) {
            callback.execute(false);
        }
    }

    /**
     * Send command to device. If not paired yet, pairing is checked first.
     * @param cmd command reference (not encoded)
     * @param delay not used
     * @param context access point context for device command
     * @param args optional arguments string
     * @return true if command dispatched, false if not started
     */
    private boolean dispatchCommand(String cmd, long delay, int context, final String args) {
        if (cmd == null) {
            Logger.error(TAG, "unable to send command null");
            onCommandUnavailable(cmd, args);
            return false;
        }
        else if (context < 1) {
            context = 151;
        }
        Logger.debug(TAG, "\n ********** sendCommand(" + cmd + ")");

        notifier.notify(30, this, cmd, args);
        setAccessPoint(context);
        lastCommand = cmd;

        if (paired) {
            if (keyCodeMap.containsKey(cmd)) {
                if (socketListener == null || !socketListener.connected) {
                    startService(cmd, args);
                }
                else {
                    sendSamsungCommand(cmd);
                }
            }
            else {
                onCommandUnavailable(cmd, args);
                return false;
            }
        }
        else {
            // check to see if pairing already done
            final int context0 = context;
            restorePairing(getIp(), (b) -> onPairingChecked(cmd, args, context0, b));
            return true;
        }
        notifier.notify(31, this, cmd, args);

        return true;
    }

    private void onPairingChecked(String cmd, String args, int context, Boolean paired) {
        if (paired) {
            Logger.debug(TAG, "Paired. connect to the device");
            startService(cmd, args);
        }
        else {
            Logger.debug(TAG, "Not Paired. Show pairing dialog");
            requestPairing(cmd, context);
        }
    }

    private void onCommandUnavailable(String cmd, String args) {
        Logger.debug(TAG, " inside ...ELSE... condition where samsung 2014 ipcontrol.sendCommands (" + cmd + ")  ...NOT... happened");

        notifier.notify(25, this, cmd, args);
        setVisibility("show");
    }
    //endregion

    // ------------------------------------------------------------------------
    // make all the calls required to pair with Samsung device
    // ------------------------------------------------------------------------

    /**
     * Open pairing dialog on tv, and get initial tv auth credentials. Handled by special remote control dialog.
     * Success goes to {@link #postPairingRequest(String, int)}.
     * @param cmd Samsung command to send after auth - will be initial tv command from remote
     */
    private void requestPairing(String cmd, int context) {
        Logger.debug(TAG, "sendSamsungTvPairingRequest:" + context + ", cmd:" + cmd);
        // Step 1a: Load the pairing dialog on TV
        if (TextUtils.isEmpty(cmd)) {
            Logger.error(TAG, "unable to send empty command");
        }
        else {
            try {
                final String url = String.format("http://%s:8080/ws/apps/CloudPINPage", getIp());

                // ask TV to provide PIN pairing code
                TaskRunner.runTask(TAG, TAG, () -> postPairingRequest(url, context));
            }
            catch (Exception e) {
                Logger.error(TAG, "sendSamsungTvPairingRequest", e);
            }
        }
    }

    /**
     * POST request to TV to provide device pairing credentials.
     * This will open Samsung pairing pop up on tv.
     * @param baseUrl pairing page URL on the TV
     * @param context hint from client that called this (the access point);
     */
    private void postPairingRequest(String baseUrl, int context) {
        Map<String, String> params = null;
        HttpHelper.post(baseUrl, null, params, new TaskRunner.TaskCallback() {
            @Override
            public void execute(boolean success, Object object, String url) {
                onResponse(success, (DownloaderResponse) object, url);
            }

            public void onResponse(boolean success, DownloaderResponse response, String url) {
                if (response != null) {
                    Logger.debug(TAG, "POST:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                    if (response.getStatusCode() >= 400) {
                        Logger.debug(TAG, " bad request pair pop up failed to visible on tv");
                    }
                    else {
                        // open pairing pop up dialog on device
                        String baseUrl = String.format("http://%s:8080/ws/pairing?step=%s&app_id=12345&device_id=74f3606e-1ce4-45ee-a800-40f2271949d0%s", getIp(), PairingStep.ZERO.getValue(), "&type=1");
                        TaskRunner.runTask(TAG, TAG, () -> startPairing(baseUrl, context));
                    }
                }
            }

            private void startPairing(String baseUrl, int context) {
                HttpHelper.get(baseUrl, null, false, false, new TaskRunner.TaskCallback() {
                    @Override
                    public void execute(boolean success, Object object, String url) {
                        onResponse(success, (DownloaderResponse) object, url);
                    }

                    public void onResponse(boolean success, DownloaderResponse response, String url) {
                        if (response != null) {
                            Logger.debug(TAG, "GET:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                            if (response.getStatusCode() >= 400) {
                                Logger.debug(TAG, " bad request pair pop up failed to visible");
                            }
                            else {
                                showPairingDialog(context);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * User input of PIN received. Make call to TV to confirm the PIN, and get encryption credentials.
     * Success goes to {@link #acknowledgePairing(String, String, String, String)}.
     * @param cmd Samsung command to execute once this completes - will be initial tv command from remote - can be null
     * @param ip TV IP address
     * @param pin PIN code
     * @param sendMode mode to send to TV
     */
    public void submitPin(final String cmd, String ip, final String pin, final String sendMode) {
        Logger.debug(TAG, "samsungTvPairingRequest:" + ip + ", pin:" + pin + ", cmd:" + cmd);
        // Step 2a: Check for PIN - Request PIN from user
        if (!TextUtils.isEmpty(pin)) {
            // Step 2b: PIN entered, run encryption code
            // encode PIN
            try {
                String inside = "";
                String serverHello = SakepCipher.generateServerHello(inside, pin);
                String payload = "" +
                        serverHello +
                        "\"}}";
                Logger.debug(TAG, "samsungTvPairingRequest - payload:" + payload);

                String pairingUrl = String.format("http://%s:8080/ws/pairing?step=%s&app_id=12345&device_id=74f3606e-1ce4-45ee-a800-40f2271949d0%s", ip, PairingStep.ONE.getValue(), "");
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");

                // send the encoded PIN to the TV
                TaskRunner.runTask(TAG, TAG, () -> postPairingStep(pairingUrl, payload, headers, ip, cmd, sendMode));
            }
            catch (Exception e) {
                Logger.error(TAG, "samsungTvPairingRequest", e);
            }
        }
    }

    /**
     * Post request to TV with encoded PIN to confirm pairing. TV answers with a request ID and its hello message.
     * @param baseUrl pairing URL on the TV
     * @param postData data to send ({@code serverHello} - encoded PIN info)
     * @param headers request headers
     * @param ip TV IP address
     * @param cmd Samsung command to execute once this completes - will be initial tv command from remote - can be null
     * @param sendMode mode to send to TV
     */
    private void postPairingStep(String baseUrl, String postData, Map<String, String> headers, final String ip, final String cmd, final String sendMode) {
        HttpHelper.post(baseUrl, postData, headers, new TaskRunner.TaskCallback() {
            @Override
            public void execute(boolean success, Object object, String url) {
                onResponse(success, (DownloaderResponse) object, url);
            }

            public void onResponse(boolean success, DownloaderResponse response, String url) {
                if (response != null) {
                    Logger.debug(TAG, "POST:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                    if (response.getStatusCode() >= 400) {
                        Logger.debug(TAG, "samsungTvPairingRequest - bad request failed to pair");
                    }
                    else {
                        try {
                            JSONObject json = new JSONObject(response.getResult());
                            JSONObject authData = new JSONObject(json.getString("auth_data"));
                            String requestId = authData.getString("request_id");
                            String clientHello = authData.getString("GeneratorClientHello");

                            Logger.debug(TAG, "samsungTvPairingRequest - response:" + requestId + " / " + clientHello);

                            int ret = SakepCipher.parseClientHello(clientHello);
                            if (ret == 0) {
                                Logger.debug(TAG, "samsungTvPairingRequest - parseClientHello passed");

                                acknowledgePairing(requestId, ip, cmd, sendMode);
                            }
                            else {
                                Logger.error(TAG, "samsungTvPairingRequest - Invalid PIN Entered");
                                paired = false;
                            }
                        }
                        catch (Exception e) {
                            Logger.error(TAG, "samsungTvPairingRequest", e);
                            paired = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Post request to TV with server ack message.
     * @param requestId Id returned with client's hello message
     * @param ip TV IP address
     * @param cmd Samsung command to send when done pairing
     * @param sendMode mode to send to TV
     */
    private void acknowledgePairing(String requestId, String ip, String cmd, String sendMode) {
        Logger.debug(TAG, "acknowledgeExchange:" + ip + ", req:" + requestId + ", cmd:" + cmd + " sendMode:" + sendMode);

        String serverMsg = SakepCipher.generateServerAcknowledge();
        try {
            String payload = "" +
                    requestId +
                    "\",\"ServerAckMsg\":\"" +
                    serverMsg +
                    "\"}}";

            String ackUrl = String.format("http://%s:8080/ws/pairing?step=%s&app_id=12345&device_id=74f3606e-1ce4-45ee-a800-40f2271949d0%s", ip, PairingStep.TWO.getValue(), "");
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            TaskRunner.runTask(TAG, TAG, () -> postAcknowledgement(ackUrl, payload, headers, ip, cmd, sendMode));
        }
        catch (Exception e) {
            Logger.error(TAG, "acknowledgeExchange", e);
        }
    }

    /**
     * Check ack response from TV to confirm pairing. On success the pairing pop up is dismissed,
     * the identity saved and the service started.
     * @param ackUrl pairing ack endpoint
     * @param payload  Json request payload with the server ack message
     * @param headers any headers needed
     * @param ip TV IP address
     * @param cmd Samsung command to send when done pairing
     * @param sendMode mode to send to TV
     */
    private void postAcknowledgement(String ackUrl, String payload, Map<String, String> headers, final String ip, final String cmd, final String sendMode) {
        HttpHelper.post(ackUrl, payload, headers, new TaskRunner.TaskCallback() {
                    @Override
                    public void execute(boolean success, Object object, String url) {
                        onResponse(success, (DownloaderResponse) object, url);
                    }

                    public void onResponse(boolean success, DownloaderResponse response, String url) {
                        if (response != null) {
                            Logger.debug(TAG, "POST:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                            if (response.getStatusCode() >= 400) {
                                Logger.debug(TAG, "acknowledgeExchange - bad request failed to ack");
                            }
                            else {
                                try {
                                    JSONObject json = new JSONObject(response.getResult());
                                    JSONObject authData = new JSONObject(json.getString("auth_data"));
                                    String sessionId = authData.getString("session_id");
                                    String clientMsg = authData.getString("ClientAckMsg");
                                    Logger.debug(TAG, "acknowledgeExchange - clientAckMsg:" + clientMsg);

                                    if (SakepCipher.verifyClientAcknowledge(clientMsg)) {
                                        Logger.debug(TAG, "acknowledgeExchange - pairing done");
                                        paired = true;
                                        notifyPairingState("PAIRED");

                                        hidePin(ip, (b) -> {
                                            saveIdentity(sessionId, cmd, sendMode, b);
                                        });
                                    }
                                    else {
                                        Logger.error(TAG, "acknowledgeExchange - unable to parseClientAcknowledge");
                                    }
                                }
                                catch (Exception e) {
                                    Logger.error(TAG, "acknowledgeExchange", e);
                                }
                            }
                        }
                    }

                    private void saveIdentity(String sessionId, String cmd, String sendMode, Boolean success) {
                        if (success) {
                            // save the session identity for this device
                            identity = new SessionIdentity(sessionId, SakepCipher.getKey());
                            String json = GsonProvider.getGson().toJson(identity);
                            Logger.debug(TAG, "save identity");
                            PrefsUtil.putString(AppConfig.getContext(), "SAMSUNG_TV_CODE_" + getId(), json);

                            // device paired - attempt connection
                            startService(cmd, sendMode);
                        }
                        else {
                            // no identity is saved, so the pairing is not done
                            paired = false;
                        }
                    }
                }
        );
    }

    /**
     * Start the companion service on the TV, then open a WebSocket to it.
     * @param cmd Samsung command to send when done
     * @param sendMode mode to pass to ir request - not used
     */
    private void startService(String cmd, String sendMode) {
        // Step 4b: start the service, then open web socket using wssession
        String wsUrl = String.format("http://%s:8000/common/1.0.0/service/startService?appID=com.samsung.companion", getIp());
        TaskRunner.runTask(TAG, TAG, () -> openSocketHandshake(wsUrl, cmd, sendMode));
    }

    /**
     * GET request to start the service on Samsung device, then request a WebSocket session and open it.
     * @param wsUrl service start URL on the TV
     * @param cmd Samsung command to send when done
     * @param sendMode mode to pass to ir request - not used
     */
    private void openSocketHandshake(String wsUrl, final String cmd, final String sendMode) {
        HttpHelper.get(wsUrl, null, false, false, new TaskRunner.TaskCallback() {
            @Override
            public void execute(boolean success, Object object, String url) {
                onResponse(success, (DownloaderResponse) object, url);
            }

            public void onResponse(boolean success, DownloaderResponse response, String url) {
                if (response != null) {
                    Logger.debug(TAG, "GET:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                    String baseUrl = String.format("http://%s:8000/socket.io/1", getIp());

                    TaskRunner.runTask(TAG, TAG, () -> requestSocketSession(baseUrl, cmd, sendMode));
                }
            }

            private void requestSocketSession(String sessionUrl, String cmd, String sendMode) {
                HttpHelper.get(sessionUrl, null, false, false, new TaskRunner.TaskCallback() {
                            @Override
                            public void execute(boolean success, Object object, String url) {
                                onResponse(success, (DownloaderResponse) object, url);
                            }

                            public void onResponse(boolean success, DownloaderResponse response, String url) {
                                if (response != null) {
                                    Logger.debug(TAG, "GET:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                                    if (response.getStatusCode() >= 400) {
                                        Logger.debug(TAG, "unable to connect to socket");
                                        disconnectSocket();
                                    }
                                    else {
                                        String[] results = response.getResult().split(":");
                                        Logger.debug(TAG, "connected to socket successfully:" + results[0]);
                                        final String wsSessionId = results[0];
                                        openWebSocket(wsSessionId, cmd, sendMode);
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Open WebSocket on tv.
     * @param wsSessionId WebSocket session ID provided by Samsung
     * @param cmd Samsung command to send when done
     * @param args mode to pass to ir request - not used
     */
    private void openWebSocket(final String wsSessionId, final String cmd, final String args) {
        try {
            String sockUrl = "" + getIp() + ":8000/socket.io/1/websocket/" + wsSessionId;

            // create HTTP client
            httpClient = new OkHttpClient();

            // open websocket connection
            request = new Request.Builder().url(sockUrl).build();
            if (socketListener == null) {
                socketListener = new SocketListener(cmd, args);
            }
            else {
                socketListener.setPendingCommand(cmd, args);
            }
            socket = httpClient.newWebSocket(request, socketListener);
            Logger.debug(TAG, "###ws opening:" + sockUrl);
        }
        catch (Exception e) {
            Logger.error(TAG, "###ws openWebSocket", e);
        }
    }

    /**
     * Close the pairing pop up on the device.
     * @param ip TV IP address
     * @param callback success callback
     */
    private void hidePin(String ip, ResultCallback<Boolean> callback) {
        Logger.debug(TAG, "hidePin:" + ip);
        final String url = String.format("http://%s:8080/ws/apps/CloudPINPage/run", ip);
        TaskRunner.runTask(TAG, TAG, () -> dismissPinDialog(url, callback));
    }

    /**
     * Close pairing pop-up on Samsung device.
     * @param url pairing pop-up url (for DELETE)
     * @param callback success callback
     */
    private void dismissPinDialog(String url, final ResultCallback callback) {
        HttpHelper.delete(url, null, false, false, new TaskRunner.TaskCallback() {
            @Override
            public void execute(boolean success, Object object, String url) {
                onResponse(success, (DownloaderResponse) object, url);
            }

            public void onResponse(boolean success, DownloaderResponse response, String url) {
                if (response != null) {
                    Logger.debug(TAG, "DELETE:" + success + ", status:" + response.getStatusCode() + ", result:" + response.getResult() + ", url:" + response.getRequestUrl());
                    if (response.getStatusCode() >= 400) {
                        Logger.debug(TAG, "hidePin - bad request failed to dismiss pair pop up");
                        callback.execute(false);
                        disconnectSocket();
                    }
                    else {
                        Logger.debug(TAG, "hidePin - pair pop up dismissed successfully");
                        callback.execute(true);
                    }
                }
                else {
                    callback.execute(false);
                }
            }
        });
    }

    /**
     * Show tv pairing dialog on remote control.
     * @param context access point being used by device
     */
    private void showPairingDialog(int context) {
        Logger.debug(TAG, "showPairingDialogInRemote - ctx:" + context);

        Intent intent;
        if (context == 144) {
            intent = new Intent("action_ip_device_parining_request_notification_widget");
            Logger.debug(TAG, "Connecting from Notification Widget");
        }
        else if (context == 148) {
            intent = new Intent("action_ip_device_parining_request_widget");
            Logger.debug(TAG, "Connecting from Expanded Widget");
        }
        else {
            intent = new Intent("action_ip_device_pairing_request");
            Logger.debug(TAG, "Connecting from In App");
        }
        intent.putExtra("native_remote_tv_ip", getIp());
        intent.putExtra("native_remote_tv_brand", getBrand());
        intent.putExtra("native_remote_tv_command", lastCommand);

        LocalBroadcastManager.getInstance(AppConfig.getContext()).sendBroadcast(intent);

        setAccessPoint(context);

        // report that pairing has started
        notifyPairingState("STARTED");
    }

    private void notifyPairingState(String value) {
        notifier.notify(28, this, stateTag, value);
    }


    private enum PairingStep {
        ZERO("0"), ONE("1"), TWO("2");

        String step;

        PairingStep(String step) {
            this.step = step;
        }

        public String getValue() {
            return step;
        }
    }




    // ------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------

    /**
     * Send Samsung command over the open WebSocket.
     * @param cmd command reference, key of {@link #keyCodeMap}
     */
    private void sendSamsungCommand(String cmd) {
        String inside = "" +
                keyCodeMap.get(cmd) +
                "\",\"param4\":\"false\"}}";

        Logger.debug(TAG, "sendSamsungCommand - data:" + inside);
        String upper = SakepCipher.wrapEncryptedData((SakepCipher.encryptData(identity.aesKey, identity.sessionId, inside)), identity.sessionId);
        String message = buildEmitMessage("callCommon", upper);
        Logger.debug(TAG, "sendSamsungCommand:" + keyCodeMap.get(cmd) + "  ws status:" + (socketListener == null ? "null" : socketListener.connected) + "" + message);
        socket.send(message);
    }

    /**
     * Handle socket event.
     * @param event event message received from the TV
     */
    private void handleEvent(final String aesKey, final String sessionId, String event, String cmd, String args) {
        // "{\"name\": \"receiveCommon\",\"args\":\"... encoded payload ...\"}"
        String decoded;
        try {
            Logger.debug(TAG, "handleEvent - cmd:" + cmd + " mode:" + args + " data:" + event);
            JSONObject body = new JSONObject(event);
            String name = body.getString("name");
            if (name.equals("receiveCommon")) {
                // decrypt
                String encryptedArgs = body.getString("args");
                decoded = SakepCipher.decryptData(aesKey, encryptedArgs, (b) -> onPairingResult(b));
                body = new JSONObject(decoded);
                String plugin = body.getString("plugin");
                String api = body.getString("api");
                if (plugin.equals("NNavi") && api.equals("GetDUID")) {
                    duid = body.getString("result");
                    Logger.debug(TAG, "handleEvent duid:" + duid);
                }
                else if (plugin.equals("RemoteControl") && api.equals("SendRemoteKey")) {
                    notifier.notify(31, this, cmd, args);
                }
            }
        }
        catch (JSONException e) {
            Logger.error(TAG, "handleEvent", e);
            paired = false;
        }
    }

    /**
     * On failure, clear the saved identity and the paired state.
     * @param rv result reported by the decryption
     */
    private void onPairingResult(Boolean rv) {
        if (!rv) {
            PrefsUtil.removeKey(AppConfig.getContext(), "SAMSUNG_TV_CODE_" + getId());
            paired = false;
        }
    }

    /**
     * Build message to {@code emit} to socket.
     */
    private String buildEmitMessage(String event, String data) {
        String rv = "" +
                event +
                "\",\"args\":[" +
                data +
                "]}";
        Logger.debug(TAG, "buildEmitMessage:" + rv);
        return rv;
    }

    /**
     * Disconnect websocket.
     */
    private void disconnectSocket() {
        Logger.debug(TAG, "###ws - disconnect socket");
        if (socketListener != null) {
            socketListener.setPendingCommand(null, null);
        }
        try {
            if (socket != null) {
                socket.close(1000, "off");
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "disconnectSocket", e);
        }
    }

    /**
     * Tv requires two-step auth and provides session token and encryption key.
     */
    private class SessionIdentity {
        @SerializedName("aesKey") String aesKey;
        @SerializedName("sessionId") String sessionId;

        public SessionIdentity(String sessionId, String aesKey) {
            this.aesKey = aesKey;
            this.sessionId = sessionId;
        }
    }

    /**
     * Web socket callbacks.
     * Manage session by sending identity info to TV and subscribing to Samsung system events.
     */
    private final class SocketListener extends WebSocketListener {

        private String pendingCommand, pendingValue;
        public boolean connected;

        public SocketListener(String cmd, String args) {
            this.pendingCommand = cmd;
            this.pendingValue = args;
        }

        public void setPendingCommand(String cmd, String args) {
            this.pendingCommand = cmd;
            this.pendingValue = args;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            Logger.debug(TAG, "###ws opened");
            connected = true;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.debug(TAG, "###ws closing:" + reason);
            connected = false;
            disconnectSocket();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            Logger.error(TAG, "###ws onFailure:" + (response == null ? "null" : response.body()));
            connected = false;
            disconnectSocket();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            Logger.debug(TAG, "ws onMessage:" + text);
            setVisibility("hide");

            // Message template:
            // text frame "type:message id:end point:data"
            // type 0:disconnect, 1:open, 2:heartbeat, 3:message, 4:json message, 5:send event, 6:ack, 7:error, 8:noop
            // id incrementing number
            if (text.equals("1::")) {
                // session open - kick off the event stream
                ws.send("1::/com.samsung.companion");

                // subscribe to SecondTV events
                String inside = "{\"eventType\":\"EMP\",\"plugin\":\"SecondTV\"}";
                String upper = SakepCipher.wrapEncryptedData((SakepCipher.encryptData(identity.aesKey, identity.sessionId, inside)), identity.sessionId);
                String n = buildEmitMessage("registerPush", upper);
                Logger.debug(TAG, "" + n);
                ws.send(n);

                // subscribe to remote control
                inside = "{\"eventType\":\"EMP\",\"plugin\":\"RemoteControl\"}";
                upper = SakepCipher.wrapEncryptedData((SakepCipher.encryptData(identity.aesKey, identity.sessionId, inside)), identity.sessionId);
                n = buildEmitMessage("registerPush", upper);
                Logger.debug(TAG, "" + n);
                ws.send(n);

                // request DUID
                inside = "{\"method\":\"POST\",\"body\":{\"plugin\":\"NNavi\",\"api\":\"GetDUID\",\"version\":\"1.000\"}}";
                upper = SakepCipher.wrapEncryptedData((SakepCipher.encryptData(identity.aesKey, identity.sessionId, inside)), identity.sessionId);
                n = buildEmitMessage("callCommon", upper);
                Logger.debug(TAG, "" + n);
                ws.send(n);

                if (!TextUtils.isEmpty(pendingCommand)) {
                    sendSamsungCommand(pendingCommand);
                }
            }
            else if (text.startsWith("5::/com.samsung.companion:")) {
                Logger.debug(TAG, "onMessage 5::/com.samsung.companion:");
                handleEvent(identity.aesKey, identity.sessionId, text.substring(26, text.length()), pendingCommand, pendingValue);
            }
            else if (text.equals("2::")) {
                Logger.debug(TAG, "onMessage 2:: - keep-alive send 2::");
                ws.send("2::");
            }
            else {
                Logger.debug(TAG, "onMessage - unknown message received: \"" + text + "\"");
            }
        }
    }
}
