package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts the samples of one value that the player writes to the host's AudioTrack. */
final class PlayoutProbe implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * volatile because the write callback reads it on the player's thread while a test may change
     * it.
     */
    volatile short value;
    final AtomicInteger count = new AtomicInteger();
    private volatile int perSecond;
    private final CountDownLatch written = new CountDownLatch(1);

    PlayoutProbe(short value) {
        this.value = value;
        ShadowAudioTrack.addAudioDataListener(this);
    }

    void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        // Samples per second across all channels; for example, 48000 Hz stereo gives 96000.
        perSecond = format.getSampleRate() * format.getChannelCount();
        // Samples are read as 16-bit in the host's byte order, and a trailing odd byte is ignored.
        ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        while (pcm.remaining() >= 2) {
            if (pcm.getShort() == value) {
                count.incrementAndGet();
            }
        }
        written.countDown();
    }

    /** Starts the player and returns the samples per second it writes. */
    int startPlayer(AoqClientEngine engine) throws InterruptedException {
        assertEquals(0, engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig()));
        assertTrue(written.await(5, TimeUnit.SECONDS));
        return perSecond;
    }

    /** Samples per second times the milliseconds, as counted once the player has written them. */
    void await(int millis, int tolerance) throws InterruptedException {
        // For example, 96000 per second over 200 ms expects 19200 samples.
        int expected = perSecond * millis / 1000;
        // At most 500 steps of 10 ms, 5 s of clock time, pass before the assertion decides.
        for (int i = 0; i < 500 && Math.abs(count.get() - expected) > tolerance; i++) {
            passTime();
        }
        assertEquals(expected, count.get(), tolerance);
    }

    /** Lets 10 ms pass, on the host's clock too: the player paces its blocks by SystemClock. */
    static void passTime() throws InterruptedException {
        Thread.sleep(10);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    }

    static void passTime(int millis) throws InterruptedException {
        // Only whole 10 ms steps pass: asking for 25 ms passes 20.
        for (int i = 0; i < millis / 10; i++) {
            passTime();
        }
    }
}
