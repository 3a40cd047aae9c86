/*
 * Checks that the engine's audio encoder and decoder setters accept a default config and a
 * two-channel PCM config with 0. They refuse a video codec type with 3, and a three-channel or
 * zero-sample-rate Opus config with 1.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqAudioCodecConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqEncoderType;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecConfigTest {
    @After
    public void tearDown() {
        // destroy is static, so the engine made in the test is released here even when an
        // assertion fails partway through.
        AoqClientEngine.destroy();
    }

    @Test
    public void validConfigsAreKeptAndInvalidOnesRefused() {
        AoqClientEngine engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
        AoqAudioCodecConfig config = new AoqAudioCodecConfig();
        assertEquals(0, engine.setAudioEncoderConfig(config));
        config.codecType = AoqEncoderType.AoqEncoderTypeAudioPCM;
        config.channel = 2;
        assertEquals(0, engine.setAudioDecoderConfig(config));

        // The same config object is reused from here on, so each step changes only the fields it
        // sets and keeps the rest.
        config.codecType = AoqEncoderType.AoqEncoderTypeVideoH264;
        assertEquals(3, engine.setAudioEncoderConfig(config));
        assertEquals(3, engine.setAudioDecoderConfig(config));
        config.codecType = AoqEncoderType.AoqEncoderTypeAudioOpus;
        config.channel = 3;
        assertEquals(1, engine.setAudioEncoderConfig(config));
        // channel goes back to 1 first, so the refusal that follows comes from the zero sample
        // rate alone.
        config.channel = 1;
        config.sampleRate = 0;
        assertEquals(1, engine.setAudioDecoderConfig(config));
    }
}
