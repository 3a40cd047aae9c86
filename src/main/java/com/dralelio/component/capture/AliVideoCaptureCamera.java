/*
 * Captures camera video through the legacy android.hardware.Camera API and hands frames to
 * listeners, either as NV21 byte buffers or as an OES texture with its transform matrix. init
 * records a VideoParam and chooses the delivery mode. start, startInner and startPreview0 then
 * open the camera, set orientation, size, fps and zoom, bind a SurfaceTexture or a buffered
 * preview callback, and start preview. stopInner, stop and destroy undo these steps in reverse.
 * The camera and the VideoParam are static, so every instance and the static size and format
 * queries share one open camera. Flash, zoom, exposure and focus calls change the open camera's
 * parameters, and a sensor listener and face detection can trigger autofocus.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.aoq.RendererCommon;
import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Implements Camera.ErrorCallback so startPreview0 can register the instance itself; onError then
 * releases the camera and reports the failure.
 */
public class AliVideoCaptureCamera extends AliVideoCapture implements Camera.ErrorCallback{

    /**
     * Set only after startPreview succeeds in startPreview0, and cleared by stopInner and destroy.
     * Most lifecycle callbacks return at once while it is false.
     */
    private boolean mPreviewRunning;
    /**
     * Static, so whichever path opens the camera (startPreview0, getSupportedResolutions,
     * getSupportedFormats), later paths find it here and reuse it instead of opening it again.
     */
    private static Camera mCamera;         //必然是单例的
    /**
     * Static capture settings: width, height, fps, camera id and rotation. setPreviewSize and
     * setPreviewFpsRange overwrite size and fps with what the camera accepted, so after a start it
     * holds the values actually in use.
     */
    private static VideoParam mParam;        //必然是单例的
    /**
     * Copy of the screen rotation taken in setPreviewOrientation and used there to compute
     * mDataOrientation.
     */
    private int mOrientation;

    /**
     * While true the byte callback drops frames but still hands each buffer back. Only resume
     * clears it, and only after its restart succeeds.
     */
    private boolean mPause = false;

    private AliVideoCapture.VideoSourceListener mVideoSourceListener = null;
    private AliVideoCapture.VideoSourceTextureListener mVideoSourceTextureListener = null;
    private VideoSourceEventListener mVideoSourceEventListener = null;

    /**
     * Rotation in degrees (0 to 359) computed by setPreviewOrientation. It is set as the display
     * orientation, sent with byte frames when no custom rotation is set, and makes texture frames
     * swap width and height at 90 or 270.
     */
    private int mDataOrientation;
    private boolean mSwitchCamera;

    private static final String TAG = "AliVideoCaptureCamera1";

    /**
     * Millisecond time of the last preview start, then of the first frame; the first-frame log
     * reports the gap from it, and the fps count measures one second from it.
     */
    private long mLastTick = 0;
    /**
     * Frames counted during the first second after the first frame.
     */
    private int mFpsCount = 0;
    /**
     * True once the one-second frame count has been logged. init and stopInner reset it, so each
     * start logs a new count.
     */
    private boolean mFpsStatis = false;
    /**
     * Offset in microseconds from the monotonic clock to wall-clock time, computed on the first
     * byte frame while still 0, and never reset.
     */
    private long mTimeDelta = 0;

    //是否配置为纹理回调方式
    private boolean mSurfaceCbMode = false;
    /**
     * GL texture id passed to start in texture mode, or -1 for none. onFrameAvailable ignores
     * frames while it is negative, and stop sets it back to -1.
     */
    private int mSurfaceTextureId = -1;
    /**
     * Stored request, reapplied by startInner after each successful start, so it survives restarts
     * and camera switches.
     */
    private boolean mFlashOn = false;
    /**
     * Stored request, reapplied by startInner after each successful start, like mFlashOn.
     */
    private boolean mAutoFocus = false;
    /**
     * Set by cameraAutoFocus and cleared in its autofocus callback. While it is true, sensor
     * movement does not start another focus.
     */
    private boolean mAutoFocusing = false;
    /**
     * Requested zoom ratio, where 1.0 is no zoom. init resets it, and startPreview0 reapplies it
     * through setZoom(Parameters).
     */
    private float mZoom = 1.0f;
    /**
     * Preview target: created in init for byte mode, created per start from mSurfaceTextureId, or
     * borrowed from the helper. releaseOwnSurfaceTexture tells these apart.
     */
    private SurfaceTexture mSurfaceTexture = null;
    private SurfaceTextureHelper mSurfaceTextureHelper;

    /**
     * Looked up in init only when sensor-driven focus is on.
     */
    private SensorManager mSensorManager = null;
    private Sensor mAccelSensor = null;
    private Sensor mMagneticSensor = null;

    /**
     * -1 marks that no reading has arrived yet, so the first event only stores a baseline. After
     * that the baseline moves only when a focus actually starts.
     */
    private float mLastXAccel = -1, mLastYAccel = -1, mLastZAccel = -1;
    /**
     * Magnetic baseline, with the same -1 start and update rule as the acceleration one.
     */
    private float mLastXMag = -1, mLastYMag = -1, mLastZMag = -1;//使用MAG判断阈值

    /**
     * When above 0 it replaces the computed rotation in every frame callback, byte and texture
     * alike.
     */
    private int mCustomRotation = 0;

    private boolean mSensorFocus = false;           //是否使用sensor触发自动对焦
    /**
     * Reset by start and startInner, so the first-frame log appears again after each start.
     */
    private boolean mFistFrameCaptured = false;     //是否已经开始回调第一帧

    /**
     * Length of the fps measuring window, in milliseconds.
     */
    private final int TIME_MILLISECOND = 1000;
    /**
     * Equals the -1 that the sensor baselines start at, so a comparison with it detects that no
     * reading has arrived yet.
     */
    private final float INITIATE_VALUE = -1.0f;
    private final float MAG_DELTA_DIFF = 5.0f;          //磁力变化阈值
    /**
     * A movement counts if the length of the per-axis change vector exceeds ACCEL_DELTAXYZ_DIFF,
     * or if any single axis changes by more than this value.
     */
    private final float ACCEL_DELTA_DIFF = 0.6f;        //加速度变小阈值
    private final float ACCEL_DELTAXYZ_DIFF = 1.4f;     //xyz加速度变化阈值

    /**
     * Screen rotations in degrees, used by adjustPoint and by the width and height swap for
     * texture frames.
     */
    private static final int SCREEN_PORTRAIT = 0;
    private static final int SCREEN_LANDSCAPE_LEFT = 90;
    private static final int SCREEN_LANDSCAPE_RIGHT = 270;

    /**
     * Preview sizes per camera id, sorted by ascending area. getSupportedResolutions fills each
     * entry once, and no entry is ever removed or refreshed.
     */
    private static Map<Integer, List<Camera.Size>> sSupportedResolutionMap = new HashMap<Integer, List<Camera.Size>>();
    /**
     * Preview formats, cached from the first camera read and then returned for every camera id.
     */
    private static List<Integer> sSupportedFormat = new ArrayList<Integer>();

    /**
     * Set by onError for disconnect codes, and cleared by init and by each successful preview
     * start. onCameraAvailable uses it together with isNeedReconnect.
     */
    private boolean mCameraDisConnected=false;
    /**
     * Two-step flag: after a disconnect, the first onCameraAvailable only sets it, and the next
     * one restarts capture and clears it.
     */
    private boolean isNeedReconnect=false;

    private boolean isFocusPointSet=false;//自动跟踪人脸状态，如果焦点已经对到了人脸上，那么暂时不要修改了
    /**
     * Centre of the last focus area, in preview pixels, stored by setFocusInternal.
     */
    private Point focusPoint=new Point();
    private boolean isAutoFocusFaceModeEnabled=false;
    //有可能调用了onFaceDetection函数，但是之前配置的焦点不是我们想要的人脸位置
    //想解除这个继续观察的情况就得记录下开始跟踪的时间
    private long lastFocusTime=0;
    /**
     * Applied only to front-camera texture frames, as an extra horizontal flip about the centre.
     */
    private boolean mMirror = false;

    public AliVideoCaptureCamera(Context context) {
        super(context);
    }

