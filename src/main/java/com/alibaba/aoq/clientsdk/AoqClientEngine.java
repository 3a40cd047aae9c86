/*
 * Declares a client engine API for audio, video, screen and data tracks. It holds error and
 * warning codes, value enums, public-field config and stats holders, and abstract operations for
 * connecting, capturing, playing, mixing, observing and sending media. Every enum pairs each
 * constant with a fixed int and offers fromValue, a linear scan that returns a default constant
 * when no int matches, so stored or received ints map back to constants. Config constructors set
 * the starting values, and callers override only the fields they need. An instance comes only from
 * the static createEngine, which, like destroy and getVersion, delegates to AoqClientEngineImpl.
 * Instance operations are abstract, and most return an int, apart from isSpeakerphoneEnabled, the
 * two long file getters and the void clearAudioExternalStreamBuffer.
 */
package com.alibaba.aoq.clientsdk;

import android.content.Context;
import android.content.Intent;
import android.opengl.EGLContext;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareNotificationFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Nested types form the value vocabulary shared by every call. The static methods create and tear
 * down the engine. The instance methods are abstract, so each call runs in whatever concrete
 * subclass createEngine returns.
 */
public abstract class AoqClientEngine {

    /**
     * Values are grouped in hundreds: 0–3 general, the 100s audio, the 200s video and the 300s
     * screen. Each tens block, such as 120 for audio devices or 230 for video codecs, opens with a
     * category constant followed by its specific cases. The numbers are not contiguous, so
     * ordinal() cannot stand in for getValue(); for example, AoqECAudio has ordinal 4 but value
     * 100.
     */
    public enum AoqErrorCode {
        AoqECOK(0),
        AoqECParamInvalid(1),
        AoqECStateInvalid(2),
        AoqECUnSupport(3),

        AoqECAudio(100),
        AoqECAudioExternalBufferFull(110),

        AoqECAudioDevice(120),
        AoqECAudioDeviceRecordingAuthFailed(121),
        AoqECAudioDeviceRecordingOccupied(122),
        AoqECAudioDeviceRecordingBackgroundStart(123),
        AoqECAudioDeviceRecordingStartFail(124),
        AoqECAudioDevicePlayoutOccupied(125),
        AoqECAudioDevicePlayoutBackgroundStart(126),
        AoqECAudioDevicePlayoutStartFail(127),
        AoqECAudioDeviceEarpieceRequiresVoipMode(128),

        AoqECVideo(200),
        AoqECVideoExternalBufferFull(210),
        // 外部输入控制类错误码
        AoqECVideoExternalCaptureNotEnabled(211),
        AoqECVideoExternalEncoderNotEnabled(212),

        AoqECVideoDevice(220),
        AoqECVideoDeviceCameraOpenFail(221),
        AoqECVideoDeviceCameraAuthFailed(222),
        AoqECVideoDeviceCameraOccupied(223),
        AoqECVideoDeviceCameraRunningError(224),

        AoqECVideoCodec(230),
        AoqECVideoCodecEncoderInitFail(231),

        AoqECVideoRender(240),
        AoqECVideoRenderCreateFail(241),
        AoqECVideoRenderDrawError(242),

        AoqECScreen(300),
        AoqECScreenAuthFailed(310),
        AoqECScreenStartFailed(311);

        private final int value;

        AoqErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the first match. An unmatched int
         * returns AoqECOK rather than throwing or returning null, so fromValue(999) and
         * fromValue(0) both give AoqECOK, and the result alone cannot tell them apart.
         */
        public static AoqErrorCode fromValue(int value) {
            for (AoqErrorCode e : values()) {
                if (e.value == value) return e;
            }
            return AoqECOK;
        }
    }

    /**
     * Uses the same hundreds grouping as AoqErrorCode (100 audio, 120 audio device, 200 video) but
     * has no 300 screen block. Specific warnings start one past their block head, e.g. 121 after
     * 120.
     */
    public enum AoqWarningCode {
        AoqWCOK(0),
        AoqWCAudio(100),
        AoqWCAudioHowling(101),

        AoqWCAudioDevice(120),
        AoqWCAudioDeviceMicEnumerateError(121),
        AoqWCAudioDeviceMicStartTimeout(122),
        AoqWCAudioDeviceRecordingError(123),
        AoqWCAudioDeviceSpeakerEnumerateError(124),
        AoqWCAudioDeviceSpeakerStartTimeout(125),
        AoqWCAudioDevicePlayoutError(126),

        AoqWCVideo(200),
        AoqWCVideoCameraEnumerateError(201),
        AoqWCVideoEncoderSwitched(202),
        AoqWCVideoRenderDowngrade(203);

        private final int value;

        AoqWarningCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same linear lookup as the error codes; an unmatched int such as 150 falls back to
         * AoqWCOK.
         */
        public static AoqWarningCode fromValue(int value) {
            for (AoqWarningCode w : values()) {
                if (w.value == value) return w;
            }
            return AoqWCOK;
        }
    }

    /**
     * Options handed once to createEngine. The fields are public and mutable, and the constructor
     * supplies every starting value, so a caller builds one and changes only what differs.
     */
    public static class AoqCreateConfig {
        public String workDir;
        public boolean isBTScoMode;
        public boolean enableDumpAudio;
        public int maxEncodedVideoFrameBytes;
        public boolean enableDropOversizedVideoFrame;
        public String extras;

