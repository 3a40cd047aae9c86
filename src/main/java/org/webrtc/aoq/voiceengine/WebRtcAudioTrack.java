package org.webrtc.aoq.voiceengine;

import static org.webrtc.aoq.voiceengine.WebRtcAudioUtils.assertTrue;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.ThreadUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

// Java side of the native audio playout: pulls 10 ms blocks of PCM data from
// native code and writes them to an AudioTrack on a dedicated thread.

@CalledByNative
public class WebRtcAudioTrack {
  private static final String TAG = "WebRtcAudioTrack";

  // Default audio data format is PCM 16 bit per sample.
  // Guaranteed to be supported by all devices.
  private static final int BITS_PER_SAMPLE = 16;

  // Size of each playout buffer requested from native code, in ms.
  private static final int CALLBACK_BUFFER_SIZE_MS = 10;

  // Average number of callbacks per second.
  private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;

  // The AudioTrackThread is allowed to wait for successful call to join()
  // but the wait times out afther this amount of time. 
  private static final long AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS = 1000;

  /**
   * Negative codes returned to native code. 0 means success.
   */
  private static final int ERROR_AUDIO_TRACK_NOT_INIT = -2000;
  private static final int ERROR_AUDIO_TRACK_BUFFER_SIZE_INVALID = -2001;
  private static final int ERROR_AUDIO_TRACK_CREATE_FAILED = -2002;
  private static final int ERROR_AUDIO_TRACK_STATE_ERROR = -2003;
  private static final int ERROR_AUDIO_TRACK_PLAY_FAILED = -2004;
  private static final int ERROR_AUDIO_TRACK_EXIST = -2005;

  // Stream type.
  private enum JavaStreamType {
    Stream_Voice_Call(AudioManager.STREAM_VOICE_CALL),
    Stream_Music(AudioManager.STREAM_MUSIC);
    private int streamType;

    private JavaStreamType(int streamType){
      this.streamType = streamType;
    }

    public int getValue() {
      return streamType;
    } 
  }
  private final long nativeAudioTrack;
  private final AudioManager audioManager;
  private ByteBuffer byteBuffer;

  private final Deque<ByteBuffer> bufferQueue = new ArrayDeque<>();

  private AudioTrack audioTrack = null;
  private AudioTrackThread audioThread = null;
  
  private final boolean asyncWrite;

  private int streamType = AudioManager.STREAM_VOICE_CALL;
  private int sampleRate = 0;
  private int  channel = 0;
  private volatile boolean initialized = false;   // true after a successful initPlayout
  private AlivcBusiness alivcBusiness;

  // Error codes passed to reportWebRtcAudioTrackError().
  enum AudioTrackStartErrorCode {
    AudioTrackInitError,
    AudioTrackStartError,
    AudioTrackRunError,
    AudioTrackStopError,
  };

  /**
   * Pulls a block from native code, writes it to the track, queues what was not accepted, and
   * repeats until stopThread is called.
   */
  private class AudioTrackThread extends Thread {
    private volatile boolean keepAlive = true;

    public AudioTrackThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      // Urgent audio priority lowers the chance that the scheduler delays the thread and the track
      // runs dry.
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      AlivcLog.i(TAG, "[audio]::AudioTrackThread: " + WebRtcAudioUtils.getThreadInfo());

