package org.webrtc.aoq.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type, field, constructor or method that native code reaches through JNI, so that it is
 * kept under its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
}
