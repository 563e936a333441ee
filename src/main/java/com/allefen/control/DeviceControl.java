package com.allefen.control;

import com.allefen.data.Device;
import com.allefen.util.Logger;

import java.net.URI;
import java.util.Map;
import java.util.List;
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

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        public void unregister(Listener listener) {
            listeners.remove(listener);
        }

        public void notify(int event, DeviceControl control, Object data, String key) {
            for (Listener listener : listeners) {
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
    private int accessPoint;
    private String visibility;

    public DeviceControl(Device device) {
        this.device = device;
    }

    /**
     * For the network devices, which are always reached by IP.
     */
    public DeviceControl(int id, String name, boolean ipControl, String ip, int port, String brand, String model) {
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

    public int getCodesetId() {
        return device.getCodesetId();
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
            Thread.currentThread().interrupt();
        }
    }

    public boolean sendCommand(String command) {
        return false;
    }

    public boolean sendCommandWithDelay(String command, int delay) {
        return false;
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

    public boolean isCommandSupported(String command) {
        return false;
    }

    /**
     * Whether the device takes the command: one of its codes, or one its transport supports.
     */
    public boolean hasCommand(String command) {
        Map<String, ?> commands = device.getCommands();
        return commands != null && commands.containsKey(command) || isCommandSupported(command);
    }
}