      // Fixed size in bytes of each 10ms block of audio data that we ask for using callbacks
      // to the native WebRTC client. 
      final int sizeInBytes = byteBuffer.capacity();
      // The thread sleeps only when the next block is due more than 15 ms from now. It wakes 10 ms
      // before that time. The queue keeps draining while more than 5 ms remain.
      long errRangeSleepEnterTimeInMS = CALLBACK_BUFFER_SIZE_MS + 5;
      long errRangeSleepExitTimeInMS = CALLBACK_BUFFER_SIZE_MS;
      long errRangeRunTimeInMS = CALLBACK_BUFFER_SIZE_MS / 2;
      long nextms = 0;
      // Data the AudioTrack did not accept is queued and written before new
      // data on the following iterations.
      while (keepAlive) {
          if (asyncWrite) {
              // Non-blocking writes do not pace the loop, so sleep until the next block is due
              if (SystemClock.uptimeMillis() + errRangeSleepEnterTimeInMS < nextms) {
                  try {
                      Thread.sleep(nextms - SystemClock.uptimeMillis() - errRangeSleepExitTimeInMS);
                  } catch (InterruptedException e) {
                      AlivcLog.e(TAG, "sleep error: " + e);
                  }
              }
              // The first block anchors the schedule. Each later block is due exactly 10 ms after
              // the previous one, so time spent in the loop does not push the schedule later.
              if (nextms == 0) {
                  nextms = SystemClock.uptimeMillis() + CALLBACK_BUFFER_SIZE_MS;
              } else {
                  nextms += CALLBACK_BUFFER_SIZE_MS;
              }
          }

          nativeGetPlayoutData(sizeInBytes, nativeAudioTrack);

          // Check number of bytes
          assertTrue(sizeInBytes <= byteBuffer.remaining());
          if(audioTrack != null) {
            // New data goes straight to the track only when nothing is queued. Otherwise it is
            // queued behind older data so the bytes play in order.
            if (bufferQueue.isEmpty()) {
                write(byteBuffer, sizeInBytes);
            }

            // add last buffer
            if (byteBuffer.hasRemaining()) {
                // The unwritten tail is copied because byteBuffer is rewound and refilled on the
                // next pass. Reading through duplicate() leaves byteBuffer's own position
                // unchanged.
                ByteBuffer remainBuf;
                if (byteBuffer.isDirect()) {
                    remainBuf = ByteBuffer.allocateDirect(byteBuffer.remaining());
                    remainBuf.put(byteBuffer.duplicate());
                    remainBuf.flip();
                } else {
                    remainBuf = ByteBuffer.allocate(byteBuffer.remaining());
                    remainBuf.put(byteBuffer.duplicate());
                    remainBuf.flip();
                }

                bufferQueue.addLast(remainBuf);
            }

            // From front to back
            if (!bufferQueue.isEmpty()) {
                // The loop writes at least once, then stops when the queue is empty or the next
                // block is due within 5 ms.
                do {
                    ByteBuffer remainBuf = bufferQueue.peekFirst();
                    write(remainBuf, remainBuf.remaining());
                    if (!remainBuf.hasRemaining()) {
                        bufferQueue.pollFirst();
                    }
                } while (!bufferQueue.isEmpty()
                        && SystemClock.uptimeMillis() + errRangeRunTimeInMS < nextms);

                // Drop queued data when playback falls too far behind
                if (bufferQueue.size() > 10) {
                    AlivcLog.e(TAG,  "[audio]::AudioTrack.write too slow, try discard data");
                    bufferQueue.clear();
                }
            }
          }

          // Rewind the byte buffer to set position to zero
          byteBuffer.rewind();
      }

        // clear buffer
        bufferQueue.clear();

