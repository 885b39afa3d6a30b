/*
 * Checks NativeTabStore, which keeps one page for each of the five tab routes, gives it back once
 * on take, and tracks which tabs need a refresh. Pages for other routes and null pages are not
 * stored, and a change of scope drops every page and mark.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeTabStoreTest {
    @Test
    public void onlyTheFiveTabsAreKeptAndTakingHandsThePageBack() {
        NativeTabStore<String> tabs = new NativeTabStore<>();
        for (String route : new String[]{"home", "shop", "cart", "partner", "account"}) tabs.keep(route, route + " page");
        tabs.keep("orders", "orders page");
        tabs.keep("guestcart", "guest page");
        // A null page leaves the earlier home page in place, as retained() still holds "home page"
        // below.
        tabs.keep("home", null);
        assertEquals(5, tabs.size());
        assertFalse(NativeTabStore.isTab("orders") || NativeTabStore.isTab(null));
        assertEquals("shop page", tabs.take("shop"));
        assertNull("taken pages are no longer kept", tabs.take("shop"));
        assertNull(tabs.take("orders"));
        tabs.discard("cart");
        // Three remain: home, partner and account, after shop was taken and cart discarded.
        assertEquals(3, tabs.retained().size());
        assertTrue(tabs.retained().contains("home page"));
    }

    @Test
    public void refreshMarksCoverEveryTabAndAScopeChangeDropsEverything() {
        NativeTabStore<String> tabs = new NativeTabStore<>();
        // The first scope call counts as a change even for 0; repeating the same scope does not.
        assertTrue(tabs.scope(0));
        assertFalse(tabs.scope(0));
        tabs.keep("cart", "cart page");
        // The no-argument form marks every tab, including partner, which holds no page.
        tabs.changed();
        assertTrue(tabs.needsRefresh("partner") && tabs.needsRefresh("cart"));
        tabs.refreshed("cart");
        assertFalse(tabs.needsRefresh("cart"));
        // Routes that are not tabs are never marked.
        tabs.changed("orders");
        assertFalse(tabs.needsRefresh("orders"));
        tabs.changed("cart");
        tabs.discard("cart");
        assertFalse("discarding drops the mark too", tabs.needsRefresh("cart"));
        tabs.keep("home", "home page");
        assertTrue("signing in changes the scope", tabs.scope(7));
        assertEquals(0, tabs.size());
        assertFalse(tabs.needsRefresh("partner"));
    }
}
