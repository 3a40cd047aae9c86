/*
 * Robolectric tests for audio capture in the client engine: device states and return codes for
 * start and stop, failure without permission or with a bad channel count, volume indication that
 * follows the fake microphone and mute, and release of a recorder that does not start. setUp
 * installs a paced fake microphone, each test builds its own engine through createEngine, and
 * tearDown destroys the engine and removes the source.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioDeviceStateCode;

/**
 * states and volumes are filled from engine threads, so both are concurrent collections.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /** A microphone that another app holds: the AudioRecord is created, but it does not start. */
    @Implements(AudioRecord.class)
    public static class BusyAudioRecord {
        /**
         * Static so the test can inspect every recorder whose start was attempted.
         */
        static final List<AudioRecord> started = new CopyOnWriteArrayList<>();
        @RealObject
        private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Returns sampleRate / 2 as the minimum buffer size, for example 24000 for 48000.
            return sampleRate / 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            started.add(record);
            // Returning ERROR makes the start fail, as when another app holds the microphone.
            return AudioRecord.ERROR;
        }
    }

    private final List<String> states = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Integer> volumes = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread writes it and the capture thread reads it.
     */
    private volatile boolean loud = false;
    private Application app;
    private AoqClientEngine engine;

    private final AoqClientListener listener = new AoqClientListener() {
        @Override
        public void onAudioDeviceStateChanged(AoqClientEngine.AoqAudioDeviceState state) {
            states.add(state.state.name() + ":" + state.reason);
        }

        @Override
        public void onLocalAudioVolumeIndication(AoqClientEngine.AoqAudioVolume audioVolume) {
            volumes.add(audioVolume.volume);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A microphone that delivers a 10 ms block every 10 ms: silence, or a loud square wave.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // The sleep paces the fake microphone; when interrupted, the read returns 0
                    // bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // A duplicate is written, so the caller's position is not moved by the writes; it
                // is advanced once below.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    // When loud, this is a square wave with a period of 40 samples: samples 0 to
                    // 19 are 20000, samples 20 to 39 are -20000, and the pattern repeats.
                    out.putShort((short) (loud ? ((i / 20) % 2 == 0 ? 20000 : -20000) : 0));
                }
                // The position is advanced by the bytes produced, as a real read would advance it.
                buffer.position(buffer.position() + sizeInBytes);
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        ShadowAudioRecord.clearSource();
    }

    private AoqClientEngine createEngine() {
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), listener);
        return engine;
    }

    private static String state(AoqAudioDeviceStateCode code, int reason) {
        return code.name() + ":" + reason;
    }

    /** Waits for a volume report that matches, skipping the others; fails after the timeout. */
    private void awaitVolume(boolean positive, long timeoutMs) throws InterruptedException {
        // poll waits only for the time left, and reports that don't match are discarded until the
        // deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Integer v = volumes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // A positive check needs a value above 0; otherwise the value must be exactly 0.
            if (v != null && (positive ? v > 0 : v == 0)) {
                return;
            }
        }
        throw new AssertionError("no volume report " + (positive ? "> 0" : "== 0"));
    }

    @Test
    public void captureReportsStatesAndVolumeFollowsMicrophone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        createEngine();
        AoqClientEngine.AoqAudioVolumeIndicationConfig volumeConfig = new AoqClientEngine.AoqAudioVolumeIndicationConfig();
        volumeConfig.interval = 100;
        assertEquals(0, engine.enableLocalAudioVolumeIndication(volumeConfig));

        assertEquals(0, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        // A second start while capturing returns 2 and adds no states.
        assertEquals(2, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        // Silence first, so the report must be 0.
        awaitVolume(false, 10000);
        loud = true;
        awaitVolume(true, 10000);
        // Mute must bring the reported volume back to 0 even though the microphone is still loud.
        assertEquals(0, engine.muteAudioCapture(true));
        awaitVolume(false, 10000);

        assertEquals(0, engine.stopAudioCapture());
        // A second stop returns 2 and adds no states.
        assertEquals(2, engine.stopAudioCapture());
        List<String> expected = new ArrayList<>();
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordStarting, 0));
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordStarted, 0));
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordStopping, 0));
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordStopped, 0));
        // Exactly four states in this order, which shows that the repeated start and stop calls
        // added none.
        assertEquals(expected, states);
    }

    @Test
    public void captureFailsWithoutPermissionOrWithBadChannels() {
        createEngine();
        AoqClientEngine.AoqAudioCaptureConfig config = new AoqClientEngine.AoqAudioCaptureConfig();
        // A channel count of 3 is rejected with 1 before any state is reported.
        config.channel = 3;
        assertEquals(1, engine.startAudioCapture(config));
        assertTrue(states.isEmpty());

        // No permission was granted in this test, so the start returns 121 after reporting
        // Starting and then Fail with reason 121.
        assertEquals(121, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        List<String> expected = new ArrayList<>();
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordStarting, 0));
        expected.add(state(AoqAudioDeviceStateCode.AoqAudioDeviceRecordFail, 121));
        assertEquals(expected, states);
        // Stop after a failed start returns 2, because capture never ran.
        assertEquals(2, engine.stopAudioCapture());
    }

    @Test
    @Config(shadows = BusyAudioRecord.class)
    public void captureThatDoesNotStartReleasesTheAudioRecord() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        createEngine();
        // 124 is returned when the recorder is created but does not start.
        assertEquals(124, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        assertEquals(1, BusyAudioRecord.started.size());
        // Exactly one start was attempted, and the recorder ended up uninitialized, which shows it
        // was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, BusyAudioRecord.started.get(0).getState());
    }
}
