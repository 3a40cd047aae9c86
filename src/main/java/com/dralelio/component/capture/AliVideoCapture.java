package com.dralelio.component.capture;

import android.content.Context;

import org.webrtc.aoq.SurfaceTextureHelper;

public abstract class AliVideoCapture {
    public interface VideoSourceListener {
        void onVideoFrame(byte[] data, long timeStamp, int cameraId, int rotation, int width, int height, int format);

        void onYUV420Frame(byte[] yuv_y, byte[] yuv_u, byte[] yuv_v, long timestamp, int cameraId, int orientation, int videoWidth, int videoHeight);
    }

    public interface VideoSourceTextureListener {
        void onVideoFrame(int textureId, long timeStamp, int cameraId, int rotation, int width, int height, int format, float[] transformMatrix);
    }

    public interface VideoSourceEventListener {
        void onVideoSourceStarted();

        void onVideoSourceStoped();

        void onVideoSourceError(int errorCode, String errorMsg);
    }

    public enum CameraAPI {
        ANY
    }

    protected Context mContext;
    protected boolean mIsActivityPaused;
    protected boolean mEmulatorCaptureAdapt;

    public AliVideoCapture(Context context) {
        mContext = context;
    }

    public int init(int cameraId, int width, int height, int fps, int orientation, int customRotation, boolean surfaceCBMode, boolean isSetFocusBySensor, Context context, SurfaceTextureHelper surfaceTextureHelper, int streamUsage) {
        mContext = context;
        return 0;
    }

    public void destroy() {
    }

    public int enableEmulatorCaptureAdapt(boolean enable) {
        mEmulatorCaptureAdapt = enable;
        return 0;
    }

    android.graphics.Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix) {
        return new android.graphics.Matrix();
    }

    float[] convertMatrixFromAndroidGraphicsMatrix(android.graphics.Matrix matrix) {
        return new float[16];
    }

    abstract void setMirror(boolean mirrorMode);

    abstract int getCameraId();

    public abstract int switchCamera();

    public abstract int setOrientation(int orientation);

    public abstract int stop();

    public abstract int start(int textureId);

    public abstract void pause(boolean pauseImage);

    public abstract void resume();

    abstract int setTorch(boolean enable);

    public abstract int setAutoFocus(boolean enable);

    public abstract boolean isSupportAutoFocus();

    public abstract boolean isSupportZoom();

    public abstract boolean isSupportFlash();

    public abstract int setExposure(int exposure);

    public abstract int getCurrentExposure();

    public abstract int getMinExposure();

    public abstract int getMaxExposure();

    public abstract int setZoom(float zoom);

    public abstract float getCurrentZoom();

    public abstract float getMaxZoom();

    public abstract boolean isSupportFocusPoint();

    abstract int setFocusPoint(float x, float y);

    public abstract boolean isSupportExposurePoint();

    public abstract int setExposurePoint(float x, float y);

    public abstract boolean isCameraAutoFocusFaceModeSupported();

    public abstract int setCameraAutoFocusFaceModeEnabled(boolean enabled);

    public abstract void setVideoSourceListener(AliVideoCapture.VideoSourceListener videoSourceListener);

    public abstract void setVideoSourceTextureListener(AliVideoCapture.VideoSourceTextureListener videoSourceTextureListener);

    public abstract void setVideoSourceEventListener(AliVideoCapture.VideoSourceEventListener videoSourceEventListener);

    abstract void onMagneticChanged();

    abstract void onAccelerometerChanged();

    public abstract int updateTexImage();

    public abstract void getTransformMatrix(float[] transformMatrix);

    public abstract boolean isPreviewRunning();

    abstract void onActivityResumed(boolean reconnect);

    abstract void onCameraAvailable(String cameraId);

    abstract void onCameraUnavailable(String cameraId);
}
