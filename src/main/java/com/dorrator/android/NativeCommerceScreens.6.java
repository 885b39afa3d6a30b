package com.dorrator.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCommerceScreens {
    private final NativeAppActivity app;

    private interface GallerySelection {
        void select(int index);
    }

    final class ProductPhotoSources {
        private final List<String> previews;
        private final Map<String, JSONObject> details = new HashMap<>();
        private final Map<ImageView, String> bindings = new WeakHashMap<>();
        private final Map<String, WeakReference<ImageView>> readyViews = new HashMap<>();
        /**
         * The cache budget is an eighth of the heap, kept between 4 MiB and 16 MiB. With a 256 MiB
         * heap, 32 MiB is capped to 16 MiB. With a 24 MiB heap, 3 MiB is raised to 4 MiB.
         */
        private final NativeGalleryMemory<Bitmap> memory = new NativeGalleryMemory<>(
                Math.max(4L << 20, Math.min(16L << 20, Runtime.getRuntime().maxMemory() / 8L)),
                10
        );
        private boolean resolved;
        private boolean closed;
        NativeAppActivity.PhotoSourcesReply callback;

        ProductPhotoSources(List<String> previews) {
            this.previews = new ArrayList<>(previews);
        }

        boolean accept(JSONObject product) {
            // The first product that carries gallery_detail counts as a change even if no entry is
            // stored, because it switches key() from the placeholder to real keys.
            boolean changed = product.has("gallery_detail") && !resolved;
            if (product.has("gallery_detail")) resolved = true;
            JSONArray gallery = array(product, "gallery");
            JSONArray detail = array(product, "gallery_detail");
            // Details pair with gallery entries by position. Gallery entries that are not among
            // this screen's previews are skipped.
            for (int i = 0; i < gallery.length(); i++) {
                String preview = gallery.optString(i);
                if (previews.contains(preview)) changed |= put(preview, detail.optJSONObject(i));
            }
            String cover = product.optString("image");
            if (previews.contains(cover)) changed |= put(cover, product.optJSONObject("image_detail"));
            return changed;
        }

        boolean resolve(JSONObject product) {
            boolean changed = accept(product);
            // Marks the sources resolved even without gallery_detail, so previews with no detail
            // then load by their own preview path.
            if (!resolved) {resolved = true; changed = true;}
            return changed;
        }

        boolean accept(Map<String, NativePhotoSourcesCache.Source> sources) {
            // Unlike the JSON form, this replaces the set: a preview missing from the map loses
            // any detail it had.
            boolean changed = !resolved;
            resolved = true;
            for (String preview : previews) {
                NativePhotoSourcesCache.Source source = sources.get(preview);
                if (source == null) changed |= details.remove(preview) != null;
                else try {
                    JSONObject detail = new JSONObject();
                    detail.put("path", source.path);
                    detail.put("sha256", source.sha256);
                    detail.put("width", source.width);
                    detail.put("height", source.height);
                    changed |= put(preview, detail);
                } catch (JSONException ignored) {}
            }
            return changed;
        }

        boolean complete() {
            // With no previews this is true.
            for (String preview : previews) if (!hasDetail(preview)) return false;
            return true;
        }

        private boolean put(String preview, JSONObject detail) {
            // Invalid details are rejected and the existing entry is kept. The hash must be
            // exactly 64 hex digits, and width and height must be at least 1.
            if (detail == null || !SitePolicy.imagePath(detail.optString("path")) ||
                    !detail.optString("sha256").matches("[a-fA-F0-9]{64}") ||
                    detail.optInt("width") < 1 || detail.optInt("height") < 1) return false;
            JSONObject old = details.put(preview, detail);
            // Only a new path or hash counts as a change. A size-only update is stored but reports
            // false, so views are not reloaded for it.
            return old == null
                    || !old.optString("path").equals(detail.optString("path"))
                    || !old.optString("sha256").equals(detail.optString("sha256"));
        }

        boolean hasDetail(String preview) {return details.containsKey(preview);}

        // Binding key: the verified detail source when known, the preview once resolved, a placeholder before that.
        private String key(String preview) {
            JSONObject detail = details.get(preview);
            return detail == null ? (resolved ? preview : "\u2014") :
                    detail.optString("path") + "#" + detail.optString("sha256").toLowerCase(Locale.ROOT);
        }

        boolean matches(ImageView view, String preview) {return key(preview).equals(bindings.get(view));}

        private Bitmap bitmap(ImageView view) {
            Bitmap bitmap = view == null || !(view.getDrawable() instanceof BitmapDrawable)
                    ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
            return bitmap == null || bitmap.isRecycled() ? null : bitmap;
        }

        /**
         * Saves the view's current bitmap under the key it is bound to. Load paths call this
         * before rebinding, so a shown image stays reusable from memory.
         */
        private void remember(ImageView view) {
            if (closed) return;
            String source = bindings.get(view);
            Bitmap bitmap = bitmap(view);
            if (source != null && bitmap != null) memory.put(source, bitmap, bitmap.getAllocationByteCount());
        }

        private Bitmap ready(String preview) {
            WeakReference<ImageView> reference = readyViews.get(preview);
            ImageView view = reference == null ? null : reference.get();
            // A live view still bound to this preview's current key is preferred, and its bitmap
            // is also copied into memory.
            Bitmap bitmap = view != null && matches(view, preview) ? bitmap(view) : null;
            if (bitmap != null) {
                remember(view);
                return bitmap;
            }
            String source = key(preview);
            bitmap = memory.get(source);
            // A recycled bitmap left in memory is evicted rather than shown.
            if (bitmap != null && bitmap.isRecycled()) {
                memory.remove(source);
                bitmap = null;
            }
            return bitmap;
        }

        void trim() {memory.clear();}

        void close() {
            closed = true;
            callback = null;
            memory.clear();
            bindings.clear();
            readyViews.clear();
        }

        void showReady(ImageView view, String preview, Bitmap bitmap) {
            if (closed) return;
            // This runs before rebinding to keep the outgoing bitmap, and again after it to store
            // the new one under its new key.
            remember(view);
            app.image(view, null);
            JSONObject detail = details.get(preview);
            view.setTag(detail == null ? preview : detail.optString("path"));
            bindings.put(view, key(preview));
            readyViews.put(preview, new WeakReference<>(view));
            view.setImageBitmap(bitmap);
            NativeImageOpacity.restore(view);
            remember(view);
        }

        void load(ImageView view, String preview, boolean full) {
            load(view, preview, full, true);
        }

        void load(ImageView view, String preview, boolean full, boolean replace) {
            load(view, preview, full, replace, false);
        }

        void load(ImageView view, String preview, boolean full, boolean replace, boolean repeat) {
            // This must come first: the branches below reset the view and would lose its bitmap.
            remember(view);
            if (closed) { app.image(view, null); return; }
            // A non-full load only unbinds and resets the view. The preview argument is not used
            // on this path.
            if (!full) { bindings.remove(view); app.image(view, null); return; }
            JSONObject detail = details.get(preview);
            // Before sources are resolved, key() would be the placeholder, so the view stays empty
            // until resolve or accept is called.
            if (detail == null && !resolved) { bindings.remove(view); app.image(view, null); return; }
            String key = key(preview);
            // Already bound to the same key: keep a drawn bitmap, else reuse a ready one, else let
            // the app resume the pending load.
            if (key.equals(bindings.get(view))) {
                if (bitmap(view) != null) return;
                Bitmap existing = ready(preview);
                if (existing != null) { showReady(view, preview, existing); return; }
                if (app.resumeImage(view, replace, repeat)) return;
            }
            Bitmap bitmap = ready(preview);
            if (bitmap != null) { showReady(view, preview, bitmap); return; }
            app.image(view, null);
            // The binding is recorded before the load starts so matches() accepts the bitmap when
            // it arrives.
            bindings.put(view, key);
            readyViews.put(preview, new WeakReference<>(view));
            if (detail == null) app.image(view, preview);
            else app.imageDetail(view, detail.optString("path"), detail.optString("sha256").toLowerCase(Locale.ROOT), 0, replace);
        }
    }

    final class FullGallery extends FrameLayout {
        private final List<String> paths;
        private final ProductPhotoSources sources;
        private final GallerySelection selection;
        private final FrameLayout stage;
        final ImageView photo, preview;
        private final LinearLayout top;
        private final TextView count;
        final Button close;
        private int index;
        private int targetIndex;
        private int animation;
        private int direction = 1;
        private int previewIndex = -1;
        private boolean animating;
        private AnimatorSet movement;
        private float downX;
        private float downY;
        private float offset;
        private boolean dragging;
        private boolean multi;
        private final int slop;

        FullGallery(List<String> source, int requested, Map<String, Bitmap> ready, ProductPhotoSources productSources, GallerySelection select) {
            super(app);
            paths = new ArrayList<>(source);
            sources = productSources;
            selection = select;
            setBackgroundColor(app.getColor(R.color.input)); setClipChildren(true); setClipToPadding(true);
            setFocusableInTouchMode(true); setClickable(true);
            slop = ViewConfiguration.get(app).getScaledTouchSlop();
            LinearLayout content = col(); addView(content, new FrameLayout.LayoutParams(-1, -1));
            stage = new FrameLayout(app); stage.setPadding(dp(12), dp(12), dp(12), dp(12));
            stage.setClipToPadding(true); stage.setClipChildren(true);
            photo = new NativeProductGallery.PhotoView(app, false);
            photo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            stage.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            preview = new NativeProductGallery.PhotoView(app, false) {
                @Override public void setImageBitmap(Bitmap value) {
                    super.setImageBitmap(value);
                    // A neighbour bitmap that arrives for the current page fills the main photo if it is still empty.
                    if (value != null && !value.isRecycled() && isAttachedToWindow() && FullGallery.this.isAttachedToWindow() &&
                            sources.matches(this, paths.get(index)) && sources.matches(photo, paths.get(index)) &&
                            !(photo.getDrawable() instanceof BitmapDrawable)) {
                        photo.setImageBitmap(value);
                        NativeImageOpacity.restore(photo);
                    }
                }
            };
            preview.setVisibility(GONE); stage.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            top = new LinearLayout(app); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10), dp(5), dp(10), dp(5));
            count = NativeUi.text(app, "", 13, true); top.addView(count, new LinearLayout.LayoutParams(-2, dp(40)));
            count.setGravity(Gravity.CENTER); count.setPadding(dp(12), 0, dp(12), 0);
            count.setBackground(NativeUi.rounded(app, R.color.surface, 12));
            View spacer = new View(app); top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            close = NativeUi.button(app, "\u00d7", false, v -> {}); close.setContentDescription("Fermer la galerie");
            top.addView(close, new LinearLayout.LayoutParams(dp(52), dp(48))); content.addView(top, new LinearLayout.LayoutParams(-1, -2));
            content.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
            setOnApplyWindowInsetsListener((v, insets) -> {
                int left, top, right, bottom;
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    left = value.left; top = value.top; right = value.right; bottom = value.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
                }
                setPadding(left, top, right, bottom); return insets;
            });
            // The paths must not be empty: the clamp yields 0 and paths.get(0) would throw.
            int first = Math.max(0, Math.min(requested, paths.size() - 1));
            Bitmap initial = ready.get(paths.get(first));
            if (initial != null && !initial.isRecycled()) productSources.showReady(photo, paths.get(first), initial);
            // At most one other ready bitmap is placed, in the preview view, as a head start for a
            // neighbour.
            for (Map.Entry<String, Bitmap> image : ready.entrySet())
                if (!image.getKey().equals(paths.get(first)) && paths.contains(image.getKey()) &&
                        image.getValue() != null && !image.getValue().isRecycled()) {
                    productSources.showReady(preview, image.getKey(), image.getValue());
                    break;
                }
            display(first);
        }

        private void display(int next) {
            String path = paths.get(next);
            // The ready bitmap is read before the state below resets the views.
            Bitmap ready = sources.matches(photo, path) && photo.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) photo.getDrawable()).getBitmap()
                    : sources.matches(preview, path) && preview.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : null;
            // The last move direction decides which neighbour warmNeighbour preloads.
            if (next != index) direction = next > index ? 1 : -1;
            // Raising the animation counter makes any pending animator end callback ignore itself.
            animation++; cancelMovement(); photo.animate().cancel(); preview.animate().cancel();
            animating = false; index = next; targetIndex = next; offset = 0; dragging = false;
            previewIndex = -1; photo.setTranslationX(0); preview.setTranslationX(0);
            preview.setVisibility(GONE);
            if (ready != null) sources.showReady(photo, path, ready);
            else sources.load(photo, path, true, true, true);
            count.setText(index + 1 + " / " + paths.size());
            setContentDescription("Photo " + (index + 1) + " sur " + paths.size() +
                    ". Balayez horizontalement pour changer de photo.");
            selection.select(index); warmNeighbour();
        }

        private void warmNeighbour() {
            if (paths.size() < 2) return;
            int neighbour = index + direction;
            // At either end of the list, the neighbour on the other side is warmed instead.
            if (neighbour < 0 || neighbour >= paths.size()) neighbour = index - direction;
            previewIndex = neighbour;
            // replace is false: a background warm-up should not displace an image already loading
            // there.
            sources.load(preview, paths.get(neighbour), true, false);
        }

        void refreshDetail() {refreshDetail(false);}

        void refreshDetail(boolean repeat) {
            // During a slide the main photo is moving out, so only the preview is refreshed.
            if (!animating) sources.load(photo, paths.get(index), true, true, repeat);
            if (previewIndex >= 0)
                sources.load(preview, paths.get(previewIndex), true, dragging || animating, repeat);
        }

        void go(int diff) {
            // A press during a slide first lands on the slide's target. Repeated presses then step
            // from there.
            int base = animating ? targetIndex : index;
            if (animating) display(base);
            int target = Math.max(0, Math.min(paths.size() - 1, base + diff));
            if (target == base) return;
            showPreview(target);
            settle(target, 0);
        }

        /**
         * Before layout the width is 0. The floor of 1 keeps offsets and thresholds nonzero.
         */
        private int pageWidth() {return Math.max(1, photo.getWidth());}

        private void showPreview(int target) {
            previewIndex = target;
            sources.load(preview, paths.get(target), true, true);
            preview.setVisibility(VISIBLE);
            preview.setTranslationX(target > index ? pageWidth() : -pageWidth());
        }

        private long duration() {return NativeUi.animationsEnabled(app) ? 280 : 0;}

        private void settle(int target, float start) {
            int current = ++animation;
            cancelMovement(); targetIndex = target; animating = true;
            int diff = target > index ? 1 : -1;
            long dur = duration();
            // With animations off, the page switches at once with no animator.
            if (dur == 0) { display(target); return; }
            // When target equals index (a snap back), the preview slides back off on its own side
            // while the photo returns to 0.
            float leaving = 0, entering = previewIndex > index ? pageWidth() : -pageWidth();
            if (target != index) {
                showPreview(target);
                photo.setTranslationX(start); preview.setTranslationX(start + diff * pageWidth());
                leaving = -diff * pageWidth(); entering = 0;
            }
            AnimatorSet running = new AnimatorSet();
            movement = running;
            running.playTogether(ObjectAnimator.ofFloat(photo, View.TRANSLATION_X, photo.getTranslationX(), leaving),
                    ObjectAnimator.ofFloat(preview, View.TRANSLATION_X, preview.getTranslationX(), entering));
            running.setDuration(dur); running.setInterpolator(new DecelerateInterpolator());
            running.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator ignored) {
                    // Ignores end callbacks from cancelled or superseded slides. cancel() also
                    // fires onAnimationEnd.
                    if (movement != running || current != animation) return;
                    movement = null;
                    if (target == index) { preview.setVisibility(GONE); animating = false; refreshDetail(true); }
                    else display(target);
                }
            });
            running.start();
        }

        private void cancelMovement() {
            // The field is cleared before cancel() so the callback it triggers sees a different
            // movement and does nothing.
            AnimatorSet value = movement; movement = null;
            if (value != null) value.cancel();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touching during a slide finishes it on its target before the new gesture
                    // starts.
                    if (animating) display(targetIndex);
                    downX = event.getX(); downY = event.getY(); offset = 0;
                    dragging = false; multi = false; return true;
                case MotionEvent.ACTION_MOVE: {
                    if (multi) return true;
                    float x = event.getX(), y = event.getY(), dx = x - downX, dy = y - downY;
                    // A drag starts only past the touch slop and when the movement is more
                    // horizontal than vertical.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) dragging = true;
                    if (dragging) {
                        int target = index + (dx < 0 ? 1 : -1);
                        offset = Math.max(-pageWidth(), Math.min(pageWidth(), dx));
                        if (target >= 0 && target < paths.size()) {
                            showPreview(target); photo.setTranslationX(offset);
                            preview.setTranslationX(offset + (target > index ? pageWidth() : -pageWidth()));
                        } else { photo.setTranslationX(offset * .2f); preview.setVisibility(GONE); }
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger abandons the swipe until all fingers lift.
                    multi = true; photo.setTranslationX(0); preview.setVisibility(GONE); return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && !multi) {
                        int target = index + (offset < 0 ? 1 : -1);
                        // The commit distance is the smaller of 48dp and 18% of the page. For
                        // example, a 1000 px page at density 3 gives min(144, 180) = 144 px. A
                        // cancel always snaps back.
                        boolean commit = event.getActionMasked() != MotionEvent.ACTION_CANCEL &&
                                Math.abs(offset) > Math.min(dp(48), pageWidth() * .18f) &&
                                target >= 0 && target < paths.size();
                        settle(commit ? target : index, photo.getTranslationX());
                    } else {
                        photo.setTranslationX(0); preview.setVisibility(GONE);
                        // A release within the slop on both axes counts as a tap.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && !multi &&
                                Math.abs(event.getX() - downX) <= slop &&
                                Math.abs(event.getY() - downY) <= slop) performClick();
                    }
                    dragging = false; multi = false; return true;
                default: return true;
            }
        }

        /**
         * Always reports the click as handled, whether or not a listener ran.
         */
        @Override public boolean performClick() { super.performClick(); return true; }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info); info.setScrollable(paths.size() > 1);
            if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            if (index + 1 < paths.size()) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }

        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && index > 0) { go(-1); return true; }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && index + 1 < paths.size()) { go(1); return true; }
            return super.performAccessibilityAction(action, args);
        }

        void release() {
            animation++; cancelMovement();
            // A non-full load unbinds each view and resets it, keeping its bitmap in memory. The
            // path passed here does not matter.
            sources.load(photo, paths.get(index), false);
            sources.load(preview, paths.get(index), false);
        }
        @Override protected void onDetachedFromWindow() {
            // Bumping the counter stops end callbacks from touching views after detach.
            animation++; cancelMovement(); photo.animate().cancel(); preview.animate().cancel();
            super.onDetachedFromWindow();
        }
    }

}
