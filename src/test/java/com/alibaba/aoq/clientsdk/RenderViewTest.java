/*
 * Binds Android views to the engine's tracks and checks, through the engine's log file, which
 * surface events reach it. Each test creates an engine, sends the log to a fresh temporary folder
 * and lays out a FrameLayout in an activity, so added views get a real size. Surface events are
 * driven by hand, through a SurfaceView's fake holder or through the listener that binding
 * installs on a TextureView. The assertions search all the log text for exact lines, so the
 * wording of the engine's log lines is part of what is tested.
 */
package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqTrackType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.webrtc.aoq.utils.AlivcLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Render views through setLocalView/setRemoteView; the engine's side is seen in its log. */
@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {
    /**
     * A new folder for each test, so the log holds only that test's lines.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File logDir;
    private AoqClientEngine engine;
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        engine = AoqClientEngine.createEngine(RuntimeEnvironment.getApplication(),
                new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
        logDir = tmp.newFolder("log");
        // The bindings below write their lines into this folder, and log() reads them back from
        // it.
        assertEquals(0, AlivcLog.setLogDirPath(logDir.getPath()));
        // setup() takes the activity through create, start and resume, so its content view is laid
        // out once the main looper runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        AlivcLog.destroy();
    }

    /**
     * Idling the main looper runs the pending layout; the width check proves the view has its size
     * before binding, because an already available TextureView logs that size when it is bound.
     */
    private <T extends View> T addView(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
        assertEquals(width, view.getWidth());
        return view;
    }

    private static AoqVideoCanvas canvas(View view) {
        AoqVideoCanvas canvas = new AoqVideoCanvas();
        canvas.view = view;
        return canvas;
    }

    /**
     * Joins every file in the folder, in no fixed order; the checks use contains, so the order
     * does not matter.
     */
    private String log() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File f : logDir.listFiles()) {
            text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static void fireCreatedChangedDestroyed(FakeSurfaceHolder holder, int width, int height) {
        // Iterates over a copy, so a callback that adds or removes holder callbacks while being
        // called cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Created and destroyed are called on the callbacks directly, and the size change goes
        // through emitSurfaceChanged.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Test
    public void surfaceViewEventsReachEngine() throws Exception {
        SurfaceView view = addView(new SurfaceView(root.getContext()), 320, 240);
        // The log names the video track as track 1.
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(view)));

        fireCreatedChangedDestroyed(shadowOf(view).getFakeSurfaceHolder(), view.getWidth(), view.getHeight());

        String log = log();
        assertTrue(log, log.contains("local view of track 1: surface created"));
        assertTrue(log, log.contains("local view of track 1: surface changed, no surface, 320x240"));
        // Destroyed is logged with no surface and 0x0, whatever size the view had.
        assertTrue(log, log.contains("local view of track 1: surface destroyed, no surface, 0x0"));
    }

    @Test
    public void textureViewEventsReachEngine() throws Exception {
        TextureView view = addView(new TextureView(root.getContext()), 200, 100);
        // The log names the screen track as track 3.
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeScreen, canvas(view)));

        // This is the listener that the binding installed on the view; calling it directly plays
        // the part of the framework.
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(1);
        // Availability is logged as both created and a change to the view's 200x100; the later
        // resize is logged as a second change to 100x50.
        listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        listener.onSurfaceTextureSizeChanged(texture, 100, 50);
        listener.onSurfaceTextureDestroyed(texture);

        String log = log();
        assertTrue(log, log.contains("local view of track 3: surface created, has surface"));
        assertTrue(log, log.contains("local view of track 3: surface changed, has surface, 200x100"));
        assertTrue(log, log.contains("local view of track 3: surface changed, has surface, 100x50"));
        assertTrue(log, log.contains("local view of track 3: surface destroyed, no surface, 0x0"));
    }

    @Test
    public void availableTextureViewGivesItsSurfaceWhenBound() throws Exception {
        TextureView view = addView(new TextureView(root.getContext()), 720, 1280);
        // The texture is attached before binding, so the view is already available when it is
        // bound.
        view.setSurfaceTexture(new SurfaceTexture(1));
        assertTrue(view.isAvailable());
        // Binding an available view reports created and changed right away with its 720x1280 size,
        // without any listener call.
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(view)));

        String log = log();
        assertTrue(log, log.contains("local view of track 1: surface created, has surface"));
        assertTrue(log, log.contains("local view of track 1: surface changed, has surface, 720x1280"));
    }

    @Test
    public void bindingRules() throws Exception {
        // A plain View offers no surface, so binding it is refused.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECParamInvalid.getValue(),
                engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(new View(root.getContext()))));

        SurfaceView view = addView(new SurfaceView(root.getContext()), 160, 120);
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(view)));
        // The same view on a second track is taken from the first: only the new binding hears it.
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeVideo, canvas(view)));
        // Only one callback remains on the holder, because moving the view to the remote binding
        // removed the local binding's callback.
        assertEquals(1, holder.getCallbacks().size());
        assertTrue(log().contains("local view unbound from track 1"));
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 160, 120);
        assertTrue(log().contains("remote view of track 1: surface changed, no surface, 160x120"));
        // The size change is logged only for the remote binding.
        assertTrue(!log().contains("local view of track 1: surface changed"));

        // A remote view on the screen track is refused with UnSupport.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECUnSupport.getValue(),
                engine.setRemoteView(AoqTrackType.AoqTrackTypeScreen, canvas(view)));

        // A null canvas unbinds: the view's events no longer reach the engine.
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeVideo, null));
        assertTrue(log().contains("remote view unbound from track 1"));
        // Unbinding removed the last callback from the holder.
        assertEquals(0, holder.getCallbacks().size());
    }
}