    /**
     * Prepares a new session without opening the camera. Any static VideoParam is replaced with
     * the new request. An open camera with a different id is released, while one with the same id
     * stays open for startPreview0 to reuse. Texture mode with a helper uses the helper's
     * SurfaceTexture; otherwise a SurfaceTexture is created here as the preview target. Sensor
     * focus is switched on for a few listed models or on request, and the sensors are looked up
     * then. Always returns 0.
     */
    @Override
    public int init(int cameraId, int width, int height, int fps, int orientation, int customRotation, boolean surfaceCBMode, boolean isSetFocusBySensor, Context context, SurfaceTextureHelper surfaceTextureHelper, int streamUsage) {
        super.init(cameraId, width, height, fps, orientation, customRotation, surfaceCBMode, isSetFocusBySensor, context, surfaceTextureHelper, streamUsage);
        mCameraDisConnected=false;
        // Keeping a same-id camera avoids a second Camera.open while the shared camera is still
        // held.
        if (mParam != null) {
            if (mCamera != null) {
                if (mParam.getCameraId() != cameraId) {
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
            }
            // Always cleared, so the new width, height, fps and rotation take effect even when the
            // camera stays open.
            mParam = null;
        }

        if (mParam == null) {
            mParam = new VideoParam(width, height, fps, cameraId, orientation);
        }

        mSurfaceCbMode = surfaceCBMode;
        mCustomRotation = customRotation;
        mZoom = 1.0f;

        // Texture mode without a helper waits for start to supply a texture id, and startPreview0
        // then replaces this choice.
        if (null != surfaceTextureHelper && mSurfaceCbMode) {
            mSurfaceTextureHelper = surfaceTextureHelper;
            AlivcLog.i(TAG, "init cameraId use surfaceTextureHelper!!!");
        } else {
            // Byte mode still needs a preview target. The image goes to this texture, while frames
            // arrive through the buffered preview callback.
            mSurfaceTexture = new SurfaceTexture(10);
        }
        if (Build.MODEL.contains("MI MAX") || "MIX".equals(Build.MODEL) || "MIX 2".equals(Build.MODEL)) {
            //  这些机型强制使用sensor触发对焦
            mSensorFocus = true;
        }
        //设置了sensor对焦通过属性打开
        if (isSetFocusBySensor) {
            mSensorFocus = true;
            AlivcLog.i(TAG, "set focus by Sensor");
        }

        AlivcLog.i(TAG, "init source: " + cameraId + ", width: " + width + ", height:" + height +
                ", fps:" + fps + ", rotation:" + orientation + ", customRotation: " + customRotation +
                ", mSensorFocus:" + mSensorFocus);
        if (mSensorFocus) {
            if (mSensorManager == null && context != null) {
                mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (mAccelSensor == null && mSensorManager != null) {
                mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (mMagneticSensor == null && mSensorManager != null) {
                mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }
        // Fps statistics start over for the new session.
        mLastTick = 0;
        mFpsCount = 0;
        mFpsStatis = false;

        if (cameraId == 1) {
            AlivcLog.i(TAG, "open front camera");
        } else {
            AlivcLog.i(TAG, "open back camera");
        }
        return 0;
    }

    /**
     * Read on every texture frame, so the change applies from the next frame on.
     */
    @Override
    void setMirror(boolean mirrorMode) {
        mMirror = mirrorMode;
        AlivcLog.i(TAG, "set mirror:" + mirrorMode);
    }

    private void setPreviewAdvancedParameters(Camera.Parameters previewingParameters) {
        List<String> whiteBalances = previewingParameters.getSupportedWhiteBalance();
        String wb = Camera.Parameters.WHITE_BALANCE_AUTO;
        if (whiteBalances != null && whiteBalances.contains(wb)) {
            AlivcLog.i(TAG, "Contains Camera.Parameters.WHITE_BALANCE_AUTO");
            previewingParameters.setWhiteBalance(wb);
        }

        List<String> antiBandings = previewingParameters.getSupportedAntibanding();
        String ab = Camera.Parameters.ANTIBANDING_AUTO;
        if (antiBandings != null && antiBandings.contains(ab)) {
            AlivcLog.i(TAG, "Contains Camera.Parameters.ANTIBANDING_AUTO");
            previewingParameters.setAntibanding(ab);
        }
        String sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
        List<String> sceneModes = previewingParameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(sceneMode)
                && previewingParameters.getSceneMode() != sceneMode) {
            AlivcLog.i(TAG, "Contains getSupportedSceneModes auto");
            previewingParameters.setSceneMode(sceneMode);
        }
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        if (manufacturer.equals("xiaomi") && model.contains("mi note")) {
            previewingParameters.set("scene-detect", "on");
            previewingParameters.set("xiaomi-still-beautify-values", "i:3");
            previewingParameters.set("skinToneEnhancement", "enable");
            previewingParameters.set("auto-exposure", "center-weighted");
        }

        if (manufacturer.equals("oppo") && model.contains("r7c")) {
            previewingParameters.set("skinToneEnhancement", 1);
            previewingParameters.set("face-beautify", 100);
            previewingParameters.set("auto-exposure", "center-weighted");
        }
    }

    /**
     * Uses torch mode, which keeps the light on during preview. It does nothing when the camera,
     * its parameters or its flash-mode list is missing, when torch is already set, or when torch
     * isn't listed. A rejected setParameters is only logged.
     */
    private static void turnLightOn(Camera camera) {
        AlivcLog.i(TAG, "flash on");
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                try {
                    camera.setParameters(parameters);
                } catch (Throwable e) {
                    AlivcLog.e(TAG, "AliVideoCaptureCamera set flash mode on failed");
                }
            }
        }
    }

    /**
     * Mirror of turnLightOn. It does nothing when the flash is already off or the mode list is
     * missing, and logs when the off mode isn't listed.
     */
    private static void turnLightOff(Camera camera) {
        AlivcLog.i(TAG, "flash off");
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        if (flashModes == null) {
            return;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                try {
                    camera.setParameters(parameters);
                } catch (Throwable e) {
                    AlivcLog.e(TAG, "AliVideoCaptureCamera set flash off mode failed");
                }
            } else {
                AlivcLog.e(TAG, "FLASH_MODE_OFF not supported");
            }
        }
    }

