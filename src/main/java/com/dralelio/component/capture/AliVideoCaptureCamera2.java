package com.dralelio.component.capture;

import android.content.Context;
import android.util.Size;

import java.util.List;

public class AliVideoCaptureCamera2 extends AliVideoCapture {
    public AliVideoCaptureCamera2(Context context) {
        super(context);
    }

    static List<Size> getSupportedResolutions(int cameraId, Context context) {
        return null;
    }

    @Override
    void setMirror(boolean mirrorMode) {
    }

    @Override
    int getCameraId() {
        return 0;
    }

    @Override
    public int switchCamera() {
        return 0;
    }

    @Override
    public int setOrientation(int orientation) {
        return 0;
    }

    @Override
    public int stop() {
        return 0;
    }

    @Override
    public int start(int textureId) {
        return 0;
    }

    @Override
    public void pause(boolean pauseImage) {
    }

    @Override
    public void resume() {
    }

    @Override
    int setTorch(boolean enable) {
        return 0;
    }

    @Override
    public int setAutoFocus(boolean enable) {
        return 0;
    }

    @Override
    public boolean isSupportAutoFocus() {
        return false;
    }

    @Override
    public boolean isSupportZoom() {
        return false;
    }

    @Override
    public boolean isSupportFlash() {
        return false;
    }

    @Override
    public int setExposure(int exposure) {
        return 0;
    }

    @Override
    public int getCurrentExposure() {
        return 0;
    }

    @Override
    public int getMinExposure() {
        return 0;
    }

    @Override
    public int getMaxExposure() {
        return 0;
    }

    @Override
    public int setZoom(float zoom) {
        return 0;
    }

    @Override
    public float getCurrentZoom() {
        return 0f;
    }

    @Override
    public float getMaxZoom() {
        return 0f;
    }

    @Override
    public boolean isSupportFocusPoint() {
        return false;
    }

    @Override
    int setFocusPoint(float x, float y) {
        return 0;
    }

    @Override
    public boolean isSupportExposurePoint() {
        return false;
    }

    @Override
    public int setExposurePoint(float x, float y) {
        return 0;
    }

    @Override
    public boolean isCameraAutoFocusFaceModeSupported() {
        return false;
    }

    @Override
    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        return 0;
    }

    @Override
    public void setVideoSourceListener(AliVideoCapture.VideoSourceListener videoSourceListener) {
    }

    @Override
    public void setVideoSourceTextureListener(AliVideoCapture.VideoSourceTextureListener videoSourceTextureListener) {
    }

    @Override
    public void setVideoSourceEventListener(AliVideoCapture.VideoSourceEventListener videoSourceEventListener) {
    }

    @Override
    void onMagneticChanged() {
    }

    @Override
    void onAccelerometerChanged() {
    }

    @Override
    public int updateTexImage() {
        return 0;
    }

    @Override
    public void getTransformMatrix(float[] transformMatrix) {
    }

    @Override
    public boolean isPreviewRunning() {
        return false;
    }

    @Override
    void onActivityResumed(boolean reconnect) {
    }

    @Override
    void onCameraAvailable(String cameraId) {
    }

    @Override
    void onCameraUnavailable(String cameraId) {
    }
}
