/*
 * Holds an email certificate's ID, password, raw bytes and owning admin, and carries them across a
 * Parcel. readFromParcel mirrors writeToParcel's order, and the Parcel constructor used by CREATOR
 * delegates to it.
 */
package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class LGMDMEmailCertConfig implements Parcelable {
    public ComponentName admin;
    public byte[] mEmailCertData;
    public String sEmailCertID;
    public String sEmailCertPW;

    /**
     * Writes the byte count first so the reader can size its array before calling readByteArray.
     * mEmailCertData must be non-null here, since its length is read directly.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sEmailCertID);
        dest.writeString(this.sEmailCertPW);
        dest.writeInt(this.mEmailCertData.length);
        dest.writeByteArray(this.mEmailCertData);
        dest.writeParcelable(this.admin, 0);
    }

    public void readFromParcel(Parcel in) {
        this.sEmailCertID = in.readString();
        this.sEmailCertPW = in.readString();
        // Allocating exactly the written length matters, because readByteArray throws if the array
        // size differs from the stored length.
        int length = in.readInt();
        this.mEmailCertData = new byte[length];
        in.readByteArray(this.mEmailCertData);
        this.admin = in.readParcelable(null);
    }

    public static final Creator<LGMDMEmailCertConfig> CREATOR = new Creator<LGMDMEmailCertConfig>() {
        public LGMDMEmailCertConfig createFromParcel(Parcel in) {
            return new LGMDMEmailCertConfig(in);
        }

        public LGMDMEmailCertConfig[] newArray(int size) {
            return new LGMDMEmailCertConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every field null, so mEmailCertData has to be set before writeToParcel or toString is
     * called.
     */
    public LGMDMEmailCertConfig() {
    }

    public LGMDMEmailCertConfig(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Prints only whether the password is empty, never its text. The data line shows the array
     * object itself, and its length follows on the next line.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------------------------------------------------------\n");
        builder.append("sEmailCertID : ").append(this.sEmailCertID).append('\n');
        builder.append("sEmailCertPW : ").append(TextUtils.isEmpty(this.sEmailCertPW) ? "not existed" : "existed").append('\n');
        builder.append("mEmailCertData : ").append(this.mEmailCertData).append('\n');
        builder.append("mEmailCertData length: ").append(this.mEmailCertData.length).append('\n');
        builder.append("admin : ");
        if (this.admin != null) {
            builder.append(this.admin.toShortString());
        } else {
            builder.append("admin is null");
        }
        builder.append('\n');
        builder.append("---------------------------------------------------------\n");
        return builder.toString();
    }
}
