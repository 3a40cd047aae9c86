/*
 * Gives native code one-time string maps describing the device's AVC and HEVC video decoders and
 * encoders. Each method first checks a boolean in a private SharedPreferences file and returns
 * null if it is already set; otherwise it sets it, so each report is produced once per app data
 * store. Decoders and encoders use separate flags and are gated independently. On API 21 and up,
 * each method records which codec the platform would pick for a 720x1080 stream of each type. It
 * then scans every codec and writes one brace-delimited entry of quoted key/value pairs per
 * matching codec and type into a bracketed list string; which codecs qualify and which fields
 * appear depend on the API level.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.dralelio.aio.keep.CalledByNative;

import java.util.HashMap;

@CalledByNative
public class MediaCodecDeviceInfo {

    /**
     * Returns null once "dil" is set; otherwise a map with "davcdn" and "dhevcdn" (API 21 and up
     * only) plus the decoder list under "ddil".
     */
    @CalledByNative
    private static HashMap<String, String> getDecoderDeviceInfo(Context context) {
        // Both methods open this same file but read different keys, so running the decoder report
        // never suppresses the encoder report.
        SharedPreferences sp = context.getSharedPreferences("alivc_device_info", Context.MODE_PRIVATE);
        // The decoder info is reported only once; later calls return null.
        boolean dil = sp.getBoolean("dil", false);
        if (dil) {
            return null;
        }
        // The flag is stored with apply() before any scanning happens, so a call that throws
        // partway still makes later calls return null.
        sp.edit().putBoolean("dil", true).apply();

        HashMap<String, String> map = new HashMap<>();
        // Stays null below API 21 and is only used inside the block that creates it.
        MediaCodecList mediaCodecList = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1080);
            // findDecoderForFormat yields the name of a decoder that accepts the format, or null
            // when none does, in which case the map value is null.
            String avc_decoder_name_default = mediaCodecList.findDecoderForFormat(mediaFormat);
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 720, 1080);
            String hevc_decoder_name_default = mediaCodecList.findDecoderForFormat(mediaFormat);

            map.put("davcdn", avc_decoder_name_default);
            map.put("dhevcdn", hevc_decoder_name_default);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // Uses the static index-based codec enumeration rather than the instance list, so this
        // scan also runs below API 21.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Only decoders pass here; the encoder method uses the inverted test.
            if (codecInfo.isEncoder()) continue;

            // isHardwareAccelerated and getCanonicalName exist only from API 29, so only this
            // branch filters by the hardware flag and reports 'dcn'.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (codecInfo.isHardwareAccelerated()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        // The MIME match ignores case, and a codec listing both AVC and HEVC
                        // produces two entries, one per type.
                        if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) || type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                            sb.append("{");

                            sb.append("'dmt':'").append(type).append("',");
                            sb.append("'dn':'").append(codecInfo.getName()).append("',");
                            sb.append("'dcn':'").append(codecInfo.getCanonicalName()).append("',");
                            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);

                            boolean lowLatency = false;
                            // FEATURE_LowLatency can be queried only from API 30; on API 29
                            // 'dcisll' reads false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                lowLatency = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                            }
                            sb.append("'dcisll':'").append(lowLatency).append("',");
                            sb.append("'dcmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                            sb.append("'dcdf':'").append(capabilities.getDefaultFormat()).append("',");

                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            // Each Range is appended through its toString, which prints the lower
                            // and upper bounds in brackets.
                            sb.append("'dvcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                            sb.append("'dvcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                            sb.append("'dvcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                            sb.append("'dvcsh':'").append(videoCapabilities.getSupportedHeights()).append("'");

                            // Every entry ends with a comma. Two matches give "[{...},{...},]" and
                            // no matches give "[]".
                            sb.append("},");
                        }
                    }
                }

            } else {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    // Without the hardware flag, codecs are kept only when their name starts with
                    // "OMX" or "c2", besides matching the MIME type.
                    if ((type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) || type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) && (codecInfo.getName().startsWith("OMX") || codecInfo.getName().startsWith("c2"))) {
                        sb.append("{");

                        sb.append("'dmt':'").append(type).append("',");
                        sb.append("'dn':'").append(codecInfo.getName()).append("',");
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);

                        boolean lowLatency = false;
                        // Low-latency support is never queried on this path, so the field is
                        // always false here.
                        sb.append("'dcisll':'").append(lowLatency).append("',");

                        // getMaxSupportedInstances exists from API 23, so 'dcmsi' is left out of
                        // entries on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sb.append("'dcmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                        }

                        // Below API 21 an entry holds only the type, name, low-latency and, where
                        // available, instance fields.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sb.append("'dcdf':'").append(capabilities.getDefaultFormat()).append("',");

                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            sb.append("'dvcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                            sb.append("'dvcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                            sb.append("'dvcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                            sb.append("'dvcsh':'").append(videoCapabilities.getSupportedHeights()).append("'");
                        }

                        sb.append("},");
                    }
                }
            }

        }

        sb.append("]");
        // The list string is stored at every API level, so a non-null result always contains
        // "ddil".
        map.put("ddil", sb.toString());

        return map;
    }

    /**
     * Mirrors the decoder method with its own "eil" flag, "e"-prefixed keys and the "edil" list,
     * and adds encoder capability fields to each entry.
     */
    @CalledByNative
    private static HashMap<String, String> getEncoderDeviceInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("alivc_device_info", Context.MODE_PRIVATE);
        // The encoder info is reported only once; later calls return null.
        boolean eil = sp.getBoolean("eil", false);
        if (eil) {
            return null;
        }
        sp.edit().putBoolean("eil", true).apply();

        StringBuilder sb = new StringBuilder();
        MediaCodecList mediaCodecList = null;
        HashMap<String, String> map = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1080);
            // findEncoderForFormat returns null when no encoder accepts the 720x1080 format, and
            // that null is stored as the map value.
            String avc_encoder_name_default = mediaCodecList.findEncoderForFormat(mediaFormat);
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 720, 1080);
            String hevc_encoder_name_default = mediaCodecList.findEncoderForFormat(mediaFormat);

            map.put("eavcdn", avc_encoder_name_default);
            map.put("ehevcdn", hevc_encoder_name_default);
        }

        sb.append("[");

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Only encoders pass here, which makes getEncoderCapabilities below applicable to
            // every entry.
            if (!codecInfo.isEncoder()) continue;

            // As for decoders, the hardware-accelerated filter and canonical name 'ecn' are only
            // available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (codecInfo.isHardwareAccelerated()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) || type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                            sb.append("{");

                            sb.append("'emt':'").append(type).append("',");
                            sb.append("'en':'").append(codecInfo.getName()).append("',");
                            sb.append("'ecn':'").append(codecInfo.getCanonicalName()).append("',");
                            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);

                            boolean lowLatency = false;
                            // Low-latency support is reported only from API 30; on API 29 'ecill'
                            // reads false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                lowLatency = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                            }
                            sb.append("'ecill':'").append(lowLatency).append("',");
                            sb.append("'ecmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                            sb.append("'ecdf':'").append(capabilities.getDefaultFormat()).append("',");

                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            sb.append("'evcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                            sb.append("'evcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                            sb.append("'evcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                            sb.append("'evcsh':'").append(videoCapabilities.getSupportedHeights()).append("',");

                            // Quality and complexity ranges are printed through Range.toString
                            // like the video ranges above.
                            MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                            sb.append("'eecqr':'").append(encoderCapabilities.getQualityRange()).append("',");
                            sb.append("'eeccr':'").append(encoderCapabilities.getComplexityRange()).append("',");

                            // BITRATE_MODE_CBR_FD was added in API 31, so 'eecicbrf' appears only
                            // on those devices. The other three bitrate-mode flags are always
                            // written.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                sb.append("'eecicbrf':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD)).append("',");
                            }
                            sb.append("'eecicq':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)).append("',");
                            sb.append("'eecicbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)).append("',");
                            // The last field omits the trailing comma before the entry closes; the
                            // entry's own comma follows at the closing brace.
                            sb.append("'eecivbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)).append("'");

                            sb.append("},");
                        }
                    }
                }

            } else {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    // Same selection as the decoder path: AVC or HEVC type plus an "OMX" or "c2"
                    // name prefix.
                    if ((type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) || type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) && (codecInfo.getName().startsWith("OMX") || codecInfo.getName().startsWith("c2"))) {
                        sb.append("{");

                        sb.append("'emt':'").append(type).append("',");
                        sb.append("'en':'").append(codecInfo.getName()).append("',");
                        // Unlike the decoder path, no low-latency field is written for these
                        // entries.
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);

                        // 'ecmsi' needs API 23, where getMaxSupportedInstances first appears.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sb.append("'ecmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                        }

                        // Below API 21 an entry carries only the type, name and, where available,
                        // instance count.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sb.append("'ecdf':'").append(capabilities.getDefaultFormat()).append("',");

                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            sb.append("'evcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                            sb.append("'evcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                            sb.append("'evcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                            sb.append("'evcsh':'").append(videoCapabilities.getSupportedHeights()).append("',");

                            MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                            // getQualityRange exists from API 28, so on this pre-29 path 'eecqr'
                            // appears only on API 28.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                sb.append("'eecqr':'").append(encoderCapabilities.getQualityRange()).append("',");
                            }
                            sb.append("'eeccr':'").append(encoderCapabilities.getComplexityRange()).append("',");
                            sb.append("'eecicq':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)).append("',");
                            sb.append("'eecicbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)).append("',");
                            sb.append("'eecivbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)).append("'");
                        }

                        sb.append("},");
                    }
                }
            }

        }
        sb.append("]");
        // Like "ddil", the list is stored at every API level, so a non-null encoder map always
        // contains "edil".
        map.put("edil", sb.toString());

        return map;
    }
}
