package com.dorrator.android;

/**
 * Hands out tickets for reads and mutations. Only the latest ticket is current.
 * While a mutation is in progress, new reads and mutations are refused until it
 * finishes.
 */
final class NativeRequestGate {
    /**
     * Tickets start at 1, so 0 never names a live request.
     */
    private long sequence;
    private long activeTicket;
    private boolean mutation;

    /**
     * Returns 0 during a mutation. A new read supersedes any earlier read ticket.
     */
    synchronized long beginRead() {
        if (mutation) return 0L;
        activeTicket = nextTicket();
        return activeTicket;
    }

    synchronized long beginMutation() {
        if (mutation) return 0L;
        activeTicket = nextTicket();
        mutation = true;
        return activeTicket;
    }

    synchronized boolean current(long ticket) {
        // Zero marks a refused or invalidated ticket.
        return ticket != 0L && ticket == activeTicket;
    }

    /**
     * Only the current ticket finishes, which also ends a mutation. Stale tickets return false.
     */
    synchronized boolean finish(long ticket) {
        if (!current(ticket)) return false;
        activeTicket = 0L;
        mutation = false;
        return true;
    }

    /**
     * Refused during a mutation so the mutation's ticket stays current.
     */
    synchronized boolean invalidateReads() {
        if (mutation) return false;
        // Clear the read ticket so pending read callbacks are no longer current.
        activeTicket = 0L;
        return true;
    }

    synchronized boolean mutationInProgress() {
        return mutation;
    }

    /**
     * Fails on exhaustion instead of wrapping, so an old ticket can never become
     * current again after {@link Long#MAX_VALUE}.
     */
    private long nextTicket() {
        if (sequence == Long.MAX_VALUE) {
            throw new IllegalStateException("Request ticket limit reached");
        }
        return ++sequence;
    }
}
