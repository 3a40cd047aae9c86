package com.alibaba.aoq.clientsdk.screenshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.aoq.clientsdk.AoqClientEngine;

import org.webrtc.aoq.SurfaceTextureHelper;

/**
 * 屏幕采集控制：{@link MediaProjection} + {@link VirtualDisplay} 写入由
 * {@link SurfaceTextureHelper} 包装的 OES 纹理，帧回调推给 {@link FrameSink}
 */
@SuppressLint("NewApi")
final class AoqScreenShareControl {
    /**
     * Capture size is capped to 1920 on the long side and 1080 on the short side, then rounded
     * down to a multiple of 4.
     */
    private static final String TAG = "AoqScreenCtrl";
    private static final int MAX_LONG_SIDE = 1920;
    private static final int MAX_SHORT_SIDE = 1080;
    private static final int SIZE_ALIGNMENT = 4;
    /**
     * Non-fatal frame errors in a row allowed before capture is stopped; any accepted frame resets
     * the count.
     */
    private static final int MAX_CONSECUTIVE_FRAME_FAILURES = 3;

    interface FrameSink {
        void push(int textureId,
                  int width,
                  int height,
                  @NonNull float[] transformMatrix,
                  @NonNull EGLContext eglContext,
                  boolean eglChanged,
                  long timestampMs);
    }

    interface StopSink {
        void stopped(int code, @NonNull String reason);
    }

    interface DiagnosticSink {
        void report(@NonNull String stage, @NonNull String detail);
    }

    private final Context appContext;
    private final FrameSink sink;
    private final StopSink stopSink;
    private final DiagnosticSink diagnosticSink;

    /**
     * Last stage entered, so a thrown setup error can be reported against the step that failed.
     */
    private String stage = "initialization";
    private int consecutiveFrameFailures;
    private volatile boolean projectionStopped;
    private boolean firstFrameReported;
    @Nullable
    private MediaProjectionManager projectionManager;
    @Nullable
    private MediaProjection mediaProjection;
    @Nullable
    private VirtualDisplay virtualDisplay;
    @Nullable
    private Surface inputSurface;
    @Nullable
    private SurfaceTextureHelper textureHelper;

    private volatile int width;
    private volatile int height;
    private int screenDensity;
    private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    private volatile boolean stopping;
    @Nullable
    private EGLContext lastEglContext;
    @Nullable
    private BroadcastReceiver orientationReceiver;

    AoqScreenShareControl(@NonNull Context appContext,
                          @NonNull FrameSink sink,
                          @NonNull StopSink stopSink,
                          @NonNull DiagnosticSink diagnosticSink) {
        this.appContext = appContext;
        this.sink = sink;
        this.stopSink = stopSink;
        this.diagnosticSink = diagnosticSink;
    }

    String initializationStage() {
        return stage;
    }

    /**
     * Must run before initProjection: it fixes the capture size and creates the texture helper
     * whose handler and surface that method uses. Failures throw rather than return an error code.
     */
    int onCreate() {
        stage = "projection_service";
        projectionManager = (MediaProjectionManager) appContext.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            throw new IllegalStateException("service unavailable");
        }
        stage = "display_metrics";
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            throw new IllegalStateException("WindowManager unavailable");
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        lastOrientation = appContext.getResources().getConfiguration().orientation;
        boolean landscape = lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        // 横屏：宽应 > 高；竖屏反之。与当前方向不符时交换宽高
        if ((landscape && sw < sh) || (!landscape && sw > sh)) {
            int tmp = sw;
            sw = sh;
            sh = tmp;
        }
        screenDensity = dm.densityDpi;
        int[] capped = capToMax(sw, sh);
        width = align(capped[0]);
        height = align(capped[1]);

