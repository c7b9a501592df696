/*
 * Pairs a package name and its signing certificates with the install, uninstall and enable values
 * kept in LGMDMAppState, and moves them across processes as a Parcelable. writeToParcel and
 * readFromParcel handle the package name, the signature array and three inherited ints in one
 * fixed order that both must keep. equals counts two states as equal when their package names
 * match and they share at least one signature.
 */
package com.lge.mdm.config;

import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

/** {@hide} */
public class LGMDMSignatureState extends LGMDMAppState implements Parcelable {

    /**
     * Null until set or read from a parcel; equals returns false while it is null or empty.
     */
    private Signature[] mSignature;

    public Signature[] getSignature() {
        return mSignature;
    }

    public void setSignature(Signature[] signature) {
        mSignature = signature;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPackageName());
        // writeTypedArray stores the length and then each element, which is the layout
        // createTypedArray expects in readFromParcel.
        dest.writeTypedArray(mSignature, flags);
        dest.writeInt(getAllowInstallation());
        dest.writeInt(getAllowUninstallation());
        dest.writeInt(getEnable());
	}

	public static final Parcelable.Creator<LGMDMSignatureState> CREATOR = new Parcelable.Creator<LGMDMSignatureState>() {
		public LGMDMSignatureState createFromParcel(Parcel source) {
			return new LGMDMSignatureState(source);
		}

		public LGMDMSignatureState[] newArray(int size) {
			return new LGMDMSignatureState[size];
		}
	};
	
	public LGMDMSignatureState() {}
	
	public LGMDMSignatureState(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		// Reads in exactly the order writeToParcel wrote, so each value lands in its own field.
		setPackageName(in.readString());
		// Null if a null array was written.
		mSignature = in.createTypedArray(Signature.CREATOR);
		setAllowInstallation(in.readInt());
		setAllowUninstallation(in.readInt());
		setEnable(in.readInt());
	}

    @Override
    public int hashCode() {
        // Hashes only the package name, which stays consistent with equals since equal objects
        // share a package name; no package name hashes to 0.
        return getPackageName() == null ? 0 : getPackageName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A state without a package name or without signatures equals nothing, not even itself.
        if (getPackageName() == null || mSignature == null || mSignature.length == 0) {
            return false;
        }

        if (o instanceof LGMDMSignatureState == false) {
            return false;
        }

        LGMDMSignatureState that = (LGMDMSignatureState) o;
        if (that.getPackageName() == null || that.mSignature == null || that.mSignature.length == 0) {
            return false;
        }

        // Check comparison between two packagenames
        if ( !getPackageName().equals(that.getPackageName()) ) {
            return false;
        }

        // Check comparison between two signatures
        for (int i = 0; i < mSignature.length; i++) {
            for (int j = 0; j < that.mSignature.length; j++) {
                if( mSignature[i].toCharsString().equals( that.mSignature[j].toCharsString()) ) {
                    return true;
                }
            }
        }
        // The package names matched, but no signature on one side appears on the other.
        return false;
    }

    @Override
    public String toString() {
        // No signature array counts as length 0.
        return "LGMDMApplicationState [pkgname=" + getPackageName()
            + ", sign length=" + (mSignature == null ? 0 : mSignature.length)
            + ", allowInstallation=" + getAllowInstallation()
            + ", allowUninstallation=" + getAllowUninstallation()
            + ", enable=" + getEnable()
            + "]";
    }

}
