/*
 * Size- and count-bounded LRU cache. The access-ordered LinkedHashMap moves each accessed entry to
 * the end, and put evicts from the front until both the byte budget and the entry limit hold. used
 * tracks the sum of the stored byte sizes.
 */
package com.dorrator.android;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeGalleryMemory<T> {
	private final LinkedHashMap<String, Entry<T>> values =
		new LinkedHashMap<>(16, .75f, true);
	private final long limit;
	private final int entryLimit;
	private long used;

	NativeGalleryMemory(long limitBytes, int maxEntries) {
		limit = Math.max(0, limitBytes);
		entryLimit = Math.max(0, maxEntries);
	}

	T get(String key) {
		Entry<T> entry = values.get(key);
		return entry == null ? null : entry.value;
	}

	void put(String key, T value, long bytes) {
		// Null or empty keys, null values and non-positive sizes are ignored.
		if (key == null || key.isEmpty() || value == null || bytes <= 0) return;
		Entry<T> previous = values.get(key);
		// Re-putting the same object with the same size does nothing more; the get above has
		// already moved the entry to the most-recent end.
		if (previous != null
			&& previous.value == value
			&& previous.bytes == bytes) return;
		remove(key);
		// An item larger than the whole budget is not cached, and its old entry has already been
		// removed.
		if (bytes > limit || entryLimit == 0) return;
		values.put(key, new Entry<>(value, bytes));
		used += bytes;
		Iterator<Map.Entry<String, Entry<T>>> iterator =
			values.entrySet().iterator();
		// Eviction starts at the least recently used entry; e.g. with limit 100 holding 60 then
		// 30, adding 50 evicts the 60 and leaves 80.
		while ((used > limit || values.size() > entryLimit)
			&& iterator.hasNext()) {
			used -= iterator.next().getValue().bytes;
			iterator.remove();
		}
	}

	void remove(String key) {
		Entry<T> previous = values.remove(key);
		if (previous != null) used -= previous.bytes;
	}

	void clear() {
		values.clear();
		used = 0;
	}

	long bytes() {
		return used;
	}

	int size() {
		return values.size();
	}

	private static final class Entry<T> {
		final T value;
		final long bytes;

		Entry(T value, long bytes) {
			this.value = value;
			this.bytes = bytes;
		}
	}
}
