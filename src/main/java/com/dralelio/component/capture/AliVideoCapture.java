/*
 * Shared base for camera captures. It follows the app's activity lifecycle, camera availability
 * and, optionally, device motion, and turns those events into calls on abstract hooks that a
 * subclass implements. init registers lifecycle callbacks on the Application and an availability
 * callback; when focus by sensor is asked for, it also registers accelerometer and magnetic
 * listeners. Camera and sensor events are delivered through the main-thread handler. destroy, and
 * any repeated init, unregister all of these through unregisterMonitors. On devices that cannot
 * capture in the background, an activity pause leads to pause(true) and the next resume to
 * resume().
 */
package com.dralelio.component.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Base of the Camera1 and Camera2 captures. Between init and destroy it follows the app's
 * activities, the cameras' availability and, with focus by sensor, the accelerometer and magnetic
 * sensors, and hands these on to the hooks that each capture overrides.
 */
public abstract class AliVideoCapture {
    /**
     * Receives frames as bytes, either as one buffer in the given format or as separate Y, U and V
     * planes.
     */
    public interface VideoSourceListener {
        void onVideoFrame(byte[] data, long timeStamp, int cameraId, int rotation, int width, int height, int format);

        void onYUV420Frame(byte[] yuv_y, byte[] yuv_u, byte[] yuv_v, long timestamp, int cameraId, int orientation, int videoWidth, int videoHeight);
    }

    /**
     * Receives frames as a texture id together with the transform matrix to apply when sampling
     * it.
     */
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

    private static final String TAG = "AliVideoCapture";

    /**
     * Thresholds used by onSensorChanged: accelerometer values are in m/s² and magnetic values in
     * µT.
     */
    private static final float MAG_DELTA_DIFF = 5.0f;          //磁力变化阈值
    private static final float ACCEL_DELTA_DIFF = 0.6f;        //加速度变小阈值
    private static final float ACCEL_DELTAXYZ_DIFF = 1.4f;     //xyz加速度变化阈值

    protected Context mContext;
    /**
     * Set by the lifecycle callbacks: true after any activity pauses and false after any activity
     * resumes; subclasses read it.
     */
    protected boolean mIsActivityPaused;
    /**
     * Written only by enableEmulatorCaptureAdapt; it is read by subclasses, not by this base.
     */
    protected boolean mEmulatorCaptureAdapt;

    /**
     * Camera availability and sensor events are posted to this main-thread handler, so those hooks
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Application mApplication;
    private CameraManager mCameraManager;
    private SensorManager mSensorManager;
    /**
     * True only while capture is paused because an activity paused on a device without background
     * capture. It makes the next resume undo that pause and stops a second pause being issued
     * before then.
     */
    private boolean mPausedInBackground = false;
    /**
     * Baselines that the sensor thresholds compare against; each is null until that sensor's first
     * event and is reset by unregisterMonitors.
     */
    private float[] mLastAccel = null;
    private float[] mLastMag = null;

    public AliVideoCapture(Context context) {
        mContext = context;
    }

