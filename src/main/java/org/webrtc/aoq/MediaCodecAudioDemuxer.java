/*
 * Opens an audio source with the platform MediaExtractor, selects its first audio track, and feeds
 * that track's compressed samples one at a time to native code through a shared direct buffer.
 * initDemuxer must succeed first. It chooses how to open the source from the name's prefix, stores
 * the track format in a process-wide static map under the caller's key for
 * MediaCodecAudioDecoder.initDecoder to use, and sends mime type, sample rate, channels and
 * duration to native code. readNextPacket, the seek methods and rewindDemuxer then drive the
 * extractor. releaseDemuxer removes the map entry and frees the extractor.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;

@CalledByNative
public class MediaCodecAudioDemuxer {
	private static String TAG = "MediaCodecAudioDemuxer";
	/**
	 * Context used for various services.
	 */
	private Context context_ = null;
	
	/**
	 * Milliseconds, applied separately to the connect and the read of the HTTP probe.
	 */
	private static int HTTP_REQUEST_TIMEOUT = 6 * 1000;
	
	/**
	 * 48 * 1024 * 2 * 1 = 98,304 bytes; each compressed sample is read into the start of this
	 * buffer.
	 */
	private static int DEMUXER_READ_BUFFER_SIZE = 48 * 1024 * 2 * 1;
	
	/**
	 * Set when a read finds no sample; cleared by rewindDemuxer and releaseDemuxer.
	 */
	private boolean inputStreamEnd_ = false;
	private ByteBuffer demuxerReadBuffer_ = ByteBuffer.allocateDirect(DEMUXER_READ_BUFFER_SIZE);
	
	/**
	 * Null before initDemuxer and after releaseDemuxer; the position and read methods use it
	 * without a check.
	 */
	private MediaExtractor extractor_ = null;
	private MediaFormat trackFormat_ = null;

	private String  curMimeType;
	private int sampleRate_ = 48000;
	private int channels_ = 2;
	private long fileLength_ = 0;
	
	@CalledByNative
	private long nativeAudioDemuxer_ = 0;	
	
	private boolean isMeizu_ = false;          // flag of meizu devices
	private boolean isVivo_ = false;           // flag of vivo devices
	private boolean isMeizuMX4_ = false; 
	
	/**
	 * Stays 0 until an audio track is found. Release removes the map entry only when this is
	 * nonzero, so an entry stored under key 0 stays in the map.
	 */
	private int mediaKey = 0;
	
	/**
	 * Static, so it is shared by every demuxer and decoder in the process; put with an existing
	 * key replaces the earlier format.
	 */
	public static HashMap<Integer, MediaFormat> mediaFormatMap = new HashMap<>();
	
	@CalledByNative
	public MediaCodecAudioDemuxer() {
	    context_ = ContextUtils.getApplicationContext();
      isMeizu_ =  Build.BRAND.toLowerCase().contains("meizu") || Build.MANUFACTURER.toLowerCase().contains("meizu");
      isVivo_ =  Build.BRAND.toLowerCase().contains("vivo") || Build.MANUFACTURER.toLowerCase().contains("vivo");
      isMeizuMX4_ = isMeizu_ && Build.MODEL.equals("MX4");
	}
	
	public static void addMediaFormat(int key, MediaFormat format) {
	    AlivcLog.d(TAG,"add media format key" + key);
	    mediaFormatMap.put(key, format);
	}
	
	public static void delMediaFormat(int key) {
	    AlivcLog.d(TAG,"remove media format key" + key);
	    mediaFormatMap.remove(key);
	}
	
	public static MediaFormat  getMediaFormat(int key) {
	    return mediaFormatMap.get(key);
	}
	
	@CalledByNative
  public int initDemuxer(String fileName, long start_pos, int key) {		
		try 
		{
			demuxerReadBuffer_.clear();
			
			AlivcLog.d(TAG, "open Audio File name:" + fileName);
		  
		  // Lower-casing makes "https" and upper-case schemes match too; the MP3 test accepts only
		  // ".mp3" or ".MP3".
		  boolean isHttpFile = fileName.toLowerCase().startsWith("http");
		  boolean isMP3File = fileName.endsWith(".mp3") || fileName.endsWith(".MP3");
		  String assets_prefix = "/assets/";
		  String assets_prefix2 = "file:///android_asset/";
      boolean isAssetsFile = fileName.startsWith(assets_prefix);
      boolean isAssetFile2 = fileName.startsWith(assets_prefix2);
		  boolean isUri = fileName.startsWith("content://");

		  extractor_ = new MediaExtractor();
		  
		  if (isMeizuMX4_ && isMP3File) {
		    AlivcLog.e(TAG, " Meizu mx4 does not support mp3 hw decoder:" + fileName);
		    return -8;
		  }
		  
		  // Fill in values to open the file and get the media format.
		  if (isAssetsFile) {
		     //Use to open files in the applications' assets directory
		     if (context_ == null ) {
		       return -1;
		     }
		     
		     try {
		       // The prefix is stripped to form the asset path, so "/assets/music/a.aac" opens
		       // "music/a.aac". openFd fails with an IOException for compressed assets, giving -2.
		       AssetFileDescriptor assetfd = context_.getAssets().openFd(fileName.substring(assets_prefix.length()));
		       try {
		         // The extractor is given its own range of the descriptor, so the descriptor is
		         // closed right after, in the finally block.
		         extractor_.setDataSource(assetfd.getFileDescriptor(), assetfd.getStartOffset(), assetfd.getLength());
		       } finally {
		         assetfd.close();
		       }
		     } catch(IOException ex) {
		       AlivcLog.e(TAG, "Failed to open assert File:" +  fileName);
		       return -2;
		     }
		  } else if (isAssetFile2) {
	       //Use to open files in the applications' assets directory
	       if (context_ == null ) {
	         return -1;
	       }
	       
	       try {
	         AssetFileDescriptor assetfd = context_.getAssets().openFd(fileName.substring(assets_prefix2.length()));
	         try {
	           extractor_.setDataSource(assetfd.getFileDescriptor(), assetfd.getStartOffset(), assetfd.getLength());
	         } finally {
	           assetfd.close();
	         }
	       } catch(IOException ex) {
	         AlivcLog.e(TAG, "Failed to open assert2 File:" +  fileName);
	         return -2;
	       }
	    } else if (isHttpFile) {
		     try {
		       // A static setting that affects every HttpURLConnection in the process.
		       HttpURLConnection.setFollowRedirects(true);
		       HttpURLConnection con = (HttpURLConnection)(new URL(fileName).openConnection());
		       con.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
		       con.setReadTimeout(HTTP_REQUEST_TIMEOUT);
		       con.connect();
		       
		       int responseCode = con.getResponseCode();
		       // The connection only probes reachability; after an accepted status the extractor
		       // opens the URL itself.
		       con.disconnect();
		       
		       // 200, 301 and 302 are accepted; any other status returns -3.
		       if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
		           responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
		         extractor_.setDataSource(fileName);
		       } else {
		         AlivcLog.e(TAG, "Failed to Connect URL: " + fileName + ", responseCode: " + responseCode);
		         return -3;
		       }
		     } catch (SocketTimeoutException ex) {
		       AlivcLog.e(TAG, "Failed to Connect URL:" + fileName + " timeout!");
		       return -4;
		     } catch(IOException ex) {
		       AlivcLog.e(TAG, "Failed to Connect URL:" + fileName + " exception!");
		       ex.printStackTrace();
		       return -5;
		     }
		   } else if (isUri) {
		     if (context_ == null ) {
		       return -1;
		     }
		     
		     Uri uri = Uri.parse(fileName);
		     ParcelFileDescriptor  fileDescriptor = null;
		     try {
		       fileDescriptor = context_.getContentResolver().openFileDescriptor(uri, "r");
		       if (fileDescriptor == null) {
		         return -9;
		       }

		       try {
		         extractor_.setDataSource(fileDescriptor.getFileDescriptor());
		       } finally {
		         fileDescriptor.close();
		       }
		     }catch(IOException ex) {
		       AlivcLog.e(TAG, "Failed to open storage File:" +  fileName);
		       return -2;
		     }
		   }
		  else {
			extractor_.setDataSource(fileName);
		  }
			
			// Every track is deselected first so that only the one chosen below is read.
			int nTrackCount = extractor_.getTrackCount();
			for (int i = 0;i < nTrackCount; i++)
				extractor_.unselectTrack(i);  
			
			for (int i = 0; i < nTrackCount; ++i) 
			{
				trackFormat_ = extractor_.getTrackFormat(i);					

				String mimeType = trackFormat_.getString(MediaFormat.KEY_MIME);
				// The first track whose mime contains "audio/" wins, and its format is published
				// under the caller's key.
				if (mimeType.contains("audio/")) {
				  extractor_.selectTrack(i);
				  curMimeType = mimeType;
				  mediaKey = key;
				  addMediaFormat(mediaKey,trackFormat_);
				  break;
				}
			}
			
			// This field is not cleared at the start of the call.
			if (curMimeType == null) {
				return -6;
			}
			
			if (start_pos > 0) {
				// Positions in microseconds, snapping to the nearest sync sample; 0 or less keeps
				// the start.
				extractor_.seekTo(start_pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
			
			// Any of these keys missing makes the getter throw, which gives -7 after the track is
			// already selected.
			sampleRate_ = trackFormat_.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channels_ = trackFormat_.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			fileLength_ = trackFormat_.getLong(MediaFormat.KEY_DURATION);

			nativeDemuxerInit(curMimeType, sampleRate_, channels_, fileLength_, nativeAudioDemuxer_);
			nativeCacheDirectBufferAddress(demuxerReadBuffer_, nativeAudioDemuxer_);

			AlivcLog.d(TAG, "open Audio File name:" + fileName + " succ!");

			return 0;
		} 
		catch(Exception ex) 
		{
			AlivcLog.e(TAG, "Failed to open file:" + fileName);
			ex.printStackTrace();
			return -7;
		}
	}
	
	@CalledByNative
	public void rewindDemuxer() {
		try 
		{
			// Seeks to the first sync sample at or after time 0.
			extractor_.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
		} 
		catch(Exception e) 
		{
			AlivcLog.e(TAG, "Failed to rewind file!");
		}	
		inputStreamEnd_ = false;
		return ;	
	}
	
	@CalledByNative
	public void releaseDemuxer() {
		try 
		{										 
			if (0 != mediaKey){
			    delMediaFormat(mediaKey);
			}
			
			if (extractor_ != null) {
			     extractor_.release();
			     extractor_ = null;
			}
		} 
		catch(Exception e) 
		{
			AlivcLog.e(TAG, "Failed to releaseDecoder file!");
			e.printStackTrace();
		}	
		
		AlivcLog.d(TAG, "releaseDecoder!");
		inputStreamEnd_ = false;
		return ;	
	}
	
	@CalledByNative
	public static boolean isAACSupported() {
		try 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
				MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
				
				for (MediaCodecInfo codecInfo : codecInfos) {
					if (!codecInfo.isEncoder()) {
						String name = codecInfo.getName().toLowerCase();
						if (name.contains("nvidia")) {
							return false;
						}
					}
				}

			} else {
				int numCodecs = MediaCodecList.getCodecCount();
		        for (int i = 0; i < numCodecs; ++i) {
		            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
		            if (!codecInfo.isEncoder()) {
		            	String name = codecInfo.getName().toLowerCase();
						if (name.contains("nvidia")) {
							return false;
						}
		            }
		        }
			}
			
		} 
		catch(Exception ex) 
		{
			AlivcLog.e(TAG, "Failed to get aac decoder");
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	@CalledByNative
	public long getFilePosition() {
		// MediaExtractor reports -1 here when no sample is left.
		return extractor_.getSampleTime();
	}

	@CalledByNative
	public void setFilePosition(long pos) {
		extractor_.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	}
	
	@CalledByNative
	public int readNextPacket() {
		int sampleSize = 0;
		demuxerReadBuffer_.position(0);
		// The sample is written from offset 0, so native code reads it at the cached address.
		sampleSize = extractor_.readSampleData(demuxerReadBuffer_, 0);
	    if (sampleSize <= 0) {
	      inputStreamEnd_ = true;
	      nativeDataBufferIsReady(0, 0, 0, 1, nativeAudioDemuxer_);
	      return -1;
	    }
	          
	     long sampleTime = extractor_.getSampleTime();
	     int flag = extractor_.getSampleFlags();
	     nativeDataBufferIsReady(sampleSize, sampleTime, flag, 0, nativeAudioDemuxer_);
	      
	     // Must come after reading the time and flags, since those describe the current sample.
	     extractor_.advance();
			
		 return 0;
	}
	
	@CalledByNative
	private native void nativeDemuxerInit(String mimeType, int sampleRate, int channels, long fileLength, long nativeDemuxer);
	
	@CalledByNative
	private native void nativeCacheDirectBufferAddress(ByteBuffer buffer, long nativeDemuxer);
	
	@CalledByNative
	private native void nativeDataBufferIsReady(int size, long sampleTime, int flag, int isInputEnd, long nativeDemuxer);
}
