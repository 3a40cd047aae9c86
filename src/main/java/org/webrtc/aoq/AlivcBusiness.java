package org.webrtc.aoq;

/**
 * The business line that native code names by ordinal when it creates audio devices.
 */
public enum AlivcBusiness {
    /**
     * Native code reads the ordinal, so kRTS must stay first; reordering or inserting before it
     * changes the number seen.
     */
    kRTS
}
