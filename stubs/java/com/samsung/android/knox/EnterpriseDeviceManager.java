/*
 * Stand-in for the Samsung Knox SDK's device manager, the device's MDM service, which is not
 * rebuilt here. It only keeps, device-wide, the camera, microphone and GPS states that
 * KnoxManager sets.
 */
package com.samsung.android.knox;

import android.content.Context;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private boolean cameraEnabled = true;
    private boolean microphoneEnabled = true;
    private boolean gpsEnabled = true;

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    public synchronized void setCameraState(boolean enable) {
        cameraEnabled = enable;
    }

    public synchronized void setMicrophoneState(boolean enable) {
        microphoneEnabled = enable;
    }

    public synchronized void setGPSState(boolean enable) {
        gpsEnabled = enable;
    }
}
