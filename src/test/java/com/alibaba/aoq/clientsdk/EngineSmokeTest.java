package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineSmokeTest {
    @Test
    public void createAndDestroy() {
        Context ctx = RuntimeEnvironment.getApplication();
        AoqClientEngine engine = AoqClientEngine.createEngine(ctx, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
        assertEquals("1.0.0-stub", AoqClientEngine.getVersion());
        assertEquals(0, AoqClientEngine.destroy());
    }
}
