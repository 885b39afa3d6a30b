/*
 * Tests NativeCataloguePager. It hands out one page request at a time and counts each reply once.
 * It stops paging on a reached total, a wrong page, an oversized total, a failure, a pause or
 * exhaustion, until reset.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeCataloguePagerTest {
    @Test
    public void pagesLoadOneAtATimeUntilTheServerTotal() {
        NativeCataloguePager pager = new NativeCataloguePager();
        NativeCataloguePager.Request first = pager.begin();
        assertEquals(1, first.page);
        assertNull("one request at a time", pager.begin());
        // accept takes the request, the page answered and the server total. Page 2 with a total of
        // 0 ends paging.
        assertTrue(pager.accept(first, 1, 3));
        assertFalse("a reply counts once", pager.accept(first, 1, 3));
        NativeCataloguePager.Request second = pager.begin();
        assertEquals(2, second.page);
        assertTrue(pager.accept(second, 2, 0));
        assertNull("a total below what is loaded ends paging", pager.begin());
        // include returns false for an id it has already shown, and also for 0.
        assertTrue(pager.include(7));
        assertFalse("a product is shown once", pager.include(7) || pager.include(0));
        pager.reset();
        assertTrue(pager.empty() && pager.include(7));
    }

    @Test
    public void staleOrInconsistentRepliesAndFailuresStopOrAreIgnored() {
        NativeCataloguePager pager = new NativeCataloguePager();
        NativeCataloguePager.Request stale = pager.begin();
        // cancelPending reports that a request was outstanding. That request's late reply and late
        // failure are then both ignored.
        assertTrue(pager.cancelPending());
        NativeCataloguePager.Request fresh = pager.begin();
        assertFalse("cancelled reply ignored", pager.accept(stale, 1, 5));
        pager.fail(stale);
        assertNull("a stale failure leaves the pending request", pager.begin());
        // Answering the page 1 request with page 2 stops paging.
        assertFalse("wrong page stops paging", pager.accept(fresh, 2, 5));
        assertNull(pager.begin());
        pager.reset();
        // A total of 10,001 is refused and stops paging, while 10,000 is accepted.
        assertFalse(pager.accept(pager.begin(), 1, 10_001));
        assertNull(pager.begin());
        pager.reset();
        pager.fail(pager.begin());
        assertNull(pager.begin());
        pager.reset();
        pager.begin();
        // pause and exhausted both block begin until reset.
        pager.pause();
        assertNull(pager.begin());
        pager.reset();
        assertTrue(pager.accept(pager.begin(), 1, 10_000));
        pager.exhausted();
        assertNull(pager.begin());
        pager.reset();
        assertNotNull(pager.begin());
    }
}
