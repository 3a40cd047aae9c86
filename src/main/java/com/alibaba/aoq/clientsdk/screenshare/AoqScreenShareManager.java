/*
 * Drives screen capture for the client engine. Public start, stop and close calls run
 * synchronously on a dedicated control thread, and system, service and native callbacks are posted
 * to that same thread, so they are handled one at a time. Each capture attempt gets a session
 * generation, and results tied to a generation are ignored once the session no longer accepts it.
 * Internal capture goes through a foreground service and a projection control, with authorization
 * taken from a supplied intent or requested through an assistant activity. External capture is
 * marked started at once, and session states are mapped to engine codes and delivered on the main
 * thread.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqErrorCode.AoqECScreen;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqErrorCode.AoqECStateInvalid;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureFail;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarted;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarting;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopped;
import static com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureConfig;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqScreenCaptureStateCode;
import com.alibaba.aoq.clientsdk.AoqClientEngineImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.webrtc.aoq.utils.AlivcLog;

/** Owns one lifecycle generation at a time; the serial thread orders requests and callbacks. */
public final class AoqScreenShareManager {

    private final HandlerThread controlThread = new HandlerThread("AoqScreenControl");
    private final Handler controlHandler;
    /**
     * State notifications reach the engine on the main thread, never on the control thread.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final AoqClientEngineImpl engineImpl;
    private final AoqScreenCaptureSession session;
    /**
     * Volatile because it is read on caller threads and the main thread but written on the control
     * thread.
     */
    private volatile boolean closed;
    /**
     * Created only after the foreground service reports ready, and cleared in releaseCapture.
     */
    @Nullable private AoqScreenShareControl control;
    @Nullable private AoqScreenCaptureConfig currentConfig;
    private String captureMode = "internal";
    /**
     * Base time for the elapsedMs value in every diagnostic record of the current capture.
     */
    private long captureStartedAt;

    public AoqScreenShareManager(Context context, AoqClientEngineImpl engineImpl) {
        // The thread must run before getLooper, or the handler would have no looper.
        controlThread.start();
        controlHandler = new Handler(controlThread.getLooper());
        this.appContext = context;
        this.engineImpl = engineImpl;
        // The session calls back here to submit native input start and stop, to release capture
        // resources and to publish state.
        session = new AoqScreenCaptureSession(new AoqScreenCaptureSession.Delegate() {

            @Override
            public int startInput() {
                // A runtime exception from the engine becomes AoqECScreenStartFailed, so the
                // session always receives a code instead of an exception.
                try {
                    int rc = engineImpl.startScreenCaptureInput();
                    record("native_start_submit", rc, "input start submission result");
                    return rc;
                } catch (RuntimeException ex) {
                    record("native_start_submit", AoqECScreenStartFailed.getValue(), Log.getStackTraceString(ex));
                    return AoqECScreenStartFailed.getValue();
                }
            }

            @Override
            public int stopInput() {
                // Stop failures map to the generic AoqECScreen code rather than the start failure
                // code.
                try {
                    int rc = engineImpl.stopScreenCaptureInput();
                    record("native_stop_submit", rc, "input stop submission result");
                    return rc;
                } catch (RuntimeException ex) {
                    record("native_stop_submit", AoqECScreen.getValue(), Log.getStackTraceString(ex));
                    return AoqECScreen.getValue();
                }
            }

            @Override
            public int releaseCapture() {
                // Stays 0 unless disposing the control returns false or throws; a failed service
                // stop is only logged and never changes the result.
                int rc = 0;
                AoqScreenShareLifecycleBridge.unbind(AoqScreenShareManager.this);
                if (control != null) {
                    try {
                        if (!control.dispose()) rc = AoqECScreen.getValue();
                    } catch (RuntimeException ex) {
                        record("cleanup_unconfirmed", AoqECScreen.getValue(), Log.getStackTraceString(ex));
                        rc = AoqECScreen.getValue();
                    }
                    // Cleared even when dispose failed, so a later start never reuses a stale
                    // control.
                    control = null;
                }
                AoqScreenShareForegroundService.stop(appContext, (stage, ex) -> record(stage, 0, Log.getStackTraceString(ex)));
                currentConfig = null;
                return rc;
            }

            @Override
            public void onState(AoqScreenCaptureSession.State state, int code) {
                // Any session state other than the four listed is reported as
                // AoqScreenCaptureFail.
                AoqScreenCaptureStateCode appState;
                switch (state) {
                    case STARTING:
                        appState = AoqScreenCaptureStarting;
                        break;
                    case STARTED:
                        appState = AoqScreenCaptureStarted;
                        break;
                    case STOPPING:
                        appState = AoqScreenCaptureStopping;
                        break;
                    case STOPPED:
                        appState = AoqScreenCaptureStopped;
                        break;
                    default:
                        appState = AoqScreenCaptureFail;
                        break;
                }
                record("state." + state.name(), code, "state=" + appState.getValue());
                callbackHandler.post(() -> {
                    // Checked again at delivery, so states queued before close are dropped if
                    // close wins the race.
                    if (!closed) engineImpl.onScreenCaptureState(appState, code);
                });
            }
        });
    }

