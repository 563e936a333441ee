/*
 * Wraps one input name so it can travel between Android components as a Parcelable. The parcel
 * holds only that string, so writeToParcel and createFromParcel must write and read the same
 * single field in the same order.
 */
package com.allefen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An input of a device ("HDMI1"): its name is also the command that switches to it.
 */
public class Input implements Parcelable {

    private final String name;

    public Input(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<Input> CREATOR = new Creator<Input>() {
        @Override
        public Input createFromParcel(Parcel in) {
            return new Input(in.readString());
        }

        @Override
        public Input[] newArray(int size) {
            return new Input[size];
        }
    };
}
