/*
 * Stand-in for the Samsung Knox SDK's licence manager. There is no licence server here: every
 * activation is refused. As on a device, the answer arrives afterwards, as the licence-status
 * broadcast with a non-zero error code.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final int ERROR_LICENSE_REFUSED = 1;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /**
     * The key is ignored and the answer is always a refusal. Knox reports the server's actual
     * result.
     */
    public void activateLicense(String licenseKey) {
        Intent status = new Intent(ACTION_LICENSE_STATUS).putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_LICENSE_REFUSED);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(status));
    }
}
