/*
 * Runs a whole app session with the SDK under Robolectric, which supplies the application context.
 * It creates an engine with a listener, connects to one relay with one data track to publish,
 * sends one UTF-8 message, then disconnects and destroys the engine. Three one-shot latches link
 * the listener's callbacks to the test thread, and each step after connect waits up to five
 * seconds for its callback before going on. Return values and callbacks are only printed.
 */
package com.alibaba.aoq.example;

import android.content.Context;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK: create the engine, connect to one relay, send a data message,
 * wait for the stats that count it, disconnect and destroy. Robolectric plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AoqClientExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Each latch is counted down by the listener and awaited once by the test thread, on
        // whichever thread the engine calls the listener.
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch statsWithData = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        // The stats latch compares against this length, which is 22 bytes for this UTF-8 text.
        final byte[] message = "hello from the example".getBytes(StandardCharsets.UTF_8);

        AoqClientListener listener = new AoqClientListener() {
            @Override
            public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus state) {
                System.out.println("onConnectionStatusChange: " + state);
                if (state == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected) {
                    connected.countDown();
                } else if (state == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected) {
                    disconnected.countDown();
                }
            }

            @Override
            public void onStats(AoqClientEngine.AoqStats stats) {
                // A null publish-stats array counts as 0 bytes sent, so stats that arrive before
                // the message cannot release the latch; otherwise the first entry is read.
                long dataBytes = stats.dataMsgPublishStats == null ? 0 : stats.dataMsgPublishStats[0].bytes;
                System.out.println("onStats: data message bytes sent=" + dataBytes
                        + ", network bytes sent=" + stats.networkStats.sendBytes);
                // Only an exact match releases the latch: stats reporting 22 data bytes count
                // down, while 0 or any other count does not.
                if (dataBytes == message.length) {
                    statsWithData.countDown();
                }
            }

            @Override
            public void onError(int error, String msg) {
                System.out.println("onError: " + error + " " + msg);
            }
        };

        // The listener given here is the one whose callbacks the latches wait on; the engine must
        // exist before connect, sendDataMsg and disconnect are called on it.
        AoqClientEngine engine = AoqClientEngine.createEngine(
                context, new AoqClientEngine.AoqCreateConfig(), listener);
        System.out.println("version: " + AoqClientEngine.getVersion());

        // The config carries a token, the relay list (here one local relay on port 9000) and the
        // tracks to publish (here one data track).
        AoqClientEngine.AoqConnectConfig config = new AoqClientEngine.AoqConnectConfig();
        config.token = "example-token";
        AoqClientEngine.AoqRelayEndpoint relay = new AoqClientEngine.AoqRelayEndpoint();
        relay.endpoint = "localhost";
        relay.port = 9000;
        config.relayEndpoints.add(relay);
        AoqClientEngine.AoqTrackParam dataTrack = new AoqClientEngine.AoqTrackParam();
        dataTrack.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeData;
        config.publishTracks.add(dataTrack);
        // The printed return of connect is separate from the connected state, which arrives
        // through onConnectionStatusChange; the await returns after that callback or after five
        // seconds, whichever comes first.
        System.out.println("connect: " + engine.connect(config));
        connected.await(5, TimeUnit.SECONDS);

        AoqClientEngine.AoqDataMsg dataMsg = new AoqClientEngine.AoqDataMsg();
        dataMsg.data = message;
        System.out.println("sendDataMsg: " + engine.sendDataMsg(dataMsg) + " (" + message.length + " bytes)");
        // Waits until a stats callback reports all 22 bytes of the message as sent, or five
        // seconds.
        statsWithData.await(5, TimeUnit.SECONDS);

        System.out.println("disconnect: " + engine.disconnect());
        disconnected.await(5, TimeUnit.SECONDS);
        // destroy is static and runs only after the disconnect callback has been awaited or timed
        // out.
        System.out.println("destroy: " + AoqClientEngine.destroy());
    }
}
