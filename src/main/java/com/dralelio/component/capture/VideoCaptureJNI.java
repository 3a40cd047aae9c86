/*
 * Bridges a native video engine to a Java camera capture object: native code creates this wrapper
 * with a handle, then drives the camera through the public methods, which forward to the capture
 * object built in init. Frames and state events come back through three listeners, and each one
 * passes its data to a native method only while it holds a read lock on the native handle and the
 * handle is nonzero. Clearing the handle takes the write lock, so a clear first waits for
 * callbacks already inside native code to return. After that, callbacks are dropped, with a
 * rate-limited warning. Until init has built a capture object, control calls do nothing and
 * queries return -1, 0 or false.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

@CalledByNative
public class VideoCaptureJNI {

    private static final String TAG = "VideoCaptureJNI";
    /**
     * Minimum gap between two dropped-callback warnings, so a stream of dropped frames logs at
     * most about once per second.
     */
    private static final long DROP_LOG_INTERVAL_MS = 1000L;
    /**
     * Upper bound on how long clearing the handle waits for running callbacks before it gives up
     * and clears anyway.
     */
    private static final long DESTROY_WAIT_TIMEOUT_MS = 500L;

    /**
     * Native handle that the callbacks need; zero means callbacks must not reach native code. It
     * is volatile so a callback thread sees a clear made on another thread.
     */
    private volatile long mNativeHandler = 0;
    /**
     * Fair mode queues new readers behind a waiting writer, so a steady stream of frame callbacks
     * cannot keep a clear from getting the write lock.
     */
    private final ReentrantReadWriteLock mNativeHandlerLock = new ReentrantReadWriteLock(true);
    /**
     * Time of the last dropped-callback warning, shared by all callback threads and updated by
     * compare-and-set.
     */
    private final AtomicLong mLastDropLogMs = new AtomicLong(0L);

    @CalledByNative
    public long getVideoHandler(){
        return mNativeHandler;
    }

    /**
     * The handle is set here without the lock, because no listener is registered until init.
     */
    @CalledByNative
    public VideoCaptureJNI(long video_handler) {
        mNativeHandler = video_handler;
    }

    @CalledByNative
    public boolean setNativeHandler(long nativeHandler) {
        // A zero handle goes through the same drain-and-clear path as destroy, and its result
        // tells the caller whether running callbacks finished in time.
        if (nativeHandler == 0) {
            return clearNativeHandler();
        }

        // Taking the write lock waits for callbacks that hold the old handle, so a swap never
        // happens partway through a native call.
        mNativeHandlerLock.writeLock().lock();
        try {
            mNativeHandler = nativeHandler;
        } finally {
            mNativeHandlerLock.writeLock().unlock();
        }

        AlivcLog.i(TAG, "setNativeHandler done");
        return true;
    }

    // On success the read lock stays held until releaseNativeHandler() is called.
    private boolean acquireNativeHandler(String callbackName) {
        // The lock is taken before the handle is tested, so a clear cannot run between the test
        // and the native call.
        mNativeHandlerLock.readLock().lock();
        if (mNativeHandler != 0) {
            return true;
        }

        // On a zero handle the read lock is released here, so callers only release it after a true
        // result.
        mNativeHandlerLock.readLock().unlock();
        logDroppedCallback(callbackName);
        return false;
    }

    private void releaseNativeHandler() {
        mNativeHandlerLock.readLock().unlock();
    }

    private void logDroppedCallback(String callbackName) {
        // Uses the elapsed-realtime clock, which wall-clock changes do not move. With last=0 and
        // now=5000 it logs; at 5400 the 400 ms gap is too short; at 6000 it logs again.
        long now = SystemClock.elapsedRealtime();
        long last = mLastDropLogMs.get();
        // If two threads pass the time test together, only the one whose compare-and-set wins
        // logs, so a burst gives one warning.
        if (now - last >= DROP_LOG_INTERVAL_MS && mLastDropLogMs.compareAndSet(last, now)) {
            AlivcLog.w(TAG, callbackName + " dropped, native handler released");
        }
    }

    /**
     * Set by init and nulled by destroy; every other method checks it for null first.
     */
    private AliVideoCapture mAliVideoCapture = null;
    /**
     * Receives byte-buffer frames from the capture object and passes them on to native onData.
     */
    private AliVideoCapture.VideoSourceListener mVideoCaptureListener = new AliVideoCapture.VideoSourceListener() {
        @Override
        public void onVideoFrame(byte[] videoFrame, long timestamp, int cameraId, int orientation, int videoWidth, int videoHeight, int videoFormat) {
            if (!acquireNativeHandler("onVideoFrame")) {
                return;
            }

            try {
                // Logs the frame format once per start, because start resets this flag.
                if(!onFirst) {
                    onFirst = true;
                    AlivcLog.i(TAG, "onVideoFrame first video frame " + videoFormat);
                }
                onData(videoFrame, timestamp, cameraId, orientation, videoWidth, videoHeight, videoFormat);
            } finally {
                releaseNativeHandler();
            }
        }

        @Override
        public void onYUV420Frame(byte[] yuv_y, byte[] yuv_u, byte[] yuv_v, long timestamp, int cameraId, int orientation, int videoWidth, int videoHeight) {
        }
    };

    /**
     * Receives texture frames and passes the texture id and transform matrix on to native
     * onTexture under the same handle guard.
     */
    private AliVideoCapture.VideoSourceTextureListener mVideoCaptureTextureListener = new AliVideoCapture.VideoSourceTextureListener() {
        @Override
        public void onVideoFrame(int textureId, long timestamp, int cameraId, int orientation, int videoWidth, int videoHeight, int type, float[] transformMatrix) {
            if (!acquireNativeHandler("onTextureFrame")) {
                return;
            }

            try {
                onTexture(textureId, timestamp, cameraId, orientation, videoWidth, videoHeight, type, transformMatrix);
            } finally {
                releaseNativeHandler();
            }
        }
    };

    /**
     * Passes capture start, stop and error events to native code. Each event is dropped, like a
     * frame, once the handle is zero.
     */
    private AliVideoCapture.VideoSourceEventListener mVideoCaptureEventListener = new AliVideoCapture.VideoSourceEventListener() {
        @Override
        public void onVideoSourceStarted() {
            if (!acquireNativeHandler("onVideoSourceStarted")) {
                return;
            }

            try {
                onStarted();
            } finally {
                releaseNativeHandler();
            }
        }

        @Override
        public void onVideoSourceStoped() {
            if (!acquireNativeHandler("onVideoSourceStoped")) {
                return;
            }

            try {
                onStopped();
            } finally {
                releaseNativeHandler();
            }
        }

        @Override
        public void onVideoSourceError(int errorCode, String errormsg) {
            if (!acquireNativeHandler("onVideoSourceError")) {
                return;
            }

            try {
                onError(errorCode, errormsg);
            } finally {
                releaseNativeHandler();
            }
        }
    };

    /**
     * Volatile because start clears it on the control thread while frame callbacks set it on the
     * capture thread.
     */
    private volatile boolean onFirst = false;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @CalledByNative
    public void init(int source, int width, int height, int fps, int rotation, int customRotation,
                    boolean surfaceMode, boolean focusBySensor, float zoom, Context context,
                    SurfaceTextureHelper surfaceTextureHelper,
                    int alivcBusiness)
    {
        // The factory picks the capture type for this context and source. If it returns null, the
        // object stays unset and later calls fall back to their defaults.
        mAliVideoCapture = AliVideoCaptureFactory.create(context, source, AliVideoCapture.CameraAPI.ANY);

        if(mAliVideoCapture == null){
            Log.e(TAG, "init fail, create AliVideoCapture fail");
            return;
        }
        // Listeners are attached before the capture object's init, so events raised during or
        // after init reach the native side.
        mAliVideoCapture.setVideoSourceListener(mVideoCaptureListener);
        mAliVideoCapture.setVideoSourceTextureListener(mVideoCaptureTextureListener);
        mAliVideoCapture.setVideoSourceEventListener(mVideoCaptureEventListener);
        mAliVideoCapture.init(source, width, height, fps, rotation, customRotation, surfaceMode, focusBySensor, context, surfaceTextureHelper, alivcBusiness);
    }

    @CalledByNative
    public void setMirror(boolean enable){
        AlivcLog.i(TAG, "SetMirror" + enable);
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setMirror fail");
            return;
        }

        mAliVideoCapture.setMirror(enable);
    }

    @CalledByNative
    public int start(int epTex) {
        AlivcLog.i(TAG, "start");
        if(mAliVideoCapture == null) {
            Log.d(TAG, "start fail");
            return -1;
        }

        try {
            // Reset before starting, so the first frame of this session is logged even if a
            // previous session already logged one.
            onFirst = false;
            // Returns the capture object's own start result; -1 is returned both when there is no
            // capture object and when start throws.
            return mAliVideoCapture.start(epTex);
        } catch (Exception e){
            Log.e(TAG, "start Failed");
        }
        return -1;
    }

    @CalledByNative
    public void pause(boolean isRenderMute) {
        Log.d(TAG, "pause " + isRenderMute);
        if(mAliVideoCapture != null) {
            mAliVideoCapture.pause(isRenderMute);
        }
    }

    @CalledByNative
    public int resume() {
        Log.d(TAG, "resume");
        if(mAliVideoCapture != null) {
            try {
                mAliVideoCapture.resume();
                // Any exception from the capture object's resume becomes -1, so native code gets a
                // status code instead of a Java exception.
                return 0;
            } catch (Exception e){
                Log.e(TAG, "resume Failed");
            }
        }
        return -1;
    }

    @CalledByNative
    public void stop() {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "stop fail");
            return;
        }

        mAliVideoCapture.stop();
    }

    @CalledByNative
    public boolean destroy(){
        // The handle is cleared before the capture object is destroyed, so callbacks raised during
        // teardown are dropped and do not reach native code that is shutting down.
        boolean callbacksDrained = clearNativeHandler();
        if(mAliVideoCapture == null) {
            Log.d(TAG, "destroy fail, capture already released");
            // The drain result is still returned when the capture object was already gone, so
            // calling destroy twice still reports whether callbacks stopped.
            return callbacksDrained;
        }
        mAliVideoCapture.destroy();
        // Nulling the field turns later calls into no-ops and lets init build a new capture
        // object.
        mAliVideoCapture = null;
        return callbacksDrained;
    }

    @CalledByNative
    public void awaitCallbacksDrained() {
        // Taking and then releasing the write lock blocks, with no timeout, until every callback
        // holding the read lock has returned. Native code can call this after a clear that timed
        // out.
        mNativeHandlerLock.writeLock().lock();
        mNativeHandlerLock.writeLock().unlock();
    }

    private boolean clearNativeHandler() {
        boolean callbacksDrained = false;
        try {
            // Waits up to 500 ms for in-flight callbacks to release their read locks. A false
            // result means they were still running when the wait ended.
            callbacksDrained = mNativeHandlerLock.writeLock()
                    .tryLock(DESTROY_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption;
            // callbacksDrained stays false.
            Thread.currentThread().interrupt();
        }

        if (!callbacksDrained) {
            AlivcLog.e(TAG, "clearNativeHandler wait native callback timeout");
        }

        // The handle is zeroed even after a timeout, so callbacks that start later see zero and
        // are dropped.
        mNativeHandler = 0;
        if (callbacksDrained) {
            // The write lock is released only if this call acquired it.
            mNativeHandlerLock.writeLock().unlock();
        }
        return callbacksDrained;
    }

    @CalledByNative
    public void switchCamera() {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "switchCamera fail");
            return;
        }

        try {
            // Exceptions are caught and logged here, so a failed switch leaves the capture
            // running.
            mAliVideoCapture.switchCamera();
        } catch (Exception e){
            Log.e(TAG, "switchCamera Failed");
        }
    }

    @CalledByNative
    public void setOrientation(int orientation) {
        if (mAliVideoCapture == null){
            Log.d(TAG, "setOrientation fail");
            return;
        }

        try {
            mAliVideoCapture.setOrientation(orientation);
        } catch (Exception e){
            Log.e(TAG, "setOrientation Failed");
        }
    }

    @CalledByNative
    public void setAutoFocus(boolean autoFocus, float x, float y) {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setAutoFocus fail");
            return;
        }

        // Focus mode is applied first; then a point is set only when one coordinate is positive,
        // so (0, 0) or negative values mean auto focus with no point.
        mAliVideoCapture.setAutoFocus(autoFocus);
        if (x > 0 || y > 0) {
            mAliVideoCapture.setFocusPoint(x, y);
        }
    }

    @CalledByNative
    public void setZoom(float zoom){
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setZoom fail");
            return;
        }

        mAliVideoCapture.setZoom(zoom);
    }

    @CalledByNative
    public boolean isSupportFocusPoint(){
        if(mAliVideoCapture != null) {
            return mAliVideoCapture.isSupportFocusPoint();
        }
        return false;
    }

    @CalledByNative
    public boolean isSupportExposurePoint(){
        if(mAliVideoCapture != null) {
            return mAliVideoCapture.isSupportExposurePoint();
        }
        return false;
    }

    @CalledByNative
    public void setFocusPoint(float x, float y) {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setFocusPoint fail");
            return;
        }

        // The same positive-coordinate test as setAutoFocus, so (0, 0) leaves the current focus
        // point as it is.
        if (x > 0 || y > 0)
            mAliVideoCapture.setFocusPoint(x, y);
    }

    @CalledByNative
    public void setExposurePoint(float x, float y) {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setExposurePoint fail");
            return;
        }

        if (x > 0 || y > 0)
            mAliVideoCapture.setExposurePoint(x, y);
    }

    @CalledByNative
    public boolean isCameraAutoFocusFaceModeSupported() {
        if(mAliVideoCapture != null) {
            return mAliVideoCapture.isCameraAutoFocusFaceModeSupported();
        }
        return false;
    }

    @CalledByNative
    public boolean setCameraAutoFocusFaceModeEnabled(boolean enable) {
        if(mAliVideoCapture != null) {
            // The capture object reports success as 0; this maps it to true and any other code to
            // false.
            return mAliVideoCapture.setCameraAutoFocusFaceModeEnabled(enable) == 0;
        }
        return false;
    }

    @CalledByNative
    public float getMaxZoom(){
        if(mAliVideoCapture != null) {
            // 0 stands for no capture object; native code cannot tell it apart from a real maximum
            // of 0.
            return mAliVideoCapture.getMaxZoom();
        }
        return 0;
    }

    @CalledByNative
    public int getCameraSource(){
        if(mAliVideoCapture != null) {
            // The source id comes from the capture object's current camera, so it changes after
            // switchCamera.
            return mAliVideoCapture.getCameraId();
        }
        return -1;
    }

    @CalledByNative
    public float getCurrentZoom(){
        if(mAliVideoCapture != null) {
            return mAliVideoCapture.getCurrentZoom();
        }
        return 0;
    }

    @CalledByNative
    public void setExposureCompensation(int value) {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setExposureCompensation fail");
            return;
        }

        mAliVideoCapture.setExposure(value);
    }

    @CalledByNative
    public int getCurrentExposure(){
        if(mAliVideoCapture != null){
            return mAliVideoCapture.getCurrentExposure();
        }
        return -1;
    }

    @CalledByNative
    public int getMinExposure(){
        if(mAliVideoCapture != null){
            return mAliVideoCapture.getMinExposure();
        }
        return -1;
    }

    @CalledByNative
    public int getMaxExposure(){
        if(mAliVideoCapture != null){
            return mAliVideoCapture.getMaxExposure();
        }
        return -1;
    }

    @CalledByNative
    public void setTorch(boolean enable) {
        if(mAliVideoCapture == null) {
            Log.d(TAG, "setTorch fail");
            return;
        }

        mAliVideoCapture.setTorch(enable);
    }

    @CalledByNative
    public boolean isSupportAutoFocus(){
        if(mAliVideoCapture != null) {
            return mAliVideoCapture.isSupportAutoFocus();
        }
        return false;
    }

    @CalledByNative
    public boolean isSupportFlash(){
        if(mAliVideoCapture != null){
            return mAliVideoCapture.isSupportFlash();
        }
        return false;
    }

    @CalledByNative
    public boolean isSupportZoom(){
        if(mAliVideoCapture != null){
            return mAliVideoCapture.isSupportZoom();
        }
        return false;
    }

    @CalledByNative
    public int updateTexImage(){
        if(mAliVideoCapture != null){
            // Works only when a capture object exists; -1 means no capture object.
            return mAliVideoCapture.updateTexImage();
        }
        return -1;
    }

    @CalledByNative
    public void getTransformMatrix(float[] mtx) {
        if(mAliVideoCapture != null){
            // Fills the caller's array in place; with no capture object the array is left
            // unchanged.
            mAliVideoCapture.getTransformMatrix(mtx);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @CalledByNative
    public static String getSupportedResolutions(int cameraID, Context context){
        AlivcLog.d(TAG, "getSupportedResolutions " + cameraID);
        String strSize = null;
        // The factory decides, from the context and camera id, whether to ask the Camera2 or the
        // older Camera API for sizes.
        if(AliVideoCaptureFactory.isUseCamera2(context, cameraID)){
            List<Size> result = AliVideoCaptureCamera2.getSupportedResolutions(cameraID, context);
            if(result != null) {
                for (Size size : result) {
                    // Builds one flat comma-separated list of width,height pairs: sizes 1280x720
                    // and 640x480 give "1280,720,640,480". A null or empty list gives null.
                    if (strSize == null)
                        strSize = size.getWidth() + "," + size.getHeight();
                    else
                        strSize += "," + size.getWidth() + "," + size.getHeight();
                }
            }
        } else {
            List<Camera.Size> result = AliVideoCaptureCamera.getSupportedResolutions(cameraID);
            if(result != null) {
                for (Camera.Size size : result) {
                    if (strSize == null)
                        strSize = size.width + "," + size.height;
                    else
                        strSize += "," + size.width + "," + size.height;
                }
            }
        }
        return strSize;
    }

    @CalledByNative
    public static void setAndroidCameraAPI(int api) {
        AliVideoCaptureFactory.setAndroidCameraAPI(api);
    }

    @CalledByNative
    public static String getSupportedFormats(){
        // Formats come from the older Camera API only, whichever API capture uses.
        List<Integer> result = AliVideoCaptureCamera.getSupportedFormats();
        String strFmt = null;
        if(result != null){
            for(Integer fmt : result) {
                // Each platform format is mapped to its native code before joining, so the result
                // uses native format ids. A null or empty list gives null.
                fmt = JNIUtils.VideoFormatToNative(fmt);
                if (strFmt == null)
                    strFmt = fmt.toString();
                else
                    strFmt += "," + fmt.toString();
            }
        }
        return strFmt;
    }

    @CalledByNative
    public boolean isCapturing(){
        if(mAliVideoCapture != null){
            // Reports whether the capture object's preview is running, not just whether it exists.
            return mAliVideoCapture.isPreviewRunning();
        }
        return false;
    }

    @CalledByNative
    public int enableEmulatorCaptureAdapt(boolean enable) {
        if(mAliVideoCapture != null){
            return mAliVideoCapture.enableEmulatorCaptureAdapt(enable);
        }
        return -1;
    }

    /**
     * The five native methods below are called only from the listeners, while the read lock is
     * held and the handle is nonzero.
     */
    @CalledByNative
    private native int onStarted();

    @CalledByNative
    private native int onStopped();

    @CalledByNative
    private native int onError(int errorCode, String errorMsg);

    @CalledByNative
    private native int onData(byte[] videoFrame, long timestamp, int cameraFacing, int orientation, int videoWidth, int videoHeight, int videoFormat);

    @CalledByNative
    private native int onTexture(int textureId, long timestamp, int cameraFacing, int orientation, int videoWidth, int videoHeight, int type, float[] transformMatrix);
}
