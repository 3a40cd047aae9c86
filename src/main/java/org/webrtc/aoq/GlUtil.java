package org.webrtc.aoq;

public class GlUtil {
    public static int generateTexture(int target) {
        return 0;
    }

    public static class OESTo2DTextureCopier {
        public void init(int width, int height) {
        }

        public void updateViewSize(int width, int height) {
        }

        public boolean copy(int srcOesTextureId, int dst2DTextureId, float[] texMatrix) {
            return false;
        }

        public void release() {
        }
    }
}
