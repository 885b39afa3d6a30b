/*
 * Keeps an in-memory, time-limited record of the photo sources resolved for a product's preview
 * list and cover hash. Every get and put passes a clock value, and advance uses it to expire
 * entries after 30 minutes and to empty the map when the clock is negative or runs backwards. Only
 * one entry per product is kept. Once 24 products are held, put evicts the least recently read or
 * written one, using the map's access order.
 */
package com.dorrator.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class NativePhotoSourcesCache {
    static final long TTL_MILLIS = 1800000L;
    static final int MAX_PRODUCTS = 24;
    static final int MAX_PHOTOS = 32;

    /**
     * Access-ordered, so each get or put moves its key to the end. The iterator's first key is
     * always the least recently used one, and put evicts it.
     */
    private final LinkedHashMap<Key, Entry> products =
            new LinkedHashMap<>(MAX_PRODUCTS + 1, 0.75f, true);
    /**
     * Last clock value seen by advance; -1 means none has been seen yet.
     */
    private long lastNow = -1;

    synchronized Map<String, Source> get(
            int product, List<String> previews, String coverSha, long now) {
        if (!advance(now)) return null;
        Key key = key(product, previews, coverSha);
        if (key == null) return null;
        Entry entry = products.get(key);
        // A copy is returned, so a later put cannot change a map already handed out.
        return entry == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(entry.sources));
    }

    synchronized void put(
            int product,
            List<String> previews,
            String coverSha,
            Map<String, Source> sources,
            long now) {
        if (!advance(now)) return;
        Key key = key(product, previews, coverSha);
        // An empty sources map passes these checks and is stored, so a later get returns an empty
        // map, not null.
        if (key == null || sources == null || sources.size() > MAX_PHOTOS) return;
        // One bad item rejects the whole put, so nothing partial is ever stored.
        for (Map.Entry<String, Source> item : sources.entrySet()) {
            Source source = item.getValue();
            if (!imagePath(item.getKey())
                    || !key.previews.contains(item.getKey())
                    || source == null
                    || Source.create(source.path, source.sha256,
                            source.width, source.height) == null) {
                return;
            }
        }
        // Entries are stored in preview order, not in the caller's map order.
        LinkedHashMap<String, Source> snapshot = new LinkedHashMap<>();
        for (String url : key.previews) {
            if (sources.containsKey(url)) snapshot.put(url, sources.get(url));
        }
        // Drops every key for this product, whatever its previews or cover hash, so each product
        // holds at most one version.
        Iterator<Key> versions = products.keySet().iterator();
        while (versions.hasNext()) {
            if (versions.next().product == product) versions.remove();
        }
        products.put(key, new Entry(snapshot, now));
        // Evicts from the head, the least recently used key, until 24 remain.
        while (products.size() > MAX_PRODUCTS) {
            Iterator<Key> oldest = products.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    synchronized void clear() {
        products.clear();
        lastNow = -1;
    }

    synchronized int size() {
        return products.size();
    }

    private boolean advance(long now) {
        if (now < 0) {
            clear();
            return false;
        }
        // A backwards clock empties the map, since newer entries would otherwise show a negative
        // age.
        if (lastNow >= 0 && now < lastNow) products.clear();
        lastNow = now;
        Iterator<Entry> values = products.values().iterator();
        while (values.hasNext()) {
            // Example: receivedAt 1000 and now 1801000 give an age of exactly 1800000, which
            // counts as expired.
            if (now - values.next().receivedAt >= TTL_MILLIS) values.remove();
        }
        return true;
    }

    private static Key key(int product, List<String> previews, String coverSha) {
        if (product <= 0 || previews == null || previews.isEmpty()
                || previews.size() > MAX_PHOTOS || !hash(coverSha)) return null;
        // Copies the previews, so later changes to the caller's list cannot alter a stored key.
        ArrayList<String> snapshot = new ArrayList<>(previews.size());
        for (String url : previews) {
            if (!imagePath(url)) return null;
            snapshot.add(url);
        }
        return new Key(product, snapshot, coverSha);
    }

    private static boolean imagePath(String value) {
        return value != null
                && value.length() <= 512
                && SitePolicy.imagePath(value);
    }

    private static boolean hash(String value) {
        // Exactly 64 hex digits of either case; case is kept, so hashes that differ only in case
        // make unequal keys.
        return value != null && value.matches("[a-fA-F0-9]{64}");
    }

    static final class Source {
        final String path;
        final String sha256;
        final int width;
        final int height;

        private Source(String path, String sha256, int width, int height) {
            this.path = path;
            this.sha256 = sha256;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns null instead of throwing when any field is out of range; width and height must
         * each be 1 to 32768.
         */
        static Source create(String path, String sha256, int width, int height) {
            return imagePath(path)
                    && hash(sha256)
                    && width >= 1 && width <= 32768
                    && height >= 1 && height <= 32768
                    ? new Source(path, sha256, width, height)
                    : null;
        }
    }

    private static final class Key {
        final int product;
        final List<String> previews;
        final String coverSha;
        Key(int product, List<String> previews, String coverSha) {
            this.product = product;
            this.previews = Collections.unmodifiableList(previews);
            this.coverSha = coverSha;
        }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return product == key.product
                    && coverSha.equals(key.coverSha)
                    && previews.equals(key.previews);
        }
        @Override public int hashCode() {
            return Objects.hash(product, previews, coverSha);
        }
    }

    private static final class Entry {
        final Map<String, Source> sources;
        final long receivedAt;
        Entry(Map<String, Source> sources, long receivedAt) {
            this.sources = Collections.unmodifiableMap(sources);
            this.receivedAt = receivedAt;
        }
    }
}
