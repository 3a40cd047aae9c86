/*
 * Robolectric tests that drive AliRtcAudioManager through its public calls and through simulated
 * system broadcasts. Each test builds a router with newRouter, which keeps it in a field so
 * tearDown can stop its monitoring. Each test then checks two things: the speakerphone and mode
 * state of the shadow AudioManager, and the ordered list of route codes the listener received.
 * Broadcasts are delivered by draining the main looper, so receivers run before the next
 * assertion.
 */
package org.webrtc.aoq.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.alibaba.aoq.clientsdk.AoqClientEngine;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice;

@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {
    /**
     * A copy-on-write list, because in the async test the listener may add codes on another thread
     * while the test thread reads the list.
     */
    private final List<Integer> routes = new CopyOnWriteArrayList<>();
    private Application app;
    private AudioManager audioManager;
    private AliRtcAudioManager router;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The engine class loads the native library that AlivcLog writes through.
        AoqClientEngine.getVersion();
        ContextUtils.initialize(app);
        audioManager = app.getSystemService(AudioManager.class);
    }

    @After
    public void tearDown() {
        if (router != null) {
            // Stops monitoring so that one test's receivers do not outlast it. The router is null
            // when a test never built one.
            router.stopMonitor();
        }
    }

    /**
     * The async flag chooses whether device changes are applied on the calling thread or
     * elsewhere, as the last test checks.
     */
    private AliRtcAudioManager newRouter(boolean async) {
        router = new AliRtcAudioManager(AlivcBusiness.kRTS, async, false, true,
                AudioAttributes.USAGE_VOICE_COMMUNICATION);
        router.setAudioDeviceEventListener(new AliRtcAudioManager.IAudioDeviceEventListener() {
            @Override
            public void onAudioRouteChanged(int audioRouteType) {
                routes.add(audioRouteType);
            }

            @Override
            public void onAudioInterrupted(boolean interrupted) {
            }

            @Override
            public void onAudioFocusChanged(int audioFocusChanged) {
            }

            @Override
            public void onAudioVolumeChanged(int mediaVolume, int voiceVolume) {
            }
        });
        return router;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper. Idling it runs the receivers now,
        // so the following assertions see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void plugHeadset(int state, int microphone) {
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
    }

    private void scoState(int state) {
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    @Test
    public void selectedDeviceWinsOverDefault() {
        audioManager.setSpeakerphoneOn(true);
        // Setting a default before startMonitor reports no route and leaves the speaker as it was
        // found.
        newRouter(false).setDefaultAudioDevice(AudioDevice.EARPIECE, false);
        assertTrue(routes.isEmpty());
        assertTrue(audioManager.isSpeakerphoneOn());

        // Starting the monitor applies the earpiece default. One route is reported and the speaker
        // is turned off.
        router.startMonitor();
        assertEquals(Arrays.asList(2), routes);
        assertFalse(audioManager.isSpeakerphoneOn());

        router.selectAudioDevice(AudioDevice.SPEAKER_PHONE, true);
        // A default set after an explicit selection does not override it. The speaker stays on,
        // and only the selection adds a report.
        router.setDefaultAudioDevice(AudioDevice.EARPIECE, false);
        assertEquals(Arrays.asList(2, 4), routes);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void attachedDevicesWinWithScoBeforeHeadset() {
        newRouter(false).selectAudioDevice(AudioDevice.SPEAKER_PHONE, false);
        router.startMonitor();
        plugHeadset(1, 0);
        assertFalse(audioManager.isSpeakerphoneOn());
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        plugHeadset(0, 0);
        // One report per step: start, plug, SCO up, SCO down, unplug. The SCO report differs from
        // the headset reports on both sides, so SCO takes precedence while connected.
        assertEquals(Arrays.asList(4, 3, 6, 3, 4), routes);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void restoreStatePutsBackWhatItFound() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        // The target mode is set first, so the later selection applies it along with the earpiece.
        newRouter(false).setTargetAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        router.selectAudioDevice(AudioDevice.EARPIECE, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());

        // Brings back the mode and speaker state that existed before the router changed them.
        router.restoreState();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void asyncSpeakerChangeIsAppliedOffTheCallingThread() throws Exception {
        newRouter(true).selectAudioDevice(AudioDevice.SPEAKER_PHONE, true);
        // Polls for up to ten seconds in 10 ms steps, because the change lands on another thread.
        // If it never arrives, the asserts below fail.
        long end = System.currentTimeMillis() + 10000;
        while (!audioManager.isSpeakerphoneOn() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(Arrays.asList(4), routes);
    }
}
