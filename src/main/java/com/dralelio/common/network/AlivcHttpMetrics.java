/*
 * Plain holder of HTTP timing durations in milliseconds, filled natively.
 */
package com.dralelio.common.network;

import com.dralelio.aio.keep.CalledByNative;

@CalledByNative
class AlivcHttpMetrics {
  long totalTimeMs;
  long connectTimeMs;
  long sendTimeMs;
  long responseTimeMs;
  long readTimeMs;
}
