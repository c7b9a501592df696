/*
 * Drives the viewer through a server 'policies' line and checks what each policy does. The cases
 * cover the screen-capture block and the watermark, hardware switched off through the LG MDM
 * service once device admin is granted, and the session ending on an unsupported device, a refused
 * admin request, or a USB, Wi-Fi or SD card event. Each case sets the maker first, then starts the
 * viewer, sends the line and waits, using the base-class helpers.
 */
package com.lorsalin.aav_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lge.mdm.LGMDMManager;
import com.lorsalin.aav_client.manager.AdminReceiver;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ViewerPoliciesTest extends ViewerTestBase {
    /**
     * Comma-separated policy names, sent as one argument after 'policies '.
     */
    static final String HARDWARE_POLICIES = "ensure_screen_capture_disabled,ensure_watermark_showed,"
            + "ensure_camera_disabled,ensure_microphone_disabled,ensure_gps_disabled";

    boolean secure() {
        // Reads FLAG_SECURE back from the window attributes. That flag is what blocks screen
        // capture.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** Starts a session on the maker's device and sends the policies. */
    void startWithPolicies(String manufacturer, String policies) throws IOException {
        ShadowBuild.setManufacturer(manufacturer);
        start(intent());
        send("policies " + policies);
        // Waits until the viewer has built its enforcer, so the policies have been handled before
        // the checks.
        await(() -> activity.policyEnforcer != null);
    }

    /** Answers the device-admin request the policies started. */
    void answerAdminRequest(int resultCode) {
        Intent request;
        // Skips earlier intents, such as the loading screen, until the device-admin request
        // appears.
        do {
            request = shadowOf(activity).getNextStartedActivity();
        } while (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.getAction()));
        assertEquals(new ComponentName(activity, AdminReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Feeding the result back calls the viewer's onActivityResult with this result code.
        shadowOf(activity).receiveResult(request, resultCode, null);
    }

    @Test
    public void lgDeviceTurnsHardwareOffAndSessionEndLiftsEveryPolicy() throws IOException {
        LGMDMManager mdm = LGMDMManager.getInstance();
        startWithPolicies("LGE", HARDWARE_POLICIES);
        TextView waterMark = activity.findViewById(R.id.waterMarkTextView);
        assertTrue(secure());
        assertEquals(View.VISIBLE, waterMark.getVisibility());
        // The watermark text is the login name carried by the base intent.
        assertEquals("kim", waterMark.getText().toString());

        answerAdminRequest(Activity.RESULT_OK);
        // The hardware switches are checked only after the admin grant has been answered.
        assertFalse(mdm.getAllowCamera(null));
        assertFalse(mdm.getAllowMicrophone(null));
        assertFalse(mdm.getAllowGPS(null));

        // The server's 'bye' ends the session, and finishing must undo every policy: the flag is
        // cleared, the watermark is hidden and the hardware is allowed again.
        send("bye 0");
        await(activity::isFinishing);
        assertFalse(secure());
        assertEquals(View.GONE, waterMark.getVisibility());
        assertTrue(mdm.getAllowCamera(null));
        assertTrue(mdm.getAllowMicrophone(null));
        assertTrue(mdm.getAllowGPS(null));
    }

    @Test
    public void unlicensedOrUnknownDeviceAndRefusedAdminEndTheSession() throws IOException {
        // Each row holds the maker, the admin result code and the expected toast text. The code is
        // kept as a string so all three fit one String array.
        String[][] cases = {
                {"samsung", "" + Activity.RESULT_OK, "지원하지 않는 디바이스입니다"},
                {"unknown", "" + Activity.RESULT_OK, "지원하지 않는 디바이스입니다"},
                {"LGE", "" + Activity.RESULT_CANCELED, "디바이스 관리자 앱 사용을 실행해주세요"},
        };
        for (String[] c : cases) {
            startWithPolicies(c[0], HARDWARE_POLICIES);
            answerAdminRequest(Integer.parseInt(c[1]));
            await(activity::isFinishing);
            // c[0] is the assertion message, so a failure names the maker.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(secure());
            // Destroying the viewer here lets the next case start a fresh one.
            controller.destroy();
        }
    }

    @Test
    public void usbWifiAndSdcardEventsEndTheSession() throws IOException {
        // A connected Wi-Fi NetworkInfo, carried as the connectivity broadcast's extra.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Each row pairs one policy with the broadcast that breaks it and the toast expected when
        // the session ends.
        Object[][] cases = {
                {"ensure_usb_disabled", new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true),
                        "USB 연결 상태"},
                {"ensure_wifi_disabled", new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi), "WIFI 연결 상태"},
                {"ensure_sdcard_unmounted", new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")),
                        "SDCARD 연결 상태"},
        };
        for (Object[] c : cases) {
            startWithPolicies("LGE", (String) c[0]);
            // Sent through the application, so it reaches receivers the viewer registered at run
            // time.
            RuntimeEnvironment.getApplication().sendBroadcast((Intent) c[1]);
            await(activity::isFinishing);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            controller.destroy();
        }
    }
}
