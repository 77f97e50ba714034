package com.cynovia.commercial.sales.cvp.ui.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object containing the information to be sent. Class implements Parcelable interface so the object can be sent through an intent.
 */
public class ShareObject implements Parcelable {

    /**
     * One of "pdf", "link", "youtube link", "video", "image" or "audio", as set by
     * SplashActivity.parseShareIntent.
     */
    private String type;
    private String value;

    public ShareObject(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "[ShareObject] TYPE=" + type + ", VALUE=" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, which reads type first and then value.
        dest.writeString(type);
        dest.writeString(value);
    }

    //CREATOR THAT RETRIEVES DATA FROM THE PARCEL AND PUTS IT INTO THE OBJECT
    public static final Creator CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new ShareObject(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new ShareObject[size];
        }
    };

    //"RECONSTRUCTS" GIVEN TYPE FROM A PARCEL
    public ShareObject(Parcel in) {
        // Reads in the same order writeToParcel writes.
        this.type = in.readString();
        this.value = in.readString();
    }

    /**
     * Leaves both type and value null.
     */
    public ShareObject() {
    }
}
