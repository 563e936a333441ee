/*
 * Controls a Roku over its HTTP control interface by turning command names into app-launch or
 * keypress URLs. The four sendCommand variants all go through sendCommandInternal, which defaults
 * the delay and notifies listeners before waiting. It sends only commands that are keys of the
 * static keyMap; any other command is reported to the notifier and returns false. handleUriCommand
 * skips that check and sends the last path segment as it stands. Every request is made on a
 * background task, so a true result means the request was handed off, not that the device
 * answered.
 */
package com.allefen.control.devices;

import com.allefen.control.DeviceControl;
import com.allefen.data.Device;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;
import com.allefen.util.network.HttpRequester;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Controls Roku devices. Devices are controlled over HTTP.
 */
public class RokuControl extends DeviceControl {
    private static final String TAG = "com.allefen.control.devices.RokuControl";

    /**
     * Static and shared by every instance; its keys are the accepted command names and its values
     * are the Roku key names placed in the keypress URL.
     */
    public static HashMap<String, String> keyMap = new HashMap<>();
    public static HashMap<String, String> secondaryKeyMap = new HashMap<>();

    /**
     * Set only by the eight-argument constructor, so getAppId returns null for instances built
     * with the other constructors.
     */
    private String appId;


    static {
        keyMap.put("Home", "Home");
        keyMap.put("Rewind", "Rev");
        keyMap.put("Fast_Forward", "Fwd");
        keyMap.put("Play", "Play");
        keyMap.put("Select", "Select");
        keyMap.put("Navigate_Left", "Left");
        keyMap.put("Navigate_Right", "Right");
        keyMap.put("Navigate_Up", "Up");
        keyMap.put("Navigate_Down", "Down");
        keyMap.put("Back", "Back");
        keyMap.put("InstantReplay", "InstantReplay");
        keyMap.put("Options", "Info");
        keyMap.put("Enter", "Enter");
        keyMap.put("Backspace", "Backspace");
        keyMap.put("Search", "Search");

        //extend support by also accepting the following commands
        keyMap.put("Power", "Power");
        keyMap.put("Volume_Down", "VolumeDown");
        keyMap.put("Volume_Up", "VolumeUp");
        keyMap.put("Mute", "VolumeMute");
    }

    public RokuControl(Device device) {
        super(device);
    }

    public RokuControl(int id, String name, boolean ipControl, String address, int port, String username, String password) {
        // The flag is always true and "Roku" is passed where the username goes, so ipControl and
        // username are unused.
        super(id, name, true, address, port, "Roku", password);
    }

    public RokuControl(int id, String name, boolean ipControl, String address, int port, String username, String password, String appId) {
        super(id, name, true, address, port, "Roku", password);
        this.appId = appId;
    }

    /**
     * Sends a command to the Roku in the background.
     */
    private boolean sendIpCommand(final String command) {
        Logger.debug(TAG, "Roku(" + getId() + ") command:" + command);
        // The request runs on a background task, so this returns true at once and an HTTP failure
        // never reaches the caller.
        TaskRunner.runInBackground(TAG, "send roku ip command via PSR", () -> sendRokuRequest(command));
        return true;
    }

    private void sendRokuRequest(String command) {
        // A numeric command of two or more digits is treated as an app ID: "12" gives /launch/12.
        // A single digit such as "5" fails the length test and, since it is not in keyMap, is sent
        // as the keypress Lit_5.
        if (command.length() > 1 && command.matches("[0-9]+")) {
            //this command is to launch an app. the command string is composed only of numbers
            HttpRequester.send(
                    String.format("http://%s:%d/launch/%s",getIp(),getPort(),command),
                    null, null);
        } else if (keyMap.containsKey(command)) {
            HttpRequester.send(
                    String.format("http://%s:%d/keypress/%s",getIp(),getPort(),keyMap.get(command)),
                    null, null);
        } else {
            // Unmapped text is sent as a literal keypress after form-encoding, so "a b" becomes
            // Lit_a+b.
            HttpRequester.send(
                    String.format("http://%s:%d/keypress/%s",getIp(),getPort(),String.format("Lit_%s", URLEncoder.encode(command))),
                    null, null);
        }
    }

    @Override
    public boolean sendCommand(String command) {
        // A delay of -1 is below 1, so sendCommandInternal replaces it with its default of 151.
        return sendCommandInternal(command, -1, -1, null);
    }

    @Override
    public boolean sendCommandWithDelay(String command, int delay) {
        return sendCommandInternal(command, -1, delay, null);
    }

    @Override
    public boolean sendCommandWithData(String command, String defaultCommandKey) {
        return sendCommandInternal(command, -1, -1, defaultCommandKey);
    }

    @Override
    public boolean sendCommandWithDataAndDelay(String command, String defaultCommandKey, int delay){
        return sendCommandInternal(command, -1, delay, defaultCommandKey);
    }

    @Override
    public boolean handleUriCommand(URI uri, String defaultCommandKey, int delay) {
        final String path = uri.getPath();
        // Keeps only the text after the final '/': "/launch/12" gives "12", and a path ending in
        // '/' gives an empty string.
        final String command = path.substring(path.lastIndexOf('/') + 1);
        if (command != null) {
            // This bypasses the keyMap check, so app IDs and literal text that sendCommandInternal
            // would reject still reach sendRokuRequest.
            sendIpCommand(command);
            notifier.notify(31, this, uri, defaultCommandKey);
            setVisibility("hide");
            Logger.debug(TAG," inside if condition where Roku ipcontrol.sendCommands (" + command + ") happened");
        } else {
            sendCommandInternal(command, -1, delay, defaultCommandKey);
        }
        return true;
    }

    public String getAppId() {
        return appId;
    }

        /**
         * Send key to the device
         *
         * @param command the key to send.
         * @param tag     not used.
         * @param delay   delay to use before sending the key.
         * @return true if the key is supported and was sent, false otherwise.
         */
        private boolean sendCommandInternal(String command, long tag, int delay, String defaultCommandKey) {
            if (command == null) {
                Logger.error(TAG, "unable to send command null");
                return false;
            }

            // Any delay below 1, including the -1 passed by sendCommand, becomes 151 before it is
            // passed to waitForDelay.
            delay = (delay < 1) ? 151 : delay;

            Logger.debug(TAG, "\n ********** sendCommand(" + command + ")");

            // The notifier is called before the wait and before the keyMap check, so listeners
            // hear of every non-null command, including commands rejected below.
            notifier.notify(30, this, command, defaultCommandKey);
            waitForDelay(delay);

            // Only mapped keys pass here, so a numeric app ID sent through this path returns false
            // even though sendRokuRequest could launch it.
            if (keyMap.containsKey(command)) {
                sendIpCommand(command);
                Logger.debug(TAG," inside if condition where roku ipcontrol.sendCommands " +
                        "(" + command + ") happened");
                notifier.notify(31, this, command, defaultCommandKey);
                setVisibility("hide");
                return true;
            } else {
                Logger.debug(TAG," inside ...ELSE... condition where roku ipcontrol.sendCommands " +
                        "(" + command + ")  ...NOT... happened");
                notifier.notify(25, this, command, defaultCommandKey);
                setVisibility("show");
                return false;
            }
        }

        @Override
        public boolean isCommandSupported(String command) {
            // Uses the same keyMap test as sendCommandInternal, so a command reported as supported
            // is one that method will send.
            return keyMap.containsKey(command);
        }

    }