    /**
     * Full teardown: stops helper listening, sensors and face detection, stops preview, and
     * releases the static camera. It also clears the static params and the context, and releases a
     * SurfaceTexture that this class made. Because mCamera and mParam are static, they are cleared
     * for every instance.
     */
    @Override
    public void destroy() {
        super.destroy();
        AlivcLog.i(TAG, "destroy");
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.stopListening();
        }
        // As in stopInner, face tracking and the sensor listener stop with the camera.
        if (mSensorManager != null && mSensorFocus) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }

        if (mCamera != null) {
            if (isAutoFocusFaceModeEnabled) {
                mCamera.stopFaceDetection();
                mCamera.setFaceDetectionListener(null);
            }
            // Preview is stopped before release, and the preview callback is detached, whether or
            // not preview was running.
            if (mPreviewRunning) {
                mCamera.stopPreview();
                mPreviewRunning = false;
            }
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        mParam = null;
        mContext = null;
        releaseOwnSurfaceTexture();
        mSurfaceTexture = null;
    }

    /** Releases a SurfaceTexture made by this class; the helper's stays with the helper. */
    private void releaseOwnSurfaceTexture() {
        // A texture taken from the helper is recognised by reference and left for the helper to
        // release.
        if (mSurfaceTexture != null
                && (mSurfaceTextureHelper == null || mSurfaceTexture != mSurfaceTextureHelper.getSurfaceTexture())) {
            mSurfaceTexture.release();
        }
    }

    /**
     * Reads the static mParam directly, so it requires init to have run and destroy not to have
     * cleared it.
     */
    @Override
    int getCameraId() {
        return mParam.getCameraId();
    }

    /**
     * Toggles between camera ids 0 and 1; any id other than 0 switches to 0. When preview is
     * running it stops, restarts on the new id and reports an open failure if the restart throws,
     * returning -1. When preview is not running it only changes the id used by the next start. The
     * restart reuses mParam, whose size was overwritten by the previous camera's chosen preview
     * size, so that size becomes the request for the new camera.
     */
    @Override
    public int switchCamera() {
        AlivcLog.i(TAG, "switchCamera");
        boolean restart = false;
        if (mPreviewRunning) {
            restart = true;
            stopInner(false);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

        if (mParam.getCameraId() == 0) {
            mParam.setCameraId(1);
            AlivcLog.i(TAG, "switch camera to front");
        } else {
            mParam.setCameraId(0);
            AlivcLog.i(TAG, "switch camera to back");
        }

        // A failed startInner has already retried once, so the error is final for this call.
        if (restart) {
            try {
                startInner();
            } catch (Exception e) {
                AlivcLog.i(TAG, "startInner " + e.toString());
                // As in start, the new camera's failure to open is reported.
                if (mVideoSourceEventListener != null) {
                    mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode(), "camera open failed: " + e.toString());
                }
                return -1;
            }
        }
        return 0;
    }

    /**
     * Stores the new rotation and, while preview runs, recomputes the display orientation at once.
     * No setParameters follows, so only setDisplayOrientation changes immediately. Byte frames
     * carry the new mDataOrientation from the next frame on. Always returns 0.
     */
    @Override
    public int setOrientation(int orientation) {
        AlivcLog.i(TAG, "orientation: " + orientation);

        if (mParam.getRotation() != orientation) {
            mParam.setRotation(orientation);

            if (mCamera != null && mPreviewRunning) {
                Camera.Parameters changingConfigurableParameters = null;
                // If the parameters can't be read, the camera is released and the call still
                // returns 0, with no error callback.
                try {
                    changingConfigurableParameters = mCamera.getParameters();
                } catch (Exception e) {
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                    AlivcLog.i(TAG, "permission not allowed " + e.toString());
                    return 0;
                }
                setPreviewOrientation(changingConfigurableParameters, orientation);
            }
        }
        return 0;
    }

    //surfacetexture获取采集预览视频帧
    private SurfaceTextureHelper.OnTextureFrameAvailableListener mOnTextureFrameAvailableListener = new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
        @Override
        public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestamps) {
            //回调纹理帧给上层
            if (mVideoSourceTextureListener != null) {
                if (mParam != null && mParam.getCameraId() == 1) {
                    transformMatrix = RendererCommon.multiplyMatrices(transformMatrix, RendererCommon.horizontalFlipMatrix());
                    if(mMirror){
                        // Done with android.graphics.Matrix: move the centre to the origin, negate
                        // x, and move back. A texture x of 0.2 therefore maps to 0.8, that is 1 -
                        // x.
                        Matrix m = convertMatrixToAndroidGraphicsMatrix(transformMatrix);
                        m.preTranslate(0.5F, 0.5F);
                        m.preScale(-1.0F, 1.0F);
                        m.preScale(1.0F, 1.0F);
                        m.preTranslate(-0.5F, -0.5F);
                        transformMatrix = convertMatrixFromAndroidGraphicsMatrix(m);
                    }
                }

                // mParam is static and is cleared by destroy on another path, so it is checked
                // before each use here.
                if (mParam != null) {
                    // mLastTick still holds the preview start time here, so the log shows
                    // start-to-first-frame latency before mLastTick moves to this frame.
                    if (!mFistFrameCaptured) {
                        mFistFrameCaptured = true;
                        long currentTick = System.currentTimeMillis();
                        long time_cost = (currentTick - mLastTick);
                        mLastTick = currentTick;
                        AlivcLog.i(TAG, "first video frame captured w:" + mParam.getWidth() + " h:" + mParam.getHeight() + " f:texture interval:" + time_cost + "ms");
                    }

                    // Counts frames until one second has passed since the first frame, then logs
                    // the count once. A frame at 990 ms is counted, and the first frame at or
                    // after 1000 ms logs and ends the count.
                    if (!mFpsStatis) {
                        long currentTick = System.currentTimeMillis();
                        if (((currentTick - mLastTick) >= TIME_MILLISECOND)) {
                            mFpsStatis = true;
                            AlivcLog.i(TAG, "captured fps:" + mFpsCount);
                        } else {
                            mFpsCount++;
                        }
                    }
                    int width = mParam.getWidth();
                    int height = mParam.getHeight();
                    // At 90 or 270 the frame is reported with width and height swapped, so
                    // 1280x720 becomes 720x1280.
                    if (mDataOrientation == SCREEN_LANDSCAPE_LEFT || mDataOrientation == SCREEN_LANDSCAPE_RIGHT) {
                        width = mParam.getHeight();
                        height = mParam.getWidth();
                    }
                    // Unlike byte frames, texture frames never carry mDataOrientation; they report
                    // the custom rotation or 0.
                    if (mCustomRotation > 0) {
                        mVideoSourceTextureListener.onVideoFrame(oesTextureId, timestamps, mParam.getCameraId(), mCustomRotation, width, height, ImageFormat.NV21, transformMatrix);
                    } else {
                        mVideoSourceTextureListener.onVideoFrame(oesTextureId, timestamps, mParam.getCameraId(), 0, width, height, ImageFormat.NV21, transformMatrix);
                    }
                }
            }
            // The helper waits for this call before it hands out the next frame. If it is
            // skipped, delivery stalls, so the frame goes back even when no listener took it.
            if (null != mSurfaceTextureHelper) {
                //通知helper可以释放Buffer
                mSurfaceTextureHelper.returnTextureFrame();
            }
        }
    };

    //surfacetexture获取采集预览视频帧
    private SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            // stop sets the id back to -1, so a frame that arrives after stop is dropped here.
            if (mSurfaceTextureId < 0) {
                return;
            }
            float[] transformMatrix = new float[16];
            surfaceTexture.getTransformMatrix(transformMatrix);
            long timestamps = surfaceTexture.getTimestamp();
            mOnTextureFrameAvailableListener.onTextureFrameAvailable(mSurfaceTextureId, transformMatrix, timestamps);
        }
    };

    //preview回调获取采集视频帧
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                AlivcLog.e(TAG, " onPreviewFrame data is null");
                return;
            }

            if (mVideoSourceListener != null) {
                // Worked example: wall time 1,000,000 ms gives 1,000,000,000 us, and nanoTime
                // 5,000,000,000 ns gives 5,000,000 us, so the delta is 995,000,000. A frame one
                // second later gets 6,000,000 + delta = 1,001,000,000 us, which is wall time
                // advanced by monotonic time.
                if (0 == mTimeDelta) {
                    mTimeDelta = System.currentTimeMillis() * 1000 - System.nanoTime() / 1000;
                }
                if (mPause || mParam == null) {
                    //do nothing
                } else {

                    if (!mFistFrameCaptured) {
                        mFistFrameCaptured = true;
                        long currentTick = System.currentTimeMillis();
                        long time_cost = (currentTick - mLastTick);
                        mLastTick = currentTick;
                        AlivcLog.i(TAG, "first video frame captured w:" + mParam.getWidth() + " h:" + mParam.getHeight() + " f:nv21 interval:" + time_cost + "ms");
                    }

                    if (!mFpsStatis) {
                        long currentTick = System.currentTimeMillis();
                        if (((currentTick - mLastTick) >= TIME_MILLISECOND)) {
                            mFpsStatis = true;
                            AlivcLog.i(TAG, "captured fps:" + mFpsCount);
                        } else {
                            mFpsCount++;
                        }
                    }

                    //人脸模式还打开着，焦点设置超时后恢复自动对焦
                    if (isAutoFocusFaceModeEnabled) {
                        long now = System.currentTimeMillis();
                        if (isFocusPointSet) {
                            if (now - lastFocusTime > 10000) {
                                isFocusPointSet=false;
                                lastFocusTime=0;
                                setAutoFocus(true);
                            }
                        }
                    }
                    // Byte frames carry the custom rotation or mDataOrientation, with width and
                    // height as chosen by setPreviewSize and never swapped.
                    if (mCustomRotation > 0) {
                        mVideoSourceListener.onVideoFrame(data, System.nanoTime() / 1000 + mTimeDelta, mParam.getCameraId(), mCustomRotation, mParam.getWidth(), mParam.getHeight(), ImageFormat.NV21);
                    } else {
                        mVideoSourceListener.onVideoFrame(data, System.nanoTime() / 1000 + mTimeDelta, mParam.getCameraId(), mDataOrientation, mParam.getWidth(), mParam.getHeight(), ImageFormat.NV21);
                    }
                }
            }

            // The buffer goes back to the same camera that delivered it, even if mCamera was
            // changed meanwhile.
            if (camera != null) {
                camera.addCallbackBuffer(data);
            }
        }
    };

    //停止预览
    public void stopInner(boolean isEndStoped) {
        AlivcLog.i(TAG, "stop capture");
        // On x86 hardware every start and stop path returns early, so nothing is opened or
        // released there.
        if (Build.HARDWARE.equals("android_x86")) {
            AlivcLog.e(TAG, "stopInner error due to leidian Emulator");
            return;
        }
        //停止人脸跟踪
        if (isAutoFocusFaceModeEnabled) {
            if (mCamera != null) {
                mCamera.stopFaceDetection();
                mCamera.setFaceDetectionListener(null);
            }
            // Clearing the point lets the first face after a restart set focus at once.
            isFocusPointSet=false;
        }

        if (mSensorManager != null && mSensorFocus) {
            try {
                mSensorManager.unregisterListener(mSensorEventListener);
            } catch (Exception e) {
            }
        }
        if (mSurfaceCbMode && mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.stopListening();
        }
        // The camera is released only if preview was running, so a camera opened by
        // getSupportedResolutions or getSupportedFormats but never previewed stays open.
        if (mPreviewRunning && mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                //部分机型在结束时先unlock再release
                if (isEndStoped &&
                        ((Build.MANUFACTURER.equalsIgnoreCase("Google") && Build.MODEL.equals("Pixel 2")) ||
                                (Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL.equals("Nexus 6")) ||
                                (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.equals("Nexus 5")) ||
                                (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.MODEL.equals("Mi 10")))) {
                    try {
                        mCamera.unlock();
                    } catch (Throwable e) {
                        //do noting
                    }
                }
                mCamera.release();
            } catch (Throwable e) {
                AlivcLog.i(TAG, "stopInner exception:" + e.getMessage());
            }
            // Cleared even when stopPreview or release threw, so the next start opens the camera
            // again.
            mCamera = null;
            AlivcLog.i(TAG, "stopInner over.");
        }
        if (mVideoSourceEventListener != null) {
            mVideoSourceEventListener.onVideoSourceStoped();
        }
        mPreviewRunning = false;
        mLastTick = 0;
        mFpsCount = 0;
        mFpsStatis = false;
    }

    //停止预览
    @Override
    public int stop() {
        // On x86 hardware this returns -1 before any cleanup.
        AlivcLog.i(TAG, "stop");
        if (Build.HARDWARE.equals("android_x86")) {
            AlivcLog.e(TAG, "stop error due to leidian Emulator");
            return -1;
        }
        stopInner(true);
        // In texture mode the reference is dropped, so startPreview0 binds a new SurfaceTexture
        // for the next texture id; one made here rather than by the helper is released first. In
        // byte-callback mode the SurfaceTexture made in init stays the preview target for the next
        // start, and destroy releases it.
        if (mSurfaceCbMode) {
            releaseOwnSurfaceTexture();
            mSurfaceTexture = null;
        }
        // Without a new id, the next texture-mode start binds the helper's texture, or with no
        // helper falls to the byte-callback branch.
        mSurfaceTextureId = -1;
        return 0;
    }

    //开始视频采集
    @Override
    public int start(int textureId) {
        AlivcLog.i(TAG, "start");

        if (Build.HARDWARE.equals("android_x86")) {
            AlivcLog.e(TAG, "start error due to leidian Emulator");
            return -1;
        }

        if (mSurfaceCbMode && textureId >= 0) {
            mSurfaceTextureId = textureId;
        }
        int ret = -1;
        mFistFrameCaptured = false;

        try {
            startInner();
            ret = 0;
        } catch (SecurityException e) {
            AlivcLog.e(TAG, "startInner no permission " + e.toString());
            if (mVideoSourceEventListener != null) {
                String msg = "camera permission denied: " + e.toString();
                mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION.getEventCode(), msg);
            }
        } catch (Exception e) {
            AlivcLog.i(TAG, "startInner failed " + e.toString());
            if (mVideoSourceEventListener != null) {
                String msg = "camera open failed: " + e.toString();
                mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode(), msg);
            }
        }
        return ret;
    }

    //开始视频采集 exception
    public void startInner() throws Exception {
        if (Build.HARDWARE.equals("android_x86")) {
            AlivcLog.e(TAG, "startInner error due to leidian Emulator");
            return;
        }

        mFistFrameCaptured = false;

        boolean started = false;
        try {
            started = startPreview0();
        } catch (Throwable throwable) {
            // The cleanup also calls onVideoSourceStoped before the second attempt.
            stopInner(false);
            try {
                started = startPreview0();
            } catch (Exception e) {
                throw e;
            }
        }

        if (started) {

            if (mFlashOn) {
                setFlashOn(mFlashOn);
            }
            if (mAutoFocus) {
                setAutoFocus(mAutoFocus);
            }

            // Registered here and unregistered in stopInner, so listener registration follows each
            // start and stop pair.
            if (mSensorManager != null && mSensorFocus) {
                mSensorManager.registerListener(mSensorEventListener, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(mSensorEventListener, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
            }

            if (mVideoSourceEventListener != null) {
                mVideoSourceEventListener.onVideoSourceStarted();
            }
        }

        //如果仍然是自动对焦人脸模式，重新设置一下回调。
        if (isAutoFocusFaceModeEnabled) {
            //由于上面修改了camera的配置导致前一轮配置的人脸跟踪失效了，需要重新开启
            if (isCameraAutoFocusFaceModeSupported()) {
                // The flag is cleared first because setCameraAutoFocusFaceModeEnabled(true)
                // returns without acting while it is set.
                isAutoFocusFaceModeEnabled = false;
                setCameraAutoFocusFaceModeEnabled(true);
            } else {
                isAutoFocusFaceModeEnabled = false;
            }
        }
    }

    /**
     * Reads a private field of Camera by reflection. Any exception, including the one raised when
     * no camera is open yet, is swallowed and leaves the result true, so only an explicit false
     * stops a start.
     */
    private boolean isHasPermission() {
        boolean isPermission = true;
        try {
            Class clazz = mCamera.getClass();
            Field field;
            field = clazz.getDeclaredField("mHasPermission");
            field.setAccessible(true);
            isPermission = (Boolean) field.get(mCamera);
        } catch (Exception e) {
        }

        return isPermission;
    }

    //内部调用开启预览，返回是否成功开启预览
    private boolean startPreview0() throws Exception {

        if (Build.HARDWARE.equals("android_x86")) {
            AlivcLog.e(TAG, "startPreview0 error due to leidian Emulator");
            return false;
        }

        if (mPreviewRunning) {
            return true;
        }

        if (!isHasPermission()) {
            return false;
        }

        AlivcLog.i(TAG, "start capture");
        if (mCamera == null) {

            try {
                AlivcLog.i("startPreview0", "open camera " + mParam.getCameraId());
                mCamera = Camera.open(mParam.getCameraId());
            } catch (Exception e) {
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                }
                mCamera = null;
                AlivcLog.e(TAG, "startPreview0 open camera " + e.toString());
                // Every open failure becomes the same plain Exception, a SecurityException
                // included, so start reports it with the generic open code rather than the
                // permission code.
                throw new Exception("permission not allowed");
            }
        }

        if (mCamera == null) {
            AlivcLog.e(TAG, "permission not allowed");
            throw new Exception("permission not allowed");
        }
        try {
            // Registers onError for this camera; a failure to register is ignored.
            mCamera.setErrorCallback(this);
        } catch (Exception e) {
        }

        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            AlivcLog.e(TAG, "startPreview0 getParameters " + e.toString());
            throw new Exception("permission not allowed");
        }

        // Size and format lists are cached per process from the first camera that opens. Later
        // calls never refresh them. getSupportedResolutions reads the open camera and caches its
        // sizes sorted by ascending area, as it returns them.
        if (!sSupportedResolutionMap.containsKey(mParam.getCameraId())) {
            // mCamera is open at this point, so getSupportedResolutions reads it instead of
            // opening a camera.
            getSupportedResolutions(mParam.getCameraId());
        }

        if (sSupportedFormat.size() <= 0) {
            sSupportedFormat = parameters.getSupportedPreviewFormats();
        }
        // Only byte mode needs an explicit NV21 format; texture mode sets the recording hint
        // instead.
        if (!mSurfaceCbMode) {
            //default preview format
            parameters.setPreviewFormat(ImageFormat.NV21);
        } else {
            parameters.setRecordingHint(true);
        }
        // setPreviewSize writes the chosen size into mParam, and frames report their width and
        // height from there. The order below therefore fixes what later frames report.
        setPreviewOrientation(parameters, mParam.getRotation());
        setPreviewSize(parameters);
        setPreviewFpsRange(parameters);
        setZoom(parameters);
        DeviceUtils.shouldSetNightMode(parameters);

        try {
            // A rejected parameter set is only logged, and preview still starts with whatever the
            // camera kept.
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            AlivcLog.e(TAG, "setParameters error");
        }

        AlivcLog.i(TAG, "start camera, parameters " + parameters.getPreviewSize().width + ", " + parameters.getPreviewSize().height);

        // Three cases: a texture id from start gets a SurfaceTexture made here, texture mode
        // without an id uses the helper's texture, and anything else uses the byte callback with
        // the texture from init.
        if (mSurfaceCbMode && (mSurfaceTextureId >= 0 || mSurfaceTextureHelper != null)) {
            mCamera.setPreviewTexture(null);
            if (mSurfaceTextureId >= 0) {
                //使用独立的SurfaceTexture
                // A SurfaceTexture made by an earlier start or by init is released before it is
                // replaced; the helper's stays with the helper.
                releaseOwnSurfaceTexture();
                mSurfaceTexture = new SurfaceTexture(mSurfaceTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);
                mCamera.setPreviewTexture(mSurfaceTexture);
            } else {
                //使用SurfaceTextureHelper的SurfaceTexture
                mSurfaceTextureHelper.stopListening();
                mSurfaceTexture = mSurfaceTextureHelper.getSurfaceTexture();
                mCamera.setPreviewTexture(mSurfaceTexture);
                mSurfaceTextureHelper.startListening(mOnTextureFrameAvailableListener);
            }
        } else {
            DeviceUtils.shouldDowngradeBuffer(mParam.getWidth(), mParam.getHeight(), mCamera);
            // In this mode frames arrive only in buffers queued with addCallbackBuffer, and
            // onPreviewFrame queues each one again after use.
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            mCamera.setPreviewTexture(mSurfaceTexture);
        }
        mCamera.startPreview();
        mPreviewRunning = true;
        mCameraDisConnected=false;
        // The first-frame log and the fps window measure from here.
        mLastTick = System.currentTimeMillis();

        AlivcLog.i(TAG, "start preivew over.");
        return true;
    }

    /**
     * Only the byte path checks mPause; the camera keeps previewing and texture frames keep
     * flowing.
     */
    @Override
    public void pause(boolean pauseImage) {
        AlivcLog.i(TAG, "pause");
        // 暂停回调视频帧
        mPause = true;
    }

    /**
     * Does nothing unless paused. It restarts the camera fully and clears mPause only if the
     * restart did not throw. After a failed restart the source stays paused, so a later resume
     * tries again.
     */
    @Override
    public void resume() {
        AlivcLog.i(TAG, "resume");
        if (!mPause) {
            return;
        }
        // 重启预览
        stopInner(false);
        try {
            startInner();
        } catch (Exception e) {
            AlivcLog.e("AliVideoCaptureCamera", "AliVideoCaptureCamera resume Failed");
            return;
        }
        mPause = false;
    }

    /**
     * Picks a preview size after normalising the request so that width is the longer side;
     * 720x1280 becomes 1280x720. Preference runs from an exact match, to a rotated match, to the
     * smallest-area size covering the request in either orientation, to the first listed size.
     * Example: a 1280x720 request with [1920x1080, 1280x960, 640x480] has no match. The two
     * covering sizes have areas 2,073,600 and 1,228,800, so 1280x960 is chosen and written into
     * mParam.
     */
    private void setPreviewSize(Camera.Parameters changingConfigurableParameters) {
        {
            List<Integer> formats = changingConfigurableParameters.getSupportedPreviewFormats();
            for (Integer f : formats) {
                System.out.println("preview format support:" + f);
            }

            List<Camera.Size> sizes = changingConfigurableParameters.getSupportedPreviewSizes();
            Camera.Size closePreviewSize = null;
            int closeArea = 0;
            Camera.Size normalPreviewSize = null;
            Camera.Size rotatePreviewSize = null;
            Camera.Size preview720P = null;
            Iterator<Camera.Size> iterator = sizes.iterator();
            int width = mParam.getWidth();
            int height = mParam.getHeight();
            if (width < height) {
                width = mParam.getHeight();
                height = mParam.getWidth();
            }
            while (iterator.hasNext()) {
                Camera.Size s = iterator.next();
                AlivcLog.i(TAG, "preview size support " + s.width + "x" + s.height);
                if (s.width == width && s.height == height) {
                    normalPreviewSize = s;
                }
                if (s.width == height && s.height == width) {
                    rotatePreviewSize = s;
                }
                if ((s.width >= width && s.height >= height) || (s.width >= height && s.height >= width)) {
                    // An area of 0 means no covering size has been seen yet.
                    if (closeArea == 0) {
                        closeArea = s.width * s.height;
                        closePreviewSize = s;
                    } else if (s.width * s.height < closeArea) {
                        closeArea = s.width * s.height;
                        closePreviewSize = s;
                    } else if (s.width * s.height == closeArea) {
                        if ((s.width < s.height && width < height) || (s.width > s.height && width > height)) {
                            closePreviewSize = s;
                        }
                    }
                }
            }
            if (normalPreviewSize == null && rotatePreviewSize != null) {
                normalPreviewSize = rotatePreviewSize;
            }
            if (normalPreviewSize == null && preview720P != null) {
                normalPreviewSize = preview720P;
            }
            if (normalPreviewSize == null && closePreviewSize != null) {
                normalPreviewSize = closePreviewSize;
            }
            if (normalPreviewSize == null) {
                // When nothing else matches, the first listed size is used, so the list must not
                // be empty.
                normalPreviewSize = sizes.get(0);
            }

            mParam.setWidth(normalPreviewSize.width);
            mParam.setHeight(normalPreviewSize.height);

            try {
                changingConfigurableParameters.setPreviewSize(mParam.getWidth(), mParam.getHeight());
            } catch (Exception e) {
                //do noting
            }
            AlivcLog.i(TAG, "set preview width:" + mParam.getWidth() + " height:" + mParam.getHeight());
        }
    }

    /**
     * Chooses the supported range closest to the requested fps. The distance is |min - fps*1000| +
     * |max - fps*1000|, and the first listed range wins ties. The fps is then clamped into that
     * range and set as the frame rate, so mParam ends up holding it. A negative fps skips all of
     * this.
     */
    private void setPreviewFpsRange(Camera.Parameters changingConfigurableParameters) {
        int fps = mParam.getFps() * 1000;
        // 找不到合适的就找最接近的
        int nearFps = 0;

        if (mParam.getFps() < 0) {
            AlivcLog.i(TAG, "set preview fps:" + mParam.getFps() + ", don't set fps");
            return;
        }
        // Example for fps 20, target 20000: [15000,15000] is at distance 10000, [15000,30000] at
        // 15000 and [7000,30000] at 23000. [15000,15000] is chosen, and the fps below is clamped
        // to 15.
        List<int[]> ranges = changingConfigurableParameters.getSupportedPreviewFpsRange();

        int[] fpsRange = new int[2];
        if (ranges.size() > 0) {
            int[] r = ranges.get(0);
            nearFps = Math.abs(r[0] - fps) + Math.abs(r[1] - fps);
            fpsRange[0] = r[0];
            fpsRange[1] = r[1];
        }

        for (int i = 1; i < ranges.size(); i++) {
            int[] r = ranges.get(i);
            int dis = Math.abs(r[0] - fps) + Math.abs(r[1] - fps);
            if (dis < nearFps) {
                fpsRange[0] = r[0];
                fpsRange[1] = r[1];
                nearFps = dis;
            }
        }
        try {
            //一些特殊机型不设置fps range
            if (!Build.BRAND.equals("Coolpad") && !Build.BRAND.equals("360") && !Build.BRAND.equals("YOTA")
                    && !Build.MODEL.contains("Redmi") && !Build.MODEL.contains("SM-N9100")) {
                changingConfigurableParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                // Range bounds are in thousandths of a frame per second, so dividing by 1000
                // compares them with mParam's whole fps.
                if (mParam.getFps() < (fpsRange[0] / 1000)) {
                    mParam.setFps(fpsRange[0] / 1000);
                }
                if (mParam.getFps() > (fpsRange[1] / 1000)) {
                    mParam.setFps(fpsRange[1] / 1000);
                }
                changingConfigurableParameters.setPreviewFrameRate(mParam.getFps());
            }
        } catch (Exception e) {
            //do nothing
        }

        AlivcLog.i(TAG, "set preview fps:" + fpsRange[0] + " - " + fpsRange[1]);

        fpsRange = null;
    }


    private void preparePublisher(int width, int height) {
        AlivcLog.i(TAG, "prepare publisher. " + mOrientation + " " + mParam.getCameraId());
        if (mSwitchCamera || mPause) {
            mSwitchCamera = false;
        } else {
            AlivcLog.i(TAG, "prepare publisher over.");
        }
    }

    /**
     * Sets mDataOrientation from the sensor orientation and the screen rotation, then applies it
     * as the display orientation. A front camera adds the two, so sensor 270 with rotation 90
     * gives 0; in texture mode the result is then negated mod 360, so sensor 270 with rotation 0
     * gives 90. A back camera subtracts: sensor 90 with rotation 0 gives 90, and with rotation 90
     * gives 0. The camera must be open.
     */
    private void setPreviewOrientation(Camera.Parameters changingConfigurableParameters, int value) {

        AlivcLog.i(TAG, "SetRotation : " + value);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mParam.getCameraId(), info);
        mOrientation = mParam.getRotation();
        AlivcLog.i(TAG, "Camera info : facing " + info.facing + ", orientation " + info.orientation);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mDataOrientation = ((info.orientation + mOrientation) % 360);
            if (mSurfaceCbMode) {
                mDataOrientation = (360 - mDataOrientation) % 360;
            }
            // With mEmulatorCaptureAdapt set, upright rotations (0 or 180) turn a result of 0 into
            // 270, and landscape rotations turn any result other than 0 or 180 into 0.
            if (mEmulatorCaptureAdapt) {
                if ((value == 0 || value == 180)) {
                    if (mDataOrientation == 0) {
                        mDataOrientation = 270;
                    }
                } else if ((value == 90 || value == 270)) {
                    if (mDataOrientation != 0 && mDataOrientation != 180) {
                        mDataOrientation = 0;
                    } else {
                        //do nothing
                    }
                }
            }

        } else {// back-facing
            mDataOrientation = (info.orientation - mOrientation + 360) % 360;
            // The back-camera variant of the same adjustment turns 0 into 90 for upright
            // rotations.
            if (mEmulatorCaptureAdapt) {
                if ((value == 0 || value == 180)) {
                    if (mDataOrientation == 0) {
                        mDataOrientation = 90;
                    }
                } else if ((value == 90 || value == 270)) {
                    if (mDataOrientation != 0 && mDataOrientation != 180) {
                        mDataOrientation = 0;
                    } else {
                        //do nothing
                    }
                }
            }

        }

        AlivcLog.i(TAG, "setDisplayOrientation :  " + mDataOrientation);
        mCamera.setDisplayOrientation(mDataOrientation);

    }

    /**
     * Only camera 0 gets the torch; any other id turns the light off. The request is stored even
     * with no camera open, and startInner reapplies it. So a request made on camera 1 turns the
     * light on after a switch to camera 0.
     */
    public void setFlashOn(boolean enabled) {
        AlivcLog.i(TAG, "setFlashOn: " + enabled);

        if (mCamera != null) {
            if (enabled && mParam.getCameraId() == 0) {
                turnLightOn(mCamera);
            } else {
                turnLightOff(mCamera);
            }
        }
        mFlashOn = enabled;
    }

    /**
     * Always returns 0, whether or not the torch changed.
     */
    @Override
    int setTorch(boolean enable) {
        setFlashOn(enable);
        return 0;
    }

    /**
     * Acts only on camera 0, and cancels any focus in progress first. Enabling uses
     * continuous-video focus, or, with sensor focus, AUTO mode plus one autoFocus run. Disabling
     * sets AUTO without running it. One listed model always gets false, and the adjusted value is
     * what gets stored. Always returns 0.
     */
    @Override
    public int setAutoFocus(boolean enable) {
        AlivcLog.i(TAG, "setAutoFocus: " + enable);

        if (Build.MODEL.contains("OPPO A79k")) {
            enable = false;
        }

        if (mCamera != null && mParam.getCameraId() == 0) {
            mCamera.cancelAutoFocus();
            Camera.Parameters parameters = mCamera.getParameters();
            if (enable) {
                if (mSensorFocus) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.autoFocus(null);
                } else {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            } else {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            try {
                mCamera.setParameters(parameters);
            } catch (Throwable e) {
                AlivcLog.e(TAG, "AliVideoCaptureCamera set autofocus " + enable + " mode failed");
            }
        }
        mAutoFocus = enable;
        return 0;
    }

    /**
     * Reports continuous-video focus specifically, which is the mode setAutoFocus(true) uses
     * without sensor focus; false when no camera is open.
     */
    @Override
    public boolean isSupportAutoFocus() {
        boolean ret = false;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().size() > 0) {
                ret = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        return ret;
    }

    @Override
    public boolean isSupportZoom() {
        boolean ret = false;
        if (mCamera != null && mCamera.getParameters() != null) {
            ret = mCamera.getParameters().isZoomSupported();
        }
        return ret;
    }

    /**
     * Checks for torch mode specifically, the mode turnLightOn needs; false when no camera is
     * open.
     */
    @Override
    public boolean isSupportFlash() {
        boolean ret = false;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0) {
                ret = parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        return ret;
    }

    /**
     * Values outside the camera's compensation range are ignored without notice. Always returns 0,
     * also with no camera open.
     */
    @Override
    public int setExposure(int exposure) {
        AlivcLog.i(TAG, "setExposure: " + exposure);

        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (exposure >= parameters.getMinExposureCompensation() &&
                    exposure <= parameters.getMaxExposureCompensation()) {
                parameters.setExposureCompensation(exposure);
                try {
                    mCamera.setParameters(parameters);
                } catch (Throwable e) {
                    AlivcLog.e(TAG, "AliVideoCaptureCamera set exposure " + exposure + " failed");
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 once destroy has cleared mParam, where getCameraId would fail instead.
     */
    public int getCameraSource() {
        if (mParam != null) {
            return mParam.getCameraId();
        }
        return -1;
    }

    /**
     * This getter and the two after it return -1 when no camera is open.
     */
    @Override
    public int getCurrentExposure() {
        int exposure = -1;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            exposure = parameters.getExposureCompensation();
        }
        return exposure;
    }

    @Override
    public int getMinExposure() {
        int exposure = -1;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            exposure = parameters.getMinExposureCompensation();
        }
        return exposure;
    }

    @Override
    public int getMaxExposure() {
        int exposure = -1;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            exposure = parameters.getMaxExposureCompensation();
        }
        return exposure;
    }

    /**
     * Stores the ratio even with no camera open, then returns -1; startPreview0 applies it on the
     * next start. A negative value is stored but never applied. It returns -1 when the chosen
     * index is past the maximum zoom, and 0 otherwise, even if setParameters was rejected.
     */
    @Override
    public int setZoom(float zoom) {
        AlivcLog.i(TAG, "setZoom: " + zoom);
        mZoom = zoom;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                if (zoom >= 0) {
                    // Zoom ratios are in hundredths, so 2.0 becomes 200. The index chosen is the
                    // first ratio at or above that value. For ratios [100, 150, 200], 2.0 selects
                    // index 2. A value above every ratio leaves the index past the maximum zoom,
                    // so it is refused below.
                    int zoomValue = (int) (zoom * 100);
                    List<Integer> zoomRatios = parameters.getZoomRatios();
                    if (zoomRatios == null) {
                        return -1;
                    }
                    int index = zoomRatios.size();
                    for (int i = 0; i < zoomRatios.size(); i++) {
                        if (zoomValue <= zoomRatios.get(i)) {
                            index = i;
                            break;
                        }
                    }
                    int maxZoomValue = parameters.getMaxZoom();
                    if (index > maxZoomValue) {
                        AlivcLog.e(TAG, "setZoom  max zoom " + maxZoomValue + "set zoom " + zoom + " failed");
                        return -1;
                    }

                    AlivcLog.i(TAG, "setZoom set zoomLevel " + index);
                    parameters.setZoom(index);
                    try {
                        mCamera.setParameters(parameters);
                    } catch (Throwable e) {
                        AlivcLog.e(TAG, "setZoom set zoom " + zoom + " failed");
                    }
                }
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Same index search as the public setZoom, but on the parameters startPreview0 is about to
     * set. Any failure leaves the zoom as the camera had it.
     */
    private void setZoom(Camera.Parameters parameters) {
        if (parameters.isZoomSupported()) {
            if (mZoom >= 0) {
                int zoomValue = (int) (mZoom * 100);
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if (zoomRatios == null) {
                    return;
                }
                int index = zoomRatios.size();
                for (int i = 0; i < zoomRatios.size(); i++) {
                    if (zoomValue <= zoomRatios.get(i)) {
                        index = i;
                        break;
                    }
                }
                int maxZoomValue = parameters.getMaxZoom();
                if (index > maxZoomValue) {
                    AlivcLog.e(TAG, "setZoom internal  max zoom " + maxZoomValue + "set zoom " + mZoom + " failed");
                    return;
                }

                AlivcLog.i(TAG, "setZoom internal set zoomLevel " + index);
                parameters.setZoom(index);
            }
        } else {
            return;
        }
    }

    /**
     * Reverses the index search: index 2 of [100, 150, 200] gives 200 / 100 = 2.0. Returns -1 when
     * no camera is open, zoom is unsupported or the index has no ratio.
     */
    @Override
    public float getCurrentZoom() {
        float ret = -1;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                int zoomlevel = parameters.getZoom();
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if (zoomRatios != null && zoomRatios.size() > zoomlevel) {
                    ret = (float) zoomRatios.get(zoomlevel) / 100;
                }
            }
        }
        return ret;
    }

    /**
     * When zoom is unsupported, index 0 is used, so the result is the ratio at index 0 if one is
     * listed.
     */
    @Override
    public float getMaxZoom() {
        float zoom = -1;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            int maxZoomValue = 0;
            if (parameters.isZoomSupported()) {
                maxZoomValue = parameters.getMaxZoom();
            }

            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios != null && zoomRatios.size() > maxZoomValue) {
                zoom = (float) zoomRatios.get(maxZoomValue) / 100;
            }
        }
        return zoom;
    }

    @Override
    public boolean isSupportFocusPoint() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns 0; setFocus gives no result.
     */
    @Override
    int setFocusPoint(float x, float y) {
        setFocus(x, y);
        return 0;
    }

    @Override
    public boolean isSupportExposurePoint() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters != null && parameters.getMaxNumMeteringAreas() > 0) {
                return true;
            }
        }
        return false;
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Maps a normalised point (0 to 1 on each axis) from screen orientation into camera data
     * coordinates, by rotation and by treating camera id 1 as front. Back camera in portrait:
     * (0.25, 0.1) becomes (0.1, 0.75). Front camera in portrait: (0.25, 0.1) becomes (0.9, 0.75).
     */
    private PointF adjustPoint(float x, float y) {
        PointF point = new PointF(x, y);

        // 转换到camera数据的坐标系下
        if (mParam.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (mParam.getRotation() == SCREEN_LANDSCAPE_LEFT) {
                point.x = 1 - x;
                point.y = y;
            } else if (mParam.getRotation() == SCREEN_LANDSCAPE_RIGHT) {
                point.x = x;
                point.y = 1 - y;
            } else if (mParam.getRotation() == 180){
                point.x = y;
                point.y = x;
            } else {
                point.x = 1 - y;
                point.y = 1 - x;
            }
        } else {
            if (mParam.getRotation() == SCREEN_LANDSCAPE_LEFT) {
                point.x = x;
                point.y = y;
            } else if (mParam.getRotation() == SCREEN_LANDSCAPE_RIGHT) {
                point.x = 1 - x;
                point.y = 1 - y;
            } else if (mParam.getRotation() == 180){
                point.x = 1 - y;
                point.y = x;
            } else {
                point.x = y;
                point.y = 1 - x;
            }
        }
        return point;
    }

    /**
     * Converts a tap into the camera's area space, where -1000 to 1000 spans the frame, so 0.75
     * maps to 500. An adjusted point of (0, 0) gives the centre (-1000, -1000), and clamping then
     * yields the corner area [-1000, -1000, -900, -900].
     */
    public void setFocus(float x, float y) {
        PointF center = adjustPoint(x, y);

        // 1. center offset to [-1000 1000]^2
        int centerX = (int) (center.x * 2000 - 1000);
        int centerY = (int) (center.y * 2000 - 1000);

        // 2. focus size is 200
        int size = 200;
        // The area is size units wide around the centre. For a centre of 0, that gives
        // [-100,-100,100,100]. Clamping keeps edge taps inside the valid range.
        int left = clamp(centerX - size / 2, -1000, 1000);
        int top = clamp(centerY - size / 2, -1000, 1000);
        int right = clamp(centerX + size / 2, -1000, 1000);
        int bottom = clamp(centerY + size / 2, -1000, 1000);

        // 3. do real focus
        Rect focusArea = new Rect(left, top, right, bottom);
        setFocusInternal(focusArea);
    }

    /**
     * Shared by tap focus and face detection. It sets one focus area of weight 1 in AUTO mode,
     * runs a single autofocus, and cancels it when the result arrives. It then stores the area
     * centre in preview pixels and restarts the face-mode timers: a 5 s hold in mFaceListener and
     * a 10 s release in the byte callback. The camera leaves continuous focus until
     * setAutoFocus(true) runs.
     */
    private void setFocusInternal(Rect area){
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        AlivcLog.i(TAG, "focusAreas is " + parameters.getMaxNumFocusAreas());
        // Cameras that accept no focus areas are left unchanged.
        if (parameters != null && parameters.getMaxNumFocusAreas() == 0) {
            return;
        }

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        Camera.Area focusArea = new Camera.Area(area, 1);
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(focusArea);
        parameters.setFocusAreas(focusAreas);

        try {
            mCamera.setParameters(parameters);
        } catch (Throwable e) {
            AlivcLog.e(TAG, "AliVideoCaptureCamera set focus area failed");
        }

        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                camera.cancelAutoFocus();
            }
        });
        //保存焦点，从[-1000,1000]换算到预览尺寸
        int center_x = area.centerX();
        int center_y = area.centerY();
        int view_w = mParam.getWidth();
        int view_h = mParam.getHeight();
        // Example: a centre x of 500 with preview width 1280 gives (500 + 1000) * 1280 / 2000 =
        // 960.
        center_x = (int) ((center_x + 1000.0f) * view_w / 2000.0f);
        center_y = (int) ((center_y + 1000.0f) * view_h / 2000.0f);
        AlivcLog.i(TAG, "setFocusInternal focus center is [" + center_x+" "+center_y+"]");
        lastFocusTime=System.currentTimeMillis();
        focusPoint.set(center_x, center_y);
        isFocusPointSet=true;
    }

    /**
     * Maps the point like setFocus and sets a single metering area. Returns -1 with no camera or
     * no metering-area support, and otherwise 0, even when setParameters is rejected.
     */
    @Override
    public int setExposurePoint(float x, float y) {
        if (mCamera == null) {
            return -1;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        AlivcLog.i(TAG, "MeteringAreas is " + parameters.getMaxNumMeteringAreas());
        if (parameters != null && parameters.getMaxNumMeteringAreas() == 0) {
            return -1;
        }

        PointF center = adjustPoint(x, y);
        AlivcLog.i(TAG, "setExposurePoint [" + center.x + " " + center.y + "]");
        int centerX = (int) (center.x * 2000 - 1000);
        int centerY = (int) (center.y * 2000 - 1000);
        int size = 200;
        // Metering uses the same area around the centre as focus.
        int left = clamp(centerX - size / 2, -1000, 1000);
        int top = clamp(centerY - size / 2, -1000, 1000);
        int right = clamp(centerX + size / 2, -1000, 1000);
        int bottom = clamp(centerY + size / 2, -1000, 1000);

        Rect meteringArea = new Rect(left, top, right, bottom);
        Camera.Area area = new Camera.Area(meteringArea, 1);
        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
        meteringAreas.add(area);
        parameters.setMeteringAreas(meteringAreas);

        try {
            mCamera.setParameters(parameters);
        } catch (Throwable e) {
            AlivcLog.e(TAG, "AliVideoCaptureCamera set Metering area failed");
        }

        return 0;
    }

    /**
     * Needs both focus areas and face detection, since mFaceListener uses a detected face as the
     * focus area.
     */
    @Override
    public boolean isCameraAutoFocusFaceModeSupported(){
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters != null && parameters.getMaxNumFocusAreas() > 0
                    && parameters.getMaxNumDetectedFaces() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabling while already on is a no-op returning 0. If starting detection throws, detection is
     * stopped and -1 returned with the flag left false. Disabling stops detection and returns to
     * continuous autofocus through setAutoFocus(true). Returns -1 with no camera open or without
     * support.
     */
    @Override
    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        if (mCamera == null) {
            return -1;
        }

        if (isCameraAutoFocusFaceModeSupported()) {
            if (enabled) {
                // start listener
                if (isAutoFocusFaceModeEnabled) {
                    AlivcLog.e(TAG, "setCameraAutoFocusFaceModeEnabled face detect already running");
                    return 0;
                }
                try {
                    mCamera.setFaceDetectionListener(mFaceListener);
                    mCamera.startFaceDetection();
                } catch (RuntimeException e) {
                    AlivcLog.e(TAG, "setCameraAutoFocusFaceModeEnabled : " + e.getMessage());
                    mCamera.stopFaceDetection();
                    mCamera.setFaceDetectionListener(null);
                    return -1;
                }
                isAutoFocusFaceModeEnabled = true;
                AlivcLog.i(TAG, "setCameraAutoFocusFaceModeEnabled face detect true");
            } else {
                // stop listener
                mCamera.stopFaceDetection();
                mCamera.setFaceDetectionListener(null);
                setAutoFocus(true);
                isAutoFocusFaceModeEnabled = false;
                AlivcLog.i(TAG, "setCameraAutoFocusFaceModeEnabled face detect false");
            }
            return 0;
        }
        AlivcLog.i(TAG, "setCameraAutoFocusFaceModeEnabled unsupport auto face focus");
        return -1;
    }

    /**
     * Focuses on the first face reported. A point set less than 5 s ago is kept, so focus does not
     * jump between detections. If face mode has been switched off or focus areas are unsupported,
     * the listener detaches itself and stops detection.
     */
    private Camera.FaceDetectionListener mFaceListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (null == faces || 0 == faces.length) {
                AlivcLog.i(TAG, "no face detected");
                return;
            }
            if (isAutoFocusFaceModeEnabled && isSupportFocusPoint()) {
                //焦点已经对到了人脸上，那么暂时不要修改了
                if (isFocusPointSet) {
                    long now = System.currentTimeMillis();
                    // The now > lastFocusTime test lets a clock that moved backwards allow a
                    // refocus at once.
                    if (now > lastFocusTime && now - lastFocusTime < 5000) {
                        return;
                    }
                }
                Camera.Face face = faces[0];
                AlivcLog.i(TAG, "face detected: id " + face.id
                        + ", rect [" + face.rect.left + " " + face.rect.right + " " + face.rect.top + " " + face.rect.bottom + "]"
                        + ", center [" + face.rect.centerX() + " " + face.rect.centerY() + "]");
                // Face rectangles use the same -1000 to 1000 coordinates as focus areas, so the
                // rectangle is passed on unchanged.
                setFocusInternal(face.rect);
            } else {
                camera.stopFaceDetection();
                camera.setFaceDetectionListener(null);
                isFocusPointSet=false;
                isAutoFocusFaceModeEnabled=false;
            }
        }
    };

    /**
     * Listeners are read on every frame, so a change applies from the next frame. A null listener
     * stops delivery on that path, while byte buffers are still queued again.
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
    public void setVideoSourceEventListener(VideoSourceEventListener videoSourceEventListener) {
        this.mVideoSourceEventListener = videoSourceEventListener;
    }

    @Override
    void onMagneticChanged() {
    }

    @Override
    void onAccelerometerChanged() {
    }

    /**
     * Latches the newest camera image into the texture. As with any SurfaceTexture, it must run
     * with the owning GL context current. Returns -1 when no SurfaceTexture is bound, as after
     * stop in texture mode.
     */
    @Override
    public int updateTexImage() {
        if (null == mSurfaceTexture) {
            return -1;
        }
        mSurfaceTexture.updateTexImage();
        return 0;
    }

    /**
     * Leaves the array untouched when no SurfaceTexture is bound.
     */
    @Override
    public void getTransformMatrix(float[] transformMatrix) {
        if (null == mSurfaceTexture) {
            AlivcLog.i("AliVideoCaptureCamera", "getTransformMatrix return null !");
            return;
        }

        mSurfaceTexture.getTransformMatrix(transformMatrix);
    }

    /**
     * Static and cached per camera id. On a miss it reads the shared camera if one is open, or
     * opens the requested one, first creating default params (480x640, 15 fps) if none exist. A
     * camera opened here stays open as mCamera for startPreview0 to reuse. Returns null on an open
     * or parameter failure and caches nothing then.
     */
    public static List<Camera.Size> getSupportedResolutions(int cameraNum) {

        if (!sSupportedResolutionMap.containsKey(cameraNum)) {
            if (mCamera == null) {
                if (mParam == null) {
                    mParam = new VideoParam(480, 640, 15, cameraNum, 0);
                }
                // mParam then names the camera that is open, so a later start uses the same id.
                mParam.setCameraId(cameraNum);
                try {
                    AlivcLog.i("getSupportedResolutions", "open camera " + cameraNum);
                    mCamera = Camera.open(cameraNum);
                } catch (Exception e) {
                    AlivcLog.e("getSupportedResolutions", "open camera error:" + e.toString());
                    return null;
                }
            }
            if (mCamera == null) {
                return null;
            }

            Camera.Parameters parameters = null;
            try {
                parameters = mCamera.getParameters();
            } catch (Exception e) {
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                AlivcLog.e("getSupportedResolutions", "getParameters " + e.toString());
                return null;
            }

            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            // Sorted by ascending area, so 640x480 (307,200) comes before 1280x720 (921,600); the
            // comparator's int subtraction fits common preview sizes.
            Collections.sort(sizeList, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size size1, Camera.Size size2) {
                    return size1.width * size1.height - size2.width * size2.height;
                }
            });

            sSupportedResolutionMap.put(cameraNum, sizeList);
        }

        return sSupportedResolutionMap.get(cameraNum);
    }

    /**
     * When no preview formats are cached yet and no camera is open, camera 0 is opened to read
     * them.
     */
    public static List<Integer> getSupportedFormats() {

        // Once the list is filled it is returned for any camera, and later calls never open a
        // camera.
        if (sSupportedFormat.size() <= 0) {
            if (mCamera == null) {
                if (mParam == null) {
                    mParam = new VideoParam(480, 640, 15, 0, 0);
                }
                mParam.setCameraId(0);
                try {
                    AlivcLog.i("getSupportedFormats", "open camera 0");
                    mCamera = Camera.open(0);
                } catch (Exception e) {
                    return null;
                }
            }

            if (mCamera == null) {
                return null;
            }

            Camera.Parameters parameters = null;
            try {
                parameters = mCamera.getParameters();
            } catch (Exception e) {
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                return null;
            }
            sSupportedFormat = parameters.getSupportedPreviewFormats();
        }

        return sSupportedFormat;
    }


    @Override
    public boolean isPreviewRunning() {
        return mPreviewRunning;

    }

    /**
     * Restarts a running capture only when reconnect is requested. A failed restart is only
     * logged, and the pending reconnect flag is cleared either way.
     */
    @Override
    void onActivityResumed(boolean reconnect) {
        if (!mPreviewRunning) {
            return;
        }
        //不需要重连时不做处理
        if (!reconnect) {
            return;
        }
        AlivcLog.i(TAG, "onActivityResumed");
        stopInner(false);
        try {
            startInner();
        } catch (Exception e) {
            AlivcLog.i(TAG, "startInner " + e.toString());
        }
        isNeedReconnect=false;
    }

    /**
     * onError releases the camera but leaves mPreviewRunning set, so this check passes after a
     * disconnect. The sequence runs: error, then availability (flag armed), then availability
     * (restart). stopInner then finds no camera to release, and startInner opens it again.
     */
    @Override
    void onCameraAvailable(String cameraId) {
        if (!mPreviewRunning) {
            return;
        }
        //摄像头曾被断开，需要重连。
        AlivcLog.i(TAG, "onCameraAvailable cameraId:" + cameraId);
        if(mCameraDisConnected && !isNeedReconnect){
            isNeedReconnect=true;
            return;
        }
        if (isNeedReconnect) {
            stopInner(false);
            try {
                startInner();
            } catch (Exception e) {
                AlivcLog.i(TAG, "startInner " + e.toString());
            }
            isNeedReconnect=false;
        }
    }

    /**
     * Only logs when the reported id matches the current camera; capture state is unchanged.
     */
    @Override
    void onCameraUnavailable(String cameraId) {
        if (!mPreviewRunning) {
            return;
        }
        if (mParam != null && cameraId.equals(String.valueOf(mParam.getCameraId()))) {
            AlivcLog.i(TAG, "onCameraUnavailable cameraId:" + cameraId);
        }
    }

    /**
     * Called by the camera on errors. The camera is released at once and mPreviewRunning is left
     * as it was, which the reconnect in onCameraAvailable relies on. Evicted, unknown and
     * server-died codes count as disconnects and are reported as interrupts. Other codes are
     * reported as open failures, or as interrupts while mIsActivityPaused is set.
     */
    public void onError(int error, Camera camera) {

        AlivcLog.e(TAG, "onError: " + error);

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        //1、2、100 视为摄像头被系统或其他应用断开
        // The disconnect is noted even with no listener, so onCameraAvailable reconnects.
        if(error == Camera.CAMERA_ERROR_EVICTED || error == Camera.CAMERA_ERROR_UNKNOWN || error == Camera.CAMERA_ERROR_SERVER_DIED) {
            mCameraDisConnected = true;
        }

        if(mVideoSourceEventListener == null){
            return;
        }

        if(error == Camera.CAMERA_ERROR_EVICTED || error == Camera.CAMERA_ERROR_UNKNOWN || error == Camera.CAMERA_ERROR_SERVER_DIED) {
            String message = "system callback camera disconnect error, maybe use in other business or app";
            AlivcLog.w(TAG, "onError msg : " + message);
            mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode(), message);

        } else {
            String msg = "CameraDevice.StateCallback onDisconnected callback cameraId: " + mParam.getCameraId() + " error:" + 3;
            AlivcLog.e(TAG, msg);
            if(mIsActivityPaused){
                msg += ", activity paused, treat as interrupt";
                mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode(), msg);
            } else {
                mVideoSourceEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED.getEventCode(), msg);
            }
        }
    }

    /**
     * Byte frame: NV21 data, timestamp in microseconds, camera id, rotation in degrees, width and
     * height as chosen by setPreviewSize, and format.
     */
    public interface VideoSourceListener {
        void onVideoFrame(byte[] data, long timeStamp, int cameraId, int rotation, int width, int height, int format);
    }

    /**
     * Texture frame: OES texture id, timestamp from the SurfaceTexture, camera id, rotation, width
     * and height (swapped at 90 or 270), format, and the 4x4 texture transform.
     */
    public interface VideoSourceTextureListener {
        void onVideoFrame(int textureId, long timeStamp, int cameraId, int rotation, int width, int height, int format, float[] transformMatrix);
    }

    //传感器变化时触发自动对焦
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isPreviewRunning() || mParam.getCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK) {
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                //Magnet sensor
                if (mLastXMag == INITIATE_VALUE) {
                    mLastXMag = event.values[0];
                    mLastYMag = event.values[1];
                    mLastZMag = event.values[2];
                } else {
                    float xTemp = Math.abs(mLastXMag - event.values[0]);
                    float yTemp = Math.abs(mLastYMag - event.values[1]);
                    float zTemp = Math.abs(mLastZMag - event.values[2]);
                    // Any axis moving by more than 5 triggers focus. The baseline moves only when
                    // focus starts, so small drifts add up until one crosses the limit.
                    if (xTemp > MAG_DELTA_DIFF || yTemp > MAG_DELTA_DIFF || zTemp > MAG_DELTA_DIFF) {
                        if (!mAutoFocusing) {
                            cameraAutoFocus();
                            mLastXMag = event.values[0];
                            mLastYMag = event.values[1];
                            mLastZMag = event.values[2];
                        }else{
                            //do nothing
                        }
                    }
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mLastXAccel == INITIATE_VALUE) {
                    mLastXAccel = event.values[0];
                    mLastYAccel = event.values[1];
                    mLastZAccel = event.values[2];
                } else {
                    float xTemp = Math.abs(mLastXAccel - event.values[0]);
                    float yTemp = Math.abs(mLastYAccel - event.values[1]);
                    float zTemp = Math.abs(mLastZAccel - event.values[2]);
                    // Length of the change vector: deltas (1.0, 1.0, 0.2) give sqrt(2.04), about
                    // 1.43, which is over 1.4.
                    double pow = Math.sqrt(xTemp * xTemp + yTemp * yTemp + zTemp * zTemp);

                    if (pow > ACCEL_DELTAXYZ_DIFF) {
                        if (!mAutoFocusing) {
                            cameraAutoFocus();
                            mLastXAccel = event.values[0];
                            mLastYAccel = event.values[1];
                            mLastZAccel = event.values[2];

                        }else{
                            //do nothing
                        }
                        // The large-move case returns, so the single-axis test below runs only for
                        // smaller moves.
                        return;
                    }

                    // A small move still triggers when one axis exceeds 0.6: (0.7, 0, 0) has
                    // length 0.7, under 1.4, but x is over 0.6.
                    if (xTemp > ACCEL_DELTA_DIFF || yTemp > ACCEL_DELTA_DIFF || zTemp > ACCEL_DELTA_DIFF) {
                        if (!mAutoFocusing) {
                            cameraAutoFocus();
                            mLastXAccel = event.values[0];
                            mLastYAccel = event.values[1];
                            mLastZAccel = event.values[2];
                        }else{
                            //do nothing
                        }
                    }
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int value) {

        }

        // Runs one autofocus unless continuous-video focus is active, switching to AUTO mode first
        // if needed. mAutoFocusing is set before the call and cleared when the callback fires.
        private void cameraAutoFocus() {
            if (mCamera == null) {
                return;
            }
            mAutoFocusing = true;

            if (!mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                if (!mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        mCamera.setParameters(parameters);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mAutoFocusing = false;
                    }
                });
            }
        }
    };
}
