/*
 * Holds one compile-time boolean constant, set to false, named for audio-only mode.
 */
package org.webrtc.aoq.utils;

public class AudioOnlyHelper {
    public static final boolean ONLY_AUDIO = false;
}
