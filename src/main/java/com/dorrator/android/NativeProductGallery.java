/*
 * Shows one image per path as full-width pages in a horizontal scroller, tracks which page is
 * selected, and asks an ImageLoader for detail images only around that page. Page width comes from
 * onMeasure, which resizes every photo and flags a snap; onLayout then scrolls to the selected
 * page. Touch drags are held within one page either side of the page under the finger at
 * touch-down. On release, NativeGalleryPage picks the target and goTo jumps or animates there,
 * reporting it through PageChanged. Scroll changes, layout, animation ends and activation all lead
 * to loadAround, which keeps detail requests to the selected page and one neighbour and releases
 * the rest.
 */
package com.dorrator.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeProductGallery extends HorizontalScrollView {
    interface ImageClicked { void clicked(int position); }
    interface PageChanged { void changed(int position); }
    /**
     * The gallery calls load with fetchDetail true to request a page's detail image, and with
     * fetchDetail, current and force all false when a page leaves the requested set; force is only
     * ever true for the selected page.
     */
    interface ImageLoader { void load(ImageView target, String key, boolean fetchDetail, boolean current, boolean force); }

    private final List<String> paths;
    private final ImageLoader loader;
    private final LinearLayout pages;
    private final List<ImageView> photos = new ArrayList<>();
    /**
     * Indices whose detail image was requested and not since released; after loadAround it holds
     * at most the selected page and one neighbour, and setActive(false) empties it.
     */
    private final Set<Integer> detailRequested = new HashSet<>();
    private final int minimumFling;
    private final int touchSlop;
    private ImageClicked clicked;
    private PageChanged changed;
    private ObjectAnimator animation;
    private int current;
    private int pageWidth;
    /**
     * Last direction of movement, +1 or -1; neighbour uses it to choose which side to preload when
     * the scroll sits exactly on a page.
     */
    private int direction = 1;
    /**
     * Page the last goTo started from; while its animation runs, neighbour returns it so the page
     * being left keeps its detail image. -1 until the first goTo.
     */
    private int transitionOther = -1;
    /**
     * Page selected at touch-down; drag bounds and the settle target are computed relative to it.
     */
    private int gesturePage;
    private float downX;
    private float downY;
    private boolean touching;
    /**
     * True from a page-width change until the next layout; meanwhile the scroll offset still
     * reflects the old width, so index syncing and loading are skipped.
     */
    private boolean layoutSnap;
    /**
     * Set once a gesture has been settled, so a fling followed by ACTION_UP does not settle the
     * same gesture twice.
     */
    private boolean settledGesture;
    private boolean active = true;

    NativeProductGallery(Context context, List<String> paths, String title, ImageLoader loader) {
        super(context);
        this.paths = new ArrayList<>(paths);
        this.loader = loader;
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        setSmoothScrollingEnabled(false);
        setBackgroundColor(context.getColor(R.color.input));
        minimumFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its children, so its width is page count times page width once onMeasure
        // has sized each photo.
        addView(pages, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < paths.size(); i++) {
            ImageView photo = new PhotoView(context, true);
            photo.setImageDrawable(NativeUi.imagePlaceholder(context));
            NativeImageOpacity.restore(photo);
            photo.setContentDescription(title + ", photo " + (i + 1) + " sur " + paths.size() +
                    ", ouvrir en plein écran");
            photo.setFocusable(true);
            final int position = i;
            // A tap is consumed by the photo, so the gallery's onTouchEvent sees no ACTION_UP;
            // clearing touching here stops the drag bounds from applying to later scrolls.
            photo.setOnClickListener(view -> {
                touching = false;
                if (clicked != null) clicked.clicked(position);
            });
            // Width 1 is only a starting value; onMeasure replaces it with the real page width.
            pages.addView(photo, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
            photos.add(photo);
        }
    }

    /**
     * Reports the current page at once when there are pages, so a newly set listener learns the
     * starting index.
     */
    void callbacks(PageChanged changed, ImageClicked clicked) {
        this.changed = changed;
        this.clicked = clicked;
        if (changed != null && !paths.isEmpty()) changed.changed(current);
    }

    int index() { return current; }

    /** Requests detail images for the current page and its neighbour. */
    void refreshDetails() {
        if (!active) return;
        loadAround(false);
    }

    /** Like {@link #refreshDetails()}, but retries the current page's image. */
    void retryDetails() {
        if (active) loadAround(true);
    }

    /**
     * Releases detail images while inactive and requests them again when reactivated. A page change
     * still animating ends on its target page at once.
     */
    void setActive(boolean value) {
        active = value;
        if (!value) {
            // Ends any page animation and jumps to its target, since current already holds that
            // target.
            stopAnimation();
            scrollTo(current * pageWidth, 0);
            // Each requested page is released with fetchDetail false before the set is emptied, so
            // reactivation starts from nothing and requests afresh.
            for (Integer index : new ArrayList<>(detailRequested)) {
                loader.load(photos.get(index), paths.get(index), false, false, false);
            }
            detailRequested.clear();
        } else loadAround(true);
    }

    /** Returns the bitmap currently shown on a page, if any. */
    Bitmap bitmapAt(int position) {
        if (position < 0 || position >= photos.size()) return null;
        ImageView photo = photos.get(position);
        return photo.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) photo.getDrawable()).getBitmap()
                : null;
    }

    /** Returns the usable bitmaps of the detail-requested pages, keyed by path. */
    Map<String, Bitmap> readySnapshots() {
        Map<String, Bitmap> result = new HashMap<>();
        // If two pages share a path, only one of their bitmaps survives under that key.
        for (Integer index : detailRequested) {
            Bitmap bitmap = bitmapAt(index);
            if (bitmap != null && !bitmap.isRecycled()) result.put(paths.get(index), bitmap);
        }
        return result;
    }

    void goTo(int index, boolean smooth) {
        if (paths.isEmpty()) return;
        // During a drag, syncIndex may already have moved current, so the page at touch-down is
        // the real starting point.
        int source = touching ? gesturePage : current;
        touching = false;
        // Clamps into range, e.g. with 5 paths, -1 becomes 0 and 7 becomes 4.
        int target = Math.max(0, Math.min(paths.size() - 1, index));
        // Compared with current rather than source, so a change syncIndex already reported during
        // the drag is not reported twice.
        boolean selectionChanged = current != target;
        current = target;
        // Direction is left as it was when the target equals the source.
        if (target != source) direction = target > source ? 1 : -1;
        transitionOther = source;
        stopAnimation();
        // Before the first measure only current is recorded; the snap in onLayout later scrolls to
        // it.
        if (pageWidth > 0) {
            int distance = pageWidth * target;
            // Jumps when not smooth, when animations are disabled, or when already there. Example:
            // page width 1080 and target 2 give distance 2160.
            if (!smooth || !NativeUi.animationsEnabled(getContext()) || getScrollX() == distance) {
                scrollTo(distance, 0);
            } else {
                ObjectAnimator movement = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), distance);
                animation = movement;
                movement.setDuration(240);
                movement.setInterpolator(new DecelerateInterpolator());
                movement.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator finished) {
                        // stopAnimation clears the field before cancelling, and a cancelled
                        // animator still calls onAnimationEnd; the identity check turns that call
                        // into a no-op.
                        if (animation == movement) {
                            animation = null;
                            // The source page is no longer the neighbour once the move ends, so
                            // requests are recomputed without a forced retry.
                            loadAround(false);
                        }
                    }
                });
                movement.start();
            }
        }
        // While the animation runs, neighbour returns the source page, so both the page being left
        // and the target keep detail images.
        loadAround(true);
        if (selectionChanged && changed != null) changed.changed(current);
    }

    /**
     * Recomputes the page width from the given width minus horizontal padding, e.g. 1080 with 16
     * on each side gives 1048. On a change it stops any animation, since its end position used the
     * old width, and resizes every photo.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int innerWidth = Math.max(0, View.MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
        if (innerWidth != pageWidth) {
            pageWidth = innerWidth;
            layoutSnap = true;
            stopAnimation();
            for (ImageView photo : photos) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photo.getLayoutParams();
                // Kept at least 1 even when the inner width is 0.
                params.width = Math.max(1, pageWidth);
                photo.setLayoutParams(params);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Loading happens here because loadAround waits until the selected photo has been laid out at
     * the new page width; a snap passes true so the current page is retried.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        boolean snap = layoutSnap;
        if (layoutSnap) {
            layoutSnap = false;
            scrollTo(current * pageWidth, 0);
        }
        loadAround(snap);
    }

    /**
     * Stops any animation and syncs the index from wherever the scroll stopped, so gesturePage is
     * the page actually visible. Running from both touch hooks on one ACTION_DOWN just resets the
     * same state.
     */
    private void beginGesture(MotionEvent event) {
        stopAnimation();
        syncIndex();
        gesturePage = current;
        downX = event.getX();
        downY = event.getY();
        touching = true;
        settledGesture = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginGesture(event);
        // Once horizontal travel passes the touch slop and exceeds vertical travel, ancestors are
        // told not to take over the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop
                && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)
                && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginGesture(event);
        boolean handled = super.onTouchEvent(event);
        // A release without a fling settles with zero velocity; the parent's intercept block is
        // lifted in either case.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (!settledGesture && touching) settleGesture(0,
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL);
            touching = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }

    /**
     * During a drag the velocity goes into settling; otherwise it steps one page, forward for
     * positive velocity and back for anything else.
     */
    @Override
    public void fling(int velocityX) {
        if (touching) {
            settleGesture(velocityX, false);
        } else {
            goTo(current + (velocityX > 0 ? 1 : -1), true);
        }
    }

    private void settleGesture(int velocity, boolean cancelled) {
        settledGesture = true;
        // Offset from the touch-down page, e.g. gesturePage 2, page width 1000 and scrollX 2300
        // give 300.
        int displacement = getScrollX() - gesturePage * pageWidth;
        goTo(NativeGalleryPage.settle(gesturePage, paths.size(), displacement, velocity, pageWidth,
                touchSlop, minimumFling, cancelled), true);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (pageWidth <= 0) return;
        // Bounds a drag to one page either side: gesturePage 0, 4 paths, width 1000 give bounds 0
        // to 1000, so scrollX 1400 is pulled back to 1000. scrollTo triggers this method again
        // with the bounded value, so this call returns.
        if (touching && animation == null && !layoutSnap) {
            int minimum = Math.max(0, gesturePage - 1) * pageWidth;
            int maximum = Math.min(paths.size() - 1, gesturePage + 1) * pageWidth;
            int bounded = Math.max(minimum, Math.min(maximum, left));
            if (left != bounded) {
                scrollTo(bounded, 0);
                return;
            }
        }
        // Skipped during animations and pending snaps so intermediate offsets do not change the
        // selection.
        if (animation == null && !layoutSnap) syncIndex();
        loadAround(false);
    }

    /**
     * Rounds to the nearest page: with width 1000, scrollX 1499 gives page 1 and 1500 gives page
     * 2.
     */
    private void syncIndex() {
        if (pageWidth == 0 || paths.isEmpty()) return;
        int index = Math.max(0, Math.min(paths.size() - 1,
                Math.round((float) getScrollX() / pageWidth)));
        if (index != current) {
            direction = index > current ? 1 : -1;
            current = index;
            if (changed != null) changed.changed(current);
        }
    }

    /**
     * Picks the page to preload beside current, or -1. Dragging, it is the touch-down page once
     * current has left it, else the page on the side of the displacement. Animating, it is the
     * source page. Otherwise it is current plus direction, falling back to the other side at an
     * end: 3 pages, current 2, direction 1 give 1.
     */
    private int neighbour() {
        if (touching) {
            if (current != gesturePage) return gesturePage;
            int displacement = getScrollX() - gesturePage * pageWidth;
            int track = displacement == 0 ? direction : (displacement > 0 ? 1 : -1);
            int candidate = gesturePage + track;
            return candidate >= 0 && candidate < paths.size() ? candidate : -1;
        }
        if (animation != null && transitionOther != current && transitionOther >= 0
                && transitionOther < paths.size()) {
            return transitionOther;
        }
        int candidate = current + direction;
        if (candidate < 0 || candidate >= paths.size()) {
            candidate = current - direction;
        }
        return candidate >= 0 && candidate < paths.size() ? candidate : -1;
    }

    private void loadAround(boolean retryCurrent) {
        // Waits until the gallery is active, measured, visible and laid out at the current width,
        // with no snap pending.
        if (!active || pageWidth == 0 || layoutSnap || paths.isEmpty() || getHeight() == 0
                || photos.get(current).getWidth() != pageWidth) return;
        int other = neighbour();
        // Iterates a copy because pages are removed from the set inside the loop.
        for (Integer requested : new ArrayList<>(detailRequested)) {
            if (requested != current && requested != other) {
                detailRequested.remove(requested);
                loader.load(photos.get(requested), paths.get(requested), false, false, false);
            }
        }
        requestPage(current, retryCurrent);
        if (other >= 0 && other != current) requestPage(other, false);
    }

    private void requestPage(int index, boolean force) {
        detailRequested.add(index);
        loader.load(photos.get(index), paths.get(index), true, index == current, force);
    }

    /**
     * Clears the field before cancelling so the end listener sees the animator as stale.
     */
    private void stopAnimation() {
        ObjectAnimator old = animation;
        animation = null;
        if (old != null) old.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        touching = false;
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /** An ImageView that places its drawable with a matrix computed by NativePhotoFit. */
    static class PhotoView extends ImageView {
        /**
         * One matrix is reused for every fit.
         */
        private final Matrix matrix = new Matrix();
        private final boolean cover;
        /**
         * Drawable last fitted; replacing the drawable does not change the view size, so onDraw
         * refits when this differs.
         */
        private Drawable drawn;

        PhotoView(Context context, boolean cover) {
            super(context);
            this.cover = cover;
            setScaleType(ImageView.ScaleType.MATRIX);
        }

        private void fit() {
            Drawable drawable = getDrawable();
            if (drawable == null) return;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Skips views not yet sized and drawables without an intrinsic size.
            if (width <= 0 || height <= 0 || drawableWidth <= 0 || drawableHeight <= 0) return;
            Bitmap bitmap = drawable instanceof BitmapDrawable
                    ? ((BitmapDrawable) drawable).getBitmap() : null;
            // Non-bitmap drawables pass their intrinsic size as the pixel size too.
            NativePhotoFit.Frame frame = NativePhotoFit.fit(width, height, drawableWidth,
                    drawableHeight, bitmap == null ? drawableWidth : bitmap.getWidth(),
                    bitmap == null ? drawableHeight : bitmap.getHeight(), cover);
            // Translating after scaling keeps the offset in view pixels.
            matrix.setScale(frame.scale, frame.scale);
            matrix.postTranslate(frame.left, frame.top);
            setImageMatrix(matrix);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            fit();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (drawn != getDrawable()) {
                drawn = getDrawable();
                fit();
            }
            super.onDraw(canvas);
        }
    }
}
