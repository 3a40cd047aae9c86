/*
 * Drives one engine per test through its external video paths and checks the return codes and side
 * effects. Encoded frames are pushed once setVideoEncoderConfig marks a track's encoder external,
 * and the size limit and drop flag given at creation decide whether large frames are refused. Raw
 * frames are pushed once an external capture is started, and they are read back through a frame
 * observer. The send switch is checked against the video byte count that the listener copies from
 * each onStats into a queue, which nextStat reads with a timeout.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqCreateConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqEncoderType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqStats;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqTrackType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoCodecConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoEncodedFrame;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrame;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrameData;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoPixelFormat;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Video codec configs, external raw and encoded frames, the video frame observer and the send switch. */
@RunWith(RobolectricTestRunner.class)
public class ExternalVideoTest {
    private static final AoqTrackType VIDEO = AoqTrackType.AoqTrackTypeVideo;
    /**
     * Kept as an int because every engine call here returns an int code that is compared with
     * assertEquals.
     */
    private static final int PARAM_INVALID = AoqClientEngine.AoqErrorCode.AoqECParamInvalid.getValue();

    /** The video bytes of each onStats. */
    private final LinkedBlockingQueue<Long> videoBytes = new LinkedBlockingQueue<>();

    /**
     * The blocking queue hands counts from the thread that reports stats to the test thread, which
     * waits on them in nextStat.
     */
    private final AoqClientListener listener = new AoqClientListener() {
        @Override
        public void onStats(AoqStats stats) {
            // A stats report with no publish list adds nothing, so nextStat goes on waiting for
            // the next report.
            if (stats.videoPublishStats != null) {
                for (AoqClientEngine.AoqVideoPublishStats s : stats.videoPublishStats) {
                    // Only video track entries are queued, because counts from other tracks would
                    // spoil the byte arithmetic in sendSwitchStopsVideoBytes.
                    if (s.trackType == VIDEO) videoBytes.add(s.bytes);
                }
            }
        }
    };

    @After
    public void tearDown() {
        // destroy is static and runs even when an assertion failed, so no engine state reaches the
        // next test.
        AoqClientEngine.destroy();
    }

