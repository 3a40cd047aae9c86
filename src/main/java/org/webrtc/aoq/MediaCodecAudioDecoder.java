/*
 * Decodes compressed audio packets handed in from native code with the platform MediaCodec and
 * hands the decoded PCM back to native code through one shared direct buffer. The expected order
 * is constructor, initDecoder, repeated decodeDataInputOutput calls, optional flushCache, then
 * releaseDecoder. Each call queues at most one input packet and drains at most one output buffer.
 * decodeDataOutput copies that output into decodeReadBuffer_ in chunks through copyToReadBuffer,
 * and nativeDataBufferIsReady announces each chunk with the current sample rate and channel count.
 * The two end-of-stream flags gate these paths until a flush or a new init clears them.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

@CalledByNative
public class MediaCodecAudioDecoder {
	private static String TAG = "MediaCodecAudioDecoder";
	
	private Context context_ = null;
	
	/**
	 * Consecutive empty output polls allowed before the decoder gives up and marks output ended;
	 * this limit applies only on the two device brands flagged in the constructor.
	 */
	private static int MAX_DECODER_RETRY_COUNT = 64;
	
	/**
	 * 48 * 1024 * 2 * 1 = 98,304 bytes; larger decoded outputs are split into chunks of this size.
	 */
	private static int DECODE_READ_BUFFER_SIZE = 48 * 1024 * 2 * 1;
	
	/**
	 * Refetched on each use, and only on API levels below 21.
	 */
	private ByteBuffer[] inputBuffers_;
	
	private ByteBuffer[] outputBuffers_;
	
	/**
	 * inputStreamEnd_ becomes true once the end-of-stream packet is queued; outputStreamEnd_
	 * becomes true on an end-of-stream output or when the retry limit is hit, and after that
	 * decodeDataOutput returns -1 at once.
	 */
	private boolean inputStreamEnd_ = false;
	private boolean outputStreamEnd_ = false;
	/**
	 * Direct so its address can be cached by native code; every chunk is written at offset 0.
	 */
	private ByteBuffer decodeReadBuffer_ = ByteBuffer.allocateDirect(DECODE_READ_BUFFER_SIZE);
	
	private MediaCodec mediaCodec_ = null;
	
	/**
	 * Reported with every PCM chunk; initDecoder seeds them, and checkAudioForamtChange later
	 * replaces them with the codec's output format.
	 */
	private int sampleRate_ = 48000;
	private int channels_ = 2;
	private int retryCount_ = 0;
	
	/**
	 * Passed unchanged to every native call; no Java code here writes it.
	 */
	@CalledByNative
	private long nativeAudioCodec_ = 0;
	
	private boolean isMeizu_ = false;          // flag of meizu devices
	private boolean isVivo_ = false;           // flag of vivo devices
	private boolean isMeizuMX4_ = false; 
	
	/**
	 * Reused by every dequeueOutputBuffer call and holds the offset, size, flags and time of the
	 * last output.
	 */
	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	
	@CalledByNative
	public MediaCodecAudioDecoder() {
		context_ = ContextUtils.getApplicationContext();
		// Matched case-insensitively against both brand and manufacturer; these flags only enable
		// the retry cutoff.
		isMeizu_ =  Build.BRAND.toLowerCase().contains("meizu") || Build.MANUFACTURER.toLowerCase().contains("meizu");
		isVivo_ =  Build.BRAND.toLowerCase().contains("vivo") || Build.MANUFACTURER.toLowerCase().contains("vivo");
		isMeizuMX4_ = isMeizu_ && Build.MODEL.equals("MX4");
	}
	
	@CalledByNative
  public int initDecoder(String mimeType, int sample_rate, int channels, int mediaKey) {
		try {
			retryCount_ = 0;
			decodeReadBuffer_.clear();
			AlivcLog.d(TAG, "Init Audio MediaCodec Decoder with mimeType:" + mimeType);
			
			// A format registered by the demuxer under the same key is preferred because it holds
			// every key the extractor read for the track, not just mime, rate and channels.
			MediaFormat mediaFormat = MediaCodecAudioDemuxer.getMediaFormat(mediaKey);
			
			if (null == mediaFormat) {
			    mediaFormat = MediaFormat.createAudioFormat(mimeType, sample_rate, channels);
			}
			
			// Throws when no decoder exists for the type, which is caught and returns -7.
			mediaCodec_ = MediaCodec.createDecoderByType(mimeType);
			if (mediaCodec_ == null) {
				AlivcLog.d(TAG, "Init Audio MediaCodec failed!!!");
				return -6;
			}
			
			inputStreamEnd_ = false;
			sampleRate_ = sample_rate;
			channels_ = channels;
			// No surface, no crypto and flags 0 configure a plain decoder whose output is read as
			// bytes.
			mediaCodec_.configure(mediaFormat, null, null, 0);
			mediaCodec_.start();
			
			// Registers the read buffer with native code, so the size in each later callback
			// refers to bytes at its start.
			nativeCacheDirectBufferAddress(decodeReadBuffer_, nativeAudioCodec_);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -7;
		}
		
		return 0;
	}
	
	@CalledByNative
	public void releaseDecoder() {
		try {
			if (mediaCodec_ != null) {
				// The finally block makes release run and the field clear even if stop throws; any
				// exception is only logged.
				try {
					mediaCodec_.stop();
				} finally {
					mediaCodec_.release();
					mediaCodec_ = null;
				}
			}
		} catch(Exception e) {
			AlivcLog.e(TAG, "Failed to releaseDecoder file!");
			e.printStackTrace();
		}
		
		AlivcLog.d(TAG, "releaseDecoder!");
		// inputStreamEnd_ is left as is here; initDecoder clears it.
		outputStreamEnd_ = false;
		return ;
	}
	
	@CalledByNative
	public int decodeDataInputOutput(byte [] nativeBuffer, long pts, int flag, boolean bnonEmptyBuffer) {
		// Once end of stream has been queued, further empty calls only drain output.
		if (false == bnonEmptyBuffer && inputStreamEnd_ == true) {
			return decodeDataOutput();
		}		
		
		try {
			// A timeout of 0 never blocks; if no input slot is free the packet is not queued, only
			// output is drained and -1 is returned.
			int inputBufferIndex = mediaCodec_.dequeueInputBuffer(0);
			if(inputBufferIndex >= 0) {
				ByteBuffer inputBuffer;
				// API 21 and later fetch the buffer for the index directly; older levels index the
				// refetched array.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					inputBuffer = mediaCodec_.getInputBuffer(inputBufferIndex);
				} else {
					inputBuffers_ = mediaCodec_.getInputBuffers();
					inputBuffer = inputBuffers_[inputBufferIndex];
				}
				if (inputBuffer == null) {
					AlivcLog.e(TAG, "Failed to get input buffer");
					return -1;
				}
				
				if (false == bnonEmptyBuffer) {
					mediaCodec_.queueInputBuffer(inputBufferIndex, 0,  0, 0,  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputStreamEnd_ = true;
					AlivcLog.e(TAG, "input buffer end");
				} else {
					// Clear sets position 0 and limit to capacity; a packet larger than the slot
					// makes put throw, and the call returns -1.
					inputBuffer.clear();
					inputBuffer.put(nativeBuffer, 0, nativeBuffer.length);
					mediaCodec_.queueInputBuffer(inputBufferIndex, 0,  nativeBuffer.length, pts, flag);
					AlivcLog.e(TAG, "input buffer len=" + nativeBuffer.length + ", pts=" + pts  + ", flag=" + flag + ", limit=" + inputBuffer.limit());
				}
			} else if (bnonEmptyBuffer) {
				decodeDataOutput();
				return -1;
			}
		} catch(Exception ex) {
			AlivcLog.e(TAG, "Failed to decode data!");
			ex.printStackTrace();
			return -1;
		}		
		
		return decodeDataOutput();
	}
	
	private int decodeDataOutput() {
		try {
			if (outputStreamEnd_ == true) {
				return -1;
			}
			
			// Polls with a zero timeout.
			int outputBufferIndex = mediaCodec_.dequeueOutputBuffer(info,0);
			// Buffer and format change notices need no work here, because the format is reread
			// from the codec on every copy.
			switch (outputBufferIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			     break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
			    // Example: on a flagged device the 64th consecutive empty poll ends output; any
			    // real buffer resets the count first.
			    if ((++retryCount_ >= MAX_DECODER_RETRY_COUNT) && (isMeizu_ || isVivo_)) {
			        AlivcLog.e(TAG, "Failed to dequeueBuffer trycount=" + retryCount_ + " presentationTime=" + info.presentationTimeUs);
			        retryCount_ = 0;
			        outputStreamEnd_ = true;
			    } 
			    break;
			}
			
			if (outputBufferIndex >= 0) {
				retryCount_ = 0;
				// The buffer carrying end of stream is still copied out before the flag takes
				// effect.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					outputStreamEnd_ = true;
					AlivcLog.e(TAG, "output buffer end");
				}
				
				ByteBuffer outputBuffer = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Here the returned buffer's position and limit already frame the valid data,
					// so its limit serves as the length.
					outputBuffer = mediaCodec_.getOutputBuffer(outputBufferIndex);
					copyToReadBuffer(outputBuffer, outputBuffer.limit());
				} else {
					outputBuffers_ = mediaCodec_.getOutputBuffers();
					outputBuffer = outputBuffers_[outputBufferIndex];
					// Array buffers keep the bounds of their last use, so they are set to this
					// output first.
					outputBuffer.limit(info.offset + info.size);
					outputBuffer.position(info.offset);
					copyToReadBuffer(outputBuffer, info.size);
				}	
				
				// Released without rendering, and only after the copy, because the buffer's
				// content is not usable once it goes back to the codec.
				mediaCodec_.releaseOutputBuffer(outputBufferIndex, false);
			}
			
		} catch(Exception ex) {
			AlivcLog.e(TAG, "Failed to decode data!");
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}

  /**
   * Returns false and keeps the old values below API 16. If a key is missing, getInteger throws,
   * the exception is logged, and both fields stay unchanged, since they are assigned only after
   * both reads.
   */
  private boolean checkAudioForamtChange() {
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    return false;
	  }
	  
	  boolean change = false;
	  try {
	    MediaFormat newformat = mediaCodec_.getOutputFormat();
      int new_channels = newformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      int new_rate = newformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      if (sampleRate_ != new_rate || channels_ != new_channels) {
        change = true;
      }
      
      sampleRate_ = new_rate;
      channels_ = new_channels;
	  } catch(Exception e) {
	    AlivcLog.e(TAG, "Failed to get new audio format!");
	  }
	  
	  return change;
	}
	
	/**
	 * Example: length 200,000 gives chunks of 98,304, 98,304 and 3,392 bytes. Each chunk is
	 * windowed in the source, copied to the start of decodeReadBuffer_ and announced before the
	 * next chunk overwrites it. When length fits in one chunk, the source's own position and limit
	 * are copied unchanged.
	 */
	private void copyToReadBuffer(ByteBuffer inputBuffer, int length) {
		int pos = 0;
		boolean bResetPos = false;
		try {
			checkAudioForamtChange();
		    AlivcLog.e(TAG, "output buffer len=" + length + ", limit=" + inputBuffer.limit());
			while (pos < length) {
				int readBytes = length - pos;
				if (readBytes > DECODE_READ_BUFFER_SIZE) {
					readBytes = DECODE_READ_BUFFER_SIZE;
					bResetPos = true;
				}
				
				if (bResetPos) {
					inputBuffer.position(pos);
					inputBuffer.limit(pos + readBytes);
				}

				decodeReadBuffer_.position(0);
				// Copies the window's remaining bytes and advances the source; an overflow throws,
				// and the remaining output is dropped.
				decodeReadBuffer_.put(inputBuffer);
				nativeDataBufferIsReady(readBytes, sampleRate_, channels_, nativeAudioCodec_);

				pos = pos + readBytes;
			}

				
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@CalledByNative
	public void flushCache() {
		  AlivcLog.e(TAG, "flush decoder");
		  try {
		    // Does nothing before init; if the flush throws, the end flags are left set.
		    if (mediaCodec_!=null) {
		      mediaCodec_.flush();
		      // A flush restarts the stream, so an end of stream seen before it no longer holds.
		      inputStreamEnd_ = false;
		      outputStreamEnd_ = false;
		    }
		  } catch(Exception e) {
		    AlivcLog.e(TAG, "failed to flush");
		  }
	}
	
	@CalledByNative
	private native void nativeCacheDirectBufferAddress(ByteBuffer buffer, long nativeCodec);
	
	@CalledByNative
	private native void nativeDataBufferIsReady(int size, int sampleRate, int channels, long nativeCodec);
}
