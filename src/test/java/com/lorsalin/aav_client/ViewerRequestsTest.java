/*
 * Checks the server requests that make the viewer open other apps or send data back: SMS and dial
 * intents, camera and gallery pictures, the client JSON, and NFC APDUs forwarded through the
 * viewer's card-emulation service. Pictures are real JPEG files. The expected 'picture' length is
 * the size the test gets by decoding a file and re-encoding it at quality 100. Results are fed
 * back with receiveResult, and the line the server gets is read with expect.
 */
package com.lorsalin.aav_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

public class ViewerRequestsTest extends ViewerTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    /** The next Intent the viewer starts, past the loading screen. */
    Intent started() {
        // Throws away LoadingActivity intents as they appear and waits for any other intent. It
        // peeks first, so a non-loading intent is left in place for the return.
        await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("LoadingActivity")) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a resolvable handler for exactly this intent.
     */
    void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.phone";
        info.activityInfo.name = "com.example.phone.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A small JPEG written as a camera or gallery app would. */
    static void writeJpeg(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A solid colour gives the JPEG a valid picture to decode, and 8 by 8 pixels keeps it
        // small.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(file.toPath(), jpeg.toByteArray());
    }

    /**
     * The length of the bitmap re-encoded at quality 100, matched against the length the viewer
     * reports.
     */
    static int reencodedLength(Bitmap decoded) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        decoded.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.size();
    }

    @Test
    public void smsAndDialStartTheirIntentsAndDialWithoutPermissionToasts() throws IOException {
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0101234")));
        installAppFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0105678")));
        start(intent());

        // Everything after the number is the message body, spaces included.
        send("sms 0101234 see you at 5");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0101234", sms.getDataString());
        assertEquals("see you at 5", sms.getStringExtra("sms_body"));

        send("dial 0105678");
        // Without CALL_PHONE the dial only shows a toast.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("전화 권한을 확인해주세요.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        send("dial 0105678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0105678", dial.getDataString());
    }

    @Test
    public void cameraPictureReachesServerAndFailuresSendEmptyPicture() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(intent());

        send("shoot");
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names an output file, and the test then writes the JPEG to the
        // viewer's picturePath as a camera app would.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File picture = activity.picturePath;
        writeJpeg(picture);
        int length = reencodedLength(MediaStore.Images.Media.getBitmap(app.getContentResolver(), Uri.fromFile(picture)));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // -1 marks success and is followed by the byte length. A cancelled capture gives '0 0'.
        assertEquals("picture -1 " + length, expect("picture "));

        send("shoot");
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("picture 0 0", expect("picture "));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        send("shoot");
        // Without camera permission the viewer answers '0 0' at once and shows a toast instead of
        // starting a capture.
        assertEquals("picture 0 0", expect("picture "));
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("카메라 권한을 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPictureReachesServerAndNoResultSendsEmptyPicture() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(app.getFilesDir(), "picked.jpg");
        writeJpeg(picked);
        int length = reencodedLength(BitmapFactory.decodeFile(picked.getPath()));
        Uri image = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        // The gallery result is a content Uri. Its DATA column, supplied by this cursor, gives the
        // file path of the picture.
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{picked.getPath()}});
        shadowOf(app.getContentResolver()).setCursor(image, cursor);
        start(intent());

        send("gallery");
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("picture -1 " + length, expect("picture "));

        send("gallery");
        // RESULT_OK with no data Intent still yields the empty picture.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, null);
        assertEquals("picture 0 0", expect("picture "));
    }

    @Test
    public void clientJsonDataReachesServer() throws IOException {
        start(intent());
        send("json");
        // The JSON holds the username from the session intent.
        assertEquals("json {\"username\":\"kim\"}", expect("json "));
    }

    @Test
    public void nfcCommandsAreForwardedAndAnsweredByServer() throws Exception {
        ViewerActivity.NfcService service = Robolectric.setupService(ViewerActivity.NfcService.class);
        // The AIDs are read from the service's manifest metadata, in order.
        assertEquals(Arrays.asList("F0010203040506", "F0394148148100"), ViewerActivity.NfcService.getAidsFromMetadata());
        start(intent());

        service.onDeactivated(1);
        // onDeactivated(1) is reported to the server as the line shown, ending in the reason.
        assertEquals("nfc FFFF00000001", expect("nfc "));

        String[] command = new String[1];
        // processCommandApdu waits for the server's 'apdu' answer, so the answer has to come from
        // another thread. This thread reads lines until the forwarded command arrives, then
        // replies.
        Thread server = new Thread(() -> {
            try {
                while (command[0] == null || !command[0].startsWith("nfc ")) {
                    command[0] = lines.take();
                }
                send("apdu 9000");
            } catch (InterruptedException ignored) {
                // the test ended
            }
        });
        server.start();
        // The command bytes are sent as upper-case hex, and the '9000' answer comes back as the
        // two bytes 0x90 and 0x00.
        byte[] reply = service.processCommandApdu(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, null);
        server.join();
        assertEquals("nfc 00A40400", command[0]);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reply);

        controller.destroy();
        // Once the viewer is destroyed, the service returns a single 0xFF byte instead of waiting
        // for the server.
        assertArrayEquals(new byte[]{(byte) 0xFF}, service.processCommandApdu(new byte[]{0x00}, null));
    }
}
