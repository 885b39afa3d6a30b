/*
 * Chooses decode sizes within fixed limits on edge length and pixel count.
 */
package com.dorrator.android;

final class NativeImageSizing {
  static final int MAX_EDGE = 2048;
  static final long MAX_PIXELS = 4_194_304L;
  static final int MAX_DIMENSION = 20_000;

  /**
   * Rounds up to a power of two between 128 and 2048; 300 gives 512, 0 gives 128.
   */
  static int edge(int requested) {
    int result = 128;
    while (result < requested && result < MAX_EDGE) result *= 2;
    return result;
  }

  /**
   * Returns 0 for non-positive dimensions or ones above 20,000. Otherwise it doubles the sample
   * until both edges and the area fit. For example, 4000x3000 at 1000 has a limit of 1024 and gets
   * sample 4, giving 1000x750.
   */
  static int sample(int width, int height, int requestedEdge) {
    if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) return 0;
    int maximum = edge(requestedEdge);
    int sample = 1;
    while (ceil(width, sample) > maximum
        || ceil(height, sample) > maximum
        || ceil(width, sample) * ceil(height, sample) > MAX_PIXELS) {
      sample *= 2;
    }
    return sample;
  }

  private static long ceil(int value, int sample) {
    return (value + (long) sample - 1L) / sample;
  }
}
