/*
 * Checks NativeImageSizing's two rules: edge rounds a requested size up to a power of two held
 * between 128 and 2048, and sample picks the power-of-two step that brings a source down to a
 * limit, or 0 for a source it refuses.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeImageSizingTest {
    @Test
    public void edgeIsAPowerOfTwoFrom128To2048() {
        // Worked cases: 129 rounds up to 256 and 300 to 512, and Integer.MAX_VALUE still gives
        // 2048.
        int[][] cases = {{0, 128}, {128, 128}, {129, 256}, {300, 512}, {2048, 2048}, {5000, 2048}, {Integer.MAX_VALUE, 2048}};
        for (int[] value : cases) assertEquals("edge " + value[0], value[1], NativeImageSizing.edge(value[0]));
    }

    @Test
    public void sampleHalvesUntilBothRoundedUpSidesFitAndRefusesBadSources() {
        // At 4 the sides become 1000 × 750 and fit 1024; at 2 the 2000-pixel side would not.
        assertEquals(4, NativeImageSizing.sample(4000, 3000, 1024));
        assertEquals(1, NativeImageSizing.sample(1024, 700, 1000));
        // 2049 / 2 rounds up to 1025, one over 1024, so the step must go on to 4 (513).
        assertEquals("sides are rounded up", 4, NativeImageSizing.sample(2049, 10, 1024));
        assertEquals(2, NativeImageSizing.sample(10, 129, 100));
        assertEquals(16, NativeImageSizing.sample(20_000, 20_000, 4096));
        // 20 000 per side is still accepted, while 20 001 on either side, zero or a negative side
        // gives 0.
        assertEquals(0, NativeImageSizing.sample(20_001, 10, 512));
        assertEquals(0, NativeImageSizing.sample(10, 20_001, 512));
        assertEquals(0, NativeImageSizing.sample(0, 10, 512));
        assertEquals(0, NativeImageSizing.sample(10, -1, 512));
    }
}
