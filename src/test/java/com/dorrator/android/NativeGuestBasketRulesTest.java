/*
 * Tests NativeGuestBasketRules: caps on quantities, lines and snapshots, the format of the import
 * token, and prices handled as exact decimals.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeGuestBasketRulesTest {
    @Test
    public void quantitiesAndLinesStayWithinTheirCaps() {
        assertTrue(NativeGuestBasketRules.quantity(1) && NativeGuestBasketRules.quantity(999_999));
        assertFalse(NativeGuestBasketRules.quantity(0) || NativeGuestBasketRules.quantity(1_000_000));
        // 999,000 + 999 = 999,999 is allowed. Sums past the cap, an overflow of Integer.MAX_VALUE,
        // and negative or zero inputs all return -1.
        assertEquals(999_999, NativeGuestBasketRules.combinedQuantity(999_000, 999));
        int[][] refused = {{999_000, 1000}, {Integer.MAX_VALUE, 1}, {-1, 2}, {3, 0}};
        for (int[] pair : refused) assertEquals(-1, NativeGuestBasketRules.combinedQuantity(pair[0], pair[1]));
        // The basket allows 99 lines plus one more. At 100 lines, only a product already present
        // may change.
        assertTrue(NativeGuestBasketRules.lineAllowed(99, false));
        assertTrue("a product already in a full basket may still change", NativeGuestBasketRules.lineAllowed(100, true));
        assertFalse(NativeGuestBasketRules.lineAllowed(100, false) || NativeGuestBasketRules.lineAllowed(101, true));
    }

    @Test
    public void snapshotLimitCountsUtf8BytesAndImportTokenIsLowercaseHex() {
        // The snapshot limit is 153,600 UTF-8 bytes. 76,801 é take 153,602 bytes.
        assertTrue(NativeGuestBasketRules.snapshotAllowed("a".repeat(153_600)));
        assertFalse(NativeGuestBasketRules.snapshotAllowed("a".repeat(153_601)));
        assertFalse("é takes two bytes", NativeGuestBasketRules.snapshotAllowed("é".repeat(76_801)));
        assertTrue(NativeGuestBasketRules.importToken("0123456789abcdef".repeat(4)));
        assertFalse(NativeGuestBasketRules.importToken("0123456789ABCDEF".repeat(4)) || NativeGuestBasketRules.importToken("0".repeat(65)));
    }

    @Test
    public void pricesAreExactDecimalsAndAnyBadLineVoidsTheSubtotal() {
        assertEquals("7.00", NativeGuestBasketRules.price("7"));
        assertEquals("0.50", NativeGuestBasketRules.price("0.5"));
        // A price needs a leading digit, a dot as separator and at most two decimals, with no
        // sign, exponent or space. 10^12 is refused.
        for (String invalid : new String[]{null, "-1", "1.005", "1,50", "1e3", ".5", "1000000000000", " 1"}) {
            assertNull(invalid, NativeGuestBasketRules.price(invalid));
        }
        // 2.50 × 3 + 1 × 2 = 7.50 + 2 = 9.50.
        assertEquals("9.50", NativeGuestBasketRules.subtotal(new String[]{"2.50", "1"}, new int[]{3, 2}));
        // 999,999,999,999.99 × 999,999 + 0.01 is exact, beyond the range of a long counted in
        // cents.
        assertEquals("999998999999990000.02", NativeGuestBasketRules.subtotal(new String[]{"999999999999.99", "0.01"}, new int[]{999_999, 1}));
        // The subtotal becomes null for a null price, a zero quantity, arrays of unequal length,
        // or 101 lines.
        assertNull(NativeGuestBasketRules.subtotal(new String[]{"2.50", null}, new int[]{1, 1}));
        assertNull(NativeGuestBasketRules.subtotal(new String[]{"2.50"}, new int[]{0}));
        assertNull(NativeGuestBasketRules.subtotal(new String[]{"2.50"}, new int[]{1, 1}));
        assertNull(NativeGuestBasketRules.subtotal(new String[101], new int[101]));
    }
}
