/*
 * A plain mutable holder for one settings row. The category picks the styling in SettingsAdapter,
 * the integer type picks the click action in the settings page, and the texts plus an optional
 * Bundle carry what is shown. args has no setter, so it is fixed at construction.
 */
package com.allefen.settings.ui;

import android.os.Bundle;

/**
 * One row of a settings list. Its type says what the row is and what a click on it does; its
 * category says how it is shown.
 */
public class SettingsItem {

    public enum ItemCategory {
        HEADER,
        NOTI_HEADER,
        CLICKABLE,
        TOGGLE,
        INFO,
        CUSTOM
    }

    private ItemCategory category;
    /**
     * Matches the switch cases in the settings page, for example 9 for rooms and remotes.
     */
    private int type;
    private String title;
    private String description;
    private String actionText;
    /**
     * May be null; the adapter reads an icon resource from its "res_id" entry and shows no icon
     * without it.
     */
    private Bundle args;

    public SettingsItem() {
    }

    public SettingsItem(ItemCategory category, int type, String title, String description, String actionText) {
        this(category, type, title, description, actionText, null);
    }

    public SettingsItem(ItemCategory category, int type, String title, String description, String actionText, Bundle args) {
        this.category = category;
        this.type = type;
        this.title = title;
        this.description = description;
        this.actionText = actionText;
        this.args = args;
    }

    public ItemCategory getCategory() {
        return category;
    }

    public void setCategory(ItemCategory category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public Bundle getArgs() {
        return args;
    }
}
