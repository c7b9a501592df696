package com.lorsalin.aav_client.manager;

import android.content.ComponentName;
import android.content.Context;

import com.lge.mdm.LGMDMManager;

/**
 * Applies the session's hardware policies on LG devices through the device's MDM service, as the
 * app's device administrator.
 */
public class LGGATEManager {
    private final ComponentName admin;
    private final LGMDMManager mdm;

    public LGGATEManager(Context context) {
        // Names the AdminReceiver the user is asked to activate. Every policy call passes it to
        // identify the caller.
        this.admin = new ComponentName(context, AdminReceiver.class);
        this.mdm = LGMDMManager.getInstance();
    }

    public void setCameraState(boolean enable) {
        // True allows the camera again, false blocks it.
        mdm.setAllowCamera(admin, enable);
    }

    public void setMicrophoneState(boolean enable) {
        mdm.setAllowMicrophone(admin, enable);
    }

    public void setGPSState(boolean enable) {
        mdm.setAllowGPS(admin, enable);
    }
}
