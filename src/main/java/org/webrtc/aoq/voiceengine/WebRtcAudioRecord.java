/*
 * Captures 16-bit PCM microphone audio for a native audio engine that owns each instance and
 * drives it through the @CalledByNative methods. The native side calls initRecording to size a
 * direct buffer in 10 ms chunks and cache its address. It then calls startRecording, which builds
 * an AudioRecord, starts it and launches a high-priority thread that fills the shared buffer and
 * signals each full chunk through nativeDataIsRecorded. stopRecording ends that thread, joins it,
 * releases the effects and the AudioRecord, and clears the initialized flag so a later
 * initRecording is accepted. Init, start and stop failures are logged and returned as codes, not
 * thrown.
 */
package org.webrtc.aoq.voiceengine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Process;

import java.nio.ByteBuffer;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.ThreadUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

/**
 * The audioRecord and byteBuffer fields are shared between the native-called methods and the
 * capture thread.
 */
@CalledByNative
public class WebRtcAudioRecord {
  private static final String TAG = "WebRtcAudioRecord";

  private static final int BITS_PER_SAMPLE = 16;
  private static final int CALLBACK_BUFFER_SIZE_MS = 10;
  /**
   * Gives 100 callbacks per second, so each chunk holds sampleRate / 100 frames; at 48000 Hz that
   * is 480 frames.
   */
  private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;

  private static final int BUFFER_SIZE_FACTOR = 2;

  // We ask for a native buffer size of BUFFER_SIZE_FACTOR * (minimum required
  // buffer size). The extra space is allocated to guard against glitches under
  // high load.

  private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;

  // ErrorCode from native side
  private static final int ERROR_NOT_INIT = -1000;
  /**
   * Returned by startRecording when RECORD_AUDIO is not granted; the other negative codes come
   * from initRecording, createAudioResources and internalStartRecording, and 0 means success.
   */
  private static final int ERROR_NO_PERISSION = -1001;
  private static final int ERROR_GET_MIN_BUFFER_SIZE_FAILED = -1002;
  private static final int ERROR_CREATE_FAILED = -1003;
  private static final int ERROR_STATE_INVALID = -1004;
  private static final int ERROR_START_FAILED = -1005;
  private static final int ERROR_UNKNOWN = -1006;

  // Audio recording error type from native side
  private static final int AudioRecordInitError = 0;
  /**
   * These error types are passed to reportWebRtcAudioRecordError, which only writes them to the
   * log.
   */
  private static final int AudioRecordStartError = 1;
  private static final int AudioRecordRunError = 2;
  private static final int AudioRecordStopError = 3;


  /**
   * Handle to the native counterpart, stored once and passed back unchanged on each native call.
   */
  private final long nativeAudioRecord;
  private final AudioManager audioManager;

  /**
   * Null when WebRtcAudioEffects.create returns null; every use checks for that, and the AEC and
   * NS toggles then return false.
   */
  private WebRtcAudioEffects effects = null;

  /**
   * Direct buffer of exactly one 10 ms chunk, allocated by initRecording; native code holds its
   * address, so the capture thread's reads land straight in memory the native side reads.
   */
  private ByteBuffer byteBuffer;

  private AudioRecord audioRecord = null;
  /**
   * Set by startRecording after a successful start and cleared by stopRecording; each of them
   * asserts the value it expects before acting.
   */
  private AudioRecordThread audioThread = null;

  private int audioSource = 0;
  private int sampleRate = 0;
  private int channel = 0;

  /**
   * Blocks a second initRecording until stopRecording resets it, so byteBuffer and its cached
   * native address are not replaced while capture runs.
   */
  private volatile boolean initialized = false;
  private AlivcBusiness alivcBusiness;

  /**
   * It reads the shared audioRecord and byteBuffer fields directly, so those must stay in place
   * until the thread has been joined.
   */
  private class AudioRecordThread extends Thread {
    /**
     * Volatile because stopThread writes it from another thread while run polls it.
     */
    private volatile boolean keepAlive = true;

