/*
 * Base control for one device: it wraps the device's saved Device record and, unless a subclass
 * overrides sending, fires the command's IR pattern through Android's ConsumerIrManager. Every
 * send reports to the static notifier that all controls share, so listeners hear 30 first and then
 * either 31 or 25 for the same command. The data-carrying and URI commands return false here and
 * are left to the transports that support them.
 */
package com.allefen.control;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.allefen.config.AppConfig;
import com.allefen.data.Device;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.Logger;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls one device. Subclasses send the commands over their own transport and report each step
 * through the notifier: 30 before a command is sent, 31 once it is, 25 when it is refused and 28
 * for the pairing state.
 */
public class DeviceControl {

    private static final String LOG_TAG = "com.allefen.control.DeviceControl";

    /**
     * Hands the devices' events to the listeners that the app registers.
     */
    public static class Notifier {

        public interface Listener {
            void onDeviceEvent(int event, DeviceControl control, Object data, String key);
        }

        /**
         * Copy-on-write, so a listener may register or unregister while an event is being
         * delivered; each notify walks the list as it was when it began.
         */
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        public void unregister(Listener listener) {
            listeners.remove(listener);
        }

        public void notify(int event, DeviceControl control, Object data, String key) {
            for (Listener listener : listeners) {
                // Listeners run on the sending thread, in the order they registered.
                listener.onDeviceEvent(event, control, data, key);
            }
        }
    }

    public static final Notifier notifier = new Notifier();

    /**
     * The data of a pairing-state event (28).
     */
    protected final String stateTag = "pairing_state";

    private final Device device;
    /**
     * The last value given to setAccessPoint; every sendCommandWithDelay replaces it.
     */
    private int accessPoint;
    private String visibility;

    public DeviceControl(Device device) {
        this.device = device;
    }

    /**
     * For the network devices, which are always reached by IP.
     */
    public DeviceControl(int id, String name, boolean ipControl, String ip, int port, String brand, String model) {
        // Builds the Device record from these fields, with the int id turned into the string id
        // that the controls are keyed by.
        this(new Device(String.valueOf(id), name, 0, brand, model, ip, port));
    }

    public String getId() {
        return device.getId();
    }

    public String getIp() {
        return device.getIp();
    }

    public int getPort() {
        return device.getPort();
    }

    public String getBrand() {
        return device.getBrandName();
    }

    public Device getDevice() {
        return device;
    }

    public int getType() {
        return device.getType();
    }

    public String getModelNumber() {
        return device.getModel();
    }

    /**
     * The model as shown to the user: its model number.
     */
    public String getDisplayModel() {
        return device.getModel();
    }

    /**
     * Where the current command comes from (the app, a widget, a notification).
     */
    public void setAccessPoint(int accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * "show" or "hide": whether the remote shows its device dialog after the last command.
     */
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * Waits the given milliseconds before a command goes out.
     */
    public void waitForDelay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Logger.error(LOG_TAG, "waitForDelay", e);
            // Restores the interrupt flag that sleep cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    public boolean sendCommand(String command) {
        return sendCommandWithDelay(command, -1);
    }

    /**
     * An IR device sends the command's code through the phone's IR emitter. The int is where the
     * command comes from; below 1 it is 151.
     */
    public boolean sendCommandWithDelay(String command, int delay) {
        // The delay argument is stored as the access point and is not waited for; for example, the
        // -1 passed by sendCommand and switchInput becomes 151.
        setAccessPoint(delay < 1 ? 151 : delay);
        notifier.notify(30, this, command, null);
        IrCodeset code = getCommands() == null ? null : getCommands().get(command);
        ConsumerIrManager ir = (ConsumerIrManager) AppConfig.getAppContext().getSystemService(Context.CONSUMER_IR_SERVICE);
        try {
            if (code == null || ir == null || !ir.hasIrEmitter()) {
                // Throwing here sends the missing-code and missing-emitter cases through the same
                // catch as a bad pattern, so all three report 25 and return false.
                throw new IllegalStateException(code == null ? "no code" : "no IR emitter");
            }
            // The code is a comma-separated list of on and off durations: "9000, 4500,560" becomes
            // [9000, 4500, 560]. Anything that is not a number throws NumberFormatException, which
            // the catch handles.
            String[] times = code.getIrCode().split(",");
            int[] pattern = new int[times.length];
            for (int i = 0; i < times.length; i++) {
                pattern[i] = Integer.parseInt(times[i].trim());
            }
            // The carrier frequency comes as a string from getUesData and must parse as an int.
            ir.transmit(Integer.parseInt(code.getUesData().getFrequency()), pattern);
        } catch (RuntimeException e) {
            Logger.error(LOG_TAG, "unable to send " + command, e);
            notifier.notify(25, this, command, null);
            return false;
        }
        notifier.notify(31, this, command, null);
        return true;
    }

    /**
     * Switches the device to the input: an input's name is the command that selects it.
     */
    public boolean switchInput(String input) {
        return sendCommandWithDelay(input, -1);
    }

    public Map<String, IrCodeset> getCommands() {
        return device.getCommands();
    }

    public int getCodesetId() {
        return device.getCodesetId();
    }

    public boolean sendCommandWithData(String command, String defaultCommandKey) {
        return false;
    }

    public boolean sendCommandWithDataAndDelay(String command, String defaultCommandKey, int delay) {
        return false;
    }

    public boolean handleUriCommand(URI uri, String defaultCommandKey, int delay) {
        return false;
    }

    /**
     * Here no command is supported beyond the device's codes.
     */
    public boolean isCommandSupported(String command) {
        return false;
    }

    /**
     * Whether the device takes the command: one of its codes, or one its transport supports.
     */
    public boolean hasCommand(String command) {
        Map<String, ?> commands = device.getCommands();
        // Reads as (there are codes and the key is among them) or the command is supported; with
        // no codes, the transport alone decides.
        return commands != null && commands.containsKey(command) || isCommandSupported(command);
    }
}