    /**
     * Returns 0 on every path, including when no context is known and nothing is registered.
     */
    public int init(int cameraId, int width, int height, int fps, int orientation, int customRotation, boolean surfaceCBMode, boolean isSetFocusBySensor, Context context, SurfaceTextureHelper surfaceTextureHelper, int streamUsage) {
        // A null context keeps the one given to the constructor.
        if (context != null) {
            mContext = context;
        }
        // A second init replaces what the first one registered.
        unregisterMonitors();
        if (mContext == null) {
            AlivcLog.e(TAG, "init without context, lifecycle and camera availability not followed");
            return 0;
        }
        // Lifecycle callbacks need the Application; with any other kind of application context
        // they are skipped and mApplication stays null.
        Context appContext = mContext.getApplicationContext();
        if (appContext instanceof Application) {
            mApplication = (Application) appContext;
            mApplication.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager != null) {
            mCameraManager.registerAvailabilityCallback(mAvailabilityCallback, mMainHandler);
        }
        // The sensors are only followed when focus is to be triggered by movement.
        if (isSetFocusBySensor) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (accel != null) {
                    // A missing sensor is simply not registered, while the other one still is;
                    // both use SENSOR_DELAY_UI on the main handler.
                    mSensorManager.registerListener(mSensorEventListener, accel, SensorManager.SENSOR_DELAY_UI, mMainHandler);
                }
                if (mag != null) {
                    mSensorManager.registerListener(mSensorEventListener, mag, SensorManager.SENSOR_DELAY_UI, mMainHandler);
                }
            }
        }
        AlivcLog.i(TAG, "init, follow lifecycle:" + (mApplication != null) + ", sensors:" + (mSensorManager != null));
        return 0;
    }

    /**
     * Unregisters the monitors only; it does not call stop().
     */
    public void destroy() {
        AlivcLog.i(TAG, "destroy");
        unregisterMonitors();
    }

    /**
     * Each manager is unregistered only if set and then nulled, so repeated calls do nothing more.
     * Clearing the baselines makes the next sensor event a new baseline instead of a move.
     * Clearing mPausedInBackground means a resume after a re-init will not call resume().
     */
    private void unregisterMonitors() {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mApplication = null;
        }
        if (mCameraManager != null) {
            mCameraManager.unregisterAvailabilityCallback(mAvailabilityCallback);
            mCameraManager = null;
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager = null;
        }
        mLastAccel = null;
        mLastMag = null;
        mPausedInBackground = false;
    }

    public int enableEmulatorCaptureAdapt(boolean enable) {
        AlivcLog.i(TAG, "enableEmulatorCaptureAdapt " + enable);
        mEmulatorCaptureAdapt = enable;
        return 0;
    }

    /**
     * Converts a 4x4 column-major texture matrix into the 3x3 android.graphics.Matrix of the same
     * 2D transform, dropping the z row and column.
     */
    Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        // Takes rows and columns 0, 1 and 3 of the column-major 4x4 into a row-major 3x3, so index
        // col*4+row becomes values[row*3+col]. For example, a translation tx at index 12 (column
        // 3, row 0) lands in values[2], Matrix's MTRANS_X.
        float[] values = {
                matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
                matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
                matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /**
     * The inverse of convertMatrixToAndroidGraphicsMatrix: z is left untouched.
     */
    float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Writes back column-major, placing values[row*3+col] at index col*4+row. The z row and
        // column are filled as identity, with 1 at index 10; for example, values[2] (MTRANS_X)
        // goes to index 12.
        return new float[] {
                values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
                values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
                0, 0, 1, 0,
                values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
        };
    }

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Any activity resuming clears the flag, even while another activity of the app stays
            // paused.
            mIsActivityPaused = false;
            // Undoes only a pause that this class issued; a pause made directly by a caller is not
            // resumed here.
            if (mPausedInBackground) {
                mPausedInBackground = false;
                AlivcLog.i(TAG, "activity resumed, resume background-paused capture");
                resume();
            }
            // Called on every resume, after any resume() above; the flag comes from the device
            // check and tells the subclass whether to restart the camera.
            AliVideoCapture.this.onActivityResumed(DeviceUtils.shouldForceRestartCameraOnResume());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mIsActivityPaused = true;
            // Capture goes on in the background except on devices that cannot do so.
            if (!DeviceUtils.shouldEnableBackGroundCapture() && !mPausedInBackground) {
                mPausedInBackground = true;
                AlivcLog.i(TAG, "activity paused, pause capture in background");
                pause(true);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private final CameraManager.AvailabilityCallback mAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            // Availability events are passed on unfiltered, for every camera id the system
            // reports.
            AliVideoCapture.this.onCameraAvailable(cameraId);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            AliVideoCapture.this.onCameraUnavailable(cameraId);
        }
    };

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The first reading becomes the baseline and triggers nothing.
                if (mLastAccel == null) {
                    mLastAccel = event.values.clone();
                    return;
                }
                float x = Math.abs(mLastAccel[0] - event.values[0]);
                float y = Math.abs(mLastAccel[1] - event.values[1]);
                float z = Math.abs(mLastAccel[2] - event.values[2]);
                // A combined change above 1.4, or any axis changing by more than 0.6, is a move.
                if (Math.sqrt(x * x + y * y + z * z) > ACCEL_DELTAXYZ_DIFF
                        || x > ACCEL_DELTA_DIFF || y > ACCEL_DELTA_DIFF || z > ACCEL_DELTA_DIFF) {
                    // The baseline moves only when a move is detected, so slow drift adds up until
                    // it crosses a threshold. From the baseline, a change of (0.5, 0.5, 0.5) fires
                    // nothing, because no axis exceeds 0.6 and its length of about 0.87 stays
                    // under 1.4; a change of (0.7, 0, 0) fires through x.
                    mLastAccel = event.values.clone();
                    onAccelerometerChanged();
                }
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (mLastMag == null) {
                    mLastMag = event.values.clone();
                    return;
                }
                // Any axis changing by more than 5 µT from the baseline counts.
                if (Math.abs(mLastMag[0] - event.values[0]) > MAG_DELTA_DIFF
                        || Math.abs(mLastMag[1] - event.values[1]) > MAG_DELTA_DIFF
                        || Math.abs(mLastMag[2] - event.values[2]) > MAG_DELTA_DIFF) {
                    // As with the accelerometer, the baseline is replaced only on a detected
                    // change, so gradual drift adds up until some axis is more than 5 µT away.
                    mLastMag = event.values.clone();
                    onMagneticChanged();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    abstract void setMirror(boolean mirrorMode);

    abstract int getCameraId();

    public abstract int switchCamera();

    public abstract int setOrientation(int orientation);

    public abstract int stop();

    public abstract int start(int textureId);

    /**
     * pause(true) is what the lifecycle handling calls when background capture is not allowed.
     */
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

    /**
     * Called on the main thread each time the magnetic reading passes its threshold; the baseline
     * has already moved.
     */
    abstract void onMagneticChanged();

    /**
     * Called on the main thread each time the accelerometer reading passes its thresholds.
     */
    abstract void onAccelerometerChanged();

    public abstract int updateTexImage();

    public abstract void getTransformMatrix(float[] transformMatrix);

    public abstract boolean isPreviewRunning();

    /**
     * reconnect is the device check's answer on whether the camera must be restarted on resume.
     */
    abstract void onActivityResumed(boolean reconnect);

    /**
     * Both hooks receive CameraManager's string camera ids on the main thread.
     */
    abstract void onCameraAvailable(String cameraId);

    abstract void onCameraUnavailable(String cameraId);
}
