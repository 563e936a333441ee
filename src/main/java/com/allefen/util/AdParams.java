/*
 * A plain mutable holder with no checks; the load time and pcr default to 0.
 */
package com.allefen.util;

/**
 * What is known of an ad as it runs: how long it took to load (ms), its current value and its pcr.
 */
public class AdParams {

    private long loadTime;
    /**
     * Boxed, so null can mean that no value is known yet; pcr, by contrast, is always a number.
     */
    private Float value;
    private float pcr;

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public float getPcr() {
        return pcr;
    }

    public void setPcr(float pcr) {
        this.pcr = pcr;
    }
}
