/*
 * Names a group of commands and keeps them in an ordered list that callers fill and change through
 * getCommands, since the list itself is handed out.
 */
package com.allefen.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of buttons the user put together on a custom remote, each a command of a device.
 */
public class CustomButtonGroup {

    private String name;
    private final List<String> commands = new ArrayList<>();

    public CustomButtonGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name the remote shows on the group's button.
     */
    public String getDisplayName() {
        // Gives the same value as getName.
        return name;
    }

    public List<String> getCommands() {
        return commands;
    }
}
