/*
 * One Robolectric test that WebRtcAudioEffects turns the echo canceller and noise suppressor on
 * only once the platform reports them. ShadowAudioEffect is used to add the effects.
 */
package org.webrtc.aoq.voiceengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.AudioEffect;

import com.alibaba.aoq.clientsdk.AoqClientEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {
    @Test
    public void effectsAreTakenOnlyWhenThePlatformHasThem() {
        // The engine class loads the native library that AlivcLog writes through.
        AoqClientEngine.getVersion();
        WebRtcAudioEffects effects = WebRtcAudioEffects.create();
        // With no effects registered, enabling either one fails, while disabling the echo
        // canceller succeeds.
        assertFalse(effects.setAEC(true));
        assertFalse(effects.setNS(true));
        assertTrue(effects.setAEC(false));

        // Descriptors of the AEC and NS types are what make the availability checks below return
        // true.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "aa1b2c3d-0000-0000-0000-000000000001", AudioEffect.EFFECT_INSERT, "aec", "host"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                "aa1b2c3d-0000-0000-0000-000000000002", AudioEffect.EFFECT_INSERT, "ns", "host"));
        assertTrue(WebRtcAudioEffects.canUseAcousticEchoCanceler());
        assertTrue(WebRtcAudioEffects.canUseNoiseSuppressor());
        assertTrue(effects.setAEC(true));
        assertTrue(effects.setNS(true));
        // After enable, turning the echo canceller off still succeeds, and release comes last.
        effects.enable(1);
        assertTrue(effects.setAEC(false));
        effects.release();
    }
}
