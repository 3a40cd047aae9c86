/*
 * Drives the engine's connection lifecycle with a config pointing at localhost port 9000, and
 * records the statuses and stats the listener receives. One test connects, sends two data
 * messages, waits until onStats counts their bytes, and disconnects. Another checks the return
 * codes for bad arguments and for calls in the wrong state. The last checks calls made after the
 * static destroy. The callbacks count down latches that the test thread waits on for up to five
 * seconds each.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineConnectionTest {
    /**
     * Copy-on-write, since callbacks add to it while the test thread reads it.
     */
    private final List<AoqClientEngine.AoqConnectionStatus> statuses = new CopyOnWriteArrayList<>();
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch dataCounted = new CountDownLatch(1);
    private AoqClientEngine engine;

    @Before
    public void setUp() {
        engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
                    @Override
                    public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus state) {
                        statuses.add(state);
                        if (state == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected) {
                            connected.countDown();
                        }
                    }

                    @Override
                    public void onStats(AoqClientEngine.AoqStats stats) {
                        // Fires only once both the data-message publish stats and the network
                        // stats show 8 bytes, the 3 plus 5 sent in the first test. The null check
                        // passes over reports that carry no data-message stats.
                        if (stats.dataMsgPublishStats != null && stats.dataMsgPublishStats[0].bytes == 8
                                && stats.networkStats.sendBytes == 8) {
                            dataCounted.countDown();
                        }
                    }
                });
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
    }

    /**
     * Builds a config with one relay endpoint and one data track to publish. The argument test
     * passes an empty token, an empty endpoint or port 0 to get each refusal.
     */
    static AoqClientEngine.AoqConnectConfig connectConfig(String token, String endpoint, int port) {
        AoqClientEngine.AoqConnectConfig config = new AoqClientEngine.AoqConnectConfig();
        config.token = token;
        AoqClientEngine.AoqRelayEndpoint relay = new AoqClientEngine.AoqRelayEndpoint();
        relay.endpoint = endpoint;
        relay.port = port;
        config.relayEndpoints.add(relay);
        AoqClientEngine.AoqTrackParam track = new AoqClientEngine.AoqTrackParam();
        track.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeData;
        config.publishTracks.add(track);
        return config;
    }

    private static AoqClientEngine.AoqDataMsg message(int size) {
        AoqClientEngine.AoqDataMsg msg = new AoqClientEngine.AoqDataMsg();
        msg.data = new byte[size];
        return msg;
    }

    @Test
    public void connectSendStatsAndDisconnect() throws InterruptedException {
        assertFalse(AoqClientEngine.getVersion().isEmpty());
        assertEquals(0, engine.connect(connectConfig("token", "localhost", 9000)));
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        assertEquals(0, engine.sendDataMsg(message(3)));
        assertEquals(0, engine.sendDataMsg(message(5)));
        assertTrue("onStats counts the 8 bytes sent", dataCounted.await(5, TimeUnit.SECONDS));
        assertEquals(0, engine.disconnect());
        // An exact list, so by the time disconnect returns, only these three statuses may have
        // been reported, in this order.
        assertEquals(List.of(AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnecting,
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected,
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected), statuses);
    }

    @Test
    public void connectionCallsCheckArgumentsAndState() throws InterruptedException {
        // Before any connect, disconnect and sendDataMsg return 2, the same code a repeated
        // connect gets below.
        assertEquals(2, engine.disconnect());
        assertEquals(2, engine.sendDataMsg(message(1)));
        assertEquals(1, engine.connect(connectConfig("", "localhost", 9000)));
        assertEquals(1, engine.connect(connectConfig("token", "", 9000)));
        assertEquals(1, engine.connect(connectConfig("token", "localhost", 0)));
        AoqClientEngine.AoqConnectConfig noRelay = connectConfig("token", "localhost", 9000);
        noRelay.relayEndpoints.clear();
        assertEquals(1, engine.connect(noRelay));
        // None of the four refused connects may report a status.
        assertTrue(statuses.isEmpty());

        assertEquals(0, engine.connect(connectConfig("token", "localhost", 9000)));
        // A connect made while the first is still under way gets 2, and so does one made after it
        // has connected.
        assertEquals(2, engine.connect(connectConfig("token", "localhost", 9000)));
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        assertEquals(2, engine.connect(connectConfig("token", "localhost", 9000)));
    }

    @Test
    public void everyCallAfterDestroyIsRefused() {
        // destroy is static and the engine reference stays in the field, so each call below goes
        // to an engine that is already destroyed and is expected to return 2.
        AoqClientEngine.destroy();
        assertEquals(2, engine.connect(connectConfig("token", "localhost", 9000)));
        assertEquals(2, engine.disconnect());
        assertEquals(2, engine.sendDataMsg(message(1)));
        assertEquals(2, engine.startAudioCapture(new AoqClientEngine.AoqAudioCaptureConfig()));
        assertEquals(2, engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig()));
        assertEquals(2, engine.startVideoCapture(new AoqClientEngine.AoqVideoCaptureConfig()));
        assertEquals(2, engine.startScreenCapture(new AoqClientEngine.AoqScreenCaptureConfig()));
        assertEquals(2, engine.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeVideo, false));
    }
}