        public AoqCreateConfig() {
            this.workDir = "";
            this.isBTScoMode = false;
            this.enableDumpAudio = false;
            // The default cap is 194560 bytes, which equals 190 × 1024. The drop switch set two
            // lines below starts off.
            this.maxEncodedVideoFrameBytes = 194560;
            this.enableDropOversizedVideoFrame = false;
            this.extras = "";
        }
    }

    /**
     * Track kinds used in track params, stats entries, codec and observer configs, view setters
     * and send toggles. Screen (3) is its own type, separate from camera video (1).
     */
    public enum AoqTrackType {
        AoqTrackTypeAudio(0),
        AoqTrackTypeVideo(1),
        AoqTrackTypeData(2),
        AoqTrackTypeScreen(3);

        private final int value;

        AoqTrackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched int resolves to AoqTrackTypeAudio, so an out-of-range value such as 7
         * selects the audio track rather than failing.
         */
        public static AoqTrackType fromValue(int value) {
            for (AoqTrackType t : values()) {
                if (t.value == value) return t;
            }
            return AoqTrackTypeAudio;
        }
    }

    /**
     * One enum covers audio, video and data encodings. AoqAudioCodecConfig, AoqVideoCodecConfig
     * and AoqAudioExternalStreamConfig each store it in a codecType field. Values run 0–5 without
     * gaps, and Unknown (0) is both the first constant and the lookup fallback.
     */
    public enum AoqEncoderType {
        AoqEncoderTypeUnknown(0),
        AoqEncoderTypeAudioPCM(1),
        AoqEncoderTypeAudioOpus(2),
        AoqEncoderTypeVideoH264(3),
        AoqEncoderTypeVideoJpeg(4),
        AoqEncoderTypeDataText(5);

        private final int value;

        AoqEncoderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqEncoderType fromValue(int value) {
            for (AoqEncoderType f : values()) {
                if (f.value == value) return f;
            }
            return AoqEncoderTypeUnknown;
        }
    }

    /**
     * Segment (0) is the default in AoqTrackParam and the fallback for any unmatched int.
     */
    public enum AoqTrackMode {
        AoqTrackModeSegment(0),
        AoqTrackModeStream(1);

        private final int value;

        AoqTrackMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqTrackMode fromValue(int value) {
            for (AoqTrackMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqTrackModeSegment;
        }
    }

    /**
     * One entry in AoqConnectConfig.publishTracks or subscribeTracks. A freshly built instance
     * describes a segment-mode audio track until its fields are changed.
     */
    public static class AoqTrackParam {
        public AoqTrackType trackType;
        public AoqTrackMode trackMode;

        public AoqTrackParam() {
            this.trackType = AoqTrackType.AoqTrackTypeAudio;
            this.trackMode = AoqTrackMode.AoqTrackModeSegment;
        }
    }

    /**
     * One element of AoqConnectConfig.relayEndpoints. routeIndex starts at -1, both ports at 0 and
     * endpoint empty, so each field holds its constructor value until the caller assigns it.
     */
    public static class AoqRelayEndpoint {
        public int routeIndex;
        public String endpoint;
        public int port;
        public int tcpPort;

        public AoqRelayEndpoint() {
            this.routeIndex = -1;
            this.endpoint = "";
            this.port = 0;
            this.tcpPort = 0;
        }
    }

    /**
     * States numbered 0–3; fromValue returns Disconnected for any unmatched int, e.g. 4.
     */
    public enum AoqConnectionStatus {
        AoqConnectionStatusDisconnected(0),
        AoqConnectionStatusConnecting(1),
        AoqConnectionStatusConnected(2),
        AoqConnectionStatusFailed(3);

        private final int value;

        AoqConnectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqConnectionStatus fromValue(int value) {
            for (AoqConnectionStatus s : values()) {
                if (s.value == value) return s;
            }
            return AoqConnectionStatusDisconnected;
        }
    }

    /**
     * The single argument to connect. The three lists start as empty ArrayLists rather than null,
     * so callers can add relay endpoints and track params straight away. Every String field starts
     * as an empty string.
     */
    public static class AoqConnectConfig {
        public String token;
        public String sid;
        public String certFingerprint;
        public List<AoqRelayEndpoint> relayEndpoints;
        public String workspaceIdHash;
        public List<AoqTrackParam> publishTracks;
        public List<AoqTrackParam> subscribeTracks;

        public AoqConnectConfig() {
            this.token = "";
            this.sid = "";
            this.certFingerprint = "";
            this.relayEndpoints = new ArrayList<>();
            this.workspaceIdHash = "";
            this.publishTracks = new ArrayList<>();
            this.subscribeTracks = new ArrayList<>();
        }
    }

    /**
     * Publish counters for one audio track. bytes is a long, giving it 64-bit range, while bitrate
     * and encodeVolume stay int. All numbers start at zero.
     */
    public static class AoqAudioPublishStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;
        public int encodeVolume;

        public AoqAudioPublishStats() {
            this.trackType = AoqTrackType.AoqTrackTypeAudio;
            this.bitrate = 0;
            this.bytes = 0;
            this.encodeVolume = 0;
        }
    }

    /**
     * Same shape as the audio publish entry, but trackType is preset to video and encodeFps
     * replaces encodeVolume.
     */
    public static class AoqVideoPublishStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;
        public int encodeFps;

