/*
 * Holds one network's id and name, which AdController sends with each analytics event and uses as
 * the first source name.
 */
package com.allefen.ad;

/**
 * An ad network that serves an ad slot, as the ad settings give it: its id, its name and the size
 * of its banners ("width,height").
 */
public class AdProvider {

    private String id;
    private String name;
    private String size;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
