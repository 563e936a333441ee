/*
 * Holds a product id and item type, set once in the constructor, as AppHelper.getBillingResponse
 * reads them from configuration.
 */
package com.allefen.ui.model;

/**
 * The in-app product on sale: its id and item type.
 */
public class BillingResponse {

    private String id;
    private String type;

    public BillingResponse(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
