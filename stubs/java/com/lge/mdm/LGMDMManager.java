/*
 * Stand-in for the LG device's MDM service, which is not rebuilt here. It only keeps,
 * device-wide, whether the camera, microphone and GPS are allowed, as LGGATEManager sets them.
 */
package com.lge.mdm;

import android.content.ComponentName;

public class LGMDMManager {
    private static LGMDMManager instance;

    private boolean allowCamera = true;
    private boolean allowMicrophone = true;
    private boolean allowGPS = true;

    public static synchronized LGMDMManager getInstance() {
        if (instance == null) {
            instance = new LGMDMManager();
        }
        return instance;
    }

    public synchronized void setAllowCamera(ComponentName admin, boolean allow) {
        allowCamera = allow;
    }

    public synchronized boolean getAllowCamera(ComponentName admin) {
        return allowCamera;
    }

    public synchronized void setAllowMicrophone(ComponentName admin, boolean allow) {
        allowMicrophone = allow;
    }

    public synchronized boolean getAllowMicrophone(ComponentName admin) {
        return allowMicrophone;
    }

    public synchronized void setAllowGPS(ComponentName admin, boolean allow) {
        allowGPS = allow;
    }

    public synchronized boolean getAllowGPS(ComponentName admin) {
        return allowGPS;
    }
}
