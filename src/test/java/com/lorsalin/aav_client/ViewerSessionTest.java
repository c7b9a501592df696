/*
 * Drives ViewerActivity sessions against the loopback line server from ViewerTestBase. A test
 * starts the viewer, plays server lines with send, and reads the client's replies with expect. It
 * then checks activity state, shared preferences and toasts. The cases cover the handshake and a
 * clean end, the remote screen bitmap and its updates, touch and back-key forwarding, failing end
 * codes, and teardown on destroy.
 */
package com.lorsalin.aav_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ViewerSessionTest extends ViewerTestBase {
    @Test
    public void sessionStartsAndSuccessfulEndSavesCredentials() throws IOException {
        // The hello line is built from the intent extras: the username, the 540x960 lcd, the uuid
        // and devOs all appear in it.
        String hello = start(intent());

        assertEquals("hello kim -aav -use-fcm-push-forwarding false -aav-fcm-server-key YOUR_FCM_SERVER_KEY"
                + " -aav-fcm-token null -aids - -aav-lcd 540x960   -compress 3 -quality 5  -aav-uuid uuid-1"
                + " -aav-dev-os android", hello);
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A positive end code finishes the viewer without a toast and stores the username and
        // password under id and pw in the AppConfig preferences.
        send("bye 1");
        await(activity::isFinishing);
        SharedPreferences prefs = activity.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        assertEquals("kim", prefs.getString("id", null));
        assertEquals("pw", prefs.getString("pw", null));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void remoteScreenMakesBitmapAndFillsUpdatedRectangle() throws IOException {
        start(intent().putExtra("hideStatusBar", true));
        Intent loading = shadowOf(activity).getNextStartedActivity();
        // LoadingActivity is built from the intent the viewer started, so there is a live instance
        // for the screen message to finish.
        LoadingActivity loadingActivity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();

        // The screen message makes the client answer with a setting line, create a bitmap of the
        // given size, finish the loading screen and clear the static loadingActivity reference.
        send("screen 540 960");
        assertEquals("setting 0 0", expect("setting "));
        assertEquals(540, activity.scrBm.getWidth());
        assertEquals(960, activity.scrBm.getHeight());
        assertTrue(loadingActivity.isFinishing());
        assertNull(ViewerActivity.loadingActivity);

        // The fields are x, y, width, height and an RGB colour, so the fill covers x 10 to 39 and
        // y 20 to 59 and is drawn opaque as 0xFFFF8000; (40, 20) and (10, 60) lie just outside.
        send("update 10 20 30 40 FF8000");
        // The fill lands asynchronously, so the test waits for its far corner before checking the
        // rest.
        await(() -> activity.scrBm.getPixel(39, 59) == 0xFFFF8000);
        assertEquals(0xFFFF8000, activity.scrBm.getPixel(10, 20));
        assertNotEquals(0xFFFF8000, activity.scrBm.getPixel(40, 20));
        assertNotEquals(0xFFFF8000, activity.scrBm.getPixel(10, 60));
    }

    MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Checks the first four fields exactly but the coordinates only within one pixel, since
     * scaling from view to bitmap pixels can round.
     */
    static void assertTouch(String line, int action, int x, int y) {
        String[] parts = line.split(" ");
        assertEquals("touch " + action + " 1 25600", String.join(" ", parts[0], parts[1], parts[2], parts[3]));
        assertEquals(x, Integer.parseInt(parts[4]), 1);
        assertEquals(y, Integer.parseInt(parts[5]), 1);
    }

    @Test
    public void touchReachesServerInBitmapPixelsAndRepeatedMoveIsDropped() throws IOException {
        startWithScreen(intent());
        ViewerActivity.ScrView view = activity.scrView;
        float w = view.getWidth();
        float h = view.getHeight();

        // Half the view maps to 270x480 in the 540x960 bitmap and a quarter to 135x240. The
        // repeated move sends nothing, so only three touch lines follow.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 4));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 4));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0));

        assertTouch(expect("touch "), MotionEvent.ACTION_DOWN, 270, 480);
        assertTouch(expect("touch "), MotionEvent.ACTION_MOVE, 135, 240);
        assertTouch(expect("touch "), MotionEvent.ACTION_MOVE, 0, 0);
    }

    @Test
    public void backKeySendsEscapeAndSecondPressWithinTwoSecondsLeaves() throws IOException {
        start(intent());

        // A first press sends two key lines for code 65307, ending 1 then 0, and shows the confirm
        // toast instead of leaving.
        activity.onBackPressed();
        assertEquals("key 65307 1", expect("key "));
        assertEquals("key 65307 0", expect("key "));
        assertEquals("'뒤로' 버튼을 한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After 2.1 seconds the earlier press no longer counts, so the next press only opens a new
        // window and the third, inside it, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void negativeEndCodesShowTheirToastAndFinish() throws IOException {
        start(intent());
        send("bye -303");
        await(activity::isFinishing);
        assertEquals("사용자 인증 실패", ShadowToast.getTextOfLatestToast());
        controller.destroy();

        // The listener is closed, so its port has no server and the new viewer ends with the
        // connection failure toast.
        int closedPort = listener.getLocalPort();
        listener.close();
        controller = Robolectric.buildActivity(ViewerActivity.class,
                intent().putExtra("addr", "127.0.0.1:" + closedPort)).setup();
        activity = controller.get();
        await(activity::isFinishing);
        assertEquals("서버 연결 실패", ShadowToast.getTextOfLatestToast());
        controller.destroy();

        // A client that can't be created, here for an address without a port, ends it too.
        int shown = ShadowToast.shownToastCount();
        controller = Robolectric.buildActivity(ViewerActivity.class, intent().putExtra("addr", "127.0.0.1")).setup();
        activity = controller.get();
        await(activity::isFinishing);
        // Exactly one new toast, so the failure is reported only once.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("서버 연결 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingViewerEndsSessionAndClosesLoadingScreen() throws IOException {
        start(intent());
        LoadingActivity loadingActivity = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // Destroying the viewer closes the connection, which the reader thread reports as EOF. It
        // also finishes the loading screen and clears both loadingActivity and clientThread.
        controller.destroy();

        assertEquals("EOF", expect("EOF"));
        assertTrue(loadingActivity.isFinishing());
        assertNull(ViewerActivity.loadingActivity);
        assertNull(activity.clientThread);
    }
}
