/*
 * Holds the list of DVRs as the DVR service's response gives it.
 */
package com.allefen.dvr.model;

import java.util.List;

/**
 * The DVRs paired with the account.
 */
public class DvrListResponse {

    private List<String> dvrs;
}