        public AoqVideoPublishStats() {
            this.trackType = AoqTrackType.AoqTrackTypeVideo;
            this.bitrate = 0;
            this.bytes = 0;
            this.encodeFps = 0;
        }
    }

    /**
     * Data-track counterpart with only bitrate and bytes; trackType is preset to data.
     */
    public static class AoqDataMsgPublishStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;

        public AoqDataMsgPublishStats() {
            this.trackType = AoqTrackType.AoqTrackTypeData;
            this.bitrate = 0;
            this.bytes = 0;
        }
    }

    /**
     * Subscribe-side audio entry; playVolume takes the place of the publish entry's encodeVolume.
     */
    public static class AoqAudioSubscribeStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;
        public int playVolume;

        public AoqAudioSubscribeStats() {
            this.trackType = AoqTrackType.AoqTrackTypeAudio;
            this.bitrate = 0;
            this.bytes = 0;
            this.playVolume = 0;
        }
    }

    /**
     * Subscribe-side video entry. It reports decodeFps and renderFps separately, so a gap between
     * them can be read from one entry.
     */
    public static class AoqVideoSubscribeStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;
        public int decodeFps;
        public int renderFps;

        public AoqVideoSubscribeStats() {
            this.trackType = AoqTrackType.AoqTrackTypeVideo;
            this.bitrate = 0;
            this.bytes = 0;
            this.decodeFps = 0;
            this.renderFps = 0;
        }
    }

    /**
     * Subscribe-side data entry, mirroring the data publish entry field for field.
     */
    public static class AoqDataMsgSubscribeStats {
        public AoqTrackType trackType;
        public int bitrate;
        public long bytes;

        public AoqDataMsgSubscribeStats() {
            this.trackType = AoqTrackType.AoqTrackTypeData;
            this.bitrate = 0;
            this.bytes = 0;
        }
    }

    /**
     * Connection-wide counters. It uses the same int bitrate and long byte split as the per-track
     * entries, with loss and rtt as plain ints.
     */
    public static class AoqNetworkStats {
        public int sendBitrate;
        public long sendBytes;
        public int recvBitrate;
        public long recvBytes;
        public int loss;
        public int rtt;

        public AoqNetworkStats() {
            this.sendBitrate = 0;
            this.sendBytes = 0;
            this.recvBitrate = 0;
            this.recvBytes = 0;
            this.loss = 0;
            this.rtt = 0;
        }
    }

    public static class AoqStats {
        public @Nullable AoqAudioPublishStats[] audioPublishStats;
        public @Nullable AoqVideoPublishStats[] videoPublishStats;
        public @Nullable AoqDataMsgPublishStats[] dataMsgPublishStats;
        public @Nullable AoqAudioSubscribeStats[] audioSubscribeStats;
        public @Nullable AoqVideoSubscribeStats[] videoSubscribeStats;
        public @Nullable AoqDataMsgSubscribeStats[] dataMsgSubscribeStats;
        public @Nullable AoqNetworkStats networkStats;

        public AoqStats() {
            this.audioPublishStats = null;
            this.videoPublishStats = null;
            this.dataMsgPublishStats = null;
            this.audioSubscribeStats = null;
            this.videoSubscribeStats = null;
            this.dataMsgSubscribeStats = null;
            this.networkStats = null;
        }
    }

    /**
     * Argument to startAudioCapture. Defaults are mono (channel 1), engine-side capture
     * (isExternal false) and VoIP mode off.
     */
    public static class AoqAudioCaptureConfig {
        public boolean isExternal;
        public boolean isVoipMode;
        public int channel;

        public AoqAudioCaptureConfig() {
            this.isExternal = false;
            this.isVoipMode = false;
            this.channel = 1;
        }
    }

    /**
     * Argument to startAudioPlayer. Unlike the capture config, isDefaultSpeaker starts true; the
     * remaining defaults match capture (mono, not external, VoIP off).
     */
    public static class AoqAudioPlaybackConfig {
        public boolean isVoipMode;
        public boolean isDefaultSpeaker;
        public boolean isExternal;
        public int channel;

        public AoqAudioPlaybackConfig() {
            this.isVoipMode = false;
            this.isDefaultSpeaker = true;
            this.isExternal = false;
            this.channel = 1;
        }
    }

    /**
     * Recording and playback share one enum. Values 1–5 form the record lifecycle and 6–10 the
     * play lifecycle, each running Starting, Started, Stopping, Stopped and then Fail. 0 is None
     * and also the fallback.
     */
    public enum AoqAudioDeviceStateCode {
        AoqAudioDeviceNone(0),
        AoqAudioDeviceRecordStarting(1),
        AoqAudioDeviceRecordStarted(2),
        AoqAudioDeviceRecordStopping(3),
        AoqAudioDeviceRecordStopped(4),
        AoqAudioDeviceRecordFail(5),
        AoqAudioDevicePlayStarting(6),
        AoqAudioDevicePlayStarted(7),
        AoqAudioDevicePlayStopping(8),
        AoqAudioDevicePlayStopped(9),
        AoqAudioDevicePlayFail(10);

        private final int value;

        AoqAudioDeviceStateCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioDeviceStateCode fromValue(int value) {
            for (AoqAudioDeviceStateCode t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioDeviceNone;
        }
    }

    /**
     * Pairs a device state with an int reason; the reason starts at 0.
     */
    public static class AoqAudioDeviceState {
        public AoqAudioDeviceStateCode state;
        public int reason;

        public AoqAudioDeviceState() {
            this.state = AoqAudioDeviceStateCode.AoqAudioDeviceNone;
            this.reason = 0;
        }
    }

    /**
     * Taken by both setAudioEncoderConfig and setAudioDecoderConfig. Defaults are Opus, 48000 Hz,
     * mono and a bitrate of 32000.
     */
    public static class AoqAudioCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int sampleRate;
        public int channel;
        public int bitrate;

        public AoqAudioCodecConfig() {
            this.trackType = AoqTrackType.AoqTrackTypeAudio;
            this.codecType = AoqEncoderType.AoqEncoderTypeAudioOpus;
            this.sampleRate = 48000;
            this.channel = 1;
            this.bitrate = 32000;
        }
    }

    /**
     * Route values 0–7, with two Bluetooth variants (6 and 7) and two headset variants (1 and 3).
     * Unmatched ints map to Default.
     */
    public enum AoqAudioDeviceRouteType {
        AoqAudioDeviceRouteDefault(0),
        AoqAudioDeviceRouteHeadset(1),
        AoqAudioDeviceRouteEarpiece(2),
        AoqAudioDeviceRouteHeadsetNoMic(3),
        AoqAudioDeviceRouteSpeakerPhone(4),
        AoqAudioDeviceRouteUsb(5),
        AoqAudioDeviceRouteBluetooth(6),
        AoqAudioDeviceRouteBluetoothA2dp(7);

        private final int value;

        AoqAudioDeviceRouteType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Falls back to AoqAudioDeviceRouteDefault for any int outside 0–7.
         */
        public static AoqAudioDeviceRouteType fromValue(int value) {
            for (AoqAudioDeviceRouteType t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioDeviceRouteDefault;
        }
    }

    public static class AoqAudioFileMixConfig {
        public @NonNull String fileName;
        public int cycles;
        public long startPosMs;
        public int publishVolume;
        public int playoutVolume;

        public AoqAudioFileMixConfig() {
            this.fileName = "";
            this.cycles = -1;
            this.startPosMs = 0;
            this.publishVolume = 100;
            this.playoutVolume = 100;
        }
    }

    /**
     * File playback states 0–8. Buffering and BufferingEnd form a pair separate from Paused and
     * Resumed, and Ended (5) is distinct from Stopped (2).
     */
    public enum AoqAudioFileStateCode {
        AoqAudioFileNone(0),
        AoqAudioFileStarted(1),
        AoqAudioFileStopped(2),
        AoqAudioFilePaused(3),
        AoqAudioFileResumed(4),
        AoqAudioFileEnded(5),
        AoqAudioFileBuffering(6),
        AoqAudioFileBufferingEnd(7),
        AoqAudioFileFailed(8);

        private final int value;

        AoqAudioFileStateCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioFileStateCode fromValue(int value) {
            for (AoqAudioFileStateCode t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioFileNone;
        }
    }

    /**
     * Only three reasons exist; NoError (0) is both the default in AoqAudioFileState and the
     * fallback.
     */
    public enum AoqAudioFileErrorCode {
        AoqAudioFileNoError(0),
        AoqAudioFileOpenFailed(1),
        AoqAudioFileDecodeFailed(2);

        private final int value;

        AoqAudioFileErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioFileErrorCode fromValue(int value) {
            for (AoqAudioFileErrorCode t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioFileNoError;
        }
    }

    /**
     * Combines a file id with its state and error code. A new instance holds an empty id, None and
     * NoError.
     */
    public static class AoqAudioFileState {
        public String fileId;
        public AoqAudioFileStateCode stateCode;
        public AoqAudioFileErrorCode errorCode;

        public AoqAudioFileState() {
            this.fileId = "";
            this.stateCode = AoqAudioFileStateCode.AoqAudioFileNone;
            this.errorCode = AoqAudioFileErrorCode.AoqAudioFileNoError;
        }
    }

    /**
     * Chooses which of the two volumes the file and external-stream volume getters and setters act
     * on, through their streamType parameter. Publish (0) is also the fallback.
     */
    public enum AoqAudioStreamDirection {
        AoqAudioStreamPublish(0),
        AoqAudioStreamPlayout(1);

        private final int value;

        AoqAudioStreamDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioStreamDirection fromValue(int value) {
            for (AoqAudioStreamDirection t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioStreamPublish;
        }
    }

    /**
     * Normal (0) and Pause (1); an unmatched int resolves to Normal.
     */
    public enum AoqAudioExternalStreamToggle {
        AoqAudioExternalStreamToggleNormal(0),
        AoqAudioExternalStreamTogglePause(1);

        private final int value;

        AoqAudioExternalStreamToggle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioExternalStreamToggle fromValue(int value) {
            for (AoqAudioExternalStreamToggle t : values()) {
                if (t.value == value) return t;
            }
            return AoqAudioExternalStreamToggleNormal;
        }
    }

    /**
     * Argument to addAudioExternalStream. Defaults are PCM, mono, 48000 Hz, both volumes at 100,
     * maxBufferDuration 1000 and enable3A off. It uses the plural names channels and sampleRate,
     * whereas the capture and playback configs use channel.
     */
    public static class AoqAudioExternalStreamConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int channels;
        public int sampleRate;
        public int playoutVolume;
        public int publishVolume;
        public int maxBufferDuration;
        public boolean enable3A;

        public AoqAudioExternalStreamConfig() {
            this.trackType = AoqTrackType.AoqTrackTypeAudio;
            this.codecType = AoqEncoderType.AoqEncoderTypeAudioPCM;
            this.channels = 1;
            this.sampleRate = 48000;
            this.playoutVolume = 100;
            this.publishVolume = 100;
            this.maxBufferDuration = 1000;
            this.enable3A = false;
        }
    }

    /**
     * Frame passed to pushAudioExternalStreamData. Every field starts at null, zero or false.
     * dataSize is its own field rather than being derived from dataPtr.length, so the caller sets
     * it separately.
     */
    public static class AoqAudioFrameData {
        public @Nullable byte[] dataPtr;
        public int dataSize;
        public int numOfSamples;
        public int bytesPerSample;
        public int numOfChannels;
        public int samplesPerSec;
        public int pushSequence;
        public long timeStamp;
        public boolean autoGenMute;

        public AoqAudioFrameData() {
            this.dataPtr = null;
            this.dataSize = 0;
            this.numOfSamples = 0;
            this.bytesPerSample = 0;
            this.numOfChannels = 0;
            this.samplesPerSec = 0;
            this.pushSequence = 0;
            this.timeStamp = 0;
            this.autoGenMute = false;
        }
    }

    /**
     * Tap points for enableAudioFrameObserver, numbered 0–3: raw capture, processed capture,
     * publish and playback.
     */
    public enum AoqAudioSource {
        AoqAudioSourceCaptured(0),
        AoqAudioSourceProcessCaptured(1),
        AoqAudioSourcePublish(2),
        AoqAudioSourcePlayback(3);

        private final int value;

        AoqAudioSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioSource fromValue(int value) {
            for (AoqAudioSource s : values()) {
                if (s.value == value) return s;
            }
            return AoqAudioSourceCaptured;
        }
    }

    /**
     * ReadOnly (0) is both the default in AoqAudioObserverConfig and the fallback for unmatched
     * ints.
     */
    public enum AoqAudioObserverMode {
        AoqAudioObserverModeReadOnly(0),
        AoqAudioObserverModeReadWrite(1);

        private final int value;

        AoqAudioObserverMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqAudioObserverMode fromValue(int value) {
            for (AoqAudioObserverMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqAudioObserverModeReadOnly;
        }
    }

    /**
     * Format requested for observed audio frames; defaults are 48000 Hz, mono and read-only
     * access.
     */
    public static class AoqAudioObserverConfig {
        public int sampleRate;
        public int channels;
        public AoqAudioObserverMode mode;

        public AoqAudioObserverConfig() {
            this.sampleRate = 48000;
            this.channels = 1;
            this.mode = AoqAudioObserverMode.AoqAudioObserverModeReadOnly;
        }
    }

    /**
     * Argument to enableLocalAudioVolumeIndication. interval starts at 0, smooth at 3 and
     * reportSpeech off.
     */
    public static class AoqAudioVolumeIndicationConfig {
        public boolean reportSpeech;
        public int interval;
        public int smooth;

        public AoqAudioVolumeIndicationConfig() {
            this.reportSpeech = false;
            this.interval = 0;
            this.smooth = 3;
        }
    }

    public static class AoqAudioVolume {
        public boolean isSpeech;
        public int volume;

        public AoqAudioVolume() {
            this.isSpeech = false;
            this.volume = 0;
        }
    }

    /**
     * Payload for sendDataMsg. data starts as a zero-length array rather than null.
     */
    public static class AoqDataMsg {
        public byte[] data;

        public AoqDataMsg() {
            this.data = new byte[0];
        }
    }

    /**
     * Scaling modes numbered 0–3; Auto is the default in AoqVideoCanvas and the fallback.
     */
    public enum AoqRenderMode {
        AoqRenderModeAuto(0),
        AoqRenderModeStretch(1),
        AoqRenderModeFill(2),
        AoqRenderModeCrop(3);

        private final int value;

        AoqRenderMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqRenderMode fromValue(int value) {
            for (AoqRenderMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqRenderModeAuto;
        }
    }

    /**
     * Passed to setLocalView and setRemoteView. view starts null, and both setters also accept a
     * null canvas.
     */
    public static class AoqVideoCanvas {
        public @Nullable View view;
        public AoqRenderMode renderMode;

        public AoqVideoCanvas() {
            this.view = null;
            this.renderMode = AoqRenderMode.AoqRenderModeAuto;
        }
    }

    /**
     * Used by AoqVideoCaptureConfig and by switchCamera; Front (0) is both the default and the
     * fallback.
     */
    public enum AoqCameraDirection {
        AoqCameraDirectionFront(0),
        AoqCameraDirectionBack(1);

        private final int value;

        AoqCameraDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqCameraDirection fromValue(int value) {
            for (AoqCameraDirection d : values()) {
                if (d.value == value) return d;
            }
            return AoqCameraDirectionFront;
        }
    }

    /**
     * Argument to startVideoCapture. Defaults are 1280×720 at 15 fps, engine-side capture and the
     * front camera.
     */
    public static class AoqVideoCaptureConfig {
        public int width;
        public int height;
        public int fps;
        public boolean isExternal;
        public AoqCameraDirection cameraDirection;

        public AoqVideoCaptureConfig() {
            this.width = 1280;
            this.height = 720;
            this.fps = 15;
            this.isExternal = false;
            this.cameraDirection = AoqCameraDirection.AoqCameraDirectionFront;
        }
    }

    public static class AoqScreenCaptureConfig {
        public boolean isExternal;
        public @Nullable Intent mediaProjectionIntent;
        public @Nullable AoqScreenShareNotificationFactory notificationFactory;

        public AoqScreenCaptureConfig() {
            this.isExternal = false;
            this.mediaProjectionIntent = null;
            this.notificationFactory = null;
        }
    }

    /**
     * Value 6 is absent: the numbering jumps from RGBA (5) to TextureOES (7), so fromValue(6)
     * falls through to Unknown (0).
     */
    public enum AoqVideoPixelFormat {
        AoqVideoPixelFormatUnknown(0),
        AoqVideoPixelFormatI420(1),
        AoqVideoPixelFormatNV12(2),
        AoqVideoPixelFormatNV21(3),
        AoqVideoPixelFormatBGRA(4),
        AoqVideoPixelFormatRGBA(5),
        AoqVideoPixelFormatTextureOES(7),
        AoqVideoPixelFormatTexture2D(8);

        private final int value;

        AoqVideoPixelFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoPixelFormat fromValue(int value) {
            for (AoqVideoPixelFormat f : values()) {
                if (f.value == value) return f;
            }
            return AoqVideoPixelFormatUnknown;
        }
    }

    /**
     * Input to pushExternalVideoCapturedFrame. Only format is set in the constructor, so every
     * other field keeps its Java default (0, 0L or null) until assigned. It carries a packed data
     * array, three plane arrays with strides, and a texture id with matrix and EGL context side by
     * side.
     */
    public static class AoqVideoFrame {
        public AoqVideoPixelFormat format;
        public int width;
        public int height;
        public @Nullable byte[] data;
        public @Nullable byte[] dataY;
        public @Nullable byte[] dataU;
        public @Nullable byte[] dataV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int textureId;
        public @Nullable float[] transformMatrix;
        public @Nullable EGLContext eglContext;
        public long timeStamp;

        public AoqVideoFrame() {
            this.format = AoqVideoPixelFormat.AoqVideoPixelFormatUnknown;
        }
    }

    /**
     * Has a single constant, so fromValue returns AoqVideoCodecTypeJPEG for every input:
     * fromValue(0) by match and fromValue(5) by fallback. It is a separate enum from
     * AoqEncoderType, where JPEG has the value 4.
     */
    public enum AoqVideoCodecType {
        AoqVideoCodecTypeJPEG(0);

        private final int value;

        AoqVideoCodecType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoCodecType fromValue(int value) {
            for (AoqVideoCodecType c : values()) {
                if (c.value == value) return c;
            }
            return AoqVideoCodecTypeJPEG;
        }
    }

    /**
     * Input to pushExternalVideoEncodedFrame. codec is preset to JPEG; data stays null and the
     * sizes and timeStamp stay zero until set.
     */
    public static class AoqVideoEncodedFrame {
        public AoqVideoCodecType codec;
        public @Nullable byte[] data;
        public int width;
        public int height;
        public long timeStamp;

        public AoqVideoEncodedFrame() {
            this.codec = AoqVideoCodecType.AoqVideoCodecTypeJPEG;
        }
    }

    /**
     * Camera capture lifecycle numbered 0–5, ending in Fail; None (0) is the fallback.
     */
    public enum AoqVideoDeviceStateCode {
        AoqVideoDeviceNone(0),
        AoqVideoDeviceCaptureStarting(1),
        AoqVideoDeviceCaptureStarted(2),
        AoqVideoDeviceCaptureStopping(3),
        AoqVideoDeviceCaptureStopped(4),
        AoqVideoDeviceCaptureFail(5);

        private final int value;

        AoqVideoDeviceStateCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoDeviceStateCode fromValue(int value) {
            for (AoqVideoDeviceStateCode t : values()) {
                if (t.value == value) return t;
            }
            return AoqVideoDeviceNone;
        }
    }

    /**
     * Pairs a camera state with an int reason that starts at 0.
     */
    public static class AoqVideoDeviceState {
        public AoqVideoDeviceStateCode state;
        public int reason;

        public AoqVideoDeviceState() {
            this.state = AoqVideoDeviceStateCode.AoqVideoDeviceNone;
            this.reason = 0;
        }
    }

    /**
     * Screen capture uses the same 0–5 numbering and stage order as the camera states.
     */
    public enum AoqScreenCaptureStateCode {
        AoqScreenCaptureNone(0),
        AoqScreenCaptureStarting(1),
        AoqScreenCaptureStarted(2),
        AoqScreenCaptureStopping(3),
        AoqScreenCaptureStopped(4),
        AoqScreenCaptureFail(5);

        private final int value;

        AoqScreenCaptureStateCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqScreenCaptureStateCode fromValue(int value) {
            for (AoqScreenCaptureStateCode s : values()) {
                if (s.value == value) return s;
            }
            return AoqScreenCaptureNone;
        }
    }

    /**
     * Pairs a screen capture state with an int reason that starts at 0.
     */
    public static class AoqScreenCaptureState {
        public AoqScreenCaptureStateCode state;
        public int reason;

        public AoqScreenCaptureState() {
            this.state = AoqScreenCaptureStateCode.AoqScreenCaptureNone;
            this.reason = 0;
        }
    }

    /**
     * Disabled is 0 and Enabled is 1; any other int maps back to Disabled.
     */
    public enum AoqMirrorMode {
        AoqMirrorModeDisabled(0),
        AoqMirrorModeEnabled(1);

        private final int value;

        AoqMirrorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqMirrorMode fromValue(int value) {
            for (AoqMirrorMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqMirrorModeDisabled;
        }
    }

    /**
     * Auto (0), Portrait (1) and Landscape (2); an unmatched int resolves to Auto.
     */
    public enum AoqOrientationMode {
        AoqOrientationModeAuto(0),
        AoqOrientationModePortrait(1),
        AoqOrientationModeLandscape(2);

        private final int value;

        AoqOrientationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqOrientationMode fromValue(int value) {
            for (AoqOrientationMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqOrientationModeAuto;
        }
    }

    /**
     * Taken by both setVideoEncoderConfig and setVideoDecoderConfig. Defaults are H264 at 540×960
     * (taller than wide), 5 fps, bitrate 500000, minBitrate 128000 and keyframeInterval 2, with
     * mirroring off and orientation on Auto.
     */
    public static class AoqVideoCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int width;
        public int height;
        public int fps;
        public int bitrate;
        public int minBitrate;
        public int keyframeInterval;
        public AoqMirrorMode mirrorMode;
        public AoqOrientationMode orientationMode;
        public boolean isExternal;

        public AoqVideoCodecConfig() {
            this.trackType = AoqTrackType.AoqTrackTypeVideo;
            this.codecType = AoqEncoderType.AoqEncoderTypeVideoH264;
            this.width = 540;
            this.height = 960;
            this.fps = 5;
            this.bitrate = 500000;
            this.minBitrate = 128000;
            this.keyframeInterval = 2;
            this.mirrorMode = AoqMirrorMode.AoqMirrorModeDisabled;
            this.orientationMode = AoqOrientationMode.AoqOrientationModeAuto;
            this.isExternal = false;
        }
    }

    /**
     * Tap points for enableVideoFrameObserver: captured (0), pre-encode (1) and remote (2).
     */
    public enum AoqVideoSource {
        AoqVideoSourceCaptured(0),
        AoqVideoSourcePreEncode(1),
        AoqVideoSourceRemote(2);

        private final int value;

        AoqVideoSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoSource fromValue(int value) {
            for (AoqVideoSource s : values()) {
                if (s.value == value) return s;
            }
            return AoqVideoSourceCaptured;
        }
    }

    public enum AoqVideoObserverMode {
        AoqVideoObserverModeReadOnly(0),
        AoqVideoObserverModeReadWrite(1);

        private final int value;

        AoqVideoObserverMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoObserverMode fromValue(int value) {
            for (AoqVideoObserverMode m : values()) {
                if (m.value == value) return m;
            }
            return AoqVideoObserverModeReadOnly;
        }
    }

    /**
     * getValue() is a sequence number, not a byte count. For example, Alignment4 has value 2 and
     * Alignment16 has value 4, so code needing the alignment size cannot read it from the value.
     */
    public enum AoqVideoObserverAlignment {
        AoqVideoObserverAlignmentDefault(0),
        AoqVideoObserverAlignmentEven(1),
        AoqVideoObserverAlignment4(2),
        AoqVideoObserverAlignment8(3),
        AoqVideoObserverAlignment16(4);

        private final int value;

        AoqVideoObserverAlignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AoqVideoObserverAlignment fromValue(int value) {
            for (AoqVideoObserverAlignment a : values()) {
                if (a.value == value) return a;
            }
            return AoqVideoObserverAlignmentDefault;
        }
    }

    /**
     * Defaults select the camera video track, I420, default alignment, read-only access and
     * mirrorApplied false.
     */
    public static class AoqVideoObserverConfig {
        public AoqTrackType trackType;
        public AoqVideoPixelFormat format;
        public AoqVideoObserverAlignment alignment;
        public AoqVideoObserverMode mode;
        public boolean mirrorApplied;

        public AoqVideoObserverConfig() {
            this.trackType = AoqTrackType.AoqTrackTypeVideo;
            this.format = AoqVideoPixelFormat.AoqVideoPixelFormatI420;
            this.alignment = AoqVideoObserverAlignment.AoqVideoObserverAlignmentDefault;
            this.mode = AoqVideoObserverMode.AoqVideoObserverModeReadOnly;
            this.mirrorApplied = false;
        }
    }

    /**
     * Same layout as AoqVideoFrame, but the buffers are ByteBuffer and there is no EGLContext. The
     * constructor nulls the buffers and matrix explicitly, while the ints and timeStamp keep their
     * default zero.
     */
    public static class AoqVideoFrameData {
        public AoqVideoPixelFormat format;
        public int width;
        public int height;
        public @Nullable ByteBuffer data;
        public @Nullable ByteBuffer dataY;
        public @Nullable ByteBuffer dataU;
        public @Nullable ByteBuffer dataV;
        public int strideY;
        public int strideU;
        public int strideV;
        public int textureId;
        public @Nullable float[] transformMatrix;
        public long timeStamp;

        public AoqVideoFrameData() {
            this.format = AoqVideoPixelFormat.AoqVideoPixelFormatUnknown;
            this.data = null;
            this.dataY = null;
            this.dataU = null;
            this.dataV = null;
            this.transformMatrix = null;
        }
    }

    public static @NonNull AoqClientEngine createEngine(@NonNull Context context,
                                                         @NonNull AoqCreateConfig config,
                                                         @NonNull AoqClientListener listener) {
        return AoqClientEngineImpl.createEngineInternal(context, config, listener);
    }

    /**
     * Static and takes no engine argument. It returns whatever int
     * AoqClientEngineImpl.destroyInternal yields.
     */
    public static int destroy() {
        return AoqClientEngineImpl.destroyInternal();
    }

    public static @NonNull String getVersion() {
        return AoqClientEngineImpl.getVersionInternal();
    }

    /**
     * Takes credentials, relay endpoints and both track lists in one config. If its int result is
     * passed through AoqErrorCode.fromValue, any unlisted value reads as AoqECOK.
     */
    public abstract int connect(@NonNull AoqConnectConfig config);

    public abstract int disconnect();

    public abstract int startAudioCapture(@NonNull AoqAudioCaptureConfig config);

    public abstract int stopAudioCapture();

    public abstract int muteAudioCapture(boolean mute);

    public abstract int startAudioPlayer(@NonNull AoqAudioPlaybackConfig config);

    public abstract int stopAudioPlayer();

    /**
     * Pause and resume each take a fade length in milliseconds as an int.
     */
    public abstract int pauseAudioPlayer(int fadeMs);

    public abstract int resumeAudioPlayer(int fadeMs);

    /**
     * Acts on the one track type given, with its own fade length, unlike pause and resume, which
     * take no track.
     */
    public abstract int interruptAudioPlayer(@NonNull AoqTrackType trackType, int fadeMs);

    public abstract int enableSpeakerphone(boolean enable);

    /**
     * The only operation here that returns a boolean; it pairs with enableSpeakerphone.
     */
    public abstract boolean isSpeakerphoneEnabled();

    public abstract int setAudioEncoderConfig(@NonNull AoqAudioCodecConfig config);

    public abstract int setAudioDecoderConfig(@NonNull AoqAudioCodecConfig config);

    /**
     * File operations are addressed by a caller-supplied fileId string. The duration and position
     * getters return long, and setAudioFilePositionMillis takes a long millisecond position.
     */
    public abstract int startAudioFile(@NonNull String fileId, @NonNull AoqAudioFileMixConfig config);

    public abstract int stopAudioFile(@NonNull String fileId);

    public abstract int pauseAudioFile(@NonNull String fileId);

    public abstract int resumeAudioFile(@NonNull String fileId);

    public abstract long getAudioFileDuration(@NonNull String fileId);

    public abstract long getAudioFileCurrentPosition(@NonNull String fileId);

    public abstract int setAudioFilePositionMillis(@NonNull String fileId, long positionMs);

    /**
     * streamType selects the publish or playout volume of the named file.
     */
    public abstract int setAudioFileVolume(@NonNull String fileId,
                                            @NonNull AoqAudioStreamDirection streamType,
                                            int volume);

    public abstract int getAudioFileVolume(@NonNull String fileId,
                                            @NonNull AoqAudioStreamDirection streamType);

    /**
     * Every external-stream operation that follows (push, volume get and set, clear and remove)
     * addresses the stream by the same streamId string.
     */
    public abstract int addAudioExternalStream(@NonNull String streamId,
                                                @NonNull AoqAudioExternalStreamConfig config);

    public abstract int pushAudioExternalStreamData(@NonNull String streamId,
                                                     @NonNull AoqAudioFrameData audioFrame);

    public abstract int setAudioExternalStreamVolume(@NonNull String streamId,
                                                      @NonNull AoqAudioStreamDirection streamType,
                                                      int volume);

    public abstract int getAudioExternalStreamVolume(@NonNull String streamId,
                                                      @NonNull AoqAudioStreamDirection streamType);

    /**
     * Returns void, so unlike its neighbours it reports no status; fadeoutMs gives the fade
     * length.
     */
    public abstract void clearAudioExternalStreamBuffer(@NonNull String streamId, int fadeoutMs);

    public abstract int removeAudioExternalStream(@NonNull String streamId);

    /**
     * Accepts null for the listener. Which sources deliver frames is chosen separately through
     * enableAudioFrameObserver.
     */
    public abstract int setAudioFrameObserver(@Nullable AoqClientListener.AoqAudioFrameListener listener);

    public abstract int enableAudioFrameObserver(boolean enabled,
                                                  @NonNull AoqAudioSource audioSource,
                                                  @NonNull AoqAudioObserverConfig observerConfig);

    public abstract int enableLocalAudioVolumeIndication(@NonNull AoqAudioVolumeIndicationConfig config);

    public abstract int startVideoCapture(@NonNull AoqVideoCaptureConfig config);

    public abstract int stopVideoCapture();

    public abstract int switchCamera(@NonNull AoqCameraDirection direction);

    public abstract int setLocalView(@NonNull AoqTrackType trackType,
                                      @Nullable AoqVideoCanvas canvas);

    public abstract int setRemoteView(@NonNull AoqTrackType trackType,
                                       @Nullable AoqVideoCanvas canvas);

    public abstract int setVideoEncoderConfig(@NonNull AoqVideoCodecConfig config);

    public abstract int setVideoDecoderConfig(@NonNull AoqVideoCodecConfig config);

    /**
     * Raw and encoded external frames are each pushed for a given track type, so camera and screen
     * tracks are fed separately.
     */
    public abstract int pushExternalVideoCapturedFrame(@NonNull AoqTrackType trackType,
                                                        @NonNull AoqVideoFrame videoFrame);

    public abstract int pushExternalVideoEncodedFrame(@NonNull AoqTrackType trackType,
                                                       @NonNull AoqVideoEncodedFrame videoFrame);

    public abstract int startScreenCapture(@NonNull AoqScreenCaptureConfig config);

    public abstract int stopScreenCapture();

    /**
     * Toggles sending for a single track type at a time.
     */
    public abstract int enableSendMediaStream(@NonNull AoqTrackType trackType, boolean enable);

    public abstract int setVideoFrameObserver(@Nullable AoqClientListener.AoqVideoFrameListener listener);

    public abstract int enableVideoFrameObserver(boolean enabled,
                                                  @NonNull AoqVideoSource videoSource,
                                                  @NonNull AoqVideoObserverConfig observerConfig);

    /**
     * Sends one AoqDataMsg whose data array defaults to zero length.
     */
    public abstract int sendDataMsg(@NonNull AoqDataMsg msg);
}
