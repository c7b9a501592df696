/*
 * Checks the redirection features against the scripted server. The cases cover throttled sensor
 * lines, location lines that depend on permission, playback of server audio, microphone audio once
 * permission arrives, and the lists of supported audio formats. Robolectric shadows supply the
 * sensors, the location fix, the recorder source and the track buffer size.
 */
package com.lorsalin.aav_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorsalin.aav_client.base.Utils;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class ViewerRedirectionTest extends ViewerTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sensorEventsReachServerAtMostOnceEvery400Ms() throws IOException {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
        startWithScreen(intent().putExtra("sensorRedirection", true));
        // Advances the main looper clock by one second after start, so the first sensor event is
        // sent at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 2, 3}).build(), accelerometer);
        // The line holds a mask of updated sensors followed by 24 value slots, three per mask bit.
        // The accelerometer is bit 1 and fills slots 1 to 3, and every other slot stays 0.
        assertEquals("sensor 1 1 2 3" + " 0".repeat(21), expect("sensor "));
        // Within 400 ms only the values are kept; the next send carries both sensors' bits.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{50}).build(), light);
        // Moving the clock 400 ms lets the next event send again, carrying the kept light value
        // along with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{4, 5, 6}).build(), accelerometer);
        // 65 is 1 for the accelerometer plus 64 for the light sensor. With three slots per bit,
        // bit 6 puts the light value in slot 19, that is 6 times 3 plus 1.
        assertEquals("sensor 65 4 5 6" + " 0".repeat(15) + " 50 0 0 0 0 0", expect("sensor "));
    }

    @Test
    public void locationReachesServerOnlyWithPermission() throws IOException {
        // The fine-location grant has to exist before start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(intent().putExtra("locationRedirection", true));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        location.setAltitude(38);
        location.setTime(1700000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Latitude and longitude are printed with seven decimals and altitude with two, followed
        // by the fix time in milliseconds.
        assertEquals("location 37.5665000 126.9780000 38.00 1700000000000", expect("location "));
        controller.destroy();

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second viewer, built after the permission is withdrawn, registers nothing, so both
        // listener slots stay null.
        controller = Robolectric.buildActivity(ViewerActivity.class, intent().putExtra("locationRedirection", true)).setup();
        activity = controller.get();
        assertArrayEquals(new Object[2], activity.locListeners);
    }

    @Test
    public void serverAudioIsPlayed() throws IOException {
        startWithScreen(intent().putExtra("audioOut", "48000,2"));
        send("audio 1 -2 300 -32768");
        // Keeps the player's buffer so the wait can watch samples arrive from the player's thread.
        short[] played = activity.audioPlayer.buf;
        // The samples from the line arrive in order as 16-bit values, down to the minimum -32768.
        await(() -> Arrays.equals(new short[]{1, -2, 300, -32768}, Arrays.copyOf(played, 4)));
    }

    @Test
    public void recordedAudioReachesServerOnceMicrophoneIsGranted() throws IOException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(10); // 480 samples take 10 ms at 48 kHz
                } catch (InterruptedException ignored) {
                    // the recorder is stopping
                }
                // Each read reports a full 480 samples, the count the audio-in line carries.
                return 480;
            }
        });
        startWithScreen(intent().putExtra("audioIn", "48000"));
        // No recorder exists until the microphone request is answered. Start only asks for the
        // permission, with Utils' request code.
        assertNull(activity.audioRecorder);
        assertEquals(Utils.REQ_MICRO_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calls the result handler directly, as Android would after the user grants the
        // permission.
        activity.onRequestPermissionsResult(Utils.REQ_MICRO_PERMISSION, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("audio-in 480", expect("audio-in "));
    }

    @Test
    public void supportedAudioFormatsListNoneFirst() {
        // 'None' comes first, then the rates in ascending order for mono and then stereo, then the
        // Opus variants at 48 kHz.
        assertEquals(Arrays.asList("None", "12000,1", "24000,1", "48000,1", "12000,2", "24000,2", "48000,2",
                "48000,2,opus-64k", "48000,2,opus-128k"), ViewerActivity.AudioPlayer.getSupportedFormats());
        assertEquals(Arrays.asList("None", "48000", "48000,opus-64k", "48000,opus-128k"),
                ViewerActivity.AudioRecorder.getSupportedFormats());
        // A negative minimum buffer size leaves only 'None', so the Opus entries drop out as well.
        ShadowAudioTrack.setMinBufferSize(-2);
        assertEquals(Arrays.asList("None"), ViewerActivity.AudioPlayer.getSupportedFormats());
    }
}
