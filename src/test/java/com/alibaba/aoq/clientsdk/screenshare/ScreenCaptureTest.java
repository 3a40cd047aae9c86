/*
 * Runs screen capture end to end through the client engine under Robolectric, with the host's
 * pieces replaced by proxies. The foreground service is bound to one built instance. The display
 * manager binder is wrapped so that it records each virtual display's surface. Consent data
 * carries a projection token whose proxy records its calls and keeps the stop callback. Each test
 * starts capture in one of three ways: through the assistant's consent request, with a granted
 * intent in the config, or as external capture. It then waits for state callbacks while idling the
 * main looper, and checks frames, the display, the service and both stop paths.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureState;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqTrackType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrame;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoFrameData;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoObserverConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoPixelFormat;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoSource;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.aoq.SurfaceTextureHelperTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A 1080x2400 screen, so the capture is capped to 864x1920. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener may add to this from any thread. expectState takes one state at a time from it.
     */
    private final BlockingQueue<AoqScreenCaptureState> states = new LinkedBlockingQueue<>();
    /**
     * The screen frame observer fills this, and the tests read it with a 10 s timeout.
     */
    private final BlockingQueue<AoqVideoFrameData> screenFrames = new LinkedBlockingQueue<>();
    private AoqClientEngine engine;
    private AoqScreenShareForegroundService service;

    // The host's side of a projection: what the projection token was asked, and the display server.
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    /**
     * The proxy sets this on whichever thread calls start, and the test reads it later, so it is
     * volatile.
     */
    private volatile IMediaProjectionCallback projectionCallback;
    /**
     * The display proxy may add to this off the test thread.
     */
    private final List<Surface> displaySurfaces = new CopyOnWriteArrayList<>();
    /**
     * Kept so that tearDown can put the real binder back into DisplayManagerGlobal.
     */
    private IDisplayManager realDisplayManager;

    @Before
    public void setUp() {
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onScreenCaptureStateChanged(AoqScreenCaptureState state) {
                states.add(state);
            }
        });
        // The foreground service, bound through the host.
        service = Robolectric.buildService(AoqScreenShareForegroundService.class).create().get();
        // Binding to this component hands back the built service's binder, so the engine's
        // bindService reaches the same instance whose shadow the first test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AoqScreenShareForegroundService.class), service.onBind(new Intent()));
        // The display server keeps the surface a virtual display renders into; frames are drawn there.
        Object global = DisplayManagerGlobal.getInstance();
        realDisplayManager = ReflectionHelpers.getField(global, "mDm");
        // Only createVirtualDisplay with a VirtualDisplayConfig argument is observed, and every
        // call, that one included, is forwarded to the real display manager.
        ReflectionHelpers.setField(global, "mDm", Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                new Class<?>[]{IDisplayManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createVirtualDisplay") && args[0] instanceof VirtualDisplayConfig) {
                        displaySurfaces.add(((VirtualDisplayConfig) args[0]).getSurface());
                    }
                    try {
                        return method.invoke(realDisplayManager, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause gives the caller the real method's exception rather
                        // than the reflective wrapper.
                        throw e.getCause();
                    }
                }));
        // What EGL14's native class init sets on a device; Robolectric leaves it null.
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT",
                ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L)));
    }

    @After
    public void tearDown() {
        // Destroys the engine made by the static createEngine in setUp, before the display binder
        // is restored.
        AoqClientEngine.destroy();
        ReflectionHelpers.setField(DisplayManagerGlobal.getInstance(), "mDm", realDisplayManager);
    }

    /** The data the system's consent screen returns: it carries the projection token. */
    private Intent grantedConsent() {
        // The binder has the proxy attached as its local interface, so asking the binder for
        // IMediaProjection gets the proxy itself.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    switch (method.getName()) {
                        case "start":
                            // Keeping the callback lets a test call onStop itself, as the system
                            // would when it ends the projection.
                            projectionCallback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "asBinder":
                            return token;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        default:
                            // Any other method answers false, 0 or null by its return type, and
                            // its name is still recorded.
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The token goes under the platform's EXTRA_MEDIA_PROJECTION key, where the projection
        // manager looks for it in the result data.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private void expectState(AoqScreenCaptureStateCode code, int reason) throws InterruptedException {
        // Each round idles the main looper so posted callbacks run, then waits 10 ms for a state.
        // It takes only one state, so back-to-back calls also check the order.
        long deadline = System.currentTimeMillis() + 10_000;
        AoqScreenCaptureState state = null;
        while (state == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            state = states.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no screen capture state within 10 s", state);
        assertEquals(code, state.state);
        assertEquals(reason, state.reason);
    }

    private Display captureDisplay() {
        for (Display display : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            // Finds the display by its name. It returns null once none exists, which the stop
            // check relies on.
            if ("AoqScreenShare".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    /** Builds the launched assistant, which has its consent request out then. */
    private Activity launchedAssistant() {
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(AoqScreenCaptureAssistantActivity.class.getName(), launched.getComponent().getClassName());
        // An activity launched from the application context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is checked.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(AoqScreenCaptureAssistantActivity.class, launched).setup().get();
    }

    @Test
    public void consentedCaptureRunsInTheForegroundUntilStopped() throws Exception {
        // A refused consent fails the capture before any service is bound.
        assertEquals(0, engine.startScreenCapture(new AoqScreenCaptureConfig()));
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarting, 0);
        // A second start before the first ends returns 2 and reports no new state.
        assertEquals(2, engine.startScreenCapture(new AoqScreenCaptureConfig()));
        ShadowActivity refused = shadowOf(launchedAssistant());
        // Answers the assistant's request for a result with RESULT_CANCELED and no data, as a
        // refused consent screen does.
        refused.receiveResult(refused.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureFail, 310);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        assertEquals(0, engine.startScreenCapture(new AoqScreenCaptureConfig()));
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarting, 0);
        Activity assistant = launchedAssistant();
        ShadowActivity.IntentForResult request = shadowOf(assistant).getNextStartedActivityForResult();
        shadowOf(assistant).receiveResult(request.intent, Activity.RESULT_OK, grantedConsent());
        // The assistant finishes as soon as it has the granted result.
        assertTrue(assistant.isFinishing());
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarted, 0);

        ShadowService shadowService = shadowOf(service);
        assertNotNull(shadowService.getLastForegroundNotification());
        assertFalse(shadowService.isForegroundStopped());
        Display display = captureDisplay();
        assertNotNull(display);
        Point size = new Point();
        display.getRealSize(size);
        // With w360dp-h800dp at xxhdpi (3x), the screen is 1080x2400. Scaling both sides by 0.8
        // gives 864x1920.
        assertEquals(new Point(864, 1920), size);

        assertEquals(0, engine.stopScreenCapture());
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopping, 0);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopped, 0);
        // An app-initiated stop asks the token to stop, removes the display, stops the foreground
        // and unbinds the service's one connection.
        assertTrue(projectionCalls.contains("stop"));
        assertNull(captureDisplay());
        assertTrue(shadowService.isForegroundStopped());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Captured frames of the screen track go to screenFrames. */
    private void observeScreenFrames() {
        engine.setVideoFrameObserver(new AoqClientListener.AoqVideoFrameListener() {
            @Override
            public boolean onCapturedVideoFrame(AoqTrackType trackType, AoqVideoFrameData frame) {
                if (trackType == AoqTrackType.AoqTrackTypeScreen) {
                    screenFrames.add(frame);
                }
                return false;
            }
        });
        AoqVideoObserverConfig observed = new AoqVideoObserverConfig();
        observed.trackType = AoqTrackType.AoqTrackTypeScreen;
        // Turns on callbacks for captured frames of the screen track only.
        engine.enableVideoFrameObserver(true, AoqVideoSource.AoqVideoSourceCaptured, observed);
    }

    @Test
    public void projectionFramesReachTheStandInUntilTheSystemStopsIt() throws Exception {
        observeScreenFrames();
        AoqScreenCaptureConfig config = new AoqScreenCaptureConfig();
        config.mediaProjectionIntent = grantedConsent();
        assertEquals(0, engine.startScreenCapture(config));
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarting, 0);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarted, 0);

        // The system draws the screen into the virtual display's surface.
        SurfaceTexture drawnInto = ((ShadowSurface) Shadow.extract(displaySurfaces.get(0))).getSurfaceTexture();
        SurfaceTextureHelperTest.produceFrame(drawnInto);
        AoqVideoFrameData frame = screenFrames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        // The frame arrives as an OES texture at the display's 864x1920 size, not the screen's
        // 1080x2400.
        assertEquals(AoqVideoPixelFormat.AoqVideoPixelFormatTextureOES, frame.format);
        assertEquals(864, frame.width);
        assertEquals(1920, frame.height);

        // Calling the kept callback ends the projection the way the system does.
        projectionCallback.onStop();
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopping, 0);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopped, 0);
        // Unlike stopScreenCapture, a stop that comes from the system never asks the token to
        // stop.
        assertFalse(projectionCalls.contains("stop"));
        // Once capture has stopped, pushing a screen frame returns 211.
        assertEquals(211, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeScreen, i420Frame()));
    }

    private static AoqVideoFrame i420Frame() {
        AoqVideoFrame frame = new AoqVideoFrame();
        frame.format = AoqVideoPixelFormat.AoqVideoPixelFormatI420;
        frame.width = 16;
        frame.height = 16;
        // I420 at 16x16 has 256 luma bytes and two 8x8 chroma planes of 64 bytes each, 384 in all,
        // which is 16*16*3/2.
        frame.data = new byte[16 * 16 * 3 / 2];
        for (int i = 0; i < frame.data.length; i++) {
            // Each byte holds its own index, so a reordered or truncated copy fails the array
            // check.
            frame.data[i] = (byte) i;
        }
        return frame;
    }

    @Test
    public void externalCaptureTakesPushedFramesWhileStarted() throws Exception {
        observeScreenFrames();
        AoqScreenCaptureConfig config = new AoqScreenCaptureConfig();
        config.isExternal = true;
        assertEquals(0, engine.startScreenCapture(config));
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarting, 0);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStarted, 0);
        // External capture launches no consent assistant.
        assertNull(shadowOf(app).getNextStartedActivity());
        AoqVideoFrame pushed = i420Frame();
        assertEquals(0, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeScreen, pushed));
        AoqVideoFrameData frame = screenFrames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(AoqVideoPixelFormat.AoqVideoPixelFormatI420, frame.format);
        assertEquals(16, frame.width);
        assertEquals(16, frame.height);
        // Copying through a duplicate reads remaining() bytes without moving the observed buffer's
        // position.
        byte[] bytes = new byte[frame.data.remaining()];
        frame.data.duplicate().get(bytes);
        assertArrayEquals(pushed.data, bytes);

        assertEquals(0, engine.stopScreenCapture());
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopping, 0);
        expectState(AoqScreenCaptureStateCode.AoqScreenCaptureStopped, 0);
        // After the stop, pushing returns 211 here too.
        assertEquals(211, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeScreen, i420Frame()));
    }
}
