package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Parcelable app state that adds a version-name pattern to the package-level state held by
 * LGMDMAppState.
 */
public class LGMDMAppVersionState extends LGMDMAppState implements Parcelable {
    private String mVersionName;

    public LGMDMAppVersionState() {
        this.mVersionName = null;
    }

    public LGMDMAppVersionState(Parcel in) {
        this.mVersionName = null;
        readFromParcel(in);
    }

    public String getVersionName() {
        return this.mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    /**
     * Field order must match writeToParcel exactly: package name, version name, then the three
     * ints for installation, uninstallation and enable.
     */
    public void readFromParcel(Parcel in) {
        setPackageName(in.readString());
        this.mVersionName = in.readString();
        setAllowInstallation(in.readInt());
        setAllowUninstallation(in.readInt());
        setEnable(in.readInt());
    }

    /**
     * Any change to this order or field set must be made in readFromParcel as well, or every later
     * field is read from the wrong offset.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPackageName());
        dest.writeString(this.mVersionName);
        dest.writeInt(getAllowInstallation());
        dest.writeInt(getAllowUninstallation());
        dest.writeInt(getEnable());
    }

    /**
     * Hashes on package name only, so two states that differ only in version still land in the
     * same bucket, and equals then tells them apart. No package name hashes to 0.
     */
    public int hashCode() {
        return getPackageName() == null ? 0 : getPackageName().hashCode();
    }

    /**
     * Equal to another state when package name and version name both match, null matching only
     * null; equal to a String when that string matches this state's version pattern.
     */
    public boolean equals(Object o) {
        if (o instanceof LGMDMAppVersionState) {
            LGMDMAppVersionState app = (LGMDMAppVersionState) o;
            if (Objects.equals(getPackageName(), app.getPackageName()) && Objects.equals(this.mVersionName, app.getVersionName())) {
                return true;
            }
            return false;
        } else if (o instanceof String) {
            return isMatchedVersionName((String) o);
        } else {
            return false;
        }
    }

    public String toString() {
        return "LGMDMAppVersionState [packageName=" + getPackageName() + "versionName=" + this.mVersionName + ", allowInstallation=" + getAllowInstallation() + ", allowUninstallation=" + getAllowUninstallation() + ", enable=" + getEnable() + "]";
    }

    // Treats mVersionName as a pattern where a '*' after the first character matches any
    // trailing version characters; a missing, empty or leading-'*' pattern matches any version.
    private boolean isMatchedVersionName(String parm_strVersionName) {
        // No version name, an empty one or one starting with '*' acts as a wildcard for every
        // version string.
        if (this.mVersionName == null || this.mVersionName.length() == 0 || this.mVersionName.startsWith("*")) {
            return true;
        }
        String str_Filter;
        // A '*' at index 1 or later cuts the filter at the first '*'; everything after it is
        // ignored.
        if (this.mVersionName.indexOf('*') > 0) {
            str_Filter = this.mVersionName.substring(0, this.mVersionName.indexOf('*'));
        } else {
            str_Filter = this.mVersionName;
        }
        StringBuilder sb = new StringBuilder();
        // Every character but letters and digits is escaped, so dots and other regex characters
        // in the version name match only themselves.
        for (int i = 0; i < str_Filter.length(); i++) {
            char ch = str_Filter.charAt(i);
            if (!Character.isLetterOrDigit(ch)) {
                sb.append('\\').append(ch);
            } else {
                sb.append(ch);
            }
        }
        // For "1.2*" the pattern becomes "1\.2[0-9a-zA-Z\.]*", which matches "1.2", "1.2.5" and
        // "1.2b". Without a '*' the whole version must match exactly, since matches() anchors both
        // ends.
        if (this.mVersionName.indexOf('*') > 0) {
            sb.append("[0-9a-zA-Z\\.]*");
        }
        return Pattern.compile(sb.toString()).matcher(parm_strVersionName).matches();
    }

    public static final Creator<LGMDMAppVersionState> CREATOR = new Creator<LGMDMAppVersionState>() {
        public LGMDMAppVersionState createFromParcel(Parcel in) {
            return new LGMDMAppVersionState(in);
        }

        public LGMDMAppVersionState[] newArray(int size) {
            return new LGMDMAppVersionState[size];
        }
    };
}
