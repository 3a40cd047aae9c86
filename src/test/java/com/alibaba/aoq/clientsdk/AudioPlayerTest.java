/*
 * Exercises the engine's audio player under Robolectric: which Android stream its AudioTrack
 * writes use, the order of device states it reports, and the return codes of its controls. It also
 * covers how routing, speakerphone, call state and audio focus are reported through the listener.
 * A shadow AudioTrack listener puts the volume-control stream of each write into a queue. The
 * listener callbacks fill copy-on-write lists that the tests compare with exact lists. Results of
 * main-looper work are read only after idle() has run the queued tasks.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAudioTrack;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioDeviceStateCode;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final List<AoqAudioDeviceStateCode> states = new CopyOnWriteArrayList<>();
    private final List<Integer> routes = new CopyOnWriteArrayList<>();
    private final List<Boolean> interrupts = new CopyOnWriteArrayList<>();
    private final List<Integer> focusChanges = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Integer> writtenStreamTypes = new LinkedBlockingQueue<>();
    /**
     * offer never blocks here, since the queue has no set capacity.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener =
            (track, data, format) -> writtenStreamTypes.offer(track.getAudioAttributes().getVolumeControlStream());
    private Application app;
    private AoqClientEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Removed in tearDown, so a later test's writes do not land in this test's queue.
        ShadowAudioTrack.addAudioDataListener(trackListener);
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onAudioDeviceStateChanged(AoqClientEngine.AoqAudioDeviceState state) {
                states.add(state.state);
            }

            @Override
            public void onAudioDeviceRouteChanged(int device) {
                routes.add(device);
            }

            @Override
            public void onAudioDeviceInterrupted(boolean interrupted) {
                interrupts.add(interrupted);
            }

            @Override
            public void onAudioDeviceFocusChanged(int focusChange) {
                focusChanges.add(focusChange);
            }
        });
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        ShadowAudioTrack.removeAudioDataListener(trackListener);
    }

    /**
     * Runs every task queued on the main looper. The tests call it after an engine call or
     * broadcast, before reading speakerphone or listener results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a player in the given mode, waits up to 10 seconds for its first write, and stops it.
     * It clears the queue so writes from this run cannot be read by the next call. -1 means no
     * write arrived in time.
     */
    private int playAndGetStreamType(boolean voip) throws InterruptedException {
        AoqClientEngine.AoqAudioPlaybackConfig config = new AoqClientEngine.AoqAudioPlaybackConfig();
        config.isVoipMode = voip;
        assertEquals(0, engine.startAudioPlayer(config));
        Integer streamType = writtenStreamTypes.poll(10, TimeUnit.SECONDS);
        assertEquals(0, engine.stopAudioPlayer());
        writtenStreamTypes.clear();
        return streamType == null ? -1 : streamType;
    }

    @Test
    public void playerWritesToStreamOfItsModeAndReportsStates() throws Exception {
        assertEquals(AudioManager.STREAM_VOICE_CALL, playAndGetStreamType(true));
        assertEquals(AudioManager.STREAM_MUSIC, playAndGetStreamType(false));
        // Each start and stop pair reports four states. The first run's four are checked by name,
        // and the total of 8 covers both runs.
        assertEquals(Arrays.asList(
                AoqAudioDeviceStateCode.AoqAudioDevicePlayStarting, AoqAudioDeviceStateCode.AoqAudioDevicePlayStarted,
                AoqAudioDeviceStateCode.AoqAudioDevicePlayStopping, AoqAudioDeviceStateCode.AoqAudioDevicePlayStopped),
                states.subList(0, 4));
        assertEquals(8, states.size());
    }

    @Test
    public void pauseResumeAndInterruptNeedARunningPlayer() {
        // Before any start, every player control returns 2, and so does a second start while one
        // is running.
        assertEquals(2, engine.pauseAudioPlayer(0));
        assertEquals(2, engine.resumeAudioPlayer(0));
        assertEquals(2, engine.interruptAudioPlayer(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, 0));
        assertEquals(2, engine.stopAudioPlayer());

        assertEquals(0, engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig()));
        assertEquals(2, engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig()));
        assertEquals(0, engine.pauseAudioPlayer(100));
        assertEquals(0, engine.resumeAudioPlayer(100));
        assertEquals(0, engine.interruptAudioPlayer(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, 0));
        assertEquals(0, engine.stopAudioPlayer());
        // After stop the player no longer runs, so pause returns 2 again.
        assertEquals(2, engine.pauseAudioPlayer(0));
    }

    @Test
    public void speakerphoneFollowsEnableOnTelephonyDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // enableSpeakerphone returns 0 at once; the state is read only after idle().
        assertEquals(0, engine.enableSpeakerphone(true));
        idle();
        assertTrue(engine.isSpeakerphoneEnabled());
        assertEquals(0, engine.enableSpeakerphone(false));
        idle();
        assertFalse(engine.isSpeakerphoneEnabled());
    }

    @Test
    public void earpieceAsDefaultRouteReportsNoSpeaker() {
        AoqClientEngine.AoqAudioPlaybackConfig config = new AoqClientEngine.AoqAudioPlaybackConfig();
        config.isDefaultSpeaker = false;
        assertEquals(0, engine.startAudioPlayer(config));
        idle();
        // With the earpiece as the default route, starting reports the single route 2.
        assertEquals(Arrays.asList(2), routes);
        assertEquals(0, engine.stopAudioPlayer());
    }

    @Test
    public void routingReportsHeadsetCallsAndFocus() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(0, engine.startAudioPlayer(new AoqClientEngine.AoqAudioPlaybackConfig()));
        idle();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        idle();
        // Starting with the default config reports 4, then the headset-plug broadcast with state 1
        // and a microphone reports 1.
        assertEquals(Arrays.asList(4, 1), routes);

        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Ringing and then idle are reported as interrupted true, then false.
        assertEquals(Arrays.asList(true, false), interrupts);

        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Takes the focus listener from the last focus request the engine made and calls it
        // directly. The test expects the AUDIOFOCUS_LOSS value to be passed on unchanged.
        shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Arrays.asList(AudioManager.AUDIOFOCUS_LOSS), focusChanges);
        assertEquals(0, engine.stopAudioPlayer());
    }
}
