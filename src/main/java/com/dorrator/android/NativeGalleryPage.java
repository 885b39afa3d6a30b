/*
 * Chooses the gallery page after a horizontal drag ends, moving at most one page from the clamped
 * current page.
 */
package com.dorrator.android;

final class NativeGalleryPage {
	private NativeGalleryPage() { }

	static int settle(int current,
		int pageCount,
		float horizontalTravel,
		int horizontalVelocity,
		int viewportWidth,
		int touchSlop,
		int minimumFling,
		boolean cancelled) {
		if (pageCount <= 0) return 0;
		int page = Math.max(0, Math.min(pageCount - 1, current));
		if (cancelled || viewportWidth <= 0) return page;
		int direction = 0;
		// A fling counts when travel passes touch slop and speed reaches minimumFling; positive
		// velocity or travel means the next page.
		if (Math.abs(horizontalTravel) > Math.max(0, touchSlop)
			&& Math.abs((long) horizontalVelocity) >= Math.max(1, minimumFling)) {
			direction = horizontalVelocity > 0 ? 1 : -1;
		} else if (Math.abs(horizontalTravel)
			>= Math.max(touchSlop, viewportWidth * 0.18f)) {
			direction = horizontalTravel > 0 ? 1 : -1;
		}
		return Math.max(0, Math.min(pageCount - 1, page + direction));
	}
}
