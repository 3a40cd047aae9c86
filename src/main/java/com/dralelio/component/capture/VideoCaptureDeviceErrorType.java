/*
 * Three ways opening a capture device can fail, each carrying a fixed event code, numbered 1 to 3
 * in declaration order.
 */
package com.dralelio.component.capture;

public enum VideoCaptureDeviceErrorType {
    DEVICE_OPEN_FAILED(1),
    DEVICE_OPEN_FAILED_PERMISSION(2),
    DEVICE_OPEN_FAILED_INTERRUPT(3);

    private final int eventCode;

    VideoCaptureDeviceErrorType(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
