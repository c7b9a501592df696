/*
 * Checks, with Robolectric's real Parcel, that the app-state subclasses keep their fields through
 * a write and read, and that their equals rules hold. Version states compare by package and
 * version, and they also match plain version strings against their version name used as a pattern.
 * Signature states are equal when they share at least one signature. The static helpers build
 * states and run the parcel round trip, and EmailConfigTest reuses that round trip.
 */
package com.lge.mdm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel only after the copy is built. Without the rewind, createFromParcel would begin at
     * the end of the written data.
     */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static LGMDMAppVersionState versionState(String packageName, String versionName) {
        LGMDMAppVersionState state = new LGMDMAppVersionState();
        state.setPackageName(packageName);
        state.setVersionName(versionName);
        return state;
    }

    static LGMDMSignatureState signatureState(String packageName, String... signatures) {
        LGMDMSignatureState state = new LGMDMSignatureState();
        state.setPackageName(packageName);
        // Each string becomes one Signature. With no strings the array is empty, which the last
        // signature assertion relies on.
        Signature[] array = new Signature[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            array[i] = new Signature(signatures[i]);
        }
        state.setSignature(array);
        return state;
    }

    @Test
    public void appVersionStateSurvivesParcelAndComparesByPackageAndVersion() {
        LGMDMAppVersionState state = versionState("com.example.mail", "2.1.0");
        state.setAllowInstallation(1);
        state.setAllowUninstallation(0);
        state.setEnable(1);

        LGMDMAppVersionState copy = roundTrip(state, LGMDMAppVersionState.CREATOR);

        assertEquals("com.example.mail", copy.getPackageName());
        assertEquals("2.1.0", copy.getVersionName());
        assertEquals(1, copy.getAllowInstallation());
        assertEquals(0, copy.getAllowUninstallation());
        assertEquals(1, copy.getEnable());
        // The copy must be equal and have the same hash, while a version one patch level away must
        // differ, so the version name takes part in equality.
        assertEquals(state, copy);
        assertEquals(state.hashCode(), copy.hashCode());
        assertNotEquals(state, versionState("com.example.mail", "2.1.1"));
    }

    @Test
    public void versionPatternMatchesVersionStrings() {
        // None, or a leading '*': every version.
        assertTrue(versionState("p", null).equals("9.9"));
        assertTrue(versionState("p", "*.3").equals("1.0"));
        // A '*' later on: the part before it, then any version characters.
        LGMDMAppVersionState prefix = versionState("p", "1.2*");
        assertTrue(prefix.equals("1.2"));
        assertTrue(prefix.equals("1.2.5b"));
        // '1.3' fails at its third character, which differs from the '2' of the prefix.
        assertFalse(prefix.equals("1.3"));
        // None at all: the whole version, with a dot matching only a dot.
        LGMDMAppVersionState exact = versionState("p", "1.2");
        assertTrue(exact.equals("1.2"));
        assertFalse(exact.equals("1x2"));
        // '1.2.5' fails because a pattern without '*' has to match the whole version, not just its
        // start.
        assertFalse(exact.equals("1.2.5"));
        // Any other regex character is only itself too.
        assertTrue(versionState("p", "1.0+beta").equals("1.0+beta"));
        // The '(' is taken literally, and the '*' after 'rc' lets the '1' follow.
        assertTrue(versionState("p", "2.0(rc*").equals("2.0(rc1"));
    }

    @Test
    public void signatureStateSurvivesParcelAndComparesBySharedSignature() {
        LGMDMSignatureState state = signatureState("com.example.mail", "0a0b", "0c0d");
        state.setAllowInstallation(1);
        state.setEnable(1);

        LGMDMSignatureState copy = roundTrip(state, LGMDMSignatureState.CREATOR);

        assertEquals("com.example.mail", copy.getPackageName());
        assertEquals(2, copy.getSignature().length);
        assertEquals(1, copy.getAllowInstallation());
        assertEquals(1, copy.getEnable());
        assertEquals(state, copy);
        // One signature in common is enough; none in common, or no signatures, is not.
        assertEquals(state, signatureState("com.example.mail", "ffff", "0c0d"));
        assertNotEquals(state, signatureState("com.example.mail", "ffff"));
        // A shared signature is not enough when the package names differ.
        assertNotEquals(state, signatureState("com.example.other", "0a0b"));
        assertNotEquals(signatureState("com.example.mail"), signatureState("com.example.mail"));
    }
}
