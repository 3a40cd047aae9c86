/*
 * Robolectric tests that drive the capture layer against shadowed camera, sensor and activity
 * services. Each test reaches the capture layer through VideoCaptureJNI, the factory or a
 * hook-recording subclass. setUp creates the engine before each test, and tearDown destroys it and
 * sets the camera API back to 0. declareCameras clears the factory's cached hardware level before
 * it declares cameras. The tests check which camera API the factory picks, that zoom, exposure,
 * torch and focus reach the Camera2 request or the Camera1 parameters, and that the base class
 * forwards activity, camera and sensor events only between init and destroy.
 */
package com.dralelio.component.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** VideoCaptureJNI's camera calls, the factory's choice and the base's lifecycle hooks. */
@RunWith(RobolectricTestRunner.class)
public class CaptureDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The engine loads the native library that AlivcLog writes through.
        AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {});
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        // The factory test forces Camera1 with 1. Setting the API back to 0 keeps that choice out
        // of the tests that follow.
        VideoCaptureJNI.setAndroidCameraAPI(0);
    }

    /** The factory keeps the first hardware level it reads for the whole process: forget it. */
    private CameraManager declareCameras(int level) {
        // Without this reset, the second declareCameras in the factory test would still be judged
        // by the LEGACY level read first.
        ReflectionHelpers.setStaticField(AliVideoCaptureFactory.class, "sHARDWARE_LEVEL_LEGACY", -1);
        return CameraCaptureTest.declareCameras(app, level);
    }

    @Test
    public void factoryPicksCamera2UnlessLegacyOrForcedToCamera1() {
        // A LEGACY hardware level with no forced API gives the Camera1 class.
        CameraManager cameras = declareCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertEquals(AliVideoCaptureCamera.class, AliVideoCaptureFactory.create(app, 1, AliVideoCapture.CameraAPI.ANY).getClass());

        // The cameras declared as LEGACY are dropped before the same ids are declared again at
        // FULL level.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).removeCamera("1");
        declareCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertEquals(AliVideoCaptureCamera2.class, AliVideoCaptureFactory.create(app, 1, AliVideoCapture.CameraAPI.ANY).getClass());
        // Forcing API 1 wins over a FULL level, so the factory returns the Camera1 class again.
        VideoCaptureJNI.setAndroidCameraAPI(1);
        assertEquals(AliVideoCaptureCamera.class, AliVideoCaptureFactory.create(app, 1, AliVideoCapture.CameraAPI.ANY).getClass());
    }

    @Test
    public void camera2ControlsReachTheCaptureRequest() throws Exception {
        declareCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The string holds width and height pairs, here 640x480 and 1280x720.
        assertEquals("640,480,1280,720", VideoCaptureJNI.getSupportedResolutions(0, app));

        VideoCaptureJNI jni = new VideoCaptureJNI(0);
        // The capture asks for 1280x720, one of the two resolutions reported above.
        jni.init(0, 1280, 720, 15, 0, 0, false, false, 1.0f, app, null, 0);
        // Asked before the camera runs, the zoom is kept for the start.
        jni.setZoom(1.5f);
        assertEquals(0, jni.start(-1));
        // The camera opens asynchronously. The loop polls for at most 500 x 10 ms = 5 s before the
        // assertion decides.
        for (int i = 0; i < 500 && !jni.isCapturing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(jni.isCapturing());
        assertEquals(0, jni.getCameraSource());
        assertEquals(1.5f, jni.getCurrentZoom(), 0.01f);
        assertTrue(jni.isSupportZoom() && jni.isSupportFlash() && jni.isSupportFocusPoint());
        // The declared characteristics give focus-point support but no exposure-point support.
        assertFalse(jni.isSupportExposurePoint());

        // 2.0 lies within the 4.0 maximum checked below and is applied. 8.0 lies above it, so the
        // second call leaves 2.0 in place.
        jni.setZoom(2.0f);
        jni.setZoom(8.0f);
        assertEquals("a zoom above the maximum is refused", 2.0f, jni.getCurrentZoom(), 0.01f);
        assertEquals(4.0f, jni.getMaxZoom(), 0.01f);

        // The range is -3 to 3, so 5 is refused and the value stays at 2.
        jni.setExposureCompensation(2);
        jni.setExposureCompensation(5);
        assertEquals(2, jni.getCurrentExposure());
        assertEquals(-3, jni.getMinExposure());
        assertEquals(3, jni.getMaxExposure());

        jni.setTorch(true);
        jni.setFocusPoint(0.5f, 0.5f);
        // The private request builder is read by reflection, to see what the torch and focus calls
        // wrote into it.
        CaptureRequest.Builder request = ReflectionHelpers.getField(
                ReflectionHelpers.getField(jni, "mAliVideoCapture"), "mRequestBuilder");
        assertEquals((Integer) CameraMetadata.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE));
        // Setting a focus point switches autofocus to AUTO.
        assertEquals((Integer) CameraMetadata.CONTROL_AF_MODE_AUTO, request.get(CaptureRequest.CONTROL_AF_MODE));
        MeteringRectangle[] regions = request.get(CaptureRequest.CONTROL_AF_REGIONS);
        // The back camera at rotation 0 maps the view centre to the sensor centre; 400x300 around it.
        assertEquals(new android.graphics.Rect(1800, 1350, 2200, 1650), regions[0].getRect());
        // Zoom 2.0 halves the 4000x3000 array implied by these rects. The result is a 2000x1500
        // crop centred on (2000, 1500), spanning 1000..3000 by 750..2250.
        assertEquals(new android.graphics.Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));

        jni.stop();
        assertFalse(jni.isCapturing());
        jni.destroy();
    }

    @Test
    public void camera1FocusAndMeteringAreasCentreOnTheTap() {
        // Legacy cameras make the factory choose the Camera1 path, which this test reads back as a
        // Camera.
        CameraCaptureTest.declareLegacyCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VideoCaptureJNI jni = new VideoCaptureJNI(0);
        jni.init(0, 640, 480, 15, 0, 0, false, false, 1.0f, app, null, 0);
        assertEquals(0, jni.start(-1));
        // The opened Camera is read by reflection, so the test can inspect the parameters the taps
        // write.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(jni, "mAliVideoCapture"), "mCamera");
        // The focus and metering maximums are raised to one area each, so the taps below have room
        // to be applied.
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        shadowOf(camera.getParameters()).setMaxNumMeteringAreas(1);

        jni.setFocusPoint(0.5f, 0.5f);
        jni.setExposurePoint(0.5f, 0.5f);
        // 200 wide around the centre of the [-1000, 1000] range.
        android.graphics.Rect centred = new android.graphics.Rect(-100, -100, 100, 100);
        assertEquals(centred, camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(centred, camera.getParameters().getMeteringAreas().get(0).rect);
        jni.stop();
        jni.destroy();
    }

    @Test
    public void baseFollowsActivitiesCamerasAndSensorsBetweenInitAndDestroy() {
        final List<String> hooks = new ArrayList<>();
        // The subclass records each hook instead of running camera work. The list shows which
        // events reach the base and in what order.
        AliVideoCaptureCamera capture = new AliVideoCaptureCamera(app) {
            @Override
            void onAccelerometerChanged() {
                hooks.add("accel");
            }

            @Override
            void onMagneticChanged() {
                hooks.add("mag");
            }

            @Override
            void onActivityResumed(boolean reconnect) {
                hooks.add("resumed " + reconnect);
            }

            @Override
            void onCameraAvailable(String cameraId) {
                hooks.add("available " + cameraId);
            }

            @Override
            void onCameraUnavailable(String cameraId) {
                hooks.add("unavailable " + cameraId);
            }

            @Override
            public void pause(boolean pauseImage) {
                hooks.add("pause");
            }

            @Override
            public void resume() {
                hooks.add("resume");
            }
        };
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered on the shadow manager, so init can find them and listen to
        // them.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(mag);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);

        capture.init(1, 640, 480, 15, 0, 0, false, true, app, null, 0);
        // setup() runs the activity through create, start and resume, which gives the first
        // "resumed false".
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        assertTrue(capture.mIsActivityPaused);
        // On the one model that cannot capture in the background, capture pauses with the activity.
        ShadowBuild.setDevice("darwin");
        ShadowBuild.setModel("DT2002C");
        activity.resume();
        activity.pause();
        // On the model that needs it, the camera is restarted when the activity comes back.
        ShadowBuild.setBrand("OPPO");
        ShadowBuild.setModel("OPPO R9m");
        activity.resume();
        assertFalse(capture.mIsActivityPaused);

        shadowOf(cameras).addCamera("5", CameraCaptureTest.characteristics(CameraMetadata.LENS_FACING_BACK, 90,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        shadowOf(cameras).removeCamera("5");
        // Camera availability callbacks arrive through the main looper. Idling it runs the
        // callbacks before the hooks are checked.
        ShadowLooper.idleMainLooper();

        // Three readings of each sensor produce one hook each in the expected list, so not every
        // reading reaches a hook.
        float[][] accelValues = {{0, 0, 9.8f}, {0.3f, 0, 9.8f}, {1.0f, 0, 9.8f}};
        for (float[] values : accelValues) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, values).build(), accel);
        }
        float[][] magValues = {{10, 10, 10}, {14, 10, 10}, {20, 10, 10}};
        for (float[] values : magValues) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, values).build(), mag);
        }
        // The order of the hooks is the setup's resume, the resume under the first model, its
        // pause, then on the second model a resume() followed by the hook with reconnect true.
        // After those come the add and remove of camera 5, and one sensor hook each.
        assertEquals(Arrays.asList("resumed false", "resumed false", "pause", "resume", "resumed true",
                "available 5", "unavailable 5", "accel", "mag"), hooks);

        // After destroy, none of the activity changes, the new camera or the sensors may reach the
        // hooks.
        capture.destroy();
        hooks.clear();
        activity.pause();
        activity.resume();
        shadowOf(cameras).addCamera("6", CameraCaptureTest.characteristics(CameraMetadata.LENS_FACING_BACK, 90,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        ShadowLooper.idleMainLooper();
        // destroy must have unregistered both sensor listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(new ArrayList<String>(), hooks);
    }
}
