/*
 * Tests playing an audio file into the engine's mix: start, state callbacks, duration, position,
 * volume, pause, seek, cycles, stop, refusal of bad ids and a decode failure. It also drives the
 * decoder directly. serveFile registers a fake track and a pass-through decoder with Robolectric
 * shadows, so the decoded PCM is exactly the track's bytes; two custom shadows change the
 * extractor and codec behaviour. The listener queues each file state, and expectState takes them
 * in arrival order, passing time while the queue is empty. A PlayoutProbe on the engine's player
 * checks the samples that reach the AudioTrack.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.aoq.MediaCodecAudioDecoder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioFileErrorCode;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioFileState;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioFileStateCode;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioStreamDirection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioFileTest.DeviceMediaExtractor.class, AudioFileTest.BusyMediaCodec.class})
public class AudioFileTest {
    /** Plays the device's MediaExtractor: unselecting a track that is not selected does nothing. */
    @Implements(MediaExtractor.class)
    public static class DeviceMediaExtractor extends ShadowMediaExtractor {
        /**
         * -1 means no track is selected.
         */
        private int selected = -1;

        @Implementation
        protected void selectTrack(int index) {
            super.selectTrack(index);
            selected = index;
        }

        @Implementation
        protected void unselectTrack(int index) {
            // Only the selected index is unselected; any other index is ignored and leaves the
            // selection as it was.
            if (index == selected) {
                super.unselectTrack(index);
                selected = -1;
            }
        }
    }

    /** Plays a device codec that has no free input buffer while busy is set. */
    @Implements(MediaCodec.class)
    public static class BusyMediaCodec extends ShadowMediaCodec {
        /**
         * Static, so the shadow the codec gets sees the value the test sets; tearDown resets it so
         * later tests get a free codec.
         */
        static volatile boolean busy;

        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // While busy, every dequeue reports that no input buffer is free, so no packet can be
            // queued to the decoder.
            return busy ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    static final String MIME = "audio/mp4a-latm";
    static final String FILE = "/sdcard/Music/tone.m4a";

    private final BlockingQueue<AoqAudioFileState> states = new LinkedBlockingQueue<>();
    private AoqClientEngine engine;
    private PlayoutProbe probe;

    /** Serves a file with one 8 kHz mono track of 16-bit samples of 1000, and a decoder for it. */
    static void serveFile(int millis) {
        // 8 samples per millisecond at 8 kHz: 300 ms gives 2400 samples and 4800 bytes.
        int samples = 8 * millis;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) 1000);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, 8000, 1);
        // KEY_DURATION is in microseconds, so 300 ms is stored as 300000.
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(FILE), format, data.array());
        // Both buffer sizes hold the whole track, and the codec copies input to output, so
        // decoding yields the same samples of 1000.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(samples * 2, samples * 2,
                (in, out) -> out.put(in)));
    }

    static AoqClientEngine.AoqAudioFileMixConfig mixConfig(String fileName, int cycles) {
        AoqClientEngine.AoqAudioFileMixConfig config = new AoqClientEngine.AoqAudioFileMixConfig();
        config.fileName = fileName;
        config.cycles = cycles;
        return config;
    }

    @Before
    public void setUp() {
        engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
                    @Override
                    public void onAudioFileState(AoqAudioFileState state) {
                        states.add(state);
                    }
                });
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        BusyMediaCodec.busy = false;
        if (probe != null) {
            probe.close();
        }
    }

    private void expectState(String fileId, AoqAudioFileStateCode code, AoqAudioFileErrorCode error)
            throws InterruptedException {
        AoqAudioFileState state = null;
        // Up to 500 polls with time passed between them. Only the first state found is checked, so
        // states must arrive in the order the test expects.
        for (int i = 0; i < 500 && state == null; i++) {
            state = states.poll();
            if (state == null) {
                PlayoutProbe.passTime();
            }
        }
        assertTrue("no state " + code, state != null);
        assertEquals(fileId, state.fileId);
        assertEquals(code, state.stateCode);
        assertEquals(error, state.errorCode);
    }

    @Test
    public void filePlaysIntoTheAudioTrackAtItsPlayoutVolume() throws InterruptedException {
        serveFile(300);
        assertEquals(0, engine.startAudioFile("f1", mixConfig(FILE, 1)));
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileStarted, AoqAudioFileErrorCode.AoqAudioFileNoError);
        // The duration in milliseconds matches the 300 ms served.
        assertEquals(300, engine.getAudioFileDuration("f1"));
        assertEquals(0, engine.setAudioFileVolume("f1", AoqAudioStreamDirection.AoqAudioStreamPlayout, 50));
        assertEquals(0, engine.setAudioFileVolume("f1", AoqAudioStreamDirection.AoqAudioStreamPublish, 30));
        assertEquals(50, engine.getAudioFileVolume("f1", AoqAudioStreamDirection.AoqAudioStreamPlayout));
        assertEquals(30, engine.getAudioFileVolume("f1", AoqAudioStreamDirection.AoqAudioStreamPublish));

        // 500 is the file's 1000 at playout volume 50 of 100.
        probe = new PlayoutProbe((short) 500);
        probe.startPlayer(engine);
        long position = 0;
        // Polls until playback moves; a position strictly between 0 and 300 shows it was read
        // partway through the file.
        for (int i = 0; i < 1000 && position <= 0; i++) {
            PlayoutProbe.passTime();
            position = engine.getAudioFileCurrentPosition("f1");
        }
        assertTrue(position > 0 && position < 300);
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileEnded, AoqAudioFileErrorCode.AoqAudioFileNoError);
        // After Ended the position stays at the full 300.
        assertEquals(300, engine.getAudioFileCurrentPosition("f1"));
        probe.await(300, 4);
        assertEquals(0, engine.stopAudioFile("f1"));
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileStopped, AoqAudioFileErrorCode.AoqAudioFileNoError);
    }

    @Test
    public void pauseHoldsSeekMovesAndCyclesRepeat() throws InterruptedException {
        serveFile(300);
        assertEquals(0, engine.startAudioFile("f1", mixConfig(FILE, 2)));
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileStarted, AoqAudioFileErrorCode.AoqAudioFileNoError);
        assertEquals(0, engine.pauseAudioFile("f1"));
        expectState("f1", AoqAudioFileStateCode.AoqAudioFilePaused, AoqAudioFileErrorCode.AoqAudioFileNoError);
        probe = new PlayoutProbe((short) 1000);
        probe.startPlayer(engine);
        // 200 ms pass while paused, and neither the position nor the probe's count moves.
        PlayoutProbe.passTime(200);
        assertEquals(0, engine.getAudioFileCurrentPosition("f1"));
        assertEquals(0, probe.count.get());

        // A seek while paused takes effect at once in the reported position.
        assertEquals(0, engine.setAudioFilePositionMillis("f1", 200));
        assertEquals(200, engine.getAudioFileCurrentPosition("f1"));
        assertEquals(0, engine.resumeAudioFile("f1"));
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileResumed, AoqAudioFileErrorCode.AoqAudioFileNoError);
        // Resume while already playing returns 2, and so does start with an id already in use.
        assertEquals(2, engine.resumeAudioFile("f1"));
        assertEquals(2, engine.startAudioFile("f1", mixConfig(FILE, 1)));
        // 301 is past the 300 ms duration and is refused with 1; playout volume 101 is refused the
        // same way.
        assertEquals(1, engine.setAudioFilePositionMillis("f1", 301));
        assertEquals(1, engine.setAudioFileVolume("f1", AoqAudioStreamDirection.AoqAudioStreamPlayout, 101));
        // The rest of the first cycle from 200 ms, then the whole second one.
        expectState("f1", AoqAudioFileStateCode.AoqAudioFileEnded, AoqAudioFileErrorCode.AoqAudioFileNoError);
        probe.await(400, 8);
    }

    @Test
    public void badFilesAndUnknownIdsAreRefused() throws InterruptedException {
        // A missing file gives a nonzero return and one Failed state with OpenFailed.
        assertNotEquals(0, engine.startAudioFile("f2", mixConfig("/sdcard/Music/missing.m4a", 1)));
        expectState("f2", AoqAudioFileStateCode.AoqAudioFileFailed, AoqAudioFileErrorCode.AoqAudioFileOpenFailed);

        AoqAudioStreamDirection playout = AoqAudioStreamDirection.AoqAudioStreamPlayout;
        // After the failed start, f2 is unknown: getters return negative values and every setter
        // and control returns nonzero.
        assertTrue(engine.getAudioFileDuration("f2") < 0);
        assertTrue(engine.getAudioFileCurrentPosition("f2") < 0);
        assertTrue(engine.getAudioFileVolume("f2", playout) < 0);
        assertNotEquals(0, engine.setAudioFileVolume("f2", playout, 50));
        assertNotEquals(0, engine.setAudioFilePositionMillis("f2", 0));
        assertNotEquals(0, engine.pauseAudioFile("f2"));
        assertNotEquals(0, engine.resumeAudioFile("f2"));
        assertNotEquals(0, engine.stopAudioFile("f2"));
        // The Failed state was already taken by expectState, so an empty queue means none of the
        // refused calls posted a state.
        assertTrue(states.isEmpty());
    }

    @Test
    public void aPacketTheDecoderHasNoRoomForFailsTheFile() throws InterruptedException {
        serveFile(300);
        // Set before start, so no input buffer is ever free. The file still reports Started, then
        // Failed with DecodeFailed.
        BusyMediaCodec.busy = true;
        assertEquals(0, engine.startAudioFile("f3", mixConfig(FILE, 1)));
        expectState("f3", AoqAudioFileStateCode.AoqAudioFileStarted, AoqAudioFileErrorCode.AoqAudioFileNoError);
        expectState("f3", AoqAudioFileStateCode.AoqAudioFileFailed, AoqAudioFileErrorCode.AoqAudioFileDecodeFailed);
    }

    @Test
    public void theDecoderDecodesAgainAfterAFlushPastTheEnd() {
        serveFile(300);
        // A decoder made outside the engine, for the same 8 kHz mono MIME the shadow serves.
        MediaCodecAudioDecoder decoder = new MediaCodecAudioDecoder();
        assertEquals(0, decoder.initDecoder(MIME, 8000, 1, 0));
        // One packet of 320 zero bytes.
        byte[] packet = new byte[320];
        assertEquals(0, decoder.decodeDataInputOutput(packet, 0, 0, true));
        int ret = 0;
        // Feeds empty input until the call returns something other than 0; the test expects -1
        // within 10 calls.
        for (int i = 0; i < 10 && ret == 0; i++) {
            ret = decoder.decodeDataInputOutput(new byte[0], 0, 0, false);
        }
        assertEquals(-1, ret);
        // A seek back flushes the decoder; its packets decode again.
        decoder.flushCache();
        // After flushCache the same packet is accepted again with 0.
        assertEquals(0, decoder.decodeDataInputOutput(packet, 0, 0, true));
        decoder.releaseDecoder();
    }
}
