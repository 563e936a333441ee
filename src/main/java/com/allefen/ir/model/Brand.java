/*
 * Pairs a brand's numeric id with its name and an active flag, which the constructor leaves null
 * and no method in the class sets.
 */
package com.allefen.ir.model;

/**
 * A brand of devices.
 */
public class Brand {

    private int id;
    private String brandName;
    // whether the brand's codes are in active use, as the IR code store marks it
    private String activeFlag;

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

    public String getActiveFlag() {
        return activeFlag;
    }
}
