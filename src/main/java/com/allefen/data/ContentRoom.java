/*
 * Holds a room's string id, name, numeric id and control id, and carries them across Android
 * parcels. Identity rests on the string id alone, so two instances with different names or control
 * ids still count as the same room and land in the same hash bucket.
 */
package com.allefen.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A room as the content side knows it: its ids, its name, and the id of the room control it goes
 * with.
 */
public class ContentRoom implements Parcelable {

    private String id;
    private String name;
    private int intId;
    private String controlId;

    /**
     * Fills in a numeric id of 0 and uses the room's own id as its control id.
     */
    public ContentRoom(String id, String name) {
        this(id, name, 0, id);
    }

    public ContentRoom(String id, String name, int intId, String controlId) {
        this.id = id;
        this.name = name;
        this.intId = intId;
        this.controlId = controlId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIntId() {
        return intId;
    }

    public String getControlId() {
        return controlId;
    }

    /**
     * Rooms are the same room when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ContentRoom && id.equals(((ContentRoom) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id only, to match equals, so renaming a room through setName keeps it in the
        // same place in a hash set or map.
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel: id, name, numeric
        // id, control id.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(intId);
        dest.writeString(controlId);
    }

    public static final Creator<ContentRoom> CREATOR = new Creator<ContentRoom>() {
        @Override
        public ContentRoom createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads come back in the order
            // writeToParcel wrote them.
            return new ContentRoom(in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public ContentRoom[] newArray(int size) {
            return new ContentRoom[size];
        }
    };
}
