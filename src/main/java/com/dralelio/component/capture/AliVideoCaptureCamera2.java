/*
 * Captures camera frames through the Camera2 API and hands them to listeners either as NV21 byte
 * arrays or as OES texture frames. init stores the parameters, the camera manager and one handler
 * thread; start opens the device, DeviceStateCallback builds a record-template request and a
 * single-output session, and SessionStateCallback starts the repeating request and reports
 * started. An open serial, raised by each open and each closeCamera, lets every device and session
 * callback drop events that belong to an older open. The zoom, torch, focus, exposure and face
 * setters edit one shared request builder under the object lock and resend the repeating request,
 * so they reach the camera only between onOpened and closeCamera. destroy closes the camera and
 * quits the thread, after which startInner returns -1 until init runs again.
 */
package com.dralelio.component.capture;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.aoq.RendererCommon;
import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.PermissionUtil;

/**
 * Camera2 capture: CameraManager opens the camera for the id, one CameraCaptureSession repeats a
 * preview request into an ImageReader (NV21 frames) or, in surface mode, into a SurfaceTexture
 * (texture frames). Camera callbacks run on the capture's own handler thread.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AliVideoCaptureCamera2 extends AliVideoCapture {

    private static final String TAG = "AliVideoCaptureCamera2";

    /**
     * Rotations in degrees, compared both with the display rotation in adjustPoint and with
     * mDataOrientation to decide whether texture sizes swap.
     */
    private static final int SCREEN_LANDSCAPE_LEFT = 90;
    private static final int SCREEN_LANDSCAPE_RIGHT = 270;
    private static final long FACE_FOCUS_HOLD_MS = 5000;

    /**
     * Created in init from the context; while it is null startInner refuses to open.
     */
    private CameraManager mCameraManager;
    private HandlerThread mCameraThread;
    /**
     * Handler on mCameraThread; every device, session, capture, ImageReader and own SurfaceTexture
     * callback is posted here, and null means init has not run or destroy has run.
     */
    private Handler mCameraHandler;

    /**
     * Requested, then chosen, size, fps, camera id and display rotation; prepareOutput overwrites
     * width, height and fps with values the device lists.
     */
    private VideoParam mParam;
    /**
     * Characteristics of the camera last started; most getters return a default while it is null,
     * that is before the first start.
     */
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Builder of the repeating request, shared by all setters; it is non-null only between
     * onOpened and closeCamera, so setters use it as the sign of an open camera.
     */
    private CaptureRequest.Builder mRequestBuilder;
    /**
     * Byte path output; prepareOutput sets either this or mOutputSurface, never both, and onOpened
     * targets whichever exists.
     */
    private ImageReader mImageReader;
    private Surface mOutputSurface;
    /**
     * Either the helper's texture or one created here on mSurfaceTextureId; closeCamera releases
     * only the latter.
     */
    private SurfaceTexture mSurfaceTexture;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * Null when the device lists no ranges or fps is negative, in which case the template's AE
     * target range stays in the request.
     */
    private Range<Integer> mFpsRange;
    // Raised on every open and close, so callbacks of an older open are ignored.
    private int mOpenSerial = 0;
    /**
     * True from openCamera until the session is configured or the camera closes; with
     * mPreviewRunning it makes a second startInner a no-op while a start is in flight.
     */
    private boolean mOpening = false;

    private boolean mPreviewRunning = false;
    /**
     * Pause only makes the frame listeners drop frames; the camera keeps running.
     */
    private boolean mPause = false;
    private boolean mSurfaceCbMode = false;
    /**
     * -1 means start gave no texture; with no helper either, prepareOutput falls back to the
     * ImageReader path even in surface mode.
     */
    private int mSurfaceTextureId = -1;
    /**
     * When positive it replaces the computed rotation reported with every frame.
     */
    private int mCustomRotation = 0;
    /**
     * Rotation in degrees of byte frames, set by updateDataOrientation.
     */
    private int mDataOrientation = 0;
    private boolean mFrontFacing = false;
    private boolean mMirror = false;
    /**
     * When set, continuous focus is not used and focus is triggered from sensor changes instead.
     */
    private boolean mSensorFocus = false;
    private boolean mFlashOn = false;
    private boolean mAutoFocus = false;
    private boolean mAutoFocusFaceMode = false;
    private long mLastFaceFocusTime = 0;
    /**
     * Zoom and exposure are kept here so that applySettings can write them into each new request.
     */
    private float mZoom = 1.0f;
    private int mExposure = 0;
    /**
     * Set when the camera is taken away; onCameraAvailable reopens only while it is set.
     */
    private boolean mCameraDisConnected = false;
    private boolean mFirstFrameCaptured = false;
    /**
     * Offset in microseconds from System.nanoTime to the wall clock, computed at the first byte
     * frame so that frame timestamps are wall-clock microseconds.
     */
    private long mTimeDelta = 0;

    /**
     * Set from any thread without the lock; each callback copies the field into a local once
     * before using it.
     */
    private AliVideoCapture.VideoSourceListener mVideoSourceListener = null;
    private AliVideoCapture.VideoSourceTextureListener mVideoSourceTextureListener = null;
    private AliVideoCapture.VideoSourceEventListener mVideoSourceEventListener = null;

    public AliVideoCaptureCamera2(Context context) {
        super(context);
    }

    /**
     * Creates the camera manager and, only once, a handler thread; a later call keeps the thread
     * but replaces mParam and resets the zoom to 1. Nothing is opened here and the result is
     * always 0.
     */
    @Override
    public int init(int cameraId, int width, int height, int fps, int orientation, int customRotation, boolean surfaceCBMode, boolean isSetFocusBySensor, Context context, SurfaceTextureHelper surfaceTextureHelper, int streamUsage) {
        super.init(cameraId, width, height, fps, orientation, customRotation, surfaceCBMode, isSetFocusBySensor, context, surfaceTextureHelper, streamUsage);
        synchronized (this) {
            if (mContext != null) {
                mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            }
            mParam = new VideoParam(width, height, fps, cameraId, orientation);
            mSurfaceCbMode = surfaceCBMode;
            mCustomRotation = customRotation;
            mSensorFocus = isSetFocusBySensor;
            mZoom = 1.0f;
            // The helper is kept only in surface mode; otherwise frames come through the
            // ImageReader.
            if (surfaceTextureHelper != null && surfaceCBMode) {
                mSurfaceTextureHelper = surfaceTextureHelper;
            }
            // The thread survives stop and start; only destroy quits it.
            if (mCameraThread == null) {
                mCameraThread = new HandlerThread("AliCamera2");
                mCameraThread.start();
                mCameraHandler = new Handler(mCameraThread.getLooper());
            }
        }
        AlivcLog.i(TAG, "init source: " + cameraId + ", width: " + width + ", height:" + height +
                ", fps:" + fps + ", rotation:" + orientation + ", customRotation: " + customRotation +
                ", surfaceMode:" + surfaceCBMode + ", mSensorFocus:" + isSetFocusBySensor);
        return 0;
    }

    /**
     * Closes the camera and the helper under the lock, then quits the thread outside it with a one
     * second join; a camera callback waiting on the lock would otherwise keep the join from
     * finishing. No stopped event is reported here.
     */
    @Override
    public void destroy() {
        super.destroy();
        AlivcLog.i(TAG, "destroy");
        HandlerThread thread;
        synchronized (this) {
            closeCamera();
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.stopListening();
                mSurfaceTextureHelper = null;
            }
            thread = mCameraThread;
            mCameraThread = null;
            mCameraHandler = null;
            mCharacteristics = null;
        }
        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Read only in the texture path, and only for front camera frames.
     */
    @Override
    void setMirror(boolean mirrorMode) {
        mMirror = mirrorMode;
        AlivcLog.i(TAG, "set mirror:" + mirrorMode);
    }

    /**
     * Requires init first, since mParam is null before it.
     */
    @Override
    synchronized int getCameraId() {
        return mParam.getCameraId();
    }

    /**
     * Toggles between ids 0 and 1; a running or opening capture is stopped, which reports stopped,
     * and reopened with the new id, while an idle one only records the id for the next start.
     */
    @Override
    public int switchCamera() {
        AlivcLog.i(TAG, "switchCamera");
        boolean restart;
        synchronized (this) {
            // Sampled under the lock and released before stopInner, which takes the lock itself
            // and calls the listener outside it.
            restart = mPreviewRunning || mOpening;
        }
        if (restart) {
            stopInner();
        }
        synchronized (this) {
            // Any id other than 0 becomes 0, so id 2 switches to 0, not to 1.
            mParam.setCameraId(mParam.getCameraId() == 0 ? 1 : 0);
            AlivcLog.i(TAG, "switch camera to " + (mParam.getCameraId() == 0 ? "back" : "front"));
        }
        if (restart) {
            return startInner();
        }
        return 0;
    }

    /**
     * Recomputes the data orientation at once when characteristics are known; otherwise
     * prepareOutput does it at the next start.
     */
    @Override
    public synchronized int setOrientation(int orientation) {
        AlivcLog.i(TAG, "orientation: " + orientation);
        if (mParam.getRotation() != orientation) {
            mParam.setRotation(orientation);
            if (mCharacteristics != null) {
                updateDataOrientation();
            }
        }
        return 0;
    }

    /**
     * Clearing the texture id means a later start without an id uses the helper or the
     * ImageReader.
     */
    @Override
    public int stop() {
        AlivcLog.i(TAG, "stop");
        stopInner();
        synchronized (this) {
            mSurfaceTextureId = -1;
            // A stopped capture is not reopened when the lost camera comes back.
            mCameraDisConnected = false;
        }
        return 0;
    }

    /**
     * A negative texture id keeps the one given before, unless stop has cleared it.
     */
    @Override
    public int start(int textureId) {
        AlivcLog.i(TAG, "start");
        synchronized (this) {
            if (mSurfaceCbMode && textureId >= 0) {
                mSurfaceTextureId = textureId;
            }
            // Lets the first-frame log line fire again for this start.
            mFirstFrameCaptured = false;
        }
        return startInner();
    }

    /**
     * Opens the camera; the session is created in onOpened and started is reported once the
     * repeating request runs. Returns -1 when the open could not even be asked for.
     */
    private int startInner() {
        int errorCode;
        String errorMsg;
        synchronized (this) {
            // A start while running or opening is accepted without effect.
            if (mPreviewRunning || mOpening) {
                return 0;
            }
            if (mCameraManager == null || mCameraHandler == null) {
                AlivcLog.e(TAG, "start before init");
                return -1;
            }
            if (!PermissionUtil.hasPermission(mContext, Manifest.permission.CAMERA)) {
                errorCode = VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION.getEventCode();
                errorMsg = "camera permission denied";
            } else {
                String cameraId = String.valueOf(mParam.getCameraId());
                try {
                    // Read first because size, fps, orientation and every later setter depend on
                    // it.
                    mCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    prepareOutput();
                    // Set before the asynchronous open so a concurrent start in the meantime does
                    // nothing.
                    mOpening = true;
                    AlivcLog.i(TAG, "open camera " + cameraId);
                    // The callback carries the raised serial; a close before onOpened raises it
                    // again and the callback then closes the device it receives.
                    mCameraManager.openCamera(cameraId, new DeviceStateCallback(++mOpenSerial), mCameraHandler);
                    return 0;
                } catch (SecurityException e) {
                    errorCode = VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION.getEventCode();
                    errorMsg = "camera permission denied: " + e.toString();
                } catch (Exception e) {
                    errorCode = VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode();
                    errorMsg = "camera open failed: " + e.toString();
                }
                // Releases whatever prepareOutput made and raises the serial, so no half-built
                // state stays.
                closeCamera();
            }
        }
        // The error goes out after the lock is released so a listener can call back into this
        // object.
        AlivcLog.e(TAG, "startInner " + errorMsg);
        reportError(errorCode, errorMsg);
        return -1;
    }

    /** Closes the camera and reports stopped, as Camera1's stopInner does. */
    private void stopInner() {
        synchronized (this) {
            closeCamera();
        }
        AliVideoCapture.VideoSourceEventListener listener = mVideoSourceEventListener;
        if (listener != null) {
            listener.onVideoSourceStoped();
        }
    }

    /**
     * Called with the lock held; tears down session, device, builder, reader and output surface
     * and raises the serial, so each pending callback of this open is ignored.
     */
    private void closeCamera() {
        mOpenSerial++;
        mOpening = false;
        mPreviewRunning = false;
        if (mCaptureSession != null) {
            // A failure closing the session is only logged so the device below is still closed.
            try {
                mCaptureSession.close();
            } catch (Exception e) {
                AlivcLog.w(TAG, "close session " + e.toString());
            }
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        mRequestBuilder = null;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // The helper itself is kept for the next start; only its listening stops.
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.stopListening();
        }
        if (mOutputSurface != null) {
            mOutputSurface.release();
            mOutputSurface = null;
        }
        // A texture taken from the helper belongs to the helper and is left unreleased here.
        if (mSurfaceTexture != null && mSurfaceTextureHelper == null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
    }

    /** Picks size and frame rate for the asked ones and makes the surface the camera draws to. */
    private void prepareOutput() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Texture output needs surface mode plus a texture id from start or a helper; surface mode
        // with neither falls back to the ImageReader.
        boolean textureOutput = mSurfaceCbMode && (mSurfaceTextureId >= 0 || mSurfaceTextureHelper != null);
        Size[] sizes = null;
        if (map != null) {
            // Sizes are read for the output kind actually used, since the SurfaceTexture and YUV
            // lists can differ.
            sizes = textureOutput ? map.getOutputSizes(SurfaceTexture.class) : map.getOutputSizes(ImageFormat.YUV_420_888);
        }
        // With no listed sizes the requested width and height are kept as they are.
        if (sizes != null && sizes.length > 0) {
            Size size = chooseSize(sizes, mParam.getWidth(), mParam.getHeight());
            mParam.setWidth(size.getWidth());
            mParam.setHeight(size.getHeight());
        }
        mFpsRange = chooseFpsRange();
        updateDataOrientation();
        AlivcLog.i(TAG, "set preview width:" + mParam.getWidth() + " height:" + mParam.getHeight()
                + " fps:" + mParam.getFps() + " range:" + mFpsRange + " dataOrientation:" + mDataOrientation);

        if (textureOutput) {
            // The helper is stopped and started again with this capture's listener, so its frames
            // reach mOnTextureFrameAvailableListener.
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.stopListening();
                mSurfaceTexture = mSurfaceTextureHelper.getSurfaceTexture();
                mSurfaceTextureHelper.startListening(mOnTextureFrameAvailableListener);
            } else {
                // A texture on the id passed to start; its frames are announced on the camera
                // thread.
                mSurfaceTexture = new SurfaceTexture(mSurfaceTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener, mCameraHandler);
            }
            // The buffer gets the chosen size so the frames match the width and height reported
            // with them.
            mSurfaceTexture.setDefaultBufferSize(mParam.getWidth(), mParam.getHeight());
            mOutputSurface = new Surface(mSurfaceTexture);
        } else {
            // Holds up to 3 images; onImageAvailable takes only the latest and closes it each
            // time, so the queue keeps draining.
            mImageReader = ImageReader.newInstance(mParam.getWidth(), mParam.getHeight(), ImageFormat.YUV_420_888, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mCameraHandler);
        }
    }

    /**
     * The same choice as Camera1: exact size, then the swapped size, then the smallest size that
     * covers the request in either orientation, then the first listed size.
     */
    private static Size chooseSize(Size[] sizes, int reqWidth, int reqHeight) {
        // Normalises the request to landscape, e.g. 720x1280 becomes width 1280 and height 720.
        int width = Math.max(reqWidth, reqHeight);
        int height = Math.min(reqWidth, reqHeight);
        Size normal = null;
        Size rotated = null;
        Size close = null;
        long closeArea = 0;
        // Among exact matches the last listed wins; among covering sizes the first with the
        // smallest area wins.
        for (Size s : sizes) {
            if (s.getWidth() == width && s.getHeight() == height) {
                normal = s;
            }
            if (s.getWidth() == height && s.getHeight() == width) {
                rotated = s;
            }
            // E.g. request 1280x720 with sizes 1920x1080, 1280x960 and 640x480: no exact match,
            // 1280x960 (area 1228800) covers and is smaller than 1920x1080, so it is chosen.
            if ((s.getWidth() >= width && s.getHeight() >= height) || (s.getWidth() >= height && s.getHeight() >= width)) {
                long area = (long) s.getWidth() * s.getHeight();
                if (close == null || area < closeArea) {
                    close = s;
                    closeArea = area;
                }
            }
        }
        if (normal != null) {
            return normal;
        }
        if (rotated != null) {
            return rotated;
        }
        // If no size covers the request, the first listed size is used whatever it is.
        return close != null ? close : sizes[0];
    }

    /**
     * The range whose two ends lie nearest to the asked fps in sum; the kept fps is clamped into
     * it. A negative fps keeps the device's default.
     */
    private Range<Integer> chooseFpsRange() {
        Range<Integer>[] ranges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        int fps = mParam.getFps();
        if (fps < 0 || ranges == null || ranges.length == 0) {
            return null;
        }
        Range<Integer> best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Range<Integer> r : ranges) {
            // E.g. fps 30 with ranges [15,30], [30,30] and [7,60] gives distances 15, 0 and 53, so
            // [30,30] wins; on a tie the earlier range stays.
            int distance = Math.abs(r.getLower() - fps) + Math.abs(r.getUpper() - fps);
            if (distance < bestDistance) {
                best = r;
                bestDistance = distance;
            }
        }
        // E.g. fps 25 against ranges [15,30] and [30,30] has distances 15 and 10, so [30,30] is
        // chosen and the kept fps becomes 30.
        mParam.setFps(best.clamp(fps));
        return best;
    }

    /**
     * Derives the rotation of byte frames and the facing from the sensor orientation, the lens
     * facing and the display rotation in mParam.
     */
    private void updateDataOrientation() {
        Integer sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = sensor == null ? 0 : sensor;
        int rotation = mParam.getRotation();
        // Without a LENS_FACING value, id 1 counts as front.
        mFrontFacing = facing != null ? facing == CameraMetadata.LENS_FACING_FRONT : mParam.getCameraId() == 1;
        if (mFrontFacing) {
            // Front: e.g. sensor 270 with rotation 90 gives (270+90)%360 = 0; in surface mode the
            // result is negated, so 90 would become 270.
            mDataOrientation = (sensorOrientation + rotation) % 360;
            if (mSurfaceCbMode) {
                mDataOrientation = (360 - mDataOrientation) % 360;
            }
        } else {
            // Back: e.g. sensor 90 with rotation 0 gives 90, with rotation 270 gives
            // (90-270+360)%360 = 180.
            mDataOrientation = (sensorOrientation - rotation + 360) % 360;
        }
        // For rotations 0 or 180 a result of 0 becomes 270 (front) or 90 (back); for other
        // rotations any result but 0 or 180 becomes 0.
        if (mEmulatorCaptureAdapt) {
            if (rotation == 0 || rotation == 180) {
                if (mDataOrientation == 0) {
                    mDataOrientation = mFrontFacing ? 270 : 90;
                }
            } else if (mDataOrientation != 0 && mDataOrientation != 180) {
                mDataOrientation = 0;
            }
        }
    }

    /**
     * Device callbacks of one open, tagged with the serial it was created with; each handler
     * compares it with mOpenSerial under the lock and closes the device when a newer open or a
     * close has come since.
     */
    private class DeviceStateCallback extends CameraDevice.StateCallback {
        private final int mSerial;

        DeviceStateCallback(int serial) {
            mSerial = serial;
        }

        @Override
        public void onOpened(CameraDevice camera) {
            int errorCode = 0;
            String errorMsg = null;
            synchronized (AliVideoCaptureCamera2.this) {
                if (mSerial != mOpenSerial) {
                    camera.close();
                    return;
                }
                AlivcLog.i(TAG, "camera opened " + camera.getId());
                // Stored before anything can fail so that closeCamera in the catch closes this
                // device too.
                mCameraDevice = camera;
                try {
                    mRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    Surface target = mImageReader != null ? mImageReader.getSurface() : mOutputSurface;
                    mRequestBuilder.addTarget(target);
                    // Kept settings go into the builder before the session exists, so the first
                    // repeating request already carries them.
                    applySettings();
                    // Session callbacks carry the same serial, so a close between here and
                    // onConfigured makes onConfigured close the session.
                    camera.createCaptureSession(Arrays.asList(target), new SessionStateCallback(mSerial), mCameraHandler);
                } catch (Exception e) {
                    errorCode = VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode();
                    errorMsg = "create capture session failed: " + e.toString();
                    closeCamera();
                }
            }
            if (errorMsg != null) {
                AlivcLog.e(TAG, errorMsg);
                reportError(errorCode, errorMsg);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (AliVideoCaptureCamera2.this) {
                if (mSerial != mOpenSerial) {
                    camera.close();
                    return;
                }
                // Marked so that onCameraAvailable reopens when the camera is free again;
                // closeCamera leaves the flag as it is.
                mCameraDisConnected = true;
                closeCamera();
            }
            String message = "camera " + camera.getId() + " disconnected, maybe used by another business or app";
            AlivcLog.w(TAG, message);
            reportError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode(), message);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            boolean paused;
            synchronized (AliVideoCaptureCamera2.this) {
                if (mSerial != mOpenSerial) {
                    camera.close();
                    return;
                }
                closeCamera();
                paused = mIsActivityPaused;
                // Only the two in-use errors mark the camera for reopening when it becomes
                // available.
                if (error == ERROR_CAMERA_IN_USE || error == ERROR_MAX_CAMERAS_IN_USE) {
                    mCameraDisConnected = true;
                }
            }
            String msg = "CameraDevice.StateCallback onError cameraId: " + camera.getId() + " error:" + error;
            AlivcLog.e(TAG, msg);
            // A camera taken by someone else, or an error while the activity is paused, is an
            // interruption; a camera disabled by policy is a permission failure.
            if (error == ERROR_CAMERA_IN_USE || error == ERROR_MAX_CAMERAS_IN_USE || paused) {
                reportError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode(), msg);
            } else if (error == ERROR_CAMERA_DISABLED) {
                reportError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION.getEventCode(), msg);
            } else {
                reportError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode(), msg);
            }
        }
    }

    /**
     * Session callbacks; only the one matching the current serial installs its session and starts
     * the repeating request.
     */
    private class SessionStateCallback extends CameraCaptureSession.StateCallback {
        private final int mSerial;

        SessionStateCallback(int serial) {
            mSerial = serial;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            synchronized (AliVideoCaptureCamera2.this) {
                if (mSerial != mOpenSerial) {
                    session.close();
                    return;
                }
                mCaptureSession = session;
                // The start is complete: mOpening clears, and the running flag lets sensor focus
                // and a later switch act.
                mOpening = false;
                mPreviewRunning = true;
                // A successful reopen ends the lost state.
                mCameraDisConnected = false;
                // mCaptureSession must be set first, as updateRepeatingRequest returns early
                // without it.
                updateRepeatingRequest();
            }
            AlivcLog.i(TAG, "start preview over.");
            AliVideoCapture.VideoSourceEventListener listener = mVideoSourceEventListener;
            if (listener != null) {
                listener.onVideoSourceStarted();
            }
        }

        /**
         * A stale failure is ignored; a current one closes everything and reports an open failure.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            synchronized (AliVideoCaptureCamera2.this) {
                if (mSerial != mOpenSerial) {
                    return;
                }
                closeCamera();
            }
            String msg = "capture session configure failed";
            AlivcLog.e(TAG, msg);
            reportError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode(), msg);
        }
    }

    /**
     * Every caller invokes this after leaving the lock, so the listener may call back in.
     */
    private void reportError(int errorCode, String errorMsg) {
        AliVideoCapture.VideoSourceEventListener listener = mVideoSourceEventListener;
        if (listener != null) {
            listener.onVideoSourceError(errorCode, errorMsg);
        }
    }

    /** Writes the kept frame rate, zoom, focus, torch, exposure and face mode into the request. */
    private void applySettings() {
        if (mFpsRange != null) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRange);
        }
        // Auto control with auto exposure on; the compensation written below adjusts that auto
        // exposure.
        mRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        applyZoom();
        applyAutoFocus();
        applyTorch();
        mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposure);
        applyFaceDetectMode();
    }

    /**
     * Builds the request from the shared builder and replaces the repeating one; before
     * onConfigured it does nothing, and the builder's state is sent once the session starts.
     */
    private void updateRepeatingRequest() {
        if (mCaptureSession == null || mRequestBuilder == null) {
            return;
        }
        try {
            mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            AlivcLog.e(TAG, "setRepeatingRequest failed " + e.toString());
        }
    }

    /**
     * Runs for each completed frame on the camera thread; only face mode uses it, to turn the
     * first reported face into a focus area.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            if (!mAutoFocusFaceMode) {
                return;
            }
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces == null || faces.length == 0) {
                return;
            }
            synchronized (AliVideoCaptureCamera2.this) {
                // After enabling, mLastFaceFocusTime is 0, so the first face focuses at once; a
                // face 3000 ms later is ignored, one 6000 ms later is used.
                long now = System.currentTimeMillis();
                // A face focus is held for 5 s before the next face may move it.
                if (now > mLastFaceFocusTime && now - mLastFaceFocusTime < FACE_FOCUS_HOLD_MS) {
                    return;
                }
                AlivcLog.i(TAG, "face detected, focus on " + faces[0].getBounds());
                focusOn(faces[0].getBounds());
                mLastFaceFocusTime = now;
            }
        }
    };

    /**
     * Byte path: copies the latest image to NV21 under the lock, then calls the listener outside
     * it with a wall-clock timestamp in microseconds and the rotation.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Listener and parameters are copied before the lock; the call below uses these
            // copies.
            AliVideoCapture.VideoSourceListener listener = mVideoSourceListener;
            VideoParam param = mParam;
            byte[] nv21;
            int width;
            int height;
            // closeCamera() closes the reader under this lock, which invalidates its images: copy
            // under the same lock, and only from the reader that is still current.
            synchronized (AliVideoCaptureCamera2.this) {
                if (reader != mImageReader) {
                    return;
                }
                // Taking the latest image drops older queued ones, so a slow consumer gets the
                // newest frame.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                try {
                    // Paused or listener-less frames are still acquired and closed, so the reader
                    // never fills up.
                    if (listener == null || mPause || param == null) {
                        return;
                    }
                    if (0 == mTimeDelta) {
                        mTimeDelta = System.currentTimeMillis() * 1000 - System.nanoTime() / 1000;
                    }
                    width = image.getWidth();
                    height = image.getHeight();
                    if (!mFirstFrameCaptured) {
                        mFirstFrameCaptured = true;
                        AlivcLog.i(TAG, "first video frame captured w:" + width + " h:" + height + " f:nv21");
                    }
                    nv21 = toNV21(image);
                } finally {
                    image.close();
                }
            }
            // A positive custom rotation replaces the computed one; 0 or below uses
            // mDataOrientation.
            int rotation = mCustomRotation > 0 ? mCustomRotation : mDataOrientation;
            // nanoTime in microseconds plus mTimeDelta gives wall-clock microseconds.
            listener.onVideoFrame(nv21, System.nanoTime() / 1000 + mTimeDelta, param.getCameraId(), rotation,
                    width, height, ImageFormat.NV21);
        }
    };

    /** YUV_420_888 to NV21: the Y plane, then V and U interleaved, whatever the strides. */
    private static byte[] toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // 4:2:0 size, e.g. 640x480 gives 307200 Y bytes plus 153600 chroma bytes, 460800 in all.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            // Packed luma rows are bulk-copied; the row stride can still exceed the width, so each
            // row is positioned on its own.
            if (yPixelStride == 1) {
                y.position(row * yRowStride);
                y.get(out, pos, width);
                pos += width;
            } else {
                // Otherwise each luma byte is picked by its pixel stride.
                for (int col = 0; col < width; col++) {
                    out[pos++] = y.get(row * yRowStride + col * yPixelStride);
                }
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // The U plane's row and pixel strides are used to index V as well.
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // E.g. with row stride 640 and pixel stride 2, chroma sample at row 1, column 3
                // sits at offset 646.
                int offset = row * uvRowStride + col * uvPixelStride;
                // NV21 order: V before U in each pair.
                out[pos++] = v.get(offset);
                out[pos++] = u.get(offset);
            }
        }
        return out;
    }

    /**
     * Texture path without a helper: on the camera thread, passes each new frame with the texture
     * id, its matrix and its timestamp to the texture listener below.
     */
    private final SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Nothing is sent once stop has reset the id to -1.
            if (mSurfaceTextureId < 0) {
                return;
            }
            float[] transformMatrix = new float[16];
            surfaceTexture.getTransformMatrix(transformMatrix);
            mOnTextureFrameAvailableListener.onTextureFrameAvailable(mSurfaceTextureId, transformMatrix, surfaceTexture.getTimestamp());
        }
    };

    /**
     * Texture path: adjusts the matrix for the front camera, reports the frame with sizes matching
     * its orientation, and returns the frame to the helper even when it was dropped.
     */
    private final SurfaceTextureHelper.OnTextureFrameAvailableListener mOnTextureFrameAvailableListener = new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
        @Override
        public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
            AliVideoCapture.VideoSourceTextureListener listener = mVideoSourceTextureListener;
            VideoParam param = mParam;
            if (listener != null && param != null && !mPause) {
                // Front textures are flipped horizontally; mirror flips them back about the centre.
                if (mFrontFacing) {
                    transformMatrix = RendererCommon.multiplyMatrices(transformMatrix, RendererCommon.horizontalFlipMatrix());
                    if (mMirror) {
                        Matrix m = convertMatrixToAndroidGraphicsMatrix(transformMatrix);
                        m.preTranslate(0.5F, 0.5F);
                        m.preScale(-1.0F, 1.0F);
                        m.preTranslate(-0.5F, -0.5F);
                        transformMatrix = convertMatrixFromAndroidGraphicsMatrix(m);
                    }
                }
                int width = param.getWidth();
                int height = param.getHeight();
                // At 90 or 270 the texture is delivered already rotated, so the sizes swap.
                if (mDataOrientation == SCREEN_LANDSCAPE_LEFT || mDataOrientation == SCREEN_LANDSCAPE_RIGHT) {
                    width = param.getHeight();
                    height = param.getWidth();
                }
                // Texture frames carry no computed rotation; only a positive custom rotation is
                // passed on.
                int rotation = mCustomRotation > 0 ? mCustomRotation : 0;
                listener.onVideoFrame(oesTextureId, timestampNs, param.getCameraId(), rotation, width, height, ImageFormat.NV21, transformMatrix);
            }
            SurfaceTextureHelper helper = mSurfaceTextureHelper;
            if (helper != null) {
                // Returning the frame releases it back to the helper.
                helper.returnTextureFrame();
            }
        }
    };

    /**
     * Only sets the flag the frame listeners check; the camera keeps capturing and pauseImage is
     * not used.
     */
    @Override
    public void pause(boolean pauseImage) {
        AlivcLog.i(TAG, "pause");
        mPause = true;
    }

    /**
     * Clears the pause and calls startInner, which does nothing while the camera still runs and
     * reopens it if it was closed; a failed reopen leaves the capture paused.
     */
    @Override
    public void resume() {
        AlivcLog.i(TAG, "resume");
        if (!mPause) {
            return;
        }
        mPause = false;
        // A camera lost while paused is opened again.
        if (startInner() != 0) {
            mPause = true;
        }
    }

    /**
     * The flag is kept for the next open; with an open camera it is written and sent at once.
     */
    @Override
    synchronized int setTorch(boolean enable) {
        AlivcLog.i(TAG, "setTorch: " + enable);
        mFlashOn = enable;
        if (mRequestBuilder != null) {
            applyTorch();
            updateRepeatingRequest();
        }
        return 0;
    }

    /**
     * Without a flash unit the request's flash mode stays as the template sets it.
     */
    private void applyTorch() {
        if (isSupportFlash()) {
            mRequestBuilder.set(CaptureRequest.FLASH_MODE,
                    mFlashOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        }
    }

    /**
     * With sensor focus, enabling also fires one trigger at once, since continuous focus is not
     * used then.
     */
    @Override
    public synchronized int setAutoFocus(boolean enable) {
        AlivcLog.i(TAG, "setAutoFocus: " + enable);
        mAutoFocus = enable;
        if (mRequestBuilder != null) {
            applyAutoFocus();
            updateRepeatingRequest();
            if (enable && mSensorFocus) {
                triggerAutoFocus();
            }
        }
        return 0;
    }

    /** Continuous video focus when on, unless focus is triggered by sensor; AUTO otherwise. */
    private void applyAutoFocus() {
        // When neither mode is listed, the request's AF mode stays as it was.
        int[] modes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (mAutoFocus && !mSensorFocus && contains(modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        } else if (contains(modes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        }
    }

    /**
     * Sends one capture with the trigger started, then resets the builder to idle so later
     * repeating requests do not restart the scan every frame.
     */
    private void triggerAutoFocus() {
        if (mCaptureSession == null) {
            return;
        }
        try {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mRequestBuilder.build(), null, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            AlivcLog.e(TAG, "trigger auto focus failed " + e.toString());
        }
        // Reset even when the capture failed, so the start trigger never stays in the builder.
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Only continuous video focus counts as support; false before the first start.
     */
    @Override
    public synchronized boolean isSupportAutoFocus() {
        return mCharacteristics != null
                && contains(mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    /**
     * Before the first start getMaxZoom is -1, so this is false.
     */
    @Override
    public synchronized boolean isSupportZoom() {
        return getMaxZoom() > 1.0f;
    }

    @Override
    public synchronized boolean isSupportFlash() {
        return mCharacteristics != null
                && Boolean.TRUE.equals(mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    /**
     * Out-of-range values are ignored and 0 is still returned; before the first start both bounds
     * are -1, so only -1 is accepted and kept.
     */
    @Override
    public synchronized int setExposure(int exposure) {
        AlivcLog.i(TAG, "setExposure: " + exposure);
        if (exposure >= getMinExposure() && exposure <= getMaxExposure()) {
            mExposure = exposure;
            if (mRequestBuilder != null) {
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
                updateRepeatingRequest();
            }
        }
        return 0;
    }

    /** The compensation in the running request, or -1 when no camera is open. */
    @Override
    public synchronized int getCurrentExposure() {
        if (mRequestBuilder == null) {
            return -1;
        }
        Integer exposure = mRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        return exposure == null ? 0 : exposure;
    }

    /**
     * -1 when no camera has been started or the device lists no range; the same holds for the
     * maximum.
     */
    @Override
    public synchronized int getMinExposure() {
        Range<Integer> range = mCharacteristics == null ? null : mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? -1 : range.getLower();
    }

    @Override
    public synchronized int getMaxExposure() {
        Range<Integer> range = mCharacteristics == null ? null : mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? -1 : range.getUpper();
    }

    /**
     * Zoom is a centred crop of the active array. A zoom above the camera's maximum fails; one
     * asked before the camera runs is kept and applied when it starts.
     */
    @Override
    public synchronized int setZoom(float zoom) {
        AlivcLog.i(TAG, "setZoom: " + zoom);
        if (mRequestBuilder == null) {
            mZoom = zoom;
            return -1;
        }
        float maxZoom = getMaxZoom();
        // A zoom below 1 or above the device maximum is rejected and the previous zoom stays.
        if (zoom < 1.0f || zoom > maxZoom) {
            AlivcLog.e(TAG, "setZoom max zoom " + maxZoom + " set zoom " + zoom + " failed");
            return -1;
        }
        mZoom = zoom;
        applyZoom();
        updateRepeatingRequest();
        return 0;
    }

    /**
     * A kept zoom out of range, e.g. set before the start, is skipped and no crop is written.
     */
    private void applyZoom() {
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null || mZoom < 1.0f || mZoom > getMaxZoom()) {
            return;
        }
        // E.g. a 4000x3000 array at zoom 2 gives a 2000x1500 crop starting 1000 right and 750 down
        // from the array origin.
        int cropWidth = Math.round(active.width() / mZoom);
        int cropHeight = Math.round(active.height() / mZoom);
        int left = active.left + (active.width() - cropWidth) / 2;
        int top = active.top + (active.height() - cropHeight) / 2;
        mRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
    }

    /** The zoom of the crop in the running request, or -1 when no camera is open. */
    @Override
    public synchronized float getCurrentZoom() {
        if (mRequestBuilder == null) {
            return -1;
        }
        // E.g. array width 4000 with crop width 2000 gives 2.0; with no crop in the request the
        // zoom reads 1.
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect crop = mRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (active == null || crop == null || crop.width() == 0) {
            return 1.0f;
        }
        return (float) active.width() / crop.width();
    }

    /**
     * -1 before characteristics are read, 1 when the device reports no maximum.
     */
    @Override
    public synchronized float getMaxZoom() {
        if (mCharacteristics == null) {
            return -1;
        }
        Float max = mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return max == null ? 1.0f : max;
    }

    @Override
    public synchronized boolean isSupportFocusPoint() {
        return maxRegions(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
    }

    /**
     * Needs a configured session, unlike setExposurePoint which needs only the builder, because
     * focusing sends a trigger capture.
     */
    @Override
    synchronized int setFocusPoint(float x, float y) {
        if (mCaptureSession == null || !isSupportFocusPoint()) {
            return -1;
        }
        Rect area = pointToArea(x, y);
        if (area == null) {
            return -1;
        }
        focusOn(area);
        return 0;
    }

    /** Focuses once on the area: AF regions, AUTO mode and a trigger, then the repeating request. */
    private void focusOn(Rect area) {
        if (mRequestBuilder == null) {
            return;
        }
        AlivcLog.i(TAG, "focus area " + area);
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[] {new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX - 1)});
        // This AUTO mode stays in the builder until applyAutoFocus runs again, as when face mode
        // is turned off or auto focus is set.
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        updateRepeatingRequest();
        triggerAutoFocus();
    }

    @Override
    public synchronized boolean isSupportExposurePoint() {
        return maxRegions(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
    }

    /**
     * The AE region stays in the request until the camera is reopened, since onOpened makes a new
     * builder and applySettings sets no regions.
     */
    @Override
    public synchronized int setExposurePoint(float x, float y) {
        if (mRequestBuilder == null || !isSupportExposurePoint()) {
            return -1;
        }
        Rect area = pointToArea(x, y);
        if (area == null) {
            return -1;
        }
        AlivcLog.i(TAG, "setExposurePoint " + area);
        mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,
                new MeteringRectangle[] {new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX - 1)});
        updateRepeatingRequest();
        return 0;
    }

    /**
     * 0 when unknown, so point focus and exposure count as unsupported before the first start.
     */
    private int maxRegions(CameraCharacteristics.Key<Integer> key) {
        Integer max = mCharacteristics == null ? null : mCharacteristics.get(key);
        return max == null ? 0 : max;
    }

    /**
     * Maps a view point (0..1) to sensor coordinates as Camera1 does, then to a rectangle of a
     * tenth of the active array around it, kept inside the array.
     */
    private Rect pointToArea(float x, float y) {
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null) {
            return null;
        }
        PointF point = adjustPoint(x, y);
        // Halves of a twentieth give a region a tenth of the array wide and high, e.g. 400x300 on
        // a 4000x3000 array.
        int halfWidth = active.width() / 20;
        int halfHeight = active.height() / 20;
        int centerX = active.left + (int) (point.x * active.width());
        int centerY = active.top + (int) (point.y * active.height());
        // Clamping keeps the whole rectangle inside, e.g. x 0.99 on a 4000 wide array gives centre
        // 3960 and left 3760, clamped to 3600.
        int left = clamp(centerX - halfWidth, active.left, active.right - 2 * halfWidth);
        int top = clamp(centerY - halfHeight, active.top, active.bottom - 2 * halfHeight);
        return new Rect(left, top, left + 2 * halfWidth, top + 2 * halfHeight);
    }

    /**
     * Turns a view point into sensor fractions for the display rotation and facing; e.g. back
     * camera at rotation 0 maps (0.2, 0.7) to (0.7, 0.8), front camera to (0.3, 0.8).
     */
    private PointF adjustPoint(float x, float y) {
        PointF point = new PointF(x, y);
        int rotation = mParam.getRotation();
        if (mFrontFacing) {
            if (rotation == SCREEN_LANDSCAPE_LEFT) {
                point.set(1 - x, y);
            } else if (rotation == SCREEN_LANDSCAPE_RIGHT) {
                point.set(x, 1 - y);
            } else if (rotation == 180) {
                point.set(y, x);
            } else {
                point.set(1 - y, 1 - x);
            }
        } else {
            if (rotation == SCREEN_LANDSCAPE_LEFT) {
                point.set(x, y);
            } else if (rotation == SCREEN_LANDSCAPE_RIGHT) {
                point.set(1 - x, 1 - y);
            } else if (rotation == 180) {
                point.set(1 - y, x);
            } else {
                point.set(y, 1 - x);
            }
        }
        return point;
    }

    /**
     * The maximum is checked first, so if max is below min the result is max.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * A null array, as from a missing characteristic, counts as not containing the value.
     */
    private static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs AF regions, a positive face count and a listed face mode other than OFF.
     */
    @Override
    public synchronized boolean isCameraAutoFocusFaceModeSupported() {
        if (mCharacteristics == null || !isSupportFocusPoint()) {
            return false;
        }
        Integer maxFaces = mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        return maxFaces != null && maxFaces > 0 && faceDetectMode() != CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF;
    }

    /**
     * SIMPLE is preferred when both SIMPLE and FULL are listed.
     */
    private int faceDetectMode() {
        int[] modes = mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        if (contains(modes, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
            return CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE;
        }
        if (contains(modes, CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL)) {
            return CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL;
        }
        return CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF;
    }

    /** Face mode turns on face detection; the first face found becomes the focus area. */
    @Override
    public synchronized int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        // Fails before the camera opens, so face mode cannot be preset the way zoom can.
        if (mRequestBuilder == null) {
            return -1;
        }
        if (!isCameraAutoFocusFaceModeSupported()) {
            AlivcLog.i(TAG, "setCameraAutoFocusFaceModeEnabled unsupport auto face focus");
            return -1;
        }
        mAutoFocusFaceMode = enabled;
        // Resetting the time lets the first face after this call focus at once.
        mLastFaceFocusTime = 0;
        applyFaceDetectMode();
        if (!enabled) {
            // Leaving face mode restores the normal focus mode.
            applyAutoFocus();
        }
        updateRepeatingRequest();
        AlivcLog.i(TAG, "setCameraAutoFocusFaceModeEnabled face detect " + enabled);
        return 0;
    }

    /**
     * Detection is on only while face mode is enabled and supported; otherwise it is set OFF
     * explicitly.
     */
    private void applyFaceDetectMode() {
        if (mAutoFocusFaceMode && isCameraAutoFocusFaceModeSupported()) {
            mRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode());
        } else {
            mRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);
        }
    }

    /**
     * Listener setters take no lock; each callback reads the field once into a local.
     */
    @Override
    public void setVideoSourceListener(AliVideoCapture.VideoSourceListener videoSourceListener) {
        this.mVideoSourceListener = videoSourceListener;
    }

    @Override
    public void setVideoSourceTextureListener(AliVideoCapture.VideoSourceTextureListener videoSourceTextureListener) {
        this.mVideoSourceTextureListener = videoSourceTextureListener;
    }

    @Override
    public void setVideoSourceEventListener(AliVideoCapture.VideoSourceEventListener videoSourceEventListener) {
        this.mVideoSourceEventListener = videoSourceEventListener;
    }

    /**
     * Both sensor callbacks lead only to focusBySensor.
     */
    @Override
    void onMagneticChanged() {
        focusBySensor();
    }

    @Override
    void onAccelerometerChanged() {
        focusBySensor();
    }

    /** With focus by sensor, a move of the back camera triggers one auto focus. */
    private synchronized void focusBySensor() {
        if (mSensorFocus && mAutoFocus && mPreviewRunning && !mFrontFacing) {
            triggerAutoFocus();
        }
    }

    /**
     * Latches the newest camera frame into the texture; -1 while no texture output exists.
     */
    @Override
    public synchronized int updateTexImage() {
        if (null == mSurfaceTexture) {
            return -1;
        }
        mSurfaceTexture.updateTexImage();
        return 0;
    }

    /**
     * Leaves the caller's array untouched when there is no texture.
     */
    @Override
    public synchronized void getTransformMatrix(float[] transformMatrix) {
        if (null == mSurfaceTexture) {
            AlivcLog.i(TAG, "getTransformMatrix return null !");
            return;
        }
        mSurfaceTexture.getTransformMatrix(transformMatrix);
    }

    @Override
    public synchronized boolean isPreviewRunning() {
        return mPreviewRunning;
    }

    /**
     * Only a running capture with reconnect set is restarted; stopInner reports stopped and the
     * reopen reports started again.
     */
    @Override
    void onActivityResumed(boolean reconnect) {
        synchronized (this) {
            if (!mPreviewRunning || !reconnect) {
                return;
            }
        }
        AlivcLog.i(TAG, "onActivityResumed, restart camera");
        stopInner();
        startInner();
    }

    /** A camera lost to another user is opened again once it is available. */
    @Override
    void onCameraAvailable(String cameraId) {
        synchronized (this) {
            if (!mCameraDisConnected || mParam == null || !cameraId.equals(String.valueOf(mParam.getCameraId()))) {
                return;
            }
            // Cleared before reopening so a repeated availability event does not start a second
            // open.
            mCameraDisConnected = false;
        }
        AlivcLog.i(TAG, "onCameraAvailable cameraId:" + cameraId + ", reconnect");
        startInner();
    }

    /**
     * Only logs for the current camera; closing is left to the device callbacks.
     */
    @Override
    void onCameraUnavailable(String cameraId) {
        VideoParam param = mParam;
        if (param != null && cameraId.equals(String.valueOf(param.getCameraId()))) {
            AlivcLog.i(TAG, "onCameraUnavailable cameraId:" + cameraId);
        }
    }

    /**
     * The YUV output sizes of the camera, by ascending area, or null when the camera or its
     * stream configuration cannot be read.
     */
    static List<Size> getSupportedResolutions(int cameraId, Context context) {
        if (context == null) {
            return null;
        }
        // Any exception, such as for an unknown camera id, gives null.
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(String.valueOf(cameraId));
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes == null) {
                return null;
            }
            List<Size> list = new ArrayList<>(Arrays.asList(sizes));
            Collections.sort(list, new Comparator<Size>() {
                @Override
                public int compare(Size a, Size b) {
                    // Areas are compared as long values, so the products cannot overflow int.
                    return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
                }
            });
            return list;
        } catch (Exception e) {
            AlivcLog.e(TAG, "getSupportedResolutions " + cameraId + " " + e.toString());
            return null;
        }
    }
}
