/*
 * Tests NativeDeviceFlow. Tickets tie an asynchronous device step to a store epoch and an account,
 * and the flow holds at most one deferred read.
 */
package com.dorrator.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeDeviceFlowTest {
    @Test
    public void aTicketIsCurrentUntilTheNextBeginOrCancelAndForItsEpochAndAccount() {
        NativeDeviceFlow flow = new NativeDeviceFlow();
        NativeDeviceFlow.Ticket first = flow.begin(3, 7);
        assertTrue(flow.current(first, 3, 7));
        assertFalse("store cleared since", flow.current(first, 4, 7));
        assertFalse("account changed since", flow.current(first, 3, 8));
        NativeDeviceFlow.Ticket second = flow.begin(3, 7);
        assertFalse(flow.current(first, 3, 7));
        assertTrue(flow.current(second, 3, 7));
        flow.cancel();
        assertFalse(flow.current(second, 3, 7));
    }

    @Test
    public void onlyTheLatestDeferredReadRunsAndOnlyOnce() {
        NativeDeviceFlow flow = new NativeDeviceFlow();
        Runnable older = () -> { }, latest = () -> { };
        // Deferring request 2 replaces read 1. Taking it with the older id 1 returns null and also
        // drops read 2.
        flow.deferRead(1, older);
        flow.deferRead(2, latest);
        assertNull("an older request id gets nothing", flow.takeRead(1));
        assertNull("and the stale take drops the read", flow.takeRead(2));
        flow.deferRead(3, latest);
        assertSame(latest, flow.takeRead(3));
        // A read can be taken only once, and discardRead and cancel both drop it.
        assertNull(flow.takeRead(3));
        flow.deferRead(4, latest);
        flow.discardRead();
        assertNull(flow.takeRead(4));
        flow.deferRead(5, latest);
        flow.cancel();
        assertNull(flow.takeRead(5));
    }
}
