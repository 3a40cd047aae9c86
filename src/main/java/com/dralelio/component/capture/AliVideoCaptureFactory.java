/*
 * Chooses between the Camera2 API and the older Camera API for video capture and builds the
 * matching AliVideoCapture. create and isUseCamera2 apply the same test: isLReleaseOrLater checks
 * the platform, the setting from setAndroidCameraAPI and a list of devices kept on the old API,
 * and then isHardwareLegacy asks CameraManager for the camera's supported hardware level. All
 * state is static and shared by every caller: the forced-API setting and the hardware level cached
 * after the first successful query.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AliVideoCaptureFactory {

    private static final String TAG = AliVideoCaptureFactory.class.getSimpleName();

    //0 auto 1 camera 2 camera2
    private static int mForceCameraAPI = 0;
    /**
     * Camera2 is used only when the platform check passes and the camera is not at legacy level.
     * For example, id 3 with no level cached yet counts as legacy and yields the Camera1 capture.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static AliVideoCapture create(Context context, int cameraId, AliVideoCapture.CameraAPI cameraAPI) {

        // When the argument is null, or its application context is null, the context saved in
        // ContextUtils is used instead.
        Context appContext = null;
        if(context != null){
            appContext = context.getApplicationContext();
        }
        if(appContext == null){
            appContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "create context is null, use util save context : " + appContext);
        }

        // && short-circuits, so when the platform check fails the hardware query is skipped and
        // the logged level stays -1 unless an earlier call cached one.
        if(isLReleaseOrLater() && !isHardwareLegacy(appContext, cameraId)) {

            AlivcLog.i(TAG, "create using camera2, " +
                    "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", " +
                    "INFO_SUPPORTED_HARDWARE_LEVEL:" + sHARDWARE_LEVEL_LEGACY);
            return new AliVideoCaptureCamera2(appContext);

        } else {

            AlivcLog.i(TAG, "create using camera 1, " +
                    "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", " +
                    "INFO_SUPPORTED_HARDWARE_LEVEL:" + sHARDWARE_LEVEL_LEGACY);
            return new AliVideoCaptureCamera(appContext);
        }

    }

    /**
     * 设置camera采集用的api
     *
     * @param cameraAPI 0: auto, 1: camera api, 2: camera api2
     * */
    public static void setAndroidCameraAPI(int cameraAPI) {
        AlivcLog.i(TAG, "csetAndroidCameraAPI:" + cameraAPI);
        // Other values are ignored and the previous setting stays. isLReleaseOrLater reads the
        // setting on every call, so it affects the next create or isUseCamera2 call.
        if (cameraAPI == 0 || cameraAPI == 1 || cameraAPI == 2) {
            mForceCameraAPI = cameraAPI;
        }
    }

    /**
     * Gives the same decision as create, with the same context fallback, without building a
     * capture object; it can still fill the level cache.
     */
    public static boolean isUseCamera2(Context context, int cameraId){
        Context appContext = null;
        if(context != null){
            appContext = context.getApplicationContext();
        }
        if(appContext == null){
            appContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "isUseCamera2 context is null, use util save context : " + appContext);
        }
        if(isLReleaseOrLater() && !isHardwareLegacy(appContext, cameraId)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * -1 means no level has been read yet. Once set, it is returned for any camera id without
     * asking CameraManager again.
     */
    private static int sHARDWARE_LEVEL_LEGACY = -1;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isHardwareLegacy(Context context, final int cameraId){

        if(sHARDWARE_LEVEL_LEGACY >= 0) {
            return sHARDWARE_LEVEL_LEGACY == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        }
        // only camera ids 0, 1 and 2 are queried
        if(cameraId != 0 &&
                cameraId != 1 &&
                cameraId != 2) {

            // Only reached when nothing is cached.
            AlivcLog.i(TAG, "isHardwareLegacy error,  camera id: " + cameraId);
            return true;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(Integer.toString(cameraId));
            // Null characteristics or any exception counts as legacy and leaves the cache unset,
            // so the next call queries again.
            if(characteristics == null) {
                AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics return null " + cameraId);
                return true;
            }
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // A missing level counts as non-legacy, also without caching.
            if(level == null) {
                return false;
            }
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics level: " + level);

            // The level is cached before the comparison: FULL or LIMITED returns false, while
            // LEGACY falls through to true.
            sHARDWARE_LEVEL_LEGACY = level;
            if(level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
        } catch (CameraAccessException e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        } catch (Exception e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        }

        return true;
    }

    private static boolean isLReleaseOrLater(){

        AlivcLog.i(TAG, "DEVICE:" + Build.DEVICE + ", MANUFACTURER:" + Build.MANUFACTURER + ", MODEL:" + Build.MODEL);
        // Below Lollipop the result is false even when Camera2 has been forced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        // A forced 1 or 2 bypasses the device list. The callers still run the legacy check, so a
        // LEGACY camera gets Camera1 even when 2 is forced.
        if(mForceCameraAPI == 1) {
            return false;
        } else if(mForceCameraAPI == 2) {
            return true;
        }

        // the following devices fall back to camera1
        if("ocean".equalsIgnoreCase(Build.DEVICE) && "oe106".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }

        if("OnePlus".equalsIgnoreCase(Build.MANUFACTURER) && "PJE110".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }

        if("trident".equalsIgnoreCase(Build.DEVICE) && "de106".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }

        if("shark".equalsIgnoreCase(Build.DEVICE) && "skr-a0".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }

        if("hnnem-h".equalsIgnoreCase(Build.DEVICE)) {
            return false;
        }

        // These two checks use case-sensitive equals.
        if("on7xelte".equals(Build.DEVICE) && "SM-G610F".equals(Build.MODEL)) {
            return false;
        }

        // Either the device name or the model alone is enough here.
        if("m2c".equals(Build.DEVICE) || "M578CA".equals(Build.MODEL)) {
            return false;
        }

        if("samsung".equalsIgnoreCase(Build.MANUFACTURER) && null != Build.MODEL) {
            // Entries checked with contains match any model containing that text, e.g. SM-G930F,
            // while the others must match exactly.
            if (Build.MODEL.contains("SM-G930") ||
                    Build.MODEL.contains("SM-G935") ||
                    Build.MODEL.contains("SM-G950") ||
                    Build.MODEL.contains("SM-G955") ||
                    Build.MODEL.equals("SC-02H") ||
                    Build.MODEL.equals("SCV33") ||
                    Build.MODEL.equals("SC-02J") ||
                    Build.MODEL.equals("SCV36") ||
                    Build.MODEL.equals("SM-G892A") ||
                    Build.MODEL.equals("SM-G892U") ||
                    Build.MODEL.equals("SC-03J") ||
                    Build.MODEL.equals("SCV35")) {
                return false;
            }
        }

        return true;
    }
}
