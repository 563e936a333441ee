/*
 * Holds what one HTTP request produced: the status code, the body read as a string (null when
 * there was none), and the URL asked for. None of these change after construction.
 */
package com.allefen.util.network;

/**
 * The answer to one HTTP request.
 */
public class DownloaderResponse {

    private final int statusCode;
    private final String result;
    private final String requestUrl;

    public DownloaderResponse(int statusCode, String result, String requestUrl) {
        this.statusCode = statusCode;
        this.result = result;
        this.requestUrl = requestUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResult() {
        return result;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