        stage = "texture_helper_create";
        textureHelper = SurfaceTextureHelper.create("AoqScreenCap", null);
        if (textureHelper == null) {
            throw new IllegalStateException("SurfaceTextureHelper returned null");
        }
        stage = "orientation_listener_register";
        registerOrientationReceiver();
        return 0;
    }

    /**
     * A denied permission returns the auth-failed code without throwing; any later failure throws
     * with stage left at the failing step.
     */
    int initProjection(int resultCode, @NonNull Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue();
        }

        stage = "projection_create";
        if (projectionManager == null) {
            throw new IllegalStateException("manager unavailable");
        }
        mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
        if (mediaProjection == null) {
            throw new IllegalStateException("getMediaProjection returned null");
        }
        stage = "projection_callback_register";
        // Callbacks arrive on the texture helper's thread, the same thread that delivers frames.
        mediaProjection.registerCallback(projectionCallback, textureHelper.getHandler());

        stage = "texture_listener_start";
        textureHelper.startListening(this::onTextureFrame);
        stage = "surface_create";
        // The buffer size must match the virtual display size, or frames are scaled into the wrong
        // dimensions.
        textureHelper.getSurfaceTexture().setDefaultBufferSize(width, height);
        inputSurface = new Surface(textureHelper.getSurfaceTexture());

        stage = "virtual_display_create";
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "AoqScreenShare",
                width, height, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                inputSurface, null, textureHelper.getHandler());
        if (virtualDisplay == null) {
            throw new IllegalStateException("createVirtualDisplay returned null");
        }
        diagnosticSink.report("capture_ready", "width=" + width + " height=" + height);
        return 0;
    }

    interface CleanupDiagnostics {
        void error(@NonNull String stage, @NonNull RuntimeException error);
    }

    /**
     * Runs one cleanup step without letting its exception escape. Critical steps get a second try;
     * each failure is reported with its attempt number, e.g. "x.attempt1", "x.attempt2". Returns
     * false only if every attempt threw.
     */
    static boolean runCleanup(@NonNull CleanupDiagnostics diagnostics,
                              @NonNull String stage,
                              boolean critical,
                              @NonNull Runnable action) {
        int attempts = critical ? 2 : 1;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                action.run();
                return true;
            } catch (RuntimeException error) {
                diagnostics.error(stage + ".attempt" + attempt, error);
            }
        }
        return false;
    }

    /**
     * Tears down in reverse of setup: stop frame delivery first, then the projection, then the
     * display, surface and helper. Each step is isolated so one failure never skips the rest. The
     * result reflects only whether the projection stop succeeded.
     */
    boolean dispose() {
        // Set first so frames and resize tasks already queued on the helper thread return early.
        stopping = true;
        CleanupDiagnostics diagnostics = (stage, error) -> diagnosticSink.report(
                stage, Log.getStackTraceString(error));
        if (orientationReceiver != null) {
            runCleanup(diagnostics, "cleanup.orientation_receiver", false,
                    () -> appContext.unregisterReceiver(orientationReceiver));
            orientationReceiver = null;
        }
        // Held locally because textureHelper is cleared only at the end, after the display that
        // renders into it is released.
        SurfaceTextureHelper helper = textureHelper;
        if (helper != null) {
            runCleanup(diagnostics, "cleanup.texture_listener", false, helper::stopListening);
        }
        boolean stopped = true;
        if (mediaProjection != null) {
            MediaProjection projection = mediaProjection;
            runCleanup(diagnostics, "cleanup.projection_callback", false,
                    () -> projection.unregisterCallback(projectionCallback));
            // If the system already stopped the projection, calling stop again is skipped and the
            // result stays true.
            if (!projectionStopped) {
                stopped = runCleanup(diagnostics, "cleanup.projection_stop", true, projection::stop);
            }
            mediaProjection = null;
        }
        if (virtualDisplay != null) {
            runCleanup(diagnostics, "cleanup.virtual_display", false, virtualDisplay::release);
            virtualDisplay = null;
        }
        if (inputSurface != null) {
            runCleanup(diagnostics, "cleanup.surface", false, inputSurface::release);
            inputSurface = null;
        }
        if (helper != null) {
            runCleanup(diagnostics, "cleanup.texture_helper", false, helper::dispose);
            textureHelper = null;
        }
        lastEglContext = null;
        diagnosticSink.report("cleanup_complete", "captureStopped=" + stopped);
        return stopped;
    }

    private void onTextureFrame(int oesTextureId,
                                @NonNull float[] matrix,
                                long timestampNs) {
        try {
            // Frames that arrive during or after teardown are dropped, but the finally block still
            // returns the texture.
            if (stopping) {
                return;
            }
            EGLContext eglContext = EGL14.eglGetCurrentContext();
            if (eglContext == null || EGL14.EGL_NO_CONTEXT.equals(eglContext)) {
                throw new IllegalStateException("screen texture has no current EGL context");
            }
            // Consumers use this flag to rebuild anything tied to the previous EGL context; the
            // first frame always reports a change.
            boolean eglChanged = lastEglContext == null
                    || !lastEglContext.equals(eglContext);
            lastEglContext = eglContext;
            // Nanoseconds to milliseconds, e.g. 1_500_000_000 ns gives 1500 ms.
            long tsMs = timestampNs / 1_000_000L;
            sink.push(oesTextureId, width, height, matrix, eglContext, eglChanged, tsMs);
            if (!firstFrameReported) {
                firstFrameReported = true;
                diagnosticSink.report("first_frame", "width=" + width + " height="
                        + height + " format=TextureOES textureId=" + oesTextureId);
            }
            if (consecutiveFrameFailures > 0) {
                consecutiveFrameFailures = 0;
                diagnosticSink.report("frame_recovered", "next valid frame accepted");
            }
        } catch (RuntimeException error) {
            if (stopping) {
                return;
            }
            // A lost context is fatal at once; otherwise only the third failure in a row is fatal.
            boolean contextLost = EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT);
            boolean fatal = contextLost
                    || ++consecutiveFrameFailures >= MAX_CONSECUTIVE_FRAME_FAILURES;
            String detail = "contextLost=" + contextLost + " exception="
                    + Log.getStackTraceString(error);
            if (fatal) {
                // Set before notifying so later frames and the finally block do not report the
                // stop a second time.
                stopping = true;
                stopSink.stopped(AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(),
                        "stage=frame_processing " + detail);
            } else {
                diagnosticSink.report("frame_retry", detail);
            }
        } finally {
            // The frame must always be returned, or the helper delivers no further frames. A
            // return failure stops capture unless capture is already stopping.
            try {
                if (textureHelper != null) {
                    textureHelper.returnTextureFrame();
                }
            } catch (RuntimeException error) {
                if (!stopping) {
                    stopping = true;
                    stopSink.stopped(AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(),
                            "stage=texture_return exception="
                                    + Log.getStackTraceString(error));
                } else {
                    diagnosticSink.report("cleanup.texture_return",
                            Log.getStackTraceString(error));
                }
            }
        }
    }

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Recorded so dispose does not try to stop a projection the system already ended.
            // Reported with code 0 as a normal stop.
            projectionStopped = true;
            stopping = true;
            Log.i(TAG, "MediaProjection onStop");
            stopSink.stopped(0, "system_projection_stop");
        }
    };

    private void registerOrientationReceiver() {
        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    return;
                }
                int newOri = context.getResources().getConfiguration().orientation;
                // Configuration changes that leave the orientation as it is, such as locale or
                // font changes, cause no resize.
                if (newOri == lastOrientation) {
                    return;
                }
                lastOrientation = newOri;
                // 自定义翻转：宽高互换同时 setDefaultBufferSize + resize
                if (textureHelper != null) {
                    // Posted to the helper thread so the size swap and resize are serialised with
                    // frame delivery, which reads width and height.
                    textureHelper.getHandler().post(() -> {
                        if (stopping) {
                            return;
                        }
                        int tmp = width;
                        width = height;
                        height = tmp;
                        try {
                            if (virtualDisplay != null) {
                                textureHelper.getSurfaceTexture().setDefaultBufferSize(
                                        width, height);
                                virtualDisplay.resize(width, height, screenDensity);
                            }
                        } catch (RuntimeException error) {
                            stopping = true;
                            Log.e(TAG, "resize failed", error);
                            stopSink.stopped(AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(),
                                    "stage=resize exception=" + Log.getStackTraceString(error));
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+：以 RECEIVER_NOT_EXPORTED 注册
            appContext.registerReceiver(orientationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(orientationReceiver, filter);
        }
    }

    private static int align(int v) {
        // Rounds down to a multiple of 4 and never returns below 4, e.g. 1083 gives 1080 and 2
        // gives 4.
        return Math.max(SIZE_ALIGNMENT, v & ~(SIZE_ALIGNMENT - 1));
    }

    /**
     * Scales by whichever limit is tighter, keeping the aspect ratio. For example, 2400x1080 gives
     * a scale of 0.8 and a size of 1920x864. The float result is truncated.
     */
    private static int[] capToMax(int w, int h) {
        int longSide = Math.max(w, h);
        int shortSide = Math.min(w, h);
        // 长边与短边都在上限内才保持原尺寸，否则按比例缩放
        if (longSide <= MAX_LONG_SIDE && shortSide <= MAX_SHORT_SIDE) {
            return new int[]{w, h};
        }
        float scale = Math.min(MAX_LONG_SIDE / (float) longSide,
                MAX_SHORT_SIDE / (float) shortSide);
        return new int[]{(int) (w * scale), (int) (h * scale)};
    }
}
