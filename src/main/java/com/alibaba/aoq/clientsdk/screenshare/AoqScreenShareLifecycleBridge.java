package com.alibaba.aoq.clientsdk.screenshare;

import androidx.annotation.Nullable;

/**
 * Holds the manager currently in use; unbind clears it only if it is still that manager.
 */
final class AoqScreenShareLifecycleBridge {
    @Nullable
    private static volatile AoqScreenShareManager active;

    private AoqScreenShareLifecycleBridge() {
    }

    static synchronized void bind(AoqScreenShareManager manager) {
        active = manager;
    }

    /**
     * An older manager unbinding late does not clear a newer one that has since been bound.
     */
    static synchronized void unbind(AoqScreenShareManager manager) {
        if (active == manager) {
            active = null;
        }
    }

    @Nullable
    static synchronized AoqScreenShareManager current() {
        return active;
    }
}
