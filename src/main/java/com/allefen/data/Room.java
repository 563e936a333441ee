/*
 * Holds a room's ids, name, optional country, the ids of its activities and its custom button
 * groups. Both lists are created empty, never replaced and handed out live, so callers add to them
 * and the removal methods change them in place.
 */
package com.allefen.data;

import com.allefen.common.CountryCode;

import java.util.ArrayList;
import java.util.List;

/**
 * A room's record: its ids, name, country and the ids of its activities and custom button groups.
 */
public class Room {

    private String id;
    private int intId;
    private String name;
    private CountryCode countryCode;
    private final List<String> activities = new ArrayList<>();
    private final List<CustomButtonGroup> customButtonGroups = new ArrayList<>();

    public Room(String id, int intId, String name) {
        this.id = id;
        this.intId = intId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public int getIntId() {
        return intId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The room's country, or null when none was set.
     */
    public CountryCode getRawCountryCode() {
        return countryCode;
    }

    public void updateCountryCode(CountryCode countryCode) {
        this.countryCode = countryCode;
    }

    public List<String> getActivities() {
        return activities;
    }

    public void removeActivity(String activityId) {
        // Removes only the first entry equal to the id; an id that is not in the list changes
        // nothing.
        activities.remove(activityId);
    }

    public List<CustomButtonGroup> getCustomButtonGroups() {
        return customButtonGroups;
    }

    public void removeCustomButtonGroups() {
        // Empties the room's list of groups but keeps the same list object, so references already
        // handed out see it empty.
        customButtonGroups.clear();
    }
}
