package com.lorsalin.aav_client.base;

import android.Manifest;
import android.app.Activity;

public class Utils {
    /**
     * Request code of the microphone permission; ViewerActivity.onRequestPermissionsResult starts
     * the recorder when it is granted.
     */
    public static final int REQ_MICRO_PERMISSION = 1001;

    /**
     * Asks every time without checking first. The answer arrives later through the activity's
     * onRequestPermissionsResult.
     */
    public static void microPermissionCheck(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MICRO_PERMISSION);
    }
}
