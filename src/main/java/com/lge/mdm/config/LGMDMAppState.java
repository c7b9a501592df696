package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable package-level app state: the package name and whether installation, uninstallation
 * and enabling are allowed, each as an int. Subclasses add their own fields to the parcel.
 */
public class LGMDMAppState implements Parcelable {
    /**
     * The allow and enable flags are kept as ints, not booleans, and come back unchanged from a
     * parcel. The tests use 0 and 1.
     */
    private String mPackageName;
    private int mAllowInstallation;
    private int mAllowUninstallation;
    private int mEnable;

    public String getPackageName() {
        return this.mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public int getAllowInstallation() {
        return this.mAllowInstallation;
    }

    public void setAllowInstallation(int allowInstallation) {
        this.mAllowInstallation = allowInstallation;
    }

    public int getAllowUninstallation() {
        return this.mAllowUninstallation;
    }

    public void setAllowUninstallation(int allowUninstallation) {
        this.mAllowUninstallation = allowUninstallation;
    }

    public int getEnable() {
        return this.mEnable;
    }

    public void setEnable(int enable) {
        this.mEnable = enable;
    }

    /**
     * Field order must match writeToParcel: package name, then installation, uninstallation and
     * enable.
     */
    public void readFromParcel(Parcel in) {
        this.mPackageName = in.readString();
        this.mAllowInstallation = in.readInt();
        this.mAllowUninstallation = in.readInt();
        this.mEnable = in.readInt();
    }

    /**
     * Writes in the order readFromParcel reads. A null package name goes through writeString and
     * reads back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPackageName);
        dest.writeInt(this.mAllowInstallation);
        dest.writeInt(this.mAllowUninstallation);
        dest.writeInt(this.mEnable);
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    public int describeContents() {
        return 0;
    }
}
