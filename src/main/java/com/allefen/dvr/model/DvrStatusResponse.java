/*
 * Reads the DVR service's connection status as a single flag.
 */
package com.allefen.dvr.model;

/**
 * Whether the DVR service reaches the user's DVR.
 */
public class DvrStatusResponse {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
