/*
 * Gives the viewer tests a loopback listener per test, a viewer started from a standard intent,
 * and a reader thread that queues each line the client writes. A test must call start or
 * startWithScreen before send or expect, since both need the accepted socket. Both expect and
 * await run the main looper while polling, so work the activity posts there proceeds.
 */
package com.lorsalin.aav_client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ViewerActivity against a line-based remote server on 127.0.0.1, as the native stand-in
 * expects one. The main looper is run while a test waits, as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewerTestBase {
    /**
     * Upper bound for accepting the client, for expect and for await.
     */
    static final long TIMEOUT_MS = 10000;

    ServerSocket listener;
    Socket socket;
    PrintWriter out;
    /**
     * Filled by the reader thread and drained by expect; a final "EOF" marks the end of the
     * client's stream.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    ActivityController<ViewerActivity> controller;
    ViewerActivity activity;

    @Before
    public void listen() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single viewer connection.
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void endSession() throws IOException {
        // Some tests destroy the viewer themselves, so it is destroyed here only if still alive;
        // socket is null when start was never called.
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        listener.close();
        if (socket != null) {
            socket.close();
        }
    }

    Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("addr", "127.0.0.1:" + listener.getLocalPort())
                .putExtra("username", "kim")
                .putExtra("password", "pw")
                .putExtra("audioOut", "None")
                .putExtra("audioIn", "None")
                .putExtra("lcd", "540x960")
                .putExtra("uuid", "uuid-1")
                .putExtra("devOs", "android");
    }

    /** Starts the viewer and reads the session's hello line. */
    String start(Intent intent) throws IOException {
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        activity = controller.get();
        listener.setSoTimeout((int) TIMEOUT_MS);
        // The timeout set just before makes accept throw if the viewer never connects, instead of
        // hanging the test.
        socket = listener.accept();
        // Autoflush sends each println to the client immediately.
        out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the session ended
            }
            // Added after a normal end or an IOException alike, so expect("EOF") sees the
            // connection close either way.
            lines.add("EOF");
        });
        // Daemon, so a reader still blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return expect("hello ");
    }

    /** Starts the viewer and shows a 540x960 remote screen. */
    void startWithScreen(Intent intent) throws IOException {
        start(intent);
        send("screen 540 960");
        await(() -> activity.scrBm != null);
    }

    void send(String line) {
        out.println(line);
    }

    /** The next line from the client that starts with the prefix; other lines are skipped. */
    String expect(String prefix) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Lines that do not match are removed and lost, so a later expect cannot see them.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no line starting with \"" + prefix + "\"");
        return null;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // Fails once the deadline passes with the condition still false; a condition true on
            // the first check returns without idling.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
