/*
 * Groups five plain int capture settings behind a getter and setter each; no value is checked, so
 * zero, negative or mismatched values are stored as given.
 */
package com.dralelio.component.capture;

/**
 * What a capture was asked for, or settled on: size, frame rate, camera and rotation.
 */
public class VideoParam {
    private int width;
    private int height;
    private int fps;
    private int cameraId;
    private int rotation;

    /**
     * Takes its arguments in field order, so two swapped ints, such as width and height, still
     * compile.
     */
    public VideoParam(int width, int height, int fps, int cameraId, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.cameraId = cameraId;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Setters change this object in place, so every holder of it sees the new value.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
