/*
 * Holds the session token read from the DVR service's login answer.
 */
package com.allefen.dvr.model;

/**
 * The DVR service's answer to a login: the session token.
 */
public class LoginResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
