/*
 * Collects device-specific tweaks for the older Camera API, each keyed on Build brand, model or
 * device strings. shouldDowngradeBuffer sizes the preview callback buffers and queues them on the
 * camera, with downgradeBuffer choosing how many to use. The three static buffers are reused
 * across calls. The remaining methods return per-device flags or change camera parameters.
 */
package com.dralelio.component.capture;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

public class DeviceUtils {
    private static final String TAG  = "VideoPusher";
    /**
     * 华为手机夜景模式
     */
    private static final String MODEL_LIO_AN00 = "LIO-AN00";
    private static final String MODEL_SEA_AL00 = "SEA-AL00";
    private static final String BRAND_HUAWEI = "HUAWEI";
    /**
     * 该盒子减少采集buffer数量
     */
    private static final String BRAND_AMLOGIC = "Droidlogic";
    private static final String MODEL_AMLOGIC_M22 = "MagicBox_M22";

    private static final String MODEL_OPPO_R9M = "OPPO R9m";
    private static final String BRAND_OPPO = "OPPO";

    public static final int BUFFER_SIZE_SINGLE = 1;         // 单块buffer
    public static final int BUFFER_SIZE_DOUBLE = 2;         // 双块buffer
    public static final int BUFFER_SIZE_TRIPLE = 3;         // 三块buffer
    private static byte[] buffer = null;
    private static byte[] buffer1 = null;
    private static byte[] buffer2 = null;

    /**
     * Each buffer holds width*height*3/2 bytes, e.g. 1280x720 gives 1,382,400. A buffer is
     * replaced only when it is missing or too small, so an earlier larger buffer is kept for a
     * smaller size. Every call hands all chosen buffers to the camera again.
     */
    public static void shouldDowngradeBuffer(int width,int height, Camera camera){
        int buffersize = width * height * 3/2;
        if ( buffer == null) {
            buffer = new byte[buffersize];
        }else if (buffer.length < buffersize){
            buffer = new byte[buffersize];
        }
        final int useBufferCount = downgradeBuffer(width,height);
        if(useBufferCount > 1) {
            Log.d(TAG,"使用第二块buffer");
            if ( buffer1 == null) {
                buffer1 = new byte[buffersize];
            }else if (buffer1.length < buffersize){
                buffer1 = new byte[buffersize];
            }
        }
        if(useBufferCount > 2) {
            Log.d(TAG,"使用第三块buffer");
            if ( buffer2 == null) {
                buffer2 = new byte[buffersize];
            }else if (buffer2.length < buffersize){
                buffer2 = new byte[buffersize];
            }
        }
        camera.addCallbackBuffer(buffer);
        if(useBufferCount > 1) {
            Log.d(TAG,"使用第二块buffer");
            camera.addCallbackBuffer(buffer1);
        }
        if(useBufferCount > 2) {
            Log.d(TAG,"使用第三块buffer");
            camera.addCallbackBuffer(buffer2);
        }
    }
    /**
     * Only the listed box gets fewer buffers. It gets one when the frame fits 1280x720 in either
     * orientation (e.g. 720x1280) and two otherwise (e.g. 1920x1080). Every other device gets
     * three.
     */
    public static int downgradeBuffer(int width,int height){
        if (BRAND_AMLOGIC.equalsIgnoreCase(Build.BRAND) &&
                MODEL_AMLOGIC_M22.equalsIgnoreCase(Build.MODEL)) {
            if ((width <= 1280 && height <= 720) || (height <= 1280 && width <= 720)) {
                return BUFFER_SIZE_SINGLE;
            }else {
                return BUFFER_SIZE_DOUBLE;
            }
        }else {
            return BUFFER_SIZE_TRIPLE;
        }
    }

    /**
     * This changes only the given Parameters object under the raw scene-mode key. It takes effect
     * once the caller passes the object to Camera.setParameters.
     */
    public static void shouldSetNightMode(Camera.Parameters parameters){
        if (BRAND_HUAWEI.equalsIgnoreCase(Build.BRAND) && (
                MODEL_LIO_AN00.equalsIgnoreCase(Build.MODEL) ||
                        MODEL_SEA_AL00.equalsIgnoreCase(Build.MODEL))){
            parameters.set("scene-mode" ,Camera.Parameters.SCENE_MODE_NIGHT);
        }
    }

    /**
     * 回到前台时是否强制重启摄像头
     */
    public static boolean shouldForceRestartCameraOnResume(){
        boolean ret = false;
        if (BRAND_OPPO.equalsIgnoreCase(Build.BRAND) && (MODEL_OPPO_R9M.equalsIgnoreCase(Build.MODEL))) {
            ret = true;
        }
        return ret;
    }

    /**
     * 是否开启后台采集 目前只有一个机型不进行后台采集
     */
    public static boolean shouldEnableBackGroundCapture(){
        // Background capture is on by default and is turned off only for the single listed device.
        boolean ret = true;
        if ("darwin".equalsIgnoreCase(Build.DEVICE) && "DT2002C".equalsIgnoreCase(Build.MODEL)) {
            ret = false;
        }
        return ret;
    }
}
