/*
 * Collects debug-only image pipeline statistics in static, synchronized state: per-stage counters
 * sorted by name, the last valid product image path, and the last failure. Other code records
 * stages and failures. The diagnostics dialog reads product() and report().
 */
package com.dorrator.android;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

final class NativeImageTrace {
  private static final Map<String, Integer> counts = new TreeMap<>();
  private static String productPath = "";
  private static String failure = "";

  static synchronized void record(String stage) {
    // Once 40 distinct stages exist, no call changes any count, including counts for existing
    // stages; each count stops at 999,999.
    if (!BuildConfig.DEBUG || counts.size() >= 40) return;
    counts.put(stage, Math.min(999_999, counts.getOrDefault(stage, 0) + 1));
  }

  static synchronized void product(String path) {
    if (BuildConfig.DEBUG && SitePolicy.imagePath(path)) productPath = path;
  }

  static synchronized String product() {
    return productPath;
  }

  static synchronized void failure(Exception error) {
    if (!BuildConfig.DEBUG) return;
    String code = failureCode(error);
    failure = error.getClass().getSimpleName() + ":" + code;
    record("failed");
    record("failed_" + code);
  }

  /**
   * A message that exactly matches a known code is kept as is. Otherwise the exception type
   * decides, narrowest type first: SocketTimeoutException is an InterruptedIOException, and the
   * socket and TLS types are IOExceptions. For example, a SocketTimeoutException saying "read
   * timed out" gives io_timeout.
   */
  static String failureCode(Exception error) {
    String message = error.getMessage();
    if (message != null
        && message.matches(
            "(http_[0-9]{3}|mime_refused|decode_failed|image_incomplete|image_empty|image_too_large|image_length_mismatch|image_cancelled|source_hash_mismatch|webp_incomplete|webp_missing_image|png_incomplete|png_invalid|png_integrity|format_invalid|mime_mismatch)")) {
      return message;
    }
    if (error instanceof SocketTimeoutException) return "io_timeout";
    if (error instanceof SSLException) return "tls_failed";
    if (error instanceof SocketException) return "socket_failed";
    if (error instanceof InterruptedIOException
        || error instanceof InterruptedException) {
      return "io_interrupted";
    }
    if (error instanceof IOException) return "io_unclassified";
    return "exception";
  }

  static synchronized String report() {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, Integer> item : counts.entrySet()) {
      out.append(item.getKey()).append('=').append(item.getValue()).append('\n');
    }
    if (!failure.isEmpty()) out.append("last_error=").append(failure).append('\n');
    return out.toString();
  }
}