    /**
     * The limit only refuses frames when drop is true: with drop false, a frame over the limit is
     * still accepted.
     */
    private AoqClientEngine create(int maxEncodedBytes, boolean drop) {
        AoqCreateConfig config = new AoqCreateConfig();
        config.maxEncodedVideoFrameBytes = maxEncodedBytes;
        config.enableDropOversizedVideoFrame = drop;
        return AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(), config, listener);
    }

    /**
     * isExternal decides whether pushExternalVideoEncodedFrame is accepted on that track; the
     * codec is fixed to JPEG so the config passes the codec check.
     */
    private static AoqVideoCodecConfig encoder(AoqTrackType track, boolean external) {
        AoqVideoCodecConfig config = new AoqVideoCodecConfig();
        config.trackType = track;
        config.codecType = AoqEncoderType.AoqEncoderTypeVideoJpeg;
        config.isExternal = external;
        return config;
    }

    /**
     * The payload is all zeros because only its length matters here; a size of 0 gives an empty
     * payload.
     */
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
        // Before any encoder config, the video track refuses encoded frames with the named
        // not-enabled code.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECVideoExternalEncoderNotEnabled.getValue(),
                engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
        // Per track: the screen track's encoder is still the engine's own.
        assertEquals(212, engine.pushExternalVideoEncodedFrame(AoqTrackType.AoqTrackTypeScreen, encoded(10)));

        // Refused configs leave the kept one in place.
        AoqVideoCodecConfig zeroSize = encoder(VIDEO, false);
        // Both refused configs are built as internal, so if either were kept the push that follows
        // would fail; its success shows the external config is still in place.
        zeroSize.width = 0;
        assertEquals(PARAM_INVALID, engine.setVideoEncoderConfig(zeroSize));
        AoqVideoCodecConfig unknownCodec = encoder(VIDEO, false);
        unknownCodec.codecType = AoqEncoderType.AoqEncoderTypeUnknown;
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECUnSupport.getValue(), engine.setVideoEncoderConfig(unknownCodec));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));

        // An accepted internal config does replace the external one, after which the push gets the
        // same bare 212 that the screen track gave.
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, false)));
        assertEquals(212, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(10)));
    }

    @Test
    public void oversizedEncodedFrameIsRefusedOnlyWhenDropping() {
        // Limit 100 with dropping on: the check is inclusive, so 100 bytes passes, 101 is refused
        // and an empty frame is refused too.
        AoqClientEngine engine = create(100, true);
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(100)));
        assertEquals(PARAM_INVALID, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(101)));
        assertEquals(PARAM_INVALID, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(0)));
        // Tears down the first engine before one is built with dropping off.
        AoqClientEngine.destroy();

        engine = create(100, false);
        assertEquals(0, engine.setVideoEncoderConfig(encoder(VIDEO, true)));
        // Same 100-byte limit, dropping off: the 101-byte frame now gets 0.
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(101)));
    }

    /**
     * Sets only format and size; each caller then fills either one whole buffer in data or the
     * separate plane arrays with their strides.
     */
    private static AoqVideoFrame frame(AoqVideoPixelFormat format, int width, int height) {
        AoqVideoFrame frame = new AoqVideoFrame();
        frame.format = format;
        frame.width = width;
        frame.height = height;
        return frame;
    }

    /**
     * Reads through a duplicate so the observer's buffer keeps its position and can be read again
     * by a later check.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }

    @Test
    public void externalFramesReachObserver() {
        AoqClientEngine engine = create(194560, false);
        List<String> calls = new ArrayList<>();
        List<AoqVideoFrameData> frames = new ArrayList<>();
        // Records each callback's name in order and keeps the captured frames for inspection; both
        // callbacks return false.
        assertEquals(0, engine.setVideoFrameObserver(new AoqClientListener.AoqVideoFrameListener() {
            @Override
            public boolean onCapturedVideoFrame(AoqTrackType trackType, AoqVideoFrameData frameData) {
                calls.add("captured " + trackType);
                frames.add(frameData);
                return false;
            }

            @Override
            public boolean onPreEncodeVideoFrame(AoqTrackType trackType, AoqVideoFrameData frameData) {
                calls.add("preEncode " + trackType);
                return false;
            }
        }));
        // Only the captured source is enabled at this point.
        assertEquals(0, engine.enableVideoFrameObserver(true, AoqVideoSource.AoqVideoSourceCaptured,
                new AoqClientEngine.AoqVideoObserverConfig()));

        // I420 4x2 as one buffer: 8 bytes of Y, 2 of U, 2 of V.
        AoqVideoFrame i420 = frame(AoqVideoPixelFormat.AoqVideoPixelFormatI420, 4, 2);
        i420.data = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Raw frames need an external capture started first; the refused push reaches no observer.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECVideoExternalCaptureNotEnabled.getValue(),
                engine.pushExternalVideoCapturedFrame(VIDEO, i420));
        assertTrue(calls.isEmpty());

        AoqClientEngine.AoqVideoCaptureConfig capture = new AoqClientEngine.AoqVideoCaptureConfig();
        capture.isExternal = true;
        // An external capture config is what lets pushExternalVideoCapturedFrame accept frames on
        // the video track.
        assertEquals(0, engine.startVideoCapture(capture));
        assertEquals(0, engine.pushExternalVideoCapturedFrame(VIDEO, i420));
        assertEquals(List.of("captured " + VIDEO), calls);
        AoqVideoFrameData got = frames.get(0);
        assertEquals(AoqVideoPixelFormat.AoqVideoPixelFormatI420, got.format);
        assertEquals(4, got.width);
        assertEquals(2, got.height);
        // data carries the whole 12-byte buffer, while dataU and dataV cover the chroma planes:
        // for 4x2 the Y plane is 8 bytes and U and V are each (4/2)*(2/2)=2, so U is bytes 9,10
        // and V is 11,12.
        assertArrayEquals(i420.data, bytes(got.data));
        assertArrayEquals(new byte[] {9, 10}, bytes(got.dataU));
        assertArrayEquals(new byte[] {11, 12}, bytes(got.dataV));

        // NV21 in planes with padded rows arrives packed; the pre-encode source is chosen apart.
        assertEquals(0, engine.enableVideoFrameObserver(true, AoqVideoSource.AoqVideoSourcePreEncode,
                new AoqClientEngine.AoqVideoObserverConfig()));
        AoqVideoFrame nv21 = frame(AoqVideoPixelFormat.AoqVideoPixelFormatNV21, 2, 2);
        // A stride of 3 for width 2 leaves one pad byte after each row, so the rows are {1,2} and
        // {3,4} and both zeros must be dropped when packing.
        nv21.dataY = new byte[] {1, 2, 0, 3, 4, 0};
        nv21.strideY = 3;
        // NV21 keeps its interleaved chroma in this one plane: 2x2 needs (2/2)*(2/2)*2=2 bytes.
        nv21.dataU = new byte[] {5, 6};
        assertEquals(0, engine.pushExternalVideoCapturedFrame(VIDEO, nv21));
        // Enabling pre-encode adds to the captured source rather than replacing it, so this push
        // fires captured and then preEncode.
        assertEquals(List.of("captured " + VIDEO, "captured " + VIDEO, "preEncode " + VIDEO), calls);
        assertEquals(AoqVideoPixelFormat.AoqVideoPixelFormatNV21, frames.get(1).format);
        // Packed result: the Y rows 1,2,3,4 without padding, then chroma 5,6.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, bytes(frames.get(1).data));

        // Buffers too small are refused, and the screen track is fed apart from the video track.
        nv21.dataU = new byte[] {5};
        // One chroma byte is less than the 2 that a 2x2 frame needs.
        assertEquals(PARAM_INVALID, engine.pushExternalVideoCapturedFrame(VIDEO, nv21));
        assertEquals(211, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeScreen, i420));
        // Still 3 calls: neither refused push reached the observer.
        assertEquals(3, calls.size());
    }

    /**
     * Waits up to 5 seconds for the next video byte count and fails the test if none arrives.
     */
    private long nextStat() throws InterruptedException {
        Long bytes = videoBytes.poll(5, TimeUnit.SECONDS);
        assertTrue("no onStats", bytes != null);
        return bytes;
    }

    @Test
    public void sendSwitchStopsVideoBytes() throws Exception {
        AoqClientEngine engine = create(194560, false);
        // An external encoder makes the test's own pushes the only source of video bytes.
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

        // Pushes 1000-byte frames until a report shows at least 1000 bytes, so sending is known to
        // work before the switch.
        long sent = nextStat();
        while (sent < 1000) {
            assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
            sent = nextStat();
        }
        assertEquals(0, engine.enableSendMediaStream(VIDEO, false));
        // Discards counts queued before the switch, so stopped is read after it.
        videoBytes.clear();
        long stopped = nextStat();
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
        // Two more reports with the same count show that the frame pushed while sending is off
        // adds no bytes.
        assertEquals(stopped, nextStat());
        assertEquals(stopped, nextStat());

        assertEquals(0, engine.enableSendMediaStream(VIDEO, true));
        assertEquals(0, engine.pushExternalVideoEncodedFrame(VIDEO, encoded(1000)));
        long resumed;
        // Reads reports until the count moves past stopped.
        do {
            resumed = nextStat();
        } while (resumed == stopped);
        // It must move by exactly 1000, the one frame pushed after re-enabling, so the frame
        // pushed while off was not held back and sent later.
        assertEquals(stopped + 1000, resumed);
    }
}
