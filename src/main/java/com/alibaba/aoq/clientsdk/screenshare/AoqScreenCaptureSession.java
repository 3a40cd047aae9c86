package com.alibaba.aoq.clientsdk.screenshare;

class AoqScreenCaptureSession {
    enum State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    interface Delegate {
        int startInput();

        int stopInput();

        int releaseCapture();

        void onState(State state, int code);
    }

    AoqScreenCaptureSession(Delegate delegate) {
    }

    boolean isActive() {
        return false;
    }

    boolean isStarted() {
        return false;
    }

    void start() {
    }

    long generation() {
        return 0;
    }

    boolean accepts(long generation) {
        return false;
    }

    void started(long generation) {
    }

    void finish(long generation, int code) {
    }

    void inputResult(boolean isStart, int code) {
    }
}
