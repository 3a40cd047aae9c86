package org.webrtc.aoq;

import java.nio.ByteBuffer;

public class YuvConverter {
    public YuvConverter(int textureType) {
    }

    public void convert(ByteBuffer buf, int width, int height, int stride, int textureId, int textureType, float[] transformMatrix) {
    }

    public void release() {
    }
}
