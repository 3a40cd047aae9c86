package com.alibaba.aoq.clientsdk.screenshare;

/**
 * The lifecycle of one screen capture at a time. Each start() opens a new generation; callbacks
 * carry the generation they belong to, and only the current, still active one is accepted, so a
 * late result of an ended capture changes nothing. Not thread-safe: AoqScreenShareManager calls it
 * on its control thread only.
 */
class AoqScreenCaptureSession {
    enum State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        /** The capture ended with an error; the code of the report says which. */
        FAILED
    }

    interface Delegate {
        /** Turns the native screen input on; returns an AoqErrorCode value. */
        int startInput();

        /** Turns the native screen input off; returns an AoqErrorCode value. */
        int stopInput();

        /** Ends projection, service and everything else the capture holds; returns 0 when all ended. */
        int releaseCapture();

        void onState(State state, int code);
    }

    private final Delegate delegate;
    /**
     * 0 before the first start; each start makes it one higher, so the first capture is 1.
     */
    private long generation;
    private boolean active;
    private boolean started;

    AoqScreenCaptureSession(Delegate delegate) {
        this.delegate = delegate;
    }

    /** A capture is in progress: started and not yet finished. */
    boolean isActive() {
        return active;
    }

    /** The capture in progress has reached STARTED. */
    boolean isStarted() {
        return active && started;
    }

    /**
     * Opens a new generation, reports STARTING and asks for the native input. When that is refused
     * at once, the generation is finished with the refusal's code.
     */
    void start() {
        // Raising the generation makes every callback of the previous capture stale.
        generation++;
        active = true;
        started = false;
        delegate.onState(State.STARTING, 0);
        // STARTING is reported before the input is asked for. An immediate refusal goes straight
        // to FAILED without STOPPING.
        int code = delegate.startInput();
        if (code != 0) {
            finish(generation, code);
        }
    }

    /** The newest generation, whether still active or not. */
    long generation() {
        return generation;
    }

    boolean accepts(long generation) {
        return active && generation == this.generation;
    }

    /** Moves the given generation to STARTED, once. */
    void started(long generation) {
        // A repeated started callback for the same generation is ignored.
        if (!accepts(generation) || started) {
            return;
        }
        started = true;
        delegate.onState(State.STARTED, 0);
    }

    /**
     * Ends the given generation: stops the input and releases the capture. With code 0 it reports
     * STOPPING, then STOPPED with the code of a cleanup step that failed (0 when none did); with a
     * non-zero code it reports FAILED with that code. A stale or repeated finish does nothing.
     */
    void finish(long generation, int code) {
        if (!accepts(generation)) {
            return;
        }
        // Cleared first, so nothing the delegate triggers can finish this generation twice.
        active = false;
        started = false;
        if (code == 0) {
            // STOPPING comes before cleanup only on a normal stop.
            delegate.onState(State.STOPPING, 0);
        }
        // Both cleanup steps always run. For example, stop 0 and release 5 report STOPPED with 5;
        // stop 3 reports 3 whatever release returned.
        int stopCode = delegate.stopInput();
        int releaseCode = delegate.releaseCapture();
        if (code != 0) {
            // On failure the cleanup codes are not reported; FAILED carries the original code.
            delegate.onState(State.FAILED, code);
        } else {
            delegate.onState(State.STOPPED, stopCode != 0 ? stopCode : releaseCode);
        }
    }

    /**
     * The native side's answer to startInput()/stopInput(). A failed start finishes the current
     * generation with its code; other answers change nothing.
     */
    void inputResult(boolean isStart, int code) {
        // Applied to the newest generation; finish still ignores it unless that generation is
        // active.
        if (isStart && code != 0) {
            finish(generation, code);
        }
    }
}
