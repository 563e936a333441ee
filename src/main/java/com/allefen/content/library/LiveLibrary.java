package com.allefen.content.library;

/**
 * The live TV listings of a room's TV provider.
 */
public class LiveLibrary {

    private String id;

    public LiveLibrary(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
