/*
 * Tracks page-by-page catalogue loading. begin hands out at most one in-flight Request for the
 * next page, and accept or fail acts on it only while it is still the pending one. include filters
 * out product IDs already shown. reset, pause and cancelPending drop the pending request, so a
 * late response is rejected by identity.
 */
package com.dorrator.android;

import java.util.HashSet;
import java.util.Set;

final class NativeCataloguePager {
	private final Set<Integer> shown = new HashSet<>();

	private int loaded;
	private int pages = 1;
	private boolean stopped;
	private Request pending;

	void reset() {
		loaded = 0;
		pages = 1;
		stopped = false;
		pending = null;
		shown.clear();
	}

	void pause() {
		stopped = true;
		pending = null;
	}

	boolean cancelPending() {
		boolean hadPending = pending != null;
		pending = null;
		return hadPending;
	}

	Request begin() {
		// Returns null while stopped, while a request is outstanding, or once loaded reaches the
		// known page count; pages starts at 1, so the first call asks for page 1.
		if (stopped || pending != null || loaded >= pages) return null;
		pending = new Request(loaded + 1);
		return pending;
	}

	boolean accept(Request request, int page, int totalPages) {
		if (request == null || request != pending) return false;
		pending = null;
		// A page number mismatch, or a total outside 0..10000, stops paging for good until reset.
		if (page != request.page || totalPages < 0 || totalPages > 10_000) {
			stopped = true;
			return false;
		}
		loaded = request.page;
		// Max keeps pages from falling below the pages already loaded; e.g. totalPages 0 after
		// page 1 leaves pages at 1, so begin then returns null.
		pages = Math.max(loaded, totalPages);
		return true;
	}

	boolean include(int productId) {
		// Non-positive IDs are rejected, and Set.add returns false for a duplicate.
		return productId > 0 && shown.add(productId);
	}

	boolean empty() {
		return shown.isEmpty();
	}

	void exhausted() {
		stopped = true;
	}

	void fail(Request request) {
		if (request == null || request != pending) return;
		pending = null;
		stopped = true;
	}

	static final class Request {
		final int page;

		private Request(int page) {
			this.page = page;
		}
	}
}