    public int start(@NonNull AoqScreenCaptureConfig config) {
        if (closed) {
            return AoqECStateInvalid.getValue();
        }
        // The intent is copied with new Intent, so later caller edits to the intent do not reach
        // this capture; the notification factory reference is shared.
        AoqScreenCaptureConfig copy = new AoqScreenCaptureConfig();
        copy.isExternal = config.isExternal;
        copy.mediaProjectionIntent = config.mediaProjectionIntent == null ? null : new Intent(config.mediaProjectionIntent);
        copy.notificationFactory = config.notificationFactory;
        return onControl(() -> {
            // Checked again on the control thread because close may run between the first check
            // and this task.
            if (closed) return AoqECStateInvalid.getValue();
            // A second start while a capture is active is rejected instead of replacing it.
            if (session.isActive()) return AoqECStateInvalid.getValue();
            currentConfig = copy;
            captureMode = copy.isExternal ? "external_raw" : "internal";
            captureStartedAt = SystemClock.elapsedRealtime();
            session.start();
            long generation = session.generation();
            // If the session stops accepting the new generation right after start, nothing is
            // launched and 0 is still returned.
            if (!session.accepts(generation)) {
                return 0;
            }
            if (copy.isExternal) {
                session.started(generation);
            } else {
                // Bound here and unbound in releaseCapture.
                AoqScreenShareLifecycleBridge.bind(this);
                try {
                    if (copy.mediaProjectionIntent != null) {
                        startProjection(generation, Activity.RESULT_OK, copy.mediaProjectionIntent);
                    } else {
                        record("authorization_request", 0, "request system authorization");
                        // The authorization result returns through onActivityResult or
                        // onAuthorizationFailure with this generation.
                        AoqScreenCaptureAssistantActivity.launch(appContext, generation);
                    }
                } catch (RuntimeException ex) {
                    // A throw while starting projection or launching the activity ends this
                    // generation with AoqECScreenStartFailed.
                    fail(generation, AoqECScreenStartFailed.getValue(), Log.getStackTraceString(ex));
                }
            }
            // 0 only means the request was accepted; the real outcome arrives through onState.
            return 0;
        });
    }

    public void stop() {
        if (closed) {
            return;
        }
        onControl(() -> {
            // Ends whatever generation is current with code 0; with no capture running, the
            // session decides what that means.
            session.finish(session.generation(), 0);
            return 0;
        });
    }

    public void close() {
        onControl(() -> {
            // Set on the control thread, so tasks queued earlier still see the manager open.
            closed = true;
            session.finish(session.generation(), 0);
            return 0;
        });
        // After quitting, posting fails, so a later onControl call returns AoqECStateInvalid
        // instead of blocking.
        controlThread.quitSafely();
    }

    public void onScreenCaptureInputResult(boolean isStart, int code) {
        if (closed) {
            return;
        }
        controlHandler.post(() -> {
            // A completion arriving with no active session is dropped without logging.
            if (closed || !session.isActive()) return;
            record(isStart ? "native_start_complete" : "native_stop_complete", code, "input operation completed");
            session.inputResult(isStart, code);
        });
    }

    void onAuthorizationFailure(long generation, String stage) {
        // Posted so it is ordered with other control work; fail ignores it if the generation is
        // stale.
        controlHandler.post(() -> fail(generation, AoqECScreenStartFailed.getValue(), stage));
    }

    void onActivityResult(long generation, int resultCode, @Nullable Intent data) {
        controlHandler.post(() -> handleActivityResult(generation, resultCode, data));
    }

    private void handleActivityResult(long generation, int resultCode, @Nullable Intent data) {
        if (!session.accepts(generation)) return;
        // A cancelled or denied request gives a code other than RESULT_OK or no data, and either
        // ends the capture with AoqECScreenAuthFailed.
        if (resultCode != Activity.RESULT_OK || data == null) {
            fail(generation, AoqECScreenAuthFailed.getValue(),
                    "stage=authorization_result result=" + resultCode + " hasData=" + (data != null));
            return;
        }
        startProjection(generation, resultCode, data);
    }

