package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqCreateConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqEncoderType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqStats;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqTrackType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoCodecConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoEncodedFrame;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrame;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoPixelFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Video codec configs, external raw and encoded frames, and the send switch. */
@RunWith(RobolectricTestRunner.class)
public class ExternalVideoTest {
    private static final AoqTrackType VIDEO = AoqTrackType.AoqTrackTypeVideo;
    private static final int PARAM_INVALID = AoqClientEngine.AoqErrorCode.AoqECParamInvalid.getValue();

    /** The video bytes of each onStats. */
    private final LinkedBlockingQueue<Long> videoBytes = new LinkedBlockingQueue<>();

    private final AoqClientListener listener = new AoqClientListener() {
        @Override
        public void onStats(AoqStats stats) {
            if (stats.videoPublishStats != null) {
                for (AoqClientEngine.AoqVideoPublishStats s : stats.videoPublishStats) {
                    if (s.trackType == VIDEO) videoBytes.add(s.bytes);
                }
            }
        }
    };

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
    }

    private AoqClientEngine create(int maxEncodedBytes, boolean drop) {
        AoqCreateConfig config = new AoqCreateConfig();
        config.maxEncodedVideoFrameBytes = maxEncodedBytes;
        config.enableDropOversizedVideoFrame = drop;
        return AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(), config, listener);
    }

    private static AoqVideoCodecConfig encoder(AoqTrackType track, boolean external) {
        AoqVideoCodecConfig config = new AoqVideoCodecConfig();
        config.trackType = track;
        config.codecType = AoqEncoderType.AoqEncoderTypeVideoJpeg;
        config.isExternal = external;
        return config;
    }

    private static AoqVideoEncodedFrame encoded(int size) {
        AoqVideoEncodedFrame frame = new AoqVideoEncodedFrame();
        frame.data = new byte[size];
        frame.width = 64;
        frame.height = 48;
        return frame;
    }

    @Test
    public void encoderConfigIsKeptOrRefused() {
        AoqClientEngine engine = create(194560, false);
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECVideoExternalEncoderNotEnabled.getValue(),
                engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
        // Per track: the screen track's encoder is still the engine's own.
        assertEquals(212, engine.pushExternalVideoEncodedFrame(AoqTrackType.AoqTrackTypeScreen, encoded(10)));

        // Refused configs leave the kept one in place.
        AoqVideoCodecConfig zeroSize = encoder(VIDEO, false);
        zeroSize.width = 0;
        assertEquals(PARAM_INVALID, engine.setVideoEncoderConfig(zeroSize));
        AoqVideoCodecConfig unknownCodec = encoder(VIDEO, false);
        unknownCodec.codecType = AoqEncoderType.AoqEncoderTypeUnknown;
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECUnSupport.getValue(), engine.setVideoEncoderConfig(unknownCodec));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));

        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, false)));
        assertEquals(212, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
    }

    @Test
    public void oversizedEncodedFrameIsRefusedOnlyWhenDropping() {
        AoqClientEngine engine = create(100, true);
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(100)));
        assertEquals(PARAM_INVALID, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(101)));
        assertEquals(PARAM_INVALID, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(0)));
        AoqClientEngine.destroy();

        engine = create(100, false);
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(101)));
    }

    @Test
    public void capturedFrameNeedsExternalCapture() {
        AoqClientEngine engine = create(194560, false);
        AoqVideoFrame frame = new AoqVideoFrame();
        frame.format = AoqVideoPixelFormat.AoqVideoPixelFormatI420;
        frame.width = 4;
        frame.height = 2;
        frame.data = new byte[12];
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECVideoExternalCaptureNotEnabled.getValue(),
                engine.pushExternalVideoCapturedFrame(VIDEO, frame));
    }

    private long nextStat() throws InterruptedException {
        Long bytes = videoBytes.poll(5, TimeUnit.SECONDS);
        assertTrue("no onStats", bytes != null);
        return bytes;
    }

    @Test
    public void sendSwitchStopsVideoBytes() throws Exception {
        AoqClientEngine engine = create(194560, false);
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        AoqClientEngine.AoqConnectConfig connect = new AoqClientEngine.AoqConnectConfig();
        connect.token = "token";
        AoqClientEngine.AoqRelayEndpoint relay = new AoqClientEngine.AoqRelayEndpoint();
        relay.endpoint = "relay.example";
        relay.port = 4433;
        connect.relayEndpoints.add(relay);
        AoqClientEngine.AoqTrackParam track = new AoqClientEngine.AoqTrackParam();
        track.trackType = VIDEO;
        connect.publishTracks.add(track);
        assertEquals(0, engine.connect(connect));

        long sent = nextStat();
        while (sent < 1000) {
            assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
            sent = nextStat();
        }
        assertEquals(0, engine.enableSendMediaStream(VIDEO, false));
        videoBytes.clear();
        long stopped = nextStat();
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
        assertEquals(stopped, nextStat());
        assertEquals(stopped, nextStat());

        assertEquals(0, engine.enableSendMediaStream(VIDEO, true));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
        long resumed;
        do {
            resumed = nextStat();
        } while (resumed == stopped);
        assertEquals(stopped + 1000, resumed);
    }
}
