/*
 * Static Java front end for a native logging library, where each public method forwards its
 * arguments to a matching native method without checking them in Java. The d, v, i, w and e
 * helpers all go through nativeLog, each passing one of the level constants below. Every public
 * method is static synchronized, so calls made through this class run one at a time on the
 * AlivcLog class lock. The native methods are public too, and calls made to them directly do not
 * take that lock.
 */
package org.webrtc.aoq.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

@CalledByNative
public class AlivcLog {
    private static final String TAG = "AlivcLog";

    /**
     * Level codes passed to nativeLog by the helpers, running from 0 to 5 in the order declared;
     * Dump has no helper method here.
     */
    public static final int AliRtcLogLevelDump = 0;
    public static final int AliRtcLogLevelVerbose = 1;
    public static final int AliRtcLogLevelDebug = 2;
    public static final int AliRtcLogLevelInfo = 3;
    public static final int AliRtcLogLevelWarn = 4;
    public static final int AliRtcLogLevelError = 5;


    //enable/disable日志上传
    synchronized static public void enableUpload(boolean enable) {
        nativeEnableUpload(enable);
    }

    /**
     * 设置日志上传的AppID
     * */
    synchronized static public void setUploadAppID(String AppID) {
        nativeSetUploadAppID(AppID);
    }

    /**
     * 上传日志
     **/
    synchronized static public void uploadLog() {
        nativeUploadLog();
    }

    /**
     * 设置日志的目录。
     * @param log_dir_path 设置日志的目录
     */
    synchronized static public int setLogDirPath(String log_dir_path) {
        // Returns the native result unchanged; its meaning is set on the native side.
        return nativeSetLogDirPath(log_dir_path);
    }

    /**
     * 环境平台设置,sdk内部使用,调试用
    */
    synchronized static public void setLogEnv(int logEnv) {
        nativeSetLogEnv(logEnv);
    }

    /**
     * 修改日志等级。
     * @param log_level 设置日志的等级
     */
    synchronized static public void changeLogLevel(int log_level) {
        nativeChangeLogLevel(log_level);
    }

    /**
     * SDK日志上传
     */
    synchronized static public void uploadChannelLog(){
        // Stray semicolons after this body and setAppContext are empty class members and have no
        // effect.
        nativeUploadChannelLog();
    };


    /**
     * 设置应用Context，优先使用Application Context
     */
    synchronized static public void setAppContext(Context appContext){
        // An Application is passed through as is, and any other non-null Context is replaced by
        // its application context, so native code gets an application-level context rather than,
        // for example, an Activity; a null argument does nothing.
        if(appContext instanceof Application){
            nativeSetAppContext(appContext);
        } else if(appContext != null){
            nativeSetAppContext(appContext.getApplicationContext());
        }
        return;
    };


    /**
     * log debug输出
     * @param tag 标识
     * @param msg 日志内容
     */
    synchronized static public void d(String tag, String msg) {
        // Each Java log call reports the file name and line from _FILE_ and _LINE_, not the
        // caller's real location.
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelDebug, tag, msg);
    }

    /**
     * log verbose输出
     * @param tag 标识
     * @param msg 日志内容
     */
    synchronized static public void v(String tag, String msg) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelVerbose, tag, msg);
    }

    /**
     * log info输出
     * @param tag 标识
     * @param msg 日志内容
     */
    synchronized static public void i(String tag, String msg) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelInfo, tag, msg);
    }

    /**
     * log warn输出
     * @param tag 标识
     * @param msg 日志内容
     */
    synchronized static public void w(String tag, String msg) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelWarn, tag, msg);
    }

    /**
     * log error输出
     * @param tag 标识
     * @param msg 日志内容
     */
    synchronized static public void e(String tag, String msg) {
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelError, tag, msg);
    }

    /**
     * log error输出,根据错误信息得到异常栈
     * @param tag 标识
     * @param msg 日志内容
     * @param e 异常信息
     */
    synchronized static public void e(String tag, String msg, Throwable e) {
        // The trace is joined to the message behind a fixed separator and sent as one error-level
        // message; for example, msg "open failed" becomes "open failed\n stack: \n" followed by
        // the trace lines.
        nativeLog(_FILE_(), _LINE_(), AliRtcLogLevelError, tag, msg + "\n stack: \n" + Log.getStackTraceString(e));
    }

    /**
     * 关闭日志功能
     */
    synchronized static public void destroy() {
        nativeLogDestroy();
    }

    /**
     * Fixed values that every Java log call passes as its file name and line, so changing them
     * here affects all five log helpers at once.
     */
    private static String _FILE_(){
        return "_JAVA_";
    }

    private static int _LINE_(){
        return 0;
    }

    //native methods

    @CalledByNative
    public static native void nativeUploadLog();

    @CalledByNative
    public static native int nativeSetLogDirPath(String log_dir_path);

    @CalledByNative
    public static native void nativeChangeLogLevel(int log_level);

    @CalledByNative
    public static native void nativeSetLogEnv(int logEnv);

    @CalledByNative
    public static native void nativeLogDestroy();

    /**
     * Common entry point for all Java log helpers; level is one of the AliRtcLogLevel constants.
     */
    @CalledByNative
    public static native void nativeLog(String fileName, int line, int level, String tag, String msg);


    @CalledByNative
    public static native void nativeEnableUpload(boolean enable);

    @CalledByNative
    public static native void nativeSetUploadAppID(String AppID);

    @CalledByNative
    public static native void nativeSetUploadSessionID(String session_id);

    @CalledByNative
    public static native void nativeUploadChannelLog();

    @CalledByNative
    public static native void nativeSetAppContext(Context appContext);


}
