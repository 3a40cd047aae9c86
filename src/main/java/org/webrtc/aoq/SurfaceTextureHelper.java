package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.nio.ByteBuffer;

public class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    protected boolean isTextureReleased;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return null;
    }

    protected void tryDeliverTextureFrame() {
    }

    public void updateTextureSize(int newWidth, int newHeight) {
    }

    protected void release() {
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
    }

    public void stopListening() {
    }

    public SurfaceTexture getSurfaceTexture() {
        return null;
    }

    public boolean isNeedUpdateTexture() {
        return false;
    }

    public boolean isRenderCacheMode() {
        return false;
    }

    public Handler getHandler() {
        return null;
    }

    public void returnTextureFrame() {
    }

    public void dispose() {
    }

    public boolean resetEglContext(EglBase.Context sharedContext, boolean bindContext) {
        return false;
    }

    public void textureToYUV(ByteBuffer buf, int width, int height, int stride, int textureId, int textureType, float[] transformMatrix) {
    }

    public void lockBeforeUseTexture() {
    }

    public void unlockAfterUseTexture() {
    }

    public boolean checkTextureIsReleased() {
        return isTextureReleased;
    }
}
