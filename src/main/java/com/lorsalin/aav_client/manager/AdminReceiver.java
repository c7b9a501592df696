package com.lorsalin.aav_client.manager;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, requested by the policy enforcer before the MDM policies are
 * applied.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
