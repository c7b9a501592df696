package com.lorsalin.aav_client.manager;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Applies the session's hardware policies on Samsung devices through Knox. The policies work only
 * after the licence is activated; the answer arrives as the licence-status broadcast.
 */
public class KnoxManager {
    /** No licence key ships with the app. */
    private static final String KPE_LICENSE_KEY = "";

    private final Context context;
    private final EnterpriseDeviceManager edm;

    public KnoxManager(Context context) {
        this.context = context;
        // Obtained once here. Each setter goes straight to it, so it acts only once the licence is
        // active.
        this.edm = EnterpriseDeviceManager.getInstance(context);
    }

    public void activateKPELicense() {
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(KPE_LICENSE_KEY);
    }

    /**
     * Each setter passes enable through unchanged: false turns the hardware off, true allows it
     * again.
     */
    public void setCameraState(boolean enable) {
        edm.setCameraState(enable);
    }

    public void setMicrophoneState(boolean enable) {
        edm.setMicrophoneState(enable);
    }

    public void setGPSState(boolean enable) {
        edm.setGPSState(enable);
    }
}
