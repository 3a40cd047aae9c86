package com.dralelio.aio.keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or method that native code reaches through JNI, so that it is kept under its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
}
