package org.webrtc.aoq;

public abstract class EglBase {
    public interface Context {
        void release();

        void bindCurrentContext();
    }

    public static final int[] CONFIG_PIXEL_BUFFER = new int[0];

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return null;
    }

    public abstract void release();

    public abstract void makeCurrentWithNOSurface();
}
