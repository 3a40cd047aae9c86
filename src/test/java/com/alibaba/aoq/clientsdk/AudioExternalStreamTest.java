/*
 * Tests the engine's external audio streams: adding one by id, pushing 16-bit PCM into it, reading
 * and setting its volume per direction, the buffer limit, and clearing and removing it. The
 * playout test starts a PlayoutProbe on the engine's player and waits on it after each push.
 * Before each push it sets the probe's value to the sample expected after volume scaling. The
 * static pcm helper builds every frame here and is also used by AudioFrameObserverTest.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioExternalStreamConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioStreamDirection;

@RunWith(RobolectricTestRunner.class)
public class AudioExternalStreamTest {
    private AoqClientEngine engine;
    private PlayoutProbe probe;

    @Before
    public void setUp() {
        engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        if (probe != null) {
            probe.close();
        }
    }

    /** Mono 16-bit PCM at 48 kHz: the given milliseconds of one value. */
    static AoqClientEngine.AoqAudioFrameData pcm(int millis, short value) {
        // 48 samples per millisecond at 48 kHz: 100 ms gives 4800 samples and 9600 bytes.
        int samples = 48 * millis;
        // Native byte order, the same order count() in AudioFrameObserverTest reads frames back
        // with.
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            data.putShort(value);
        }
        AoqClientEngine.AoqAudioFrameData frame = new AoqClientEngine.AoqAudioFrameData();
        frame.dataPtr = data.array();
        frame.dataSize = samples * 2;
        frame.numOfSamples = samples;
        frame.bytesPerSample = 2;
        frame.numOfChannels = 1;
        frame.samplesPerSec = 48000;
        return frame;
    }

    @Test
    public void pushedPcmReachesTheAudioTrackAtTheStreamVolume() throws InterruptedException {
        AoqAudioExternalStreamConfig config = new AoqAudioExternalStreamConfig();
        config.playoutVolume = 50;
        assertEquals(0, engine.addAudioExternalStream("s1", config));
        // Only the playout volume was set; the publish direction reads back 100.
        assertEquals(50, engine.getAudioExternalStreamVolume("s1", AoqAudioStreamDirection.AoqAudioStreamPlayout));
        assertEquals(100, engine.getAudioExternalStreamVolume("s1", AoqAudioStreamDirection.AoqAudioStreamPublish));
        // The probe looks for 1000, which is the pushed 2000 at playout volume 50 of 100.
        probe = new PlayoutProbe((short) 1000);
        probe.startPlayer(engine);
        assertEquals(0, engine.pushAudioExternalStreamData("s1", pcm(100, (short) 2000)));
        probe.await(100, 4);

        assertEquals(0, engine.setAudioExternalStreamVolume("s1", AoqAudioStreamDirection.AoqAudioStreamPlayout, 25));
        assertEquals(25, engine.getAudioExternalStreamVolume("s1", AoqAudioStreamDirection.AoqAudioStreamPlayout));
        // The count goes back to zero and the expected value becomes 500, which is 2000 at volume
        // 25. The second wait then only sees samples from the second push.
        probe.count.set(0);
        probe.value = 500;
        assertEquals(0, engine.pushAudioExternalStreamData("s1", pcm(100, (short) 2000)));
        probe.await(100, 4);
    }

    @Test
    public void bufferLimitClearAndRemove() {
        AoqAudioExternalStreamConfig config = new AoqAudioExternalStreamConfig();
        config.maxBufferDuration = 100;
        assertEquals(0, engine.addAudioExternalStream("s1", config));
        // Adding an id that already exists returns 2.
        assertEquals(2, engine.addAudioExternalStream("s1", config));
        assertEquals(0, engine.pushAudioExternalStreamData("s1", pcm(60, (short) 1)));
        // A second 60 ms push would hold 120 ms against the 100 ms limit, so it returns 110. After
        // the clear, one 60 ms push fits again.
        assertEquals(110, engine.pushAudioExternalStreamData("s1", pcm(60, (short) 1)));
        engine.clearAudioExternalStreamBuffer("s1", 0);
        assertEquals(0, engine.pushAudioExternalStreamData("s1", pcm(60, (short) 1)));
        AoqClientEngine.AoqAudioFrameData stereo = pcm(10, (short) 1);
        // Only the channel count changes, leaving data sized for one channel; the push is expected
        // to return 1.
        stereo.numOfChannels = 2;
        assertEquals(1, engine.pushAudioExternalStreamData("s1", stereo));

        assertEquals(0, engine.removeAudioExternalStream("s1"));
        // Once removed, the id is unknown: a push and a second remove fail, and the volume read is
        // negative.
        assertNotEquals(0, engine.pushAudioExternalStreamData("s1", pcm(10, (short) 1)));
        assertNotEquals(0, engine.removeAudioExternalStream("s1"));
        assertTrue(engine.getAudioExternalStreamVolume("s1", AoqAudioStreamDirection.AoqAudioStreamPlayout) < 0);

        config.channels = 3;
        // Three channels are refused with 1 and an Opus codec type with 3, so s2 is never added.
        assertEquals(1, engine.addAudioExternalStream("s2", config));
        config.channels = 1;
        config.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioOpus;
        assertEquals(3, engine.addAudioExternalStream("s2", config));
    }
}
