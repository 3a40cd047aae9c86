/*
 * Checks that a registered audio frame listener receives captured and playback frames in the
 * format requested for each source. It also checks that disabling a source or clearing the
 * listener stops those frames. A shadow AudioRecord source fills each read with MIC, and an
 * external stream pushes STREAM to the player. The callbacks add matching frames or samples to
 * atomic counters. check() counts every frame whose rate, channels or sizes differ from what was
 * asked, so wrong must stay 0.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioFrameData;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioSource;

@RunWith(RobolectricTestRunner.class)
public class AudioFrameObserverTest {
    private static final short MIC = 1234;
    private static final short STREAM = 700;

    /**
     * Atomic counters, because the callbacks update them and the test thread reads and resets
     * them.
     */
    private final AtomicInteger captured = new AtomicInteger();
    private final AtomicInteger played = new AtomicInteger();
    private final AtomicInteger wrong = new AtomicInteger();
    private AoqClientEngine engine;
    private PlayoutProbe probe;

    private final AoqClientListener.AoqAudioFrameListener observer = new AoqClientListener.AoqAudioFrameListener() {
        @Override
        public void onCapturedAudioFrame(AoqAudioFrameData frame) {
            check(frame, 16000, 1);
            // A captured frame counts only when every sample equals MIC; for mono, count() equals
            // numOfSamples exactly then.
            if (count(frame, MIC) == frame.numOfSamples) {
                captured.incrementAndGet();
            }
        }

        @Override
        public void onPlaybackAudioFrame(AoqAudioFrameData frame) {
            check(frame, 48000, 2);
            // Adds per-channel samples equal to STREAM, so 100 ms of the stream at 48 kHz adds
            // about 4800.
            played.addAndGet(count(frame, STREAM));
        }
    };

    private void check(AoqAudioFrameData frame, int rate, int channels) {
        // With 16-bit samples, dataPtr must hold numOfSamples times channels times 2 bytes, and
        // dataSize must equal its length. For example, 10 ms at 48 kHz stereo is 480 × 2 × 2 =
        // 1920 bytes.
        if (frame.samplesPerSec != rate || frame.numOfChannels != channels
                || frame.dataPtr.length != frame.numOfSamples * channels * 2 || frame.dataSize != frame.dataPtr.length) {
            wrong.incrementAndGet();
        }
    }

    /** Samples of the value per channel. */
    private static int count(AoqAudioFrameData frame, short value) {
        ByteBuffer pcm = ByteBuffer.wrap(frame.dataPtr).order(ByteOrder.nativeOrder());
        int n = 0;
        while (pcm.remaining() >= 2) {
            n += pcm.getShort() == value ? 1 : 0;
        }
        // A stereo sample holding the value in both channels matches twice, so dividing by the
        // channel count gives 1 per sample.
        return n / frame.numOfChannels;
    }

    @Before
    public void setUp() {
        // A microphone that delivers 10 ms blocks of one value every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read delivers 0 bytes.
                    return 0;
                }
                // Writes through a duplicate so the loop leaves buffer's position alone, then
                // advances that position by the bytes delivered.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    out.putShort(MIC);
                }
                buffer.position(buffer.position() + sizeInBytes);
                return sizeInBytes;
            }
        });
        // The permission is granted before the engine starts capture below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        ShadowAudioRecord.clearSource();
        if (probe != null) {
            probe.close();
        }
    }

    @Test
    public void framesCarryCapturedAndPlayedSamplesWhileEnabled() throws InterruptedException {
        assertEquals(0, engine.setAudioFrameObserver(observer));
        AoqClientEngine.AoqAudioObserverConfig capturedConfig = new AoqClientEngine.AoqAudioObserverConfig();
        capturedConfig.sampleRate = 16000;
        assertEquals(0, engine.enableAudioFrameObserver(true, AoqAudioSource.AoqAudioSourceCaptured, capturedConfig));
        AoqClientEngine.AoqAudioObserverConfig playbackConfig = new AoqClientEngine.AoqAudioObserverConfig();
        playbackConfig.channels = 2;
        assertEquals(0, engine.enableAudioFrameObserver(true, AoqAudioSource.AoqAudioSourcePlayback, playbackConfig));
        playbackConfig.channels = 3;
        // Three channels are refused with 1. The playback frames that follow must still be stereo
        // for wrong to stay 0, so the earlier accepted config remains in force.
        assertEquals(1, engine.enableAudioFrameObserver(true, AoqAudioSource.AoqAudioSourcePlayback, playbackConfig));

        assertEquals(0, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        assertEquals(0, engine.addAudioExternalStream("s1", new AoqClientEngine.AoqAudioExternalStreamConfig()));
        probe = new PlayoutProbe(STREAM);
        probe.startPlayer(engine);
        assertEquals(0, engine.pushAudioExternalStreamData("s1", AudioExternalStreamTest.pcm(100, STREAM)));
        probe.await(100, 4);
        for (int i = 0; i < 1000 && captured.get() == 0; i++) {
            PlayoutProbe.passTime();
        }
        assertTrue(captured.get() > 0);
        // The player writes 16 kHz mono; the observer asked for 48 kHz stereo.
        assertEquals(100 * 48, played.get(), 8);
        assertEquals(0, wrong.get());

        assertEquals(0, engine.enableAudioFrameObserver(false, AoqAudioSource.AoqAudioSourceCaptured, capturedConfig));
        // A frame already on its way may still arrive.
        PlayoutProbe.passTime(500);
        // The count is reset only after the 500 ms wait, so the 100 ms that follows must bring no
        // captured frame.
        captured.set(0);
        PlayoutProbe.passTime(100);
        assertEquals(0, captured.get());

        assertEquals(0, engine.setAudioFrameObserver(null));
        // A short wait before the reset lets a frame already on its way land before counting
        // restarts.
        PlayoutProbe.passTime(50);
        played.set(0);
        probe.count.set(0);
        assertEquals(0, engine.pushAudioExternalStreamData("s1", AudioExternalStreamTest.pcm(100, STREAM)));
        probe.await(100, 4);
        assertEquals(0, played.get());
    }
}
