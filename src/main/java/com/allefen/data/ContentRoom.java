package com.allefen.data;

/**
 * A room as the content side knows it: its id and name.
 */
public class ContentRoom {

    private String id;
    private String name;

    public ContentRoom(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
