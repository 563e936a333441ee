/*
 * Holds one device's identity and network address and, for IR devices, the codeset id and the
 * codes it sends by command name. The command map keeps insertion order. setCommands replaces the
 * whole map, while updateCommand changes one entry at a time.
 */
package com.allefen.data;

import com.allefen.ir.model.IrCodeset;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The record of one device: what it is and where it is reached.
 */
public class Device {

    private String id;
    private String name;
    private int type;
    private String brand;
    private String model;
    private String ip;
    private int port;
    // an IR device's codeset and its codes by command; -1 when it has none
    private int codesetId = -1;
    private Map<String, IrCodeset> commands = new LinkedHashMap<>();

    public Device(String id, String name, int type, String brand, String model, String ip, int port) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.brand = brand;
        this.model = model;
        this.ip = ip;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getBrandName() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * The IR codeset the device is controlled with, or -1.
     */
    public int getCodesetId() {
        return codesetId;
    }

    public void setCodesetId(int codesetId) {
        this.codesetId = codesetId;
    }

    /**
     * This is the live map, so changes a caller makes to it reach the device.
     */
    public Map<String, IrCodeset> getCommands() {
        return commands;
    }

    /**
     * Takes the codes of the codeset in place of the device's own.
     */
    public void setCommands(int codesetId, Map<String, IrCodeset> commands) {
        this.codesetId = codesetId;
        // Copies the given map, keeping its order, so later changes to the caller's map do not
        // reach the device.
        this.commands = new LinkedHashMap<>(commands);
    }

    /**
     * Sends the command with this code from now on.
     */
    public void updateCommand(String command, IrCodeset code) {
        if (commands == null) {
            commands = new LinkedHashMap<>();
        }
        // Replaces the code of an existing command in place; a new command goes at the end of the
        // order.
        commands.put(command, code);
    }
}