    /**
     * Starts the foreground service, then on its ready callback builds the projection control and
     * runs onCreate and initProjection; a service failure ends the capture with AoqECScreen once
     * started, or AoqECScreenStartFailed before that.
     */
    private void startProjection(long generation, int resultCode, Intent data) {
        record("service_start", 0, "bind foreground service");
        // Captured now so the control's diagnostics keep this generation's mode and start time
        // even if a later start changes the fields.
        String localCaptureMode = captureMode;
        long localCaptureStartedAt = captureStartedAt;
        AoqScreenShareForegroundService.start(appContext, currentConfig.notificationFactory, () -> controlHandler.post(() -> {
            // The service may report ready after stop or a new start; a stale generation is
            // skipped here.
            if (!session.accepts(generation)) return;
            // The control gets three callbacks: frame textures go straight to the engine, end of
            // projection is posted back to the control thread, and diagnostics are recorded.
            control = new AoqScreenShareControl(appContext,
                    (textureId, width, height, matrix, eglContext, eglChanged, timestamp) -> engineImpl.pushScreenCaptureFrameTexture(
                            textureId, width, height, matrix, eglContext, eglChanged, timestamp),
                    (code, reason) -> controlHandler.post(() -> {
                        // Code 0 means the system ended projection normally; it finishes without
                        // an error code and is logged only while the generation is still current.
                        if (code == 0) {
                            if (session.accepts(generation)) record("system_stop", 0, reason);
                            session.finish(generation, 0);
                        } else {
                            fail(generation, code, reason);
                        }
                    }),
                    (stage, detail) -> record(generation, localCaptureMode, localCaptureStartedAt, stage, 0, detail));
            try {
                int code = control.onCreate();
                // initProjection runs only if onCreate returned 0, so the first nonzero code is
                // the one reported.
                if (code == 0) code = control.initProjection(resultCode, data);
                if (code == 0) session.started(generation);
                else fail(generation, code, "stage=projection_authorization result=" + code);
            } catch (RuntimeException ex) {
                // Asks the control how far initialization got, so the failure log names the step
                // that threw.
                String stage = control.initializationStage();
                fail(generation, AoqECScreenStartFailed.getValue(),
                        "stage=" + stage + " exception=" + Log.getStackTraceString(ex));
            }
        }), reason -> controlHandler.post(() -> fail(generation, (session.isStarted() ? AoqECScreen : AoqECScreenStartFailed).getValue(), reason)));
    }

    private void fail(long generation, int code, String detail) {
        // Stale generations are ignored, so a late failure cannot end a newer capture.
        if (!session.accepts(generation)) return;
        record("failure", code, "phase=" + (session.isStarted() ? "running" : "starting") + " " + detail);
        session.finish(generation, code);
    }

    private void record(String stage, int code, String detail) {
        // Uses the current session generation, mode and start time.
        record(session.generation(), captureMode, captureStartedAt, stage, code, detail);
    }

    private void record(long generation, String mode, long startedAt, String stage,
                        int code, String detail) {
        // Clamped so the elapsed time is never negative.
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
        // Null detail becomes empty; longer detail is cut to 4096 characters, so a 5000-character
        // stack trace keeps only its first 4096.
        String boundedDetail = detail == null ? "" : detail.substring(0, Math.min(detail.length(), 4096));
        AlivcLog.i("AoqScreenShareMgr", "capture=" + generation + " mode=" + mode + " stage=" + stage
                + " code=" + code + " elapsedMs=" + elapsed + " " + boundedDetail);
        engineImpl.reportScreenCaptureDiagnostic(generation, mode, stage, code, boundedDetail, elapsed);
    }

    /**
     * Runs the action on the control thread and blocks the caller until it returns its code.
     */
    private int onControl(Callable<Integer> action) {
        final FutureTask<Integer> task = new FutureTask<>(action);
        // Already on the control thread, the task runs inline, because posting and waiting would
        // deadlock.
        if (Looper.myLooper() == controlHandler.getLooper()) {
            task.run();
        } else if (!controlHandler.post(task)) {
            return AoqECStateInvalid.getValue();
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return task.get();
                } catch (InterruptedException ex) {
                    // Interrupts do not stop the wait; the flag is restored in finally once the
                    // result is ready.
                    interrupted = true;
                } catch (ExecutionException ex) {
                    // An exception thrown by the action is rethrown to the caller wrapped in
                    // IllegalStateException.
                    throw new IllegalStateException(ex.getCause());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
