/*
 * Tests camera capture on Robolectric, both through the client engine and directly through
 * VideoCaptureJNI and AliVideoCaptureCamera, with cameras declared to the host. A Camera shadow
 * keeps the last camera opened and its preview texture, so a test can feed it frames, and it can
 * be told to make getParameters throw. Tests read device state callbacks, as "STATE/reason"
 * strings, from a queue. They also read the SDK log, which is redirected into a per-test temporary
 * folder, to confirm which steps ran. The tests cover the Camera2 and Camera1 paths: start,
 * rotation, switching, permission failure, reconnection, frames counted in stats, texture mode,
 * restart on the same target and teardown with frames pending.
 */
package com.dralelio.component.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqCameraDirection;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoDeviceStateCode;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.SharedSurfaceTextureHelper;
import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.SurfaceTextureHelperTest;
import org.webrtc.aoq.utils.AlivcLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Camera capture through AoqClientEngine, with cameras declared to Robolectric's host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureTest.OpenedCamera.class)
public class CameraCaptureTest {
    /** The host's Camera, keeping the last one opened so that a test can play its preview. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Every open through this shadow sets it. It is volatile because capture may open the
         * camera off the test thread.
         */
        static volatile Camera last;
        /** The preview target last given to a camera. */
        static volatile SurfaceTexture texture;
        /** While set, the camera service refuses the parameters. */
        static volatile boolean refuseParameters;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera, so the info declared by declareLegacyCameras still
            // applies to the opened camera.
            return last = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
            // Only records the texture. Tests draw frames into it or check that a restarted camera
            // gets the same one.
            texture = surfaceTexture;
        }

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            // The flag is static, so it affects every camera while it is set. The test sets it
            // around a single call.
            if (refuseParameters) {
                throw new RuntimeException("getParameters failed");
            }
            return super.getParameters();
        }
    }

    @Rule
    public TemporaryFolder logDir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries look like "AoqVideoDeviceCaptureStarted/0" and are built in
     * onVideoDeviceStateChanged.
     */
    private final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<>();
    /**
     * Released on the first Connected status, and awaited before capture starts in the
     * frame-counting test.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Released when a stats report shows the frame's bytes as published video.
     */
    private final CountDownLatch videoCounted = new CountDownLatch(1);
    private AoqClientEngine engine;

    /** A Camera2 camera: FULL level, 640x480 and 1280x720 YUV, 4x zoom, torch, AF regions, AE -3..3. */
    static CameraCharacteristics characteristics(int facing, int sensorOrientation, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(10, 20)});
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 3));
        return c;
    }

    static CameraManager declareCameras(Application app, int level) {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" faces back with its sensor at 90, and "1" faces front at 270. The "open
        // camera 1" log line refers to the front camera.
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, level));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, level));
        return manager;
    }

    /** Camera1's cameras: back (sensor at 90) and front (at 270); Camera1 is chosen for capture. */
    static void declareLegacyCameras() {
        // Selects Camera1 for capture, and tearDown passes 0 back.
        VideoCaptureJNI.setAndroidCameraAPI(1);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Before
    public void setUp() {
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onVideoDeviceStateChanged(AoqClientEngine.AoqVideoDeviceState state) {
                states.add(state.state + "/" + state.reason);
            }

            @Override
            public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status) {
                if (status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected) {
                    connected.countDown();
                }
            }

            @Override
            public void onStats(AoqClientEngine.AoqStats stats) {
                // 640*480*3/2 is 460800, the size of one NV21 640x480 frame. A report with that
                // byte count on the first video entry shows exactly the one pushed preview frame
                // counted.
                if (stats.videoPublishStats != null && stats.videoPublishStats[0].bytes == 640 * 480 * 3 / 2) {
                    videoCounted.countDown();
                }
            }
        });
        // Sends the SDK log to the temporary folder, and 0 shows the path was taken.
        assertEquals(0, AlivcLog.setLogDirPath(logDir.getRoot().getPath()));
    }

    @After
    public void tearDown() {
        AoqClientEngine.destroy();
        VideoCaptureJNI.setAndroidCameraAPI(0);
    }

    private void expectState(AoqVideoDeviceStateCode code, int reason) throws InterruptedException {
        // If no state arrives within 5 s, poll gives null, which fails against the expected
        // string.
        assertEquals(code + "/" + reason, states.poll(5, TimeUnit.SECONDS));
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(logDir.getRoot(), "aoq_client_sdk.log").toPath()));
    }

    private static AoqClientEngine.AoqVideoCaptureConfig front640x480() {
        AoqClientEngine.AoqVideoCaptureConfig config = new AoqClientEngine.AoqVideoCaptureConfig();
        config.width = 640;
        config.height = 480;
        // No direction is set here. The log checks show the front camera, id 1, being opened.
        config.fps = 15;
        return config;
    }

    @Test
    public void camera2StartsFollowsRotationSwitchesAndStops() throws Exception {
        declareCameras(app, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        assertEquals(0, engine.startVideoCapture(front640x480()));
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
        assertTrue(log().contains("create using camera2"));
        assertTrue(log().contains("open camera 1"));
        // The nearest fps range to 15 is [10, 20] (distance 10 against 15 for [15, 30]).
        assertTrue(log().contains("set preview width:640 height:480 fps:15 range:[10, 20] dataOrientation:270"));
        // A second start while capture runs returns 2.
        assertEquals(2, engine.startVideoCapture(front640x480()));

        // The display turns; the system tells registered receivers of the configuration change.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Idling the main looper delivers the broadcast to receivers the capture registered, which
        // then log the new device orientation.
        ShadowLooper.idleMainLooper();
        assertTrue(log().contains("deviceOrientation=90"));

        assertEquals(0, engine.switchCamera(AoqCameraDirection.AoqCameraDirectionBack));
        // Switching reopens the camera, so it reports Stopped and then Started.
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped, 0);
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
        assertTrue(log().contains("open camera 0"));
        // Already on the back camera: nothing is reopened.
        assertEquals(0, engine.switchCamera(AoqCameraDirection.AoqCameraDirectionBack));

        assertEquals(0, engine.stopVideoCapture());
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped, 0);
        // No further state follows within 200 ms of the stop.
        assertNull(states.poll(200, TimeUnit.MILLISECONDS));
        // Once stopped, both stop and switch return 2.
        assertEquals(2, engine.stopVideoCapture());
        assertEquals(2, engine.switchCamera(AoqCameraDirection.AoqCameraDirectionFront));

        // External capture opens no camera; it only marks the track as fed by pushed frames.
        AoqClientEngine.AoqVideoCaptureConfig external = front640x480();
        external.isExternal = true;
        assertEquals(0, engine.startVideoCapture(external));
        assertEquals(0, engine.stopVideoCapture());
        // Starting and stopping external capture report no device states.
        assertNull(states.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void camera2FailsWithoutPermissionAndReconnectsAfterInterruption() throws Exception {
        CameraManager manager = declareCameras(app, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);

        // Without the CAMERA permission, start returns 221 and reports a failure with reason 222.
        assertEquals(221, engine.startVideoCapture(front640x480()));
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureFail, 222);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, engine.startVideoCapture(front640x480()));
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
        // Another app takes the camera, then gives it back.
        shadowOf(manager).triggerDisconnect();
        // A disconnect while capturing reports a failure with reason 223.
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureFail, 223);
        shadowOf(manager).removeCamera("1");
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        // With camera "1" declared again, the capture reopens it once the main looper runs, and
        // reports Started.
        ShadowLooper.idleMainLooper();
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
    }

    @Test
    public void legacyCameraFramesReachTheEngineAndCountAsSentVideo() throws Exception {
        declareLegacyCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        AoqClientEngine.AoqConnectConfig connect = new AoqClientEngine.AoqConnectConfig();
        connect.token = "token";
        AoqClientEngine.AoqRelayEndpoint relay = new AoqClientEngine.AoqRelayEndpoint();
        relay.endpoint = "localhost";
        relay.port = 9000;
        connect.relayEndpoints.add(relay);
        AoqClientEngine.AoqTrackParam track = new AoqClientEngine.AoqTrackParam();
        track.trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeVideo;
        connect.publishTracks.add(track);
        assertEquals(0, engine.connect(connect));
        // The connection to localhost:9000 must reach Connected within 5 s, before the camera
        // starts.
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        assertEquals(0, engine.startVideoCapture(front640x480()));
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);
        // Here the log shows the Camera1 path ("camera 1"), where the first test logged "camera2".
        assertTrue(log().contains("create using camera 1"));

        // The camera produces one preview frame.
        shadowOf(OpenedCamera.last).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(log().contains("camera 1 NV21 frame 640x480 rotation 270"));
        assertTrue("the frame counts as sent video", videoCounted.await(5, TimeUnit.SECONDS));

        assertEquals(0, engine.stopVideoCapture());
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStopped, 0);
        // The stop log counts exactly the one frame fed above.
        assertTrue(log().contains("stopVideoCapture: 1 frames captured"));
    }

    @Test
    public void legacyCameraInSurfaceModeSendsTexturesThroughASharedHelper() throws Exception {
        declareLegacyCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The core feeds the camera by texture: its own capture object and a shared helper to draw into.
        SharedSurfaceTextureHelper helper = SharedSurfaceTextureHelper.create("capture", null);
        // The engine's native handle is read by reflection, so this capture object reports its
        // states through the engine's listener.
        VideoCaptureJNI jni = new VideoCaptureJNI(ReflectionHelpers.<Long>getField(engine, "nativeEngineHandle"));
        // Here the seventh argument is true and a shared helper is passed. The byte-callback test
        // below passes false and no helper.
        jni.init(1, 640, 480, 15, 0, 0, true, false, 1.0f, app, helper, 0);
        assertEquals(0, jni.start(-1));
        expectState(AoqVideoDeviceStateCode.AoqVideoDeviceCaptureStarted, 0);

        // The camera draws a frame into the helper's texture.
        SurfaceTextureHelperTest.produceFrame(helper.getSurfaceTexture());
        // The texture frame arrives on the helper's thread, so the log is polled up to 500 times
        // at 10 ms, about 5 s in all.
        for (int i = 0; i < 500 && !log().contains("camera 1 texture frame"); i++) {
            Thread.sleep(10);
        }
        // If the line never appears, the assertion message is the whole log.
        assertTrue(log(), log().contains("camera 1 texture frame"));

        jni.stop();
        jni.destroy();
        // The helper is disposed only after the capture that draws into it is stopped and
        // destroyed.
        helper.dispose();
    }

    @Test
    public void legacyCameraRestartsOnItsPreviewTargetWithItsModelsSettings() throws Exception {
        declareLegacyCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A model with night mode, whose camera takes pictures in JPEG alone.
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("LIO-AN00");
        // Camera 1's parameters list JPEG alone as a picture format.
        Camera.open(1).getParameters().set("picture-format-values", "jpeg");
        // Resets the static format list to empty before this capture starts.
        ReflectionHelpers.setStaticField(AliVideoCaptureCamera.class, "sSupportedFormat", new ArrayList<Integer>());
        VideoCaptureJNI jni = new VideoCaptureJNI(0);
        jni.init(1, 640, 480, 15, 0, 0, false, false, 1.0f, app, null, 0);
        assertEquals(0, jni.start(-1));
        assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, OpenedCamera.last.getParameters().getSceneMode());
        assertEquals("its preview formats, NV21 and JPEG", "3,0", VideoCaptureJNI.getSupportedFormats());

        // Byte-callback mode: the restarted camera previews into the same texture.
        SurfaceTexture target = OpenedCamera.texture;
        jni.stop();
        assertEquals(0, jni.start(-1));
        // The same object, not merely an equal one, must come back as the preview target.
        assertSame(target, OpenedCamera.texture);

        // The display turns while the camera refuses its parameters: the camera is let go, no throw.
        OpenedCamera.refuseParameters = true;
        // setOrientation runs while getParameters throws. The flag is cleared right after, so stop
        // and destroy can read parameters again.
        jni.setOrientation(90);
        OpenedCamera.refuseParameters = false;
        // No "setOrientation Failed" entry may appear under the VideoCaptureJNI tag.
        assertFalse(ShadowLog.getLogsForTag("VideoCaptureJNI").stream().anyMatch(l -> l.msg.equals("setOrientation Failed")));
        jni.stop();
        jni.destroy();
    }

    @Test
    public void legacyCameraTexturesAfterDestroyOrWithNoListenerEndCleanly() throws Exception {
        declareLegacyCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A frame on the caller's own texture is queued as the capture is destroyed.
        VideoCaptureJNI jni = new VideoCaptureJNI(0);
        jni.init(1, 640, 480, 15, 0, 0, true, false, 1.0f, app, null, 0);
        assertEquals(0, jni.start(5));
        SurfaceTextureHelperTest.produceFrame(OpenedCamera.texture);
        // The capture is destroyed before the main looper runs the queued frame, and idling
        // afterwards must not throw.
        jni.destroy();
        ShadowLooper.idleMainLooper();

        // A capture with no texture listener still gives the helper's frame back.
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("capture", null);
        // The capture is built directly, and no texture listener is ever set on it.
        AliVideoCaptureCamera capture = new AliVideoCaptureCamera(app);
        capture.init(1, 640, 480, 15, 0, 0, true, false, app, helper, 0);
        assertEquals(0, capture.start(-1));
        SurfaceTextureHelperTest.produceFrame(helper.getSurfaceTexture());
        // Draining the helper's handler delivers the frame before the capture is destroyed.
        SurfaceTextureHelperTest.drain(helper.getHandler());
        capture.destroy();
        helper.dispose();
        // Release may finish off the test thread, so the check is polled up to 300 times at 10 ms.
        for (int i = 0; i < 300 && !helper.checkTextureIsReleased(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the helper is freed once its frame is back", helper.checkTextureIsReleased());
    }
}
