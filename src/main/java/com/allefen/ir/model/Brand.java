package com.allefen.ir.model;

/**
 * A brand of devices.
 */
public class Brand {

    private int id;
    private String brandName;

    public Brand(int id, String brandName) {
        this.id = id;
        this.brandName = brandName;
    }

    public int getId() {
        return id;
    }

    public String getBrandName() {
        return brandName;
    }
}
