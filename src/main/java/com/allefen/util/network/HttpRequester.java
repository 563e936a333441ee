/*
 * Posts with no callback, so the outcome reaches no one; HttpHelper only logs connection errors.
 */
package com.allefen.util.network;

import java.util.Map;

/**
 * Sends a request that expects no answer: a POST of the body (empty when null).
 */
public class HttpRequester {

    public static void send(String url, String body, Map<String, String> headers) {
        HttpHelper.post(url, body, headers, null);
    }
}
