package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the navigation drawer: its title, its icon (a drawable resource id) and, for the
 * incoming-calls row, the number of waiting calls.
 */
public class DrawerItemVO implements Parcelable {
    private String title;
    private int icon;
    public int numberOfCalls;


    public DrawerItemVO(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(title);
        destination.writeInt(icon);
        destination.writeInt(numberOfCalls);
    }
}
