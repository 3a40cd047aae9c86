package com.dralelio.common;

import android.content.Context;

import org.webrtc.aoq.ContextUtils;

import java.io.File;

/**
 * Loads the SDK's native libraries: by name from the library path, or else from the app's own
 * native library directory.
 */
public class AlivcNativeLoader {

    /**
     * Returns true when the library is loaded, false when it can be found nowhere.
     */
    public static boolean loadLibrary(String libName) {
        try {
            // The library path is tried first; only its failure leads to the app's own directory.
            System.loadLibrary(libName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            String nativePath = getNativePath();
            if (nativePath == null) {
                return false;
            }
            // The platform name, for example "foo" as libfoo.so.
            File file = new File(nativePath, System.mapLibraryName(libName));
            if (!file.isFile()) {
                return false;
            }
            try {
                System.load(file.getAbsolutePath());
                return true;
            } catch (UnsatisfiedLinkError ignored) {
                // A second failure is returned as false; no link error leaves this method.
                return false;
            }
        }
    }

    /**
     * The app's native library directory, or null before a context is known.
     */
    public static String getNativePath() {
        Context context = ContextUtils.getApplicationContext();
        // Before ContextUtils holds a context, the fallback has no directory and loading fails.
        if (context == null || context.getApplicationInfo() == null) {
            return null;
        }
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