      // Stop AudioTrack since we can't use it if keepAlive is false
      try {
          // The track is stopped before it is flushed. The flush runs only when the play state is
          // STOPPED.
          if (audioTrack != null) {
              audioTrack.stop();
          }
      } catch (Exception e) {
        reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackStopError.ordinal(), "AudioTrack.stop failed: " + e.getMessage());
      }
      try {
          if (audioTrack != null) {
              assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
              audioTrack.flush();
          }
      } catch (Exception e) {
        reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackStopError.ordinal(), "AudioTrack.flush failed: " + e.getMessage());
      }
    }

    /**
     * Returns the track's result, or a negative error code (ERROR_INVALID_OPERATION on an
     * exception). Afterwards the buffer position reflects the bytes consumed.
     */
    private int write(ByteBuffer byteBuffer, int sizeInBytes) {
          int remainingBefore = byteBuffer.remaining();

          int bytesWritten = 0;
          try {
              if (WebRtcAudioUtils.runningOnLollipopOrHigher()) {
                  bytesWritten = writeOnLollipop(audioTrack, byteBuffer, sizeInBytes);
              } else {
                  bytesWritten = writePreLollipop(audioTrack, byteBuffer, sizeInBytes);
              }
          } catch (Exception e) {
            AlivcLog.i(TAG, "[audio]::AudioTrackThread: catch exception ");
            e.printStackTrace();
            bytesWritten = AudioTrack.ERROR_INVALID_OPERATION;
          }

          if(bytesWritten != sizeInBytes) {
              // An invalid operation stops playing and is reported as an error.
              if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION) {
                  // Ends the playout loop after the current iteration. Other short writes are left
                  // for the queue to retry.
                  keepAlive = false;
                  AlivcLog.i(TAG, "[audio]::AudioTrack.write failed " + bytesWritten + " audio track " + audioTrack + " sizeInbytes " + sizeInBytes
                            + " byteBuffer " + byteBuffer);
                  reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackRunError.ordinal(), "AudioTrack.write failed: " + bytesWritten);
              }
          }
          // If the track reports more bytes written than the buffer position
          // moved, advance the position by the difference.
          int remainingAfter = byteBuffer.remaining();
          // Writing from a copied array does not move the buffer position, while writing the
          // ByteBuffer itself does. Only the part the position did not cover is added. For
          // example, if remaining goes from 1920 to 1920 and 1920 bytes were written, the position
          // advances by 1920.
          if ( bytesWritten > remainingBefore - remainingAfter) {
              byteBuffer.position(byteBuffer.position() + bytesWritten - remainingBefore + remainingAfter);
          }
          return bytesWritten;
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes) {
          // A null track, a null buffer or a non-positive size counts as zero bytes written.
          if (audioTrack != null && byteBuffer != null && sizeInBytes > 0 )
              return audioTrack.write(byteBuffer, sizeInBytes, asyncWrite ? AudioTrack.WRITE_NON_BLOCKING : AudioTrack.WRITE_BLOCKING);
          return (0);
      }

      private int writePreLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes) {
          if (audioTrack != null && byteBuffer != null && sizeInBytes > 0) {
              // The playout buffer is direct and may have no accessible backing array, so the bytes
              // from the buffer position are copied out. The buffer position does not move.
              byte[] bytes = new byte[sizeInBytes];
              byteBuffer.duplicate().get(bytes);
              return audioTrack.write(bytes, 0, sizeInBytes);
          }
          return(0);
      }

      public void stopThread() {
          keepAlive = false;
      }
  }

  @CalledByNative
  WebRtcAudioTrack(long nativeAudioTrack, int pAlivcBusiness, boolean asyncWrite) {
    AlivcLog.i(TAG, "[audio]::WebRtcAudioTrack ctor " + WebRtcAudioUtils.getThreadInfo()
          + ",AlivcBusiness=" + pAlivcBusiness);

    // Non-blocking writes need API 21, so on older devices writes always block.
    this.asyncWrite = asyncWrite && WebRtcAudioUtils.runningOnLollipopOrHigher();
    this.nativeAudioTrack = nativeAudioTrack;
    // The int is used as an ordinal of AlivcBusiness. A value outside its range throws.
    alivcBusiness = AlivcBusiness.values()[pAlivcBusiness];
    audioManager =
        (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE); 
  }

  @CalledByNative
  private int initPlayout(int sp_streamType, int sp_sampleRate, int sp_channels) {
       AlivcLog.i(TAG, "[audio]::initPlayout start, streamType = " + sp_streamType + ", sampleRate = " + sp_sampleRate + ", channels = " + sp_channels);

       // A second init without an intervening stopPlayout is refused with -2000.
       if (initialized) {
          AlivcLog.e(TAG, "[audio]::initPlayout error, has already initialized");
          return ERROR_AUDIO_TRACK_NOT_INIT;
       }
       streamType = sp_streamType;
       sampleRate = sp_sampleRate;
       channel = sp_channels;

       final int bytesPerFrame = sp_channels * (BITS_PER_SAMPLE / 8);
       // Holds one 10 ms block. For example, 48000 Hz stereo gives 4 bytes per frame times 480
       // frames, so 1920 bytes. The integer division drops any fraction: 44100 Hz gives 441
       // frames.
       byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * (sampleRate / BUFFERS_PER_SECOND));

       // Let native code cache the address of the direct buffer it fills.
       nativeCacheDirectBufferAddress(byteBuffer, nativeAudioTrack);

      initialized = true;
    AlivcLog.i(TAG, "[audio]::initPlayout end");
    return 0;
  }

  @CalledByNative
  private int startPlayout() {
    AlivcLog.i(TAG, "[audio]::startPlayout start AlivcBusiness=" + alivcBusiness.ordinal());
    // startPlayout must not run twice without a stopPlayout between the calls.
    assertTrue(audioThread == null);

    int retCode = 0;
    // create AudioTrack.
    retCode = createAudioResources();
    if (retCode != 0){
      AlivcLog.e(TAG, "[audio]::createAudioResources, error code: " + retCode);
      return retCode;
    }
    // start AudioTrack.
    retCode = internalStartPlayout();
    if (retCode != 0){
      AlivcLog.e(TAG, "internalStartPlayout, error code: " + retCode);
      return retCode;
    }

    // create AudioTrackThread.
    audioThread = new AudioTrackThread("A-TrackPlay");
    audioThread.start();
    AlivcLog.i(TAG, "[audio]::startPlayout end AlivcBusiness=" + alivcBusiness.ordinal());
    return 0;
  }

  @CalledByNative
  private int stopPlayout() {
    AlivcLog.i(TAG, "[audio]::stopPlayout start AlivcBusiness=" + alivcBusiness.ordinal());
    // Must follow a successful startPlayout.
    assertTrue(audioThread != null);
    audioThread.stopThread();
    // If the join times out, the track is released anyway.
    if (!ThreadUtils.joinUninterruptibly(audioThread, AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS)) {
        AlivcLog.e(TAG, "[audio]::Join of AudioTrackJavaThread timed out");
    }
    audioThread = null;
    releaseAudioResources();
    // Allows initPlayout to run again and allocate a new buffer.
    initialized = false;
    AlivcLog.i(TAG, "[audio]::stopPlayout end AlivcBusiness=" + alivcBusiness.ordinal());
    return 0;
  }

  /**
   * Requires initPlayout first, because it reads byteBuffer, sampleRate and channel.
   */
  private int createAudioResources() {
    AlivcLog.i(TAG, "[audio]::createAudioResources start AlivcBusiness=" + alivcBusiness.ordinal());

    final int channelConfig = channelCountToConfiguration(channel);
    final int minBufferSize = AudioTrack.getMinBufferSize(
        sampleRate,
        channelConfig,
        AudioFormat.ENCODING_PCM_16BIT);
    AlivcLog.i(TAG, "[audio]::AudioTrack.getMinBufferSize: " + minBufferSize);
    // Refuses a platform minimum smaller than one 10 ms block. This also catches the negative
    // error values returned by getMinBufferSize.
    if (minBufferSize < byteBuffer.capacity()) {
      reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackInitError.ordinal(), "AudioTrack.getMinBufferSize returns an invalid value.");
      return ERROR_AUDIO_TRACK_BUFFER_SIZE_INVALID;
    }

    // The RTS business can't create a second AudioTrack while one exists
    if (alivcBusiness == AlivcBusiness.kRTS && audioTrack != null) {
        reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackInitError.ordinal(), "Conflict with existing AudioTrack.");
      return ERROR_AUDIO_TRACK_EXIST;
    }

    try{
      // Create an AudioTrack object and initialize its associated audio buffer.
      // The size of this buffer determines how long an AudioTrack can play
      // before running out of data
      if (WebRtcAudioUtils.runningOnLollipopOrHigher()) {
          audioTrack = createAudioTrackOnLollipopOrHigher(
                  sampleRate, channelConfig, minBufferSize);
      } else {
          audioTrack = new AudioTrack(streamType, sampleRate,
                  channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                  AudioTrack.MODE_STREAM);
      }
     }catch (Exception e) {
      reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackInitError.ordinal(), e.getMessage());
      // Releases any partly created track so that audioTrack is null again.
      releaseAudioResources();
      return ERROR_AUDIO_TRACK_CREATE_FAILED;
    }

    if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
      reportWebRtcAudioTrackError(AudioTrackStartErrorCode.AudioTrackInitError.ordinal(), "Initialization of audio track failed.");
      releaseAudioResources();
      return ERROR_AUDIO_TRACK_STATE_ERROR;
    }
    AlivcLog.i(TAG, "[audio]::createAudioResources end AlivcBusiness=" + alivcBusiness.ordinal());
    return 0;
  } 

  private int internalStartPlayout(){
    try {
      audioTrack.play();
      assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }catch (Exception e) {
      AlivcLog.e(TAG, "AudioTrack.play failed: " + e.getMessage());
      releaseAudioResources();
      return ERROR_AUDIO_TRACK_PLAY_FAILED;
    }
    return 0;
  }
 
  private void releaseAudioResources() {
    AlivcLog.i(TAG, "[audio]::releaseAudioResources start AlivcBusiness=" + alivcBusiness.ordinal());
    try {
      if (audioTrack != null) {
         audioTrack.release();
         audioTrack = null;
      }
    } catch (Exception e) {
      AlivcLog.i(TAG, "[audio]::audioTrack.release error: " + e.getMessage());
    }
    AlivcLog.i(TAG, "[audio]::releaseAudioResources end AlivcBusiness=" + alivcBusiness.ordinal());
  }

  @CalledByNative
  private int getStreamMaxVolume() {
    AlivcLog.i(TAG, "[audio]::getStreamMaxVolume start");
    assertTrue(audioManager != null);
    int value = audioManager.getStreamMaxVolume(streamType);
    AlivcLog.i(TAG, "[audio]::getStreamMaxVolume start");
    return value;
  }

  // The stream volume can't be changed when the device uses a fixed volume.
  private boolean isVolumeFixed() {
    // Before API 21 the volume is always treated as adjustable.
    if (!WebRtcAudioUtils.runningOnLollipopOrHigher())
      return false;
    return audioManager.isVolumeFixed();
  }

  @CalledByNative
  private boolean setStreamVolume(int volume) {
    AlivcLog.i(TAG, "[audio]::setStreamVolume start (" + volume + ")" + ", streamType: " + streamType);
    assertTrue(audioManager != null);
    if (isVolumeFixed()) {
      return false;
    } 
    audioManager.setStreamVolume(streamType, volume, 0);
    AlivcLog.i(TAG, "[audio]::setStreamVolume end" );
    return true;
  }

  @CalledByNative
  private int getStreamVolume() {
    AlivcLog.i(TAG, "[audio]::getStreamVolume start, streamType: " + streamType );
    assertTrue(audioManager != null);
    int volume = audioManager.getStreamVolume(streamType);
    AlivcLog.i(TAG, "[audio]::getStreamVolume end, streamType: " + streamType + ", volume: " +volume);
    return volume;
  }

  // Create an AudioTrack object from AudioAttributes and AudioFormat.
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private AudioTrack createAudioTrackOnLollipopOrHigher(
    int sampleRateInHz, int channelConfig, int bufferSizeInBytes) {
    AlivcLog.i(TAG, "[audio]::createAudioTrackOnLollipopOrHigher");
    final int nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(streamType);
    AlivcLog.i(TAG, "nativeOutputSampleRate: " + nativeOutputSampleRate);
    // Low-latency output is used only at the device's native rate, so a mismatch here is only
    // logged.
    if (sampleRateInHz != nativeOutputSampleRate) {
      AlivcLog.i(TAG, "Unable to use fast mode since requested sample rate is not native");
    }
    int audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
    // Only the music stream maps to media usage. Every other stream type plays as voice
    // communication.
    if (streamType == JavaStreamType.Stream_Music.getValue())
        audioUsage = AudioAttributes.USAGE_MEDIA;
    final AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(audioUsage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
    final AudioFormat audioFormat = new AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(sampleRateInHz)
      .setChannelMask(channelConfig)
      .build();
    // Low-latency performance mode needs API 26. Older versions use the attributes constructor.
    if (WebRtcAudioUtils.runningOnOreoOrHigher()) {
      return new AudioTrack.Builder()
          .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
          .setAudioAttributes(audioAttributes)
          .setAudioFormat(audioFormat)
          .setBufferSizeInBytes(bufferSizeInBytes)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
          .build();
    } else {
      return new AudioTrack(audioAttributes, audioFormat,
          bufferSizeInBytes,
          AudioTrack.MODE_STREAM,
          AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
  }

  private int channelCountToConfiguration(int channels) {
    // Any count other than 1, including 0, is treated as stereo.
    return (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                          : AudioFormat.CHANNEL_OUT_STEREO);
  }

  /**
   * Errors are only logged here. Callers return their own negative codes to native code.
   */
  private void reportWebRtcAudioTrackError(int errorCode, final String errorMessage) {
    AlivcLog.e(TAG, "[audio]::errorCode: " + errorCode + ", errorMsg: " + errorMessage);
  }

  // Passes the direct playout buffer to native code.
  @CalledByNative
  private native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer, long nativeAudioTrack);

  // Asks native code to fill the cached buffer with |bytes| of playout data.
  @CalledByNative
  private native void nativeGetPlayoutData(int bytes, long nativeAudioTrack);
}
