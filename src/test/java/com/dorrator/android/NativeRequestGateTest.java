/*
 * Checks NativeRequestGate's tokens: each beginRead or beginMutation takes a larger number from
 * one shared counter, only the newest token counts as current, and a running mutation turns away
 * new reads and mutations, shown by a returned 0, until its own token finishes.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeRequestGateTest {
    @Test
    public void onlyTheLatestReadIsCurrentAndInvalidationDropsIt() {
        NativeRequestGate gate = new NativeRequestGate();
        long first = gate.beginRead();
        long second = gate.beginRead();
        // Tokens start above 0, so 0 can stand for a refused request and is never current.
        assertTrue(first > 0 && second > first);
        assertFalse(gate.current(first));
        assertFalse("a stale read cannot finish", gate.finish(first));
        assertTrue(gate.current(second));
        // Invalidation makes the pending read stale, as a newer request would.
        assertTrue(gate.invalidateReads());
        assertFalse(gate.current(second));
        assertFalse(gate.current(0L));
        long third = gate.beginRead();
        assertTrue(gate.finish(third));
        // Finishing clears the token, so a second finish of the same read is refused.
        assertFalse("finishes once", gate.finish(third));
    }

    @Test
    public void aMutationLocksOutReadsAndMutationsUntilItFinishes() {
        NativeRequestGate gate = new NativeRequestGate();
        long read = gate.beginRead();
        long mutation = gate.beginMutation();
        assertFalse("a mutation supersedes the read", gate.current(read));
        assertTrue(gate.mutationInProgress());
        // While the mutation runs, both kinds of request are refused and invalidateReads reports
        // false.
        assertEquals(0L, gate.beginRead());
        assertEquals(0L, gate.beginMutation());
        assertFalse(gate.invalidateReads());
        assertTrue(gate.current(mutation));
        // The superseded read cannot end the mutation; only the mutation's own token can.
        assertFalse(gate.finish(read));
        assertTrue(gate.mutationInProgress());
        assertTrue(gate.finish(mutation));
        assertFalse(gate.mutationInProgress());
        // Reads resume after the mutation with a token above its token.
        assertTrue(gate.beginRead() > mutation);
    }
}