    public AudioRecordThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      // Urgent-audio priority schedules this blocking read loop ahead of ordinary threads.
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      AlivcLog.i(TAG, "[audio]::AudioRecordThread" + WebRtcAudioUtils.getThreadInfo());
      while (keepAlive) {
        // Blocking read of one full chunk into the direct buffer; the buffer's position is left
        // unchanged by this read, so no rewind is needed between iterations.
        int bytesRead = audioRecord.read(byteBuffer, byteBuffer.capacity());
        // Only complete chunks reach native code; a short read or any error code other than
        // ERROR_INVALID_OPERATION is dropped and the loop simply reads again.
        if (bytesRead == byteBuffer.capacity()) {
          nativeDataIsRecorded(bytesRead, nativeAudioRecord);
        } else {
          if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
              // Ending the loop here still falls through to the stop below, just as an external
              // stopThread would.
              keepAlive = false;
              reportWebRtcAudioRecordError(AudioRecordRunError, "AudioRecord.read failed: " + bytesRead);
          }
        }
      }

      // stop native AudioRecord engine
      try {
          // Stopping on the capture thread after its last read means stop never overlaps a read in
          // progress; releaseAudioResources in stopRecording runs after the join attempt.
          if (audioRecord != null) {
              audioRecord.stop();
          }
      } catch (Exception e) {
          AlivcLog.e(TAG, "[audio]::AudioRecord.stop failed: " + e.getMessage());
      }
    }

    // Stops the inner thread loop and also calls AudioRecord.stop().
    // Does not block the calling thread.
    public void stopThread() {
      AlivcLog.i(TAG, "[audio]::stopThread");
      keepAlive = false;
    }
  }

    /**
     * busId indexes AlivcBusiness.values(), so a value outside that range throws
     * ArrayIndexOutOfBoundsException and construction fails.
     */
    @CalledByNative
    WebRtcAudioRecord(long nativeAudioRecord,int busId) {
        AlivcLog.i(TAG, "[audio]::WebRtcAudioRecord ctor start" + WebRtcAudioUtils.getThreadInfo() + ",AlivcBusiness=" + busId);
        this.nativeAudioRecord = nativeAudioRecord;
        effects = WebRtcAudioEffects.create();
        audioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        alivcBusiness = AlivcBusiness.values()[busId];
        AlivcLog.i(TAG, "[audio]::WebRtcAudioRecord ctor end");
    }

    /**
     * Returns false when no effects object exists, otherwise whatever setAEC reports;
     * enableBuiltInNS below follows the same pattern with setNS.
     */
    @CalledByNative
    private boolean enableBuiltInAEC(boolean enable) {
        AlivcLog.i(TAG, "[audio]::enableBuiltInAEC, enable: " + enable);
        if (effects == null) {
            AlivcLog.e(TAG, "[audio]::Built-in AEC is not supported on this platform");
            return false;
        }
        return effects.setAEC(enable);
    }

    @CalledByNative
    private boolean enableBuiltInNS(boolean enable) {
        AlivcLog.i(TAG, "[audio]::enableBuiltInNS, enable: " + enable);
        if (effects == null) {
            AlivcLog.e(TAG, "[audio]::Built-in NS is not supported on this platform");
            return false;
        }
        return effects.setNS(enable);
    }

    /**
     * Sizes and allocates the shared chunk buffer but creates no AudioRecord; that happens in
     * startRecording. Returns frames per chunk, or ERROR_NOT_INIT if already initialized. Example:
     * 48000 Hz with 2 channels gives bytesPerFrame 2 * 2 = 4 and framesPerBuffer 48000 / 100 =
     * 480, so a 1920-byte buffer is allocated and 480 is returned.
     */
    @CalledByNative
    private int initRecording(int audioSource, int sampleRate, int channel) {
        AlivcLog.i(TAG, "[audio]::initRecording start, audioSource = " + audioSource +
                ", sampleRate = " + sampleRate + ", channels = " + channel +
                ", AlivcBusiness=" + alivcBusiness.ordinal());

        if (initialized) {
            AlivcLog.e(TAG, "[audio]::initRecording error, has already initialized");
            return ERROR_NOT_INIT;
        }

        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channel = channel;

        final int bytesPerFrame = this.channel * (BITS_PER_SAMPLE / 8);

        // Calculate required buffer size which the client must use.
        final int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
        byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
        // Must run after allocation and before any capture, since the thread only signals byte
        // counts and native code reads the data at this cached address.
        nativeCacheDirectBufferAddress(byteBuffer, nativeAudioRecord);
        initialized = true;
        AlivcLog.i(TAG, "[audio]::initRecording end, AlivcBusiness=" + alivcBusiness.ordinal());
        return framesPerBuffer;
    }

    /**
     * For device types 2, 3 and 4 it prefers the built-in microphone at address "bottom" unless a
     * USB or bus input is connected, and otherwise clears the preference. It does nothing before
     * startRecording creates audioRecord or below API 28, and on API 28 it only logs. Example:
     * type 3 with a USB headset attached sets the flag, the loop clears it, so
     * setPreferredDevice(null) is called.
     */
    @TargetApi(Build.VERSION_CODES.P)
    @CalledByNative
    private void changeRecordDevice(int deviceType) {
      AlivcLog.i(TAG, "[audio]::changeRecordDevice " + deviceType);

      if (audioRecord == null || audioManager == null) {
        return;
      }

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        AlivcLog.e(TAG, "[audio]::Cannot setPreferredDevice under API 28.");
        return;
      }

      AudioDeviceInfo preferredDevice;
      preferredDevice = audioRecord.getPreferredDevice();
      if (preferredDevice != null) {
        AlivcLog.i(TAG, "[audio]::changeRecordDevice, preferredDevice device: "
        + "id: " + preferredDevice.getId()
        + " name: " + preferredDevice.getProductName().toString()
        + " type: " + preferredDevice.getType()
        + " address: " + preferredDevice.getAddress());
      }

      AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
      if (routedDevice != null) {
        AlivcLog.i(TAG, "[audio]::changeRecordDevice, routed device: "
                + "id: " + routedDevice.getId()
                + " name: " + routedDevice.getProductName().toString()
                + " type: " + routedDevice.getType()
                + " address: " + routedDevice.getAddress());
      }


      boolean setBuildinBottomMicDevice = false;
      AudioDeviceInfo buildinBottomMicDevice = null;

      // Device types 2, 3 and 4 route through the phone's built-in audio.
      if (deviceType == 2 ||
              deviceType == 3 ||
              deviceType == 4) {
        setBuildinBottomMicDevice = true;
      }

      StringBuilder connectedDeviceList = new StringBuilder();
      // Scans each input once: logs it, lets any USB or bus input turn the flag off, and remembers
      // a built-in mic at address "bottom"; if several match, the last one wins.
      for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
        connectedDeviceList .append("(")
                .append("id: ").append(device.getId() + " ")
                .append("name: ").append(device.getProductName().toString() + " ")
                .append("type: ").append(device.getType()  + " ")
                .append("address: ").append(device.getAddress())
                .append("), ");
        if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ||
                device.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                device.getType() == AudioDeviceInfo.TYPE_BUS) {
          setBuildinBottomMicDevice = false;
        }

        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC &&
                device.getAddress().equals("bottom")) {
          buildinBottomMicDevice = device;
        }
      }

      if (connectedDeviceList.length() > 0) {
        AlivcLog.i(TAG, "[audio]::changeRecordDevice, Connected device list: [" + connectedDeviceList + "]");
      }

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        AlivcLog.e(TAG, "[audio]::Cannot setPreferredMicrophoneDirection under API 29.");
        return;
      }

      // The bottom mic must be both wanted and found; otherwise the preference is cleared and the
      // system chooses the route.
      if (setBuildinBottomMicDevice && buildinBottomMicDevice != null) {
        AlivcLog.i(TAG, "[audio]::changeRecordDevice, setPreferredDevice id: " + buildinBottomMicDevice.getId());
        audioRecord.setPreferredDevice(buildinBottomMicDevice);
      } else {
        AlivcLog.i(TAG, "[audio]::changeRecordDevice, setPreferredDevice null");
        audioRecord.setPreferredDevice(null);
      }


    }


    /**
     * Builds the AudioRecord from the values saved by initRecording and reads byteBuffer, so
     * initRecording must come first. On a constructor exception or an uninitialized state it
     * releases the recorder before returning the error; the getMinBufferSize error returns before
     * anything is created. On success it attaches effects to the new session and returns 0.
     */
    private int createAudioResources() {
        AlivcLog.i(TAG, "[audio]::createAudioResources start, AlivcBusiness=" + alivcBusiness.ordinal());

        int channelConfig = channelCountToConfiguration(this.channel);

        // Get the minimum buffer size required for the successful creation of an AudioRecord object.
        int minBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if(minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            reportWebRtcAudioRecordError(AudioRecordInitError, "AudioRecord.getMinBufferSize failed: " + minBufferSize);
            return ERROR_GET_MIN_BUFFER_SIZE_FAILED;
        }

        // Example: a minimum of 3840 bytes doubles to 7680, which exceeds a 1920-byte chunk; the
        // max keeps the internal buffer at least one chunk in size.
        int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, byteBuffer.capacity());
        AlivcLog.i(TAG, "[audio]::AudioRecord.getMinBufferSize: " + minBufferSize + ", bufferSizeInBytes: " + bufferSizeInBytes);

        try {
            audioRecord = new AudioRecord(
                    this.audioSource,
                    this.sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes
            );
        } catch (Exception e) {
            reportWebRtcAudioRecordError(AudioRecordInitError, "AudioRecord ctor error: " + e.getMessage());
            releaseAudioResources();
            return ERROR_CREATE_FAILED;
        }

        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            reportWebRtcAudioRecordError(AudioRecordInitError, "Failed to create a new AudioRecord instance");
            releaseAudioResources();
            return ERROR_STATE_INVALID;
        }
        if (effects != null) {
            effects.enable(audioRecord.getAudioSessionId());
        }

        AlivcLog.i(TAG, "[audio]::createAudioResources end, AlivcBusiness=" + alivcBusiness.ordinal());
        return 0;
    }


  /**
   * Checks permission, creates the recorder, starts it, and only then starts the capture thread,
   * so the thread never reads from a recorder that failed to start. Any exception thrown inside
   * the try block becomes ERROR_START_FAILED.
   */
  @CalledByNative
  private int startRecording() {
    AlivcLog.i(TAG, "[audio]::startRecording start, AlivcBusiness=" + alivcBusiness.ordinal());
    if (!WebRtcAudioUtils.hasPermission(
            ContextUtils.getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
      reportWebRtcAudioRecordError(AudioRecordInitError, "RECORD_AUDIO permission is missing");
      return ERROR_NO_PERISSION;
    }

    try {
        WebRtcAudioUtils.assertTrue(audioThread == null);

        int retCode = 0;
        retCode = createAudioResources();
        if (retCode != 0) {
            AlivcLog.e(TAG, "createAudioResources, error code: " + retCode);
            return retCode;
        }

        retCode = internalStartRecording();
        if (retCode != 0) {
            AlivcLog.e(TAG, "internalStartRecording, error code: " + retCode);
            // createAudioResources enabled effects on the session, so they are released together
            // with the recorder when starting fails.
            if (effects != null) {
                effects.release();
            }
            releaseAudioResources();
            return retCode;
        }

        audioThread = new AudioRecordThread("A-RecordCap");
        audioThread.start();
    } catch (Exception e) {
        AlivcLog.e(TAG, "[audio]::startRecording error: " + e.getMessage());
        return ERROR_START_FAILED;
    }
    AlivcLog.i(TAG, "[audio]::startRecording end, AlivcBusiness=" + alivcBusiness.ordinal());
    return 0;
  }


  /**
   * The wait loop sleeps at most once: numberOfStateChecks reaches 2 on the second check, so after
   * about 200 ms the final check decides. Returns 0, ERROR_START_FAILED, ERROR_STATE_INVALID or
   * ERROR_UNKNOWN, and leaves cleanup to the caller.
   */
  private int internalStartRecording() {
      AlivcLog.i(TAG, "[audio]::internalStartRecording start, AlivcBusiness=" + alivcBusiness.ordinal());
      int numberOfStateChecks;

      try {
          audioRecord.startRecording();
      } catch (Exception e) {
          reportWebRtcAudioRecordError(AudioRecordStartError, "AudioRecord.startRecording failed: " + e.getMessage());
          return ERROR_START_FAILED;
      }

      numberOfStateChecks = 0;
      try {
          while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && ++numberOfStateChecks < 2) {
              WebRtcAudioUtils.threadSleep(200);
          }

          if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
              reportWebRtcAudioRecordError(AudioRecordStartError,
                      "AudioRecord.startRecording failed - incorrect state: " + audioRecord.getRecordingState());
              return ERROR_STATE_INVALID;
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
              if (routedDevice != null) {
                  AlivcLog.i(TAG, "[audio]::startRecording, routed device: "
                          + "id: " + routedDevice.getId()
                          + " name: " + routedDevice.getProductName().toString()
                          + " type: " + routedDevice.getType()
                          + " address: " + routedDevice.getAddress());
              }
          }
      }  catch (Exception e) {
          AlivcLog.i(TAG, "[audio]::internalStartRecording error: " + e.getMessage());
          return ERROR_UNKNOWN;
      }

      AlivcLog.i(TAG, "[audio]::internalStartRecording end, AlivcBusiness=" + alivcBusiness.ordinal());
      return 0;
  }


  /**
   * Signals the thread, waits up to 2000 ms for it to finish and stop audioRecord, then releases
   * effects and the recorder and clears initialized. Always returns 0; an exception anywhere in
   * the block is only logged and skips the remaining steps, leaving initialized set.
   */
  @CalledByNative
  private int stopRecording() {
    AlivcLog.i(TAG, "[audio]::stopRecording start, AlivcBusiness=" + alivcBusiness.ordinal());
    try {
        WebRtcAudioUtils.assertTrue(audioThread != null);
        audioThread.stopThread();
        // The join result is only logged; the release steps below proceed either way.
        if (!ThreadUtils.joinUninterruptibly(audioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
            AlivcLog.e(TAG, "Join of AudioRecordJavaThread timed out");
        }
        audioThread = null;
        if (effects != null) {
            effects.release();
        }
        releaseAudioResources();
        initialized = false;
    } catch (Exception e) {
        AlivcLog.i(TAG, "[audio]::audioRecord.release error: " + e.getMessage());
    }

    AlivcLog.i(TAG, "[audio]::stopRecording end, AlivcBusiness=" + alivcBusiness.ordinal());
    return 0;
  }

  /**
   * Nulling audioRecord makes repeated calls do nothing and makes changeRecordDevice return early.
   */
  private void releaseAudioResources() {
    AlivcLog.i(TAG, "[audio]::releaseAudioResources start, AlivcBusiness=" + alivcBusiness.ordinal());

    try {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    } catch (Exception e) {
        AlivcLog.i(TAG, "[audio]::audioRecord.release error: " + e.getMessage());
    }
    AlivcLog.i(TAG, "[audio]::releaseAudioResources end, AlivcBusiness=" + alivcBusiness.ordinal());
  }

  /**
   * Any count other than 1 maps to stereo; for example 2 gives CHANNEL_IN_STEREO.
   */
  private int channelCountToConfiguration(int channels) {
    return (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
  }

  /**
   * Only logs the business ordinal, error type and message; callers return their own codes
   * separately.
   */
  private void reportWebRtcAudioRecordError(int errorCode, String errorMsg) {
    AlivcLog.e(TAG,"[audio]::AlivcBusiness: " + alivcBusiness.ordinal() +
            ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);
  }

  /**
   * Called once per initRecording, right after the buffer is allocated.
   */
  @CalledByNative
  private native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer, long nativeAudioRecord);
  /**
   * Called from the capture thread once per full chunk, with bytes equal to the buffer capacity;
   * the data already sits in the cached buffer.
   */
  @CalledByNative
  private native void nativeDataIsRecorded(int bytes, long nativeAudioRecord);
}
