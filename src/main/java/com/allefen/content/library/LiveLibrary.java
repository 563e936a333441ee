/*
 * Holds a TV provider library's id, provider id and provider name. It can be written to a Parcel,
 * and ContentManager saves it as JSON through Gson.
 */
package com.allefen.content.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The live TV listings of a room's TV provider.
 */
public class LiveLibrary implements Parcelable {

    private String id;
    private String providerId;
    private String providerName;

    public LiveLibrary(String id, String providerId, String providerName) {
        this.id = id;
        this.providerId = providerId;
        this.providerName = providerName;
    }

    public String getId() {
        return id;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    @Override
    public int describeContents() {
        // 0, because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: id, providerId,
        // providerName.
        dest.writeString(id);
        dest.writeString(providerId);
        dest.writeString(providerName);
    }

    public static final Creator<LiveLibrary> CREATOR = new Creator<LiveLibrary>() {
        @Override
        public LiveLibrary createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads follow the write order.
            return new LiveLibrary(in.readString(), in.readString(), in.readString());
        }

        @Override
        public LiveLibrary[] newArray(int size) {
            return new LiveLibrary[size];
        }
    };
}
