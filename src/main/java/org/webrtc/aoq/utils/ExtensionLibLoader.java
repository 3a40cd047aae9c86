package org.webrtc.aoq.utils;

import com.dralelio.common.AlivcNativeLoader;

@CalledByNative
public class ExtensionLibLoader {


    @CalledByNative
    static public boolean SystemLoadLib(String LibName) {
        boolean ret = false;
        ret = AlivcNativeLoader.loadLibrary(LibName);
        return ret;
    }

    @CalledByNative
    public static String getCustomLibPath(){
        // Passes through the loader's native library path.
        return AlivcNativeLoader.getNativePath();
    };

}
