/*
 * Caches built pages for the five root tab routes together with a per-route refresh flag, tied to
 * one integer account scope. scope clears pages and flags whenever the value differs from the
 * stored one, which starts at -1. take removes the page it returns, so a cached page is handed out
 * at most once until kept again.
 */
package com.dorrator.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps already built root tabs and their refresh state within one account
 * scope; changing the scope clears everything.
 */
final class NativeTabStore<T> {
    private final Map<String, T> pages = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();
    private int accountScope = -1;

    static boolean isTab(String route) {
        return "home".equals(route) || "shop".equals(route)
                || "cart".equals(route) || "partner".equals(route)
                || "account".equals(route);
    }

    boolean scope(int value) {
        if (accountScope == value) return false;
        clear();
        accountScope = value;
        return true;
    }

    /**
     * Non-tab routes and null pages are ignored.
     */
    void keep(String route, T page) {
        if (isTab(route) && page != null) pages.put(route, page);
    }

    T take(String route) {
        return pages.remove(route);
    }

    void discard(String route) {
        pages.remove(route);
        dirty.remove(route);
    }

    /**
     * Marks every tab route for refresh, including ones with no cached page.
     */
    void changed() {
        for (String route : new String[]{"home", "shop", "cart", "partner", "account"}) {
            dirty.add(route);
        }
    }

    void changed(String route) {
        if (isTab(route)) dirty.add(route);
    }

    boolean needsRefresh(String route) {
        return dirty.contains(route);
    }

    void refreshed(String route) {
        dirty.remove(route);
    }

    void clear() {
        pages.clear();
        dirty.clear();
    }

    List<T> retained() {
        return new ArrayList<>(pages.values());
    }

    int size() {
        return pages.size();
    }
}
