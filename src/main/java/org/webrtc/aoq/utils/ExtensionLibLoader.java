/*
 * Static pass-throughs to AlivcNativeLoader, marked for native callers, that load a named library
 * and report the native library path.
 */
package org.webrtc.aoq.utils;

import com.dralelio.common.AlivcNativeLoader;

@CalledByNative
public class ExtensionLibLoader {


    @CalledByNative
    static public boolean SystemLoadLib(String LibName) {
        return AlivcNativeLoader.loadLibrary(LibName);
    }

    @CalledByNative
    public static String getCustomLibPath(){
        return AlivcNativeLoader.getNativePath();
    };

}
