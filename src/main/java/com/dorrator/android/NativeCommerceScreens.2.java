package com.dorrator.android;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {
    private final NativeAppActivity app;
    private String query = "";
    private String category = "";
    private String sort = "recent";
    private int page = 1;
    private final List<String> knownCategories = new ArrayList<>();
    private void loadShop(String productId) {
        if (app.operationInProgress()) return;
        rememberShop();
        LinearLayout content = app.screen("Notre boutique");
        LinearLayout searchBar = col();
        searchBar.setBackground(NativeUi.rounded(app, R.color.input, 14));
        searchBar.setPadding(dp(4), dp(3), dp(4), dp(3));
        content.addView(searchBar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout searchRow = new LinearLayout(app); searchRow.setGravity(16); searchBar.addView(searchRow);
        EditText search = NativeUi.searchField(app, "Rechercher un produit", query);
        search.setBackground(null); search.setMinWidth(0); search.setTextSize(14); search.setPadding(dp(10), dp(10), dp(6), dp(10));
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Holder lets submit and the filter pickers call the loader, which is only built further
        // down; the null checks cover taps before reload[0] is assigned.
        Runnable[] reload = new Runnable[1];
        Runnable submit = () -> {
            if (app.operationInProgress()) return;
            query = search.getText().toString().trim();
            page = 1;
            if (reload[0] != null) reload[0].run();
        };
        searchRow.addView(NativeUi.iconButton(app, R.drawable.nav_search, "Lancer la recherche", v -> submit.run()));
        searchBar.addView(NativeUi.divider(app));
        LinearLayout filters = new LinearLayout(app); filters.setGravity(16); searchBar.addView(filters);
        TextView active = NativeUi.secondary(app, "", 12);
        active.setPadding(0, dp(10), 0, dp(4));
        content.addView(active);
        final Button[] controls = new Button[2];
        Runnable labels = () -> {
            controls[0].setText((category.isEmpty() ? "Catégories" : category) + "  ▾");
            controls[0].setContentDescription("Catégorie : " + (category.isEmpty() ? "Toutes les catégories" : category) + ", modifier");
            controls[1].setText(sortLabel() + "  ▾");
            controls[1].setContentDescription("Trier : " + sortLabel() + ", modifier");
            active.setText((category.isEmpty() ? "Toutes les catégories" : category) + " · " + sortLabel());
        };
        controls[0] = compactControl("Catégories", () -> {
            List<String> values = new ArrayList<>(); values.add("Toutes les catégories"); values.addAll(knownCategories);
            // Keeps the current category selectable even if the latest page no longer lists it.
            if (!category.isEmpty() && !values.contains(category)) values.add(category);
            // Index 0 is "all categories", stored as an empty string; an unknown current value
            // preselects index 0.
            choose("Catégorie", values, Math.max(0, values.indexOf(category)), index -> { category = index == 0 ? "" : values.get(index); page = 1; rememberShop(); labels.run(); if (reload[0] != null) reload[0].run(); });
        });
        controls[1] = compactControl("Trier", () -> {
            List<String> values = Arrays.asList("Plus récents", "Prix croissant", "Prix décroissant");
            // Choice order must match the sort keys array below; any other sort value preselects
            // "Plus récents".
            choose("Trier les produits", values, "prix_asc".equals(sort) ? 1 : "prix_desc".equals(sort) ? 2 : 0, index -> {
                sort = new String[]{"recent", "prix_asc", "prix_desc"}[index]; page = 1; rememberShop(); labels.run(); if (reload[0] != null) reload[0].run();
            });
        });
        filters.addView(controls[0], new LinearLayout.LayoutParams(0, dp(48), 1));
        View separator = new View(app); separator.setBackgroundColor(app.getColor(R.color.line));
        filters.addView(separator, new LinearLayout.LayoutParams(dp(1), dp(22)));
        filters.addView(controls[1], new LinearLayout.LayoutParams(0, dp(48), 1));
        labels.run();
        LinearLayout results = col(); content.addView(results);
        skeleton(results, true, 2);
        // Assumes the screen places content directly inside a ScrollView; the cast fails
        // otherwise.
        ScrollView catalogueScroll = (ScrollView) content.getParent();

        // Pages through the catalogue for the search, category and sort accepted at the last reset.
        class ShopCatalogue {
            boolean openedProduct;
            boolean openingProduct;
            boolean interrupted;
            final NativeCataloguePager paging = new NativeCataloguePager();
            String acceptedQuery = "";
            String acceptedCategory = "";
            String acceptedSort = "";

            void reset() {
                if (app.operationInProgress()) return;
                interrupted = false;
                paging.reset();
                page = 1;
                rememberShop();
                catalogueScroll.scrollTo(0, 0);
                acceptedQuery = query;
                acceptedCategory = category;
                acceptedSort = sort;
                read();
            }

            void read() {
                if (app.operationInProgress()) return;
                NativeCataloguePager.Request request = paging.begin();
                if (request == null) return;
                String requestedQuery = acceptedQuery;
                String requestedCategory = acceptedCategory;
                String requestedSort = acceptedSort;
                app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "catalogue", "q", requestedQuery, "categorie", requestedCategory, "tri", requestedSort, "page", String.valueOf(request.page)), data -> {
                    // Drops responses that arrive after the screen left the window or after the
                    // query, category or sort changed since the request was sent. Typing alone
                    // changes query, so a pending page is discarded mid-edit.
                    if (!content.isAttachedToWindow()
                            || !requestedQuery.equals(query)
                            || !requestedCategory.equals(category)
                            || !requestedSort.equals(sort)) return;
                    // Responses the pager does not accept for this request are discarded before
                    // anything is drawn. The server's page and pages values are used, defaulting
                    // to the requested page and 1.
                    if (!paging.accept(request, data.optInt("page", request.page), data.optInt("pages", 1))) return;
                    knownCategories.clear();
                    JSONArray raw = array(data, "categories");
                    // The category list is replaced on every accepted page; blank names are
                    // skipped.
                    for (int i = 0; i < raw.length(); i++) { String name = raw.optString(i); if (!name.isEmpty()) knownCategories.add(name); }
                    labels.run();
                    // Page 1 starts a fresh list, so earlier results and recommendations are
                    // cleared here and nowhere else.
                    if (request.page == 1) {
                        results.removeAllViews();
                        JSONArray recommendations = array(data, "recommendations");
                        if (recommendations.length() > 0) { NativeUi.addSpace(results, 16); text(results, "À découvrir", 18, true); NativeUi.addSpace(results, 10); carousel(results, recommendations, false); }
                        NativeUi.addSpace(results, 16);
                    }
                    JSONArray incoming = array(data, "products");
                    JSONArray fresh = new JSONArray();
                    for (int i = 0; i < incoming.length(); i++) {
                        JSONObject item = incoming.optJSONObject(i);
                        // Only entries that are JSON objects and that the pager includes by id are
                        // drawn.
                        if (item != null && paging.include(item.optInt("id"))) fresh.put(item);
                    }
                    if (fresh.length() > 0) { LinearLayout batch = col(); results.addView(batch); grid(batch, fresh, false); NativeUi.enter(batch); }
                    else if (incoming.length() == 0) { paging.exhausted(); if (paging.empty()) grid(results, fresh, false); }
                    // The linked product opens at most once per screen, after the first accepted
                    // page, and only for an id of 1 to 10 digits with no leading zero.
                    // openingProduct blocks a second request while one is pending.
                    if (!openedProduct && !openingProduct && productId != null && productId.matches("[1-9][0-9]{0,9}")) {
                        openingProduct = true;
                        app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "product", "id", productId), p -> { openingProduct = false; openedProduct = true; product(object(p, "product"), false); }, () -> openingProduct = false);
                    } else if (fresh.length() == 0 && incoming.length() > 0) content.post(this::moreIfNeeded);
                }, () -> paging.fail(request));
            }

            void moreIfNeeded() {
                // Typing changes query without resetting, so no further pages load until the
                // search is submitted.
                if (!app.catalogueReadAllowed(content)
                        || !acceptedQuery.equals(query)
                        || !acceptedCategory.equals(category)
                        || !acceptedSort.equals(sort)) {
                    return;
                }
                // Before the first layout both heights are 0 and the distance would be
                // meaningless.
                if (content.getHeight() <= 0 || catalogueScroll.getHeight() <= 0) return;
                // Example: content bottom 3000, scrollY 2200, viewport 700 gives 100, which is
                // within dp(240), so the next page is read.
                int distanceToBottom = content.getBottom() - catalogueScroll.getScrollY() - catalogueScroll.getHeight();
                if (distanceToBottom <= dp(240)) read();
            }
        }
        ShopCatalogue loader = new ShopCatalogue();
        Runnable load = loader::reset;
        // Raw text is kept untrimmed while typing; only submit trims it.
        watch(search, () -> { query = search.getText().toString(); rememberShop(); loader.paging.pause(); });
        // Only downward or unchanged scroll positions can reach the bottom.
        catalogueScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> { if (y >= oldY) loader.moreIfNeeded(); });
        content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> loader.moreIfNeeded());
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Records whether a request was cancelled, so a later page refresh resumes that read
            // instead of restarting from page 1.
            @Override public void onViewDetachedFromWindow(View view) { loader.interrupted = loader.paging.cancelPending(); loader.openingProduct = false; }
        });
        reload[0] = load;
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; });
        // Refresh continues an interrupted read and otherwise reloads from the first page with the
        // current filters.
        app.setPageRefresh(() -> { if (loader.interrupted) { loader.interrupted = false; loader.read(); } else loader.reset(); });
        load.run();
    }
    private void grid(LinearLayout parent, JSONArray products, boolean guest) {
        if (products.length() == 0) { text(parent, "Aucun produit pour cette recherche.", 15, false); return; }
        // Two cards per row; for an odd count, optJSONObject returns null past the end and an
        // empty View fills the second column.
        for (int index = 0; index < products.length(); index += 2) {
            LinearLayout row = new LinearLayout(app); row.setBaselineAligned(false);
            for (int column = 0; column < 2; column++) {
                LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, -2, 1); size.setMargins(column == 0 ? 0 : dp(5), dp(8), column == 0 ? dp(5) : 0, dp(8));
                JSONObject p = products.optJSONObject(index + column); row.addView(p == null ? new View(app) : productCard(p, guest), size);
            }
            parent.addView(row);
        }
    }
    LinearLayout productCard(JSONObject product, boolean guest) {
        LinearLayout tile = col(); tile.setBackground(NativeUi.rounded(app, R.color.surface, 12)); tile.setClipToOutline(true);
        tile.setForeground(new RippleDrawable(ColorStateList.valueOf(app.getColor(R.color.ripple)), null, NativeUi.filled(app, android.R.color.white, 12)));
        // Height is forced to equal the measured width, so every photo area is square.
        FrameLayout visual = new FrameLayout(app) { @Override protected void onMeasure(int w, int h) { super.onMeasure(w, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(w), MeasureSpec.EXACTLY)); } }; visual.setBackgroundColor(app.getColor(R.color.input));
        ImageView photo = new ImageView(app); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setContentDescription(product.optString("title")); visual.addView(photo, new FrameLayout.LayoutParams(-1, -1)); tile.addView(visual,new LinearLayout.LayoutParams(-1, -2));
        NativeImageTrace.product(product.optString("image"));
        app.image(photo, product.optString("image"));
        JSONObject shipping = object(product, "shipping");
        if (shipping.optBoolean("gratuit")) { TextView badge = NativeUi.text(app, "Livraison gratuite", 10, true); badge.setTextColor(successColor()); badge.setPadding(dp(7), dp(4), dp(7), dp(4)); badge.setBackground(NativeUi.rounded(app, R.color.surface, 7)); FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM); size.setMargins(dp(8), 0, dp(8), dp(8)); visual.addView(badge, size); }
        LinearLayout copy = col(); copy.setPadding(dp(10), dp(7), dp(10), dp(8));
        TextView title = text(copy, product.optString("title"), 14, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(0, 1.05f);
        NativeUi.addSpace(copy, 3);
        LinearLayout priceRow = new LinearLayout(app); priceRow.setGravity(16);
        TextView price = NativeUi.text(app, money(product, "price"), 16, true); price.setTextColor(app.getColor(R.color.accent)); price.setMaxLines(2);
        priceRow.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView arrow = new ImageView(app); arrow.setImageResource(R.drawable.nav_chevron); arrow.setColorFilter(app.getColor(R.color.brand_orange)); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        priceRow.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18))); copy.addView(priceRow);
        NativeUi.addSpace(copy, 3);
        TextView summary = text(copy, product.optString("summary"), 12, false); summary.setTextColor(app.getColor(R.color.muted)); summary.setSingleLine(true); summary.setEllipsize(TextUtils.TruncateAt.END); tile.addView(copy);
        tile.setFocusable(true);
        tile.setContentDescription("Voir les détails de " + product.optString("title") + ", " + money(product, "price") + (shipping.optBoolean("gratuit") ? ", livraison gratuite" : ""));
        tile.setOnClickListener(v -> product(product, guest));
        return tile;
    }

    private int successColor() {
        // Picks the badge colour from the night-mode bit so the text keeps contrast on both
        // themes.
        boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return Color.parseColor(dark ? "#77D9AF" : "#16704F");
    }
}
