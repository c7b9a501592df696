/*
 * Turns system properties into Intent extras through three name lists, one per value type. It then
 * polls until the viewer finishes. Each pass idles the main looper, drains the started intents and
 * builds any LoadingActivity among them so the viewer can close it, prints any new toast, and
 * sleeps 50 ms.
 */
package com.lorsalin.aav_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, run only on request: does Android's part for one remote session. It builds
 * ViewerActivity with an Intent made from -D properties, grants the manifest's permissions as a
 * phone's user would, runs the main looper until the viewer finishes, and prints each toast and
 * each Intent the viewer starts.
 *
 * mvn -q test -Dtest=ViewerLauncher -Daddr=127.0.0.1:5900 -Dusername=kim -Dpassword=pw
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerLauncher {
    /**
     * Each name is copied as a string. A name not given with -D is left out of the Intent.
     */
    static final String[] STRING_EXTRAS = {"addr", "username", "password", "audioOut", "audioIn", "lcd", "uuid",
            "devOs", "fcmToken"};
    /**
     * Parsed with Integer.parseInt, so a non-numeric value fails the run before the viewer starts.
     */
    static final String[] INT_EXTRAS = {"compression", "quality"};
    /**
     * Parsed with Boolean.parseBoolean: only 'true', in any letter case, gives true, and any other
     * value gives false.
     */
    static final String[] BOOLEAN_EXTRAS = {"exclusive", "useFcmPushForwarding", "fullScreen", "hideStatusBar",
            "sensorRedirection", "locationRedirection"};

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both audio directions default to 'None' and are overwritten only when the matching
        // property is set.
        Intent intent = new Intent(app, ViewerActivity.class)
                .putExtra("audioOut", "None")
                .putExtra("audioIn", "None");
        for (String name : STRING_EXTRAS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        for (String name : INT_EXTRAS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, Integer.parseInt(System.getProperty(name)));
            }
        }
        for (String name : BOOLEAN_EXTRAS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, Boolean.parseBoolean(System.getProperty(name)));
            }
        }
        // Grants exactly the permissions the manifest requests, read back through the package
        // manager.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The maker decides which device policy path the viewer takes, as ViewerPoliciesTest
        // shows.
        if (System.getProperty("manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
        }

        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        ViewerActivity viewer = controller.get();
        int toasts = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every Intent started since the last pass. Only a LoadingActivity is built,
            // because its onCreate registers it with ViewerActivity, which later closes it.
            for (Intent started; (started = shadowOf(viewer).getNextStartedActivity()) != null; ) {
                System.out.println("intent: " + started + " " + started.getExtras());
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(LoadingActivity.class.getName())) {
                    Robolectric.buildActivity(LoadingActivity.class, started).setup();
                }
            }
            // The toast count only grows, so comparing it with the last count prints each new
            // toast once. If two toasts appear within one pass, only the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (viewer.isFinishing()) {
                break;
            }
            // Gives background threads time to make progress between idles.
            Thread.sleep(50);
        }
        // Android destroys a finished activity.
        controller.destroy();
        System.out.println("viewer finished");
    }
}
