package com.alibaba.aoq.clientsdk;

import androidx.annotation.NonNull;

/**
 * 客户端侧的回调函数。
 */
public abstract class AoqClientListener {

    /**
     * 错误回调事件
     */
    public void onError(int error, String msg) {

    }

    /**
     * 警告回调事件
     */
    public void onWarning(int warning, String msg) {

    }

    /**
     * 连接状态回调
     */
    public void onConnectionStatusChange(@NonNull AoqClientEngine.AoqConnectionStatus state) {

    }

    /**
     * 包状态统计数据回调
     */
    public void onStats(@NonNull AoqClientEngine.AoqStats stats) {

    }

    /**
     * 采集设备状态回调
     * @param state 采集设备状态
     */
    public void onAudioDeviceStateChanged(@NonNull AoqClientEngine.AoqAudioDeviceState state) {

    }

    /**
     * 音频路由设备改变
     */
    public void onAudioDeviceRouteChanged(int device) {

    }

    /**
     * 音频焦点中断状态改变
     *
     * @param interrupted 音频中断状态改变
     */
    public void onAudioDeviceInterrupted(boolean interrupted) {

    }

    /**
     * 媒体投影状态回调
     * @param state 投影状态
     */
    public void onScreenCaptureStateChanged(@NonNull AoqClientEngine.AoqScreenCaptureState state) {

    }

    /**
     * 视频设备状态回调
     * @param state 视频设备状态
     */
    public void onVideoDeviceStateChanged(@NonNull AoqClientEngine.AoqVideoDeviceState state) {

    }

    /**
     * Audio设备焦点占用状态变化通知
     * @param focusChange 占用焦点变化
     */
    public void onAudioDeviceFocusChanged(int focusChange) {

    }

    /**
     * 音频数据读取状态
     */
    public void onAudioFileState(@NonNull AoqClientEngine.AoqAudioFileState state) {

    }

    /**
     * 本地音量回调
     * @param audioVolume 本地音量
     */
    public void onLocalAudioVolumeIndication(@NonNull AoqClientEngine.AoqAudioVolume audioVolume) {

    }

    /**
     * 数据消息回调
     * @param dataMsg 数据消息
     */
    public void onDataMsg(@NonNull AoqClientEngine.AoqDataMsg dataMsg) {

    }

    /**
     * Every method has an empty default body, so an implementation overrides only the frames it
     * needs. Audio callbacks return nothing and give no way to report that a frame was handled.
     */
    public interface AoqAudioFrameListener {
        /**
         * 采集到一帧原始的音频数据。
         * 
         * @param audioFrame 帧数据
         */
        default void onCapturedAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrame) {

        }

        /**
         * 处理过后经过音频特性处理后的数据。
         *
         * @param audioFrame 帧数据
         */
        default void onProcessCapturedAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrame) {

        }

        /**
         * 推流器推送出去的音频数据。
         *
         * @param audioFrame 帧数据
         */
        default void onPublishAudioFrame(@NonNull AoqClientEngine.AoqTrackType trackType, @NonNull AoqClientEngine.AoqAudioFrameData audioFrame) {

        }

        /**
         * 本地播放的音频数据
         *
         * @param audioFrame 帧数据
         */
        default void onPlaybackAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrame) {

        }
    }

    /**
     * Each default returns false, meaning "not handled"; an implementation that returns true is
     * reporting that it handled the frame itself.
     */
    public interface AoqVideoFrameListener {
        /**
         * 采集到一帧
         *
         * @param trackType track type
         * @param frameData frame data
         * @return 是否已处理
         */
        default boolean onCapturedVideoFrame(@NonNull AoqClientEngine.AoqTrackType trackType, @NonNull AoqClientEngine.AoqVideoFrameData frameData) {
            // Returning false here tells the caller this listener did not handle the captured
            // frame.
            return false;
        }

        /**
         * 推流器推流之前对视频流进行回调
         *
         * @param trackType track type
         * @param frameData frame data
         * @return 是否已处理
         */
        default boolean onPreEncodeVideoFrame(@NonNull AoqClientEngine.AoqTrackType trackType, @NonNull AoqClientEngine.AoqVideoFrameData frameData) {
            // Returning false reports that the frame was not handled before encoding.
            return false;
        }

        /**
         * 远端视频流的回调
         *
         * @param trackType track type
         * @param frameData frame data
         * @return 是否已处理
         */
        default boolean onRemoteVideoFrame(@NonNull AoqClientEngine.AoqTrackType trackType, @NonNull AoqClientEngine.AoqVideoFrameData frameData) {
            // Returning false reports that the remote frame was not handled.
            return false;
        }
    }
}
