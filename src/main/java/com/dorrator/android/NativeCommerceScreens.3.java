package com.dorrator.android;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {

    private JSONObject guestData;

    private ProductPhotoSources openPhotoSources;

    private Runnable pendingPhotoSources;

    private String guestSlug = "";

    private final NativeAppActivity app;

    private final NativePhotoSourcesCache photoSourcesCache = new NativePhotoSourcesCache();

    private void product(JSONObject p,boolean guest){
        if (app.operationInProgress()) return;
        if (p.optInt("id") <= 0) {
            app.message("Produit indisponible.");
            return;
        }
        // The account that opened the sheet. Actions compare it with the current session and do
        // nothing after an account switch. When it is 0, the add and buy checks are skipped.
        int openedAccount = app.session().optInt("account_id");
        // Negative stock becomes 0, and the cap of 999999 matches the six-digit limit of the
        // quantity field. Stock 1500000 therefore allows at most 999999.
        int maxQuantity = Math.min(999999, Math.max(0, p.optInt("stock")));

        FrameLayout[] visualRef = new FrameLayout[1];
        LinearLayout[] footerRef = new LinearLayout[1];
        // Sizes the image area before the normal pass so LinearLayout lays it out at the new
        // height. The footer is measured first because its height limits the image. For example,
        // with a 600 px parent, a 112 px footer, dp(80) of 80 px and a 40% cap of 256 px, the
        // image gets min(256, 600 - 112 - 80) = 256 px.
        LinearLayout sheet = new LinearLayout(app) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                if (visualRef[0] != null && visualRef[0].getLayoutParams() != null) {
                    int parentHeight = MeasureSpec.getSize(heightSpec);
                    if (footerRef[0] != null) {
                        footerRef[0].measure(
                                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST)
                        );
                    }
                    // Before the footer exists its height is assumed to be 112dp.
                    int footerHeight = footerRef[0] == null ? dp(112) : footerRef[0].getMeasuredHeight();
                    int maximumVisualHeight = Math.min(
                            dp(380),
                            Math.round(app.getResources().getDisplayMetrics().heightPixels * 0.40f)
                    );
                    // Keep the scrollable information column visible, especially on small phones.
                    int visualHeight = Math.min(
                            maximumVisualHeight,
                            Math.max(0, parentHeight - footerHeight - dp(80))
                    );
                    ViewGroup.LayoutParams visualParams = visualRef[0].getLayoutParams();
                    // Only reassign when the height changed, because setLayoutParams requests
                    // another layout and would otherwise measure again on every pass.
                    if (visualParams.height != visualHeight) {
                        visualParams.height = visualHeight;
                        visualRef[0].setLayoutParams(visualParams);
                    }
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        sheet.setOrientation(LinearLayout.VERTICAL);
        LinearLayout page = col();
        ScrollView detailsScroll = scroll(page);
        FrameLayout visual = new FrameLayout(app);
        visual.setBackgroundColor(app.getColor(R.color.input));
        visualRef[0] = visual;
        // Starting height until the first measure pass applies the computed one.
        int immediateHeight = dp(240);
        sheet.addView(visual, new LinearLayout.LayoutParams(-1, immediateHeight));
        // Height 0 with weight 1 gives the details scroll all space left after the image and the
        // footer.
        sheet.addView(detailsScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        JSONArray sourceGallery = array(p, "gallery");
        List<String> gallery = new ArrayList<>();
        // Keeps the first occurrence of each path that SitePolicy.imagePath accepts, in source
        // order.
        for (int i = 0; i < sourceGallery.length(); i++) {
            String path = sourceGallery.optString(i);
            if (SitePolicy.imagePath(path) && !gallery.contains(path)) gallery.add(path);
        }
        // The gallery always has at least one entry, so the pager and the "1 / n" counter have a
        // page to show.
        if (gallery.isEmpty()) gallery.add(p.optString("image"));
        JSONObject coverSource = p.optJSONObject("image_detail");
        // Lowercased so the cache key does not depend on hash letter case; empty when the product
        // has no image_detail.
        String coverSha = coverSource == null ? "" : coverSource.optString("sha256").toLowerCase(Locale.ROOT);
        final ProductPhotoSources photoSources = new ProductPhotoSources(gallery);
        // Only one product's photo sources stay open; opening another product closes the previous
        // one.
        if (openPhotoSources != null) openPhotoSources.close();
        openPhotoSources = photoSources;
        // Cache entries are keyed by product id, gallery list and cover hash. Elapsed realtime is
        // used because it is unaffected by wall-clock changes.
        Map<String, NativePhotoSourcesCache.Source> cachedSources = photoSourcesCache.get(
                p.optInt("id"), gallery, coverSha, SystemClock.elapsedRealtime());
        if (cachedSources != null) photoSources.accept(cachedSources);

        photoSources.accept(p);
        NativeProductGallery pager = new NativeProductGallery(
                app, gallery, p.optString("title"), photoSources::load);
        visual.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        TextView counter = NativeUi.text(app, "1 / " + gallery.size(), 12, true);
        counter.setGravity(Gravity.CENTER);
        counter.setPadding(dp(10), dp(7), dp(10), dp(7));
        counter.setBackground(NativeUi.rounded(app, R.color.surface, 12));
        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        counterParams.setMargins(dp(10), dp(10), dp(10), 0);
        visual.addView(counter, counterParams);
        JSONObject shipping = object(p, "shipping");

        List<View> indicators = new ArrayList<>();
        HorizontalScrollView[] indicatorScroll = new HorizontalScrollView[1];

        // One-element arrays let the lambdas read values that are assigned later.
        FullGallery[] full = new FullGallery[1];

        // Set once the photo-source request is built below.
        Runnable[] ensurePhotoSources = new Runnable[1];
        NativeProductGallery.PageChanged pageChanged = index -> {
            counter.setText((index + 1) + " / " + gallery.size());
            for (int i = 0; i < indicators.size(); i++) {
                indicators.get(i).setBackground(
                        NativeUi.filled(app, i == index ? R.color.brand_orange : R.color.muted, 8));
            }
            if (indicatorScroll[0] != null) {
                // Each dot takes 16dp: 8dp wide plus 4dp margin on each side. For index 5 the
                // strip scrolls to 80dp minus half its visible width, clamped at 0.
                indicatorScroll[0].scrollTo(Math.max(0, dp(index * 16) - indicatorScroll[0].getWidth() / 2), 0);
            }
            // Any page change triggers the photo-source request; it returns at once when already
            // requested.
            if (ensurePhotoSources[0] != null) ensurePhotoSources[0].run();
        };
        // Holder for the dialog, which is created after these callbacks but read by them.
        final AlertDialog[] productDialog = new AlertDialog[1];
        pager.callbacks(
                pageChanged,
                index -> {
                    // Opens the full-screen gallery only while this product sheet is still current.
                    if (productDialog[0] == null || !productDialog[0].isShowing()
                            || !sheet.isAttachedToWindow()
                            || (openedAccount > 0
                                && openedAccount != app.session().optInt("account_id"))) return;
                    if (ensurePhotoSources[0] != null) ensurePhotoSources[0].run();
                    // The full-screen gallery opens on the page that was tapped.
                    full[0] = new FullGallery(gallery, photoSources, pager, index);
                });
        // Dots appear only when there is more than one image.
        if (gallery.size() > 1) {
            LinearLayout strip = new LinearLayout(app);
            strip.setGravity(Gravity.CENTER);
            strip.setPadding(dp(8), dp(6), dp(8), dp(6));
            strip.setBackground(NativeUi.filled(app, R.color.input, 12));
            for (int i = 0; i < gallery.size(); i++) {
                View dot = new View(app);
                // Dots are hidden from accessibility; the counter text already states the
                // position.
                dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                dot.setBackground(NativeUi.filled(app, i == 0 ? R.color.brand_orange : R.color.muted, 8));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
                params.setMargins(dp(4), 0, dp(4), 0);
                strip.addView(dot, params);
                indicators.add(dot);
            }
            HorizontalScrollView dots = new HorizontalScrollView(app);
            dots.setHorizontalScrollBarEnabled(false);
            dots.addView(strip);
            indicatorScroll[0] = dots;
            FrameLayout.LayoutParams dotsParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dotsParams.setMargins(dp(16), 0, dp(16), dp(10));
            visual.addView(dots, dotsParams);
        }
        LinearLayout information = col();
        information.setPadding(dp(18), dp(20), dp(18), dp(24));
        page.addView(information);
        TextView category = NativeUi.text(app,
                p.optString("category").isEmpty() ? "Boutique" : p.optString("category"), 12, true);
        category.setPadding(dp(9), dp(6), dp(9), dp(6));
        category.setBackground(NativeUi.rounded(app, R.color.input, 20));
        information.addView(category, new LinearLayout.LayoutParams(-2, -2));
        NativeUi.addSpace(information, 9);
        text(information, p.optString("title"), 22, true);
        NativeUi.addSpace(information, 8);
        text(information, money(p, "price"), 25, true).setTextColor(app.getColor(R.color.accent));
        NativeUi.addSpace(information, 10);
        // "Sur devis" is shown when the product has no shipping price for that zone.
        String nationalShipping = shipping.optString("national", "Sur devis");
        String internationalShipping = shipping.optString("international", "Sur devis");
        text(information, "National (Niger) : " + nationalShipping
                + "\nInternational : " + internationalShipping
                + "\nTotal selon la quantité, calculé au paiement.", 13, false);
        NativeUi.addSpace(information, 10);

        TextView stock = NativeUi.text(app,
                maxQuantity > 0 ? "Stock disponible : " + p.optInt("stock") : "Rupture de stock",
                12, true);
        stock.setTextColor(maxQuantity > 0 ? successColor() : app.getColor(R.color.muted));
        stock.setPadding(dp(12), dp(7), dp(12), dp(7));
        stock.setBackground(NativeUi.rounded(app, R.color.input, 24));
        information.addView(stock, new LinearLayout.LayoutParams(-2, -2));
        NativeUi.addSpace(information, 12);

        LinearLayout trust = new LinearLayout(app);
        information.addView(trust);
        for (String label : new String[]{"⚡ Livraison rapide", "🛡 Garantie"}) {
            TextView badge = NativeUi.text(app, label, 11, true);
            badge.setPadding(dp(8), dp(6), dp(8), dp(6));
            badge.setBackground(NativeUi.rounded(app, R.color.input, 10));
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            badgeParams.rightMargin = dp(8);
            trust.addView(badge, badgeParams);
        }

        LinearLayout quantityRow = new LinearLayout(app);
        quantityRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText quantity = new EditText(app);
        quantity.setSingleLine(true);
        quantity.setText("1");
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantity.setTypeface(NativeUi.font(app, true));
        quantity.setTextSize(16);
        quantity.setGravity(Gravity.CENTER);
        quantity.setPadding(dp(4), dp(6), dp(4), dp(6));
        quantity.setMinWidth(0);
        quantity.setMinimumWidth(0);
        quantity.setMinHeight(dp(48));
        quantity.setTextColor(app.getColor(R.color.text));
        quantity.setBackground(NativeUi.inputBackground(app));
        quantity.setContentDescription("Quantité du produit");
        // The second filter builds the text as it would be after the edit and rejects it by
        // returning "" unless it is 1 to maxQuantity with no leading zero. With maxQuantity 50,
        // "5" then "0" gives "50" and is kept, but a further "0" would give "500" and is refused.
        // An empty draft is allowed so the field can be cleared; the add and buy actions then stop
        // at value < 1.
        quantity.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6),
                (source, start, end, destination, destinationStart, destinationEnd) -> {
                    String draft = destination.subSequence(0, destinationStart).toString()
                            + source.subSequence(start, end)
                            + destination.subSequence(destinationEnd, destination.length());
                    if (draft.isEmpty()) return null;
                    try {
                        return draft.matches("[1-9][0-9]{0,5}")
                                && Integer.parseInt(draft) <= maxQuantity ? null : "";
                    } catch (NumberFormatException ignored) { return ""; }
                }});
        // The field does not restore its text from saved state, so it always starts at "1".
        quantity.setSaveEnabled(false);
        quantity.setEnabled(maxQuantity > 0);

        Button less = NativeUi.button(app, "−", false, v -> {
            if (!app.operationInProgress()) {
                int current = quantity(quantity);
                if (current > 1) quantity.setText(String.valueOf(current - 1));
            }
        });
        less.setContentDescription("Diminuer la quantité");
        quantityRow.addView(less, new LinearLayout.LayoutParams(dp(48), -2));
        LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(0, -2, 1);
        quantityParams.setMargins(dp(4), 0, dp(4), 0);
        quantityRow.addView(quantity, quantityParams);
        Button more = NativeUi.button(app, "+", false, v -> {
            if (!app.operationInProgress()) {
                int current = quantity(quantity);
                // An empty field reads as 0 here, so "+" does nothing until a valid quantity is
                // entered.
                if (current > 0 && current < maxQuantity) {
                    quantity.setText(String.valueOf(current + 1));
                }
            }
        });
        more.setContentDescription("Augmenter la quantité");
        // With stock of 1 or less there is nothing to increase.
        more.setEnabled(maxQuantity > 1);
        less.setEnabled(false); // The default quantity is 1.
        quantityRow.addView(more, new LinearLayout.LayoutParams(dp(48), -2));
        // The quantity controls live in the sticky footer, so a long
        // description does not push the purchase actions out of reach.
        NativeUi.addSpace(information, 22);

        TextView description = NativeUi.text(app, "", 15, false);
        description.setText(formattedDescription(p.optString("description")));
        description.setLineSpacing(0, 1.5f);
        description.setTextIsSelectable(true);
        information.addView(description);
        NativeUi.addSpace(information, 20);

        LinearLayout specifications = card(information);
        specifications.setBackground(NativeUi.rounded(app, R.color.input, 18));
        text(specifications, "Spécifications", 17, true);
        NativeUi.addSpace(specifications, 8);
        summaryRow(specifications, "Catégorie",
                p.optString("category").isEmpty() ? "Boutique" : p.optString("category"), false);
        specifications.addView(NativeUi.divider(app));
        summaryRow(specifications, "Disponibilité",
                maxQuantity > 0 ? p.optInt("stock") + " disponible" + (p.optInt("stock") > 1 ? "s" : "")
                        : "Rupture de stock", false);
        specifications.addView(NativeUi.divider(app));
        summaryRow(specifications, "Livraison",
                "Au Niger : " + nationalShipping.replace(" (base)", "")
                        + "\nInternational : " + internationalShipping.replace(" (base)", ""), false);
        specifications.addView(NativeUi.divider(app));
        summaryRow(specifications, "Garantie","Oui, sous conditions",false);
        sheet.addView(NativeUi.divider(app));
        LinearLayout footer = col();
        footerRef[0] = footer;
        footer.setPadding(dp(12), dp(8), dp(12), dp(10));
        footer.setBackgroundColor(app.getColor(R.color.surface));
        sheet.addView(footer);

        // At font scale above 1.3 the quantity row gets weight 1.2 instead of 0.8 beside the add
        // button's 1.4, leaving room for larger digits.
        final boolean vertical =
                app.getResources().getConfiguration().fontScale > 1.30f;
        LinearLayout footerTop = new LinearLayout(app);
        footerTop.setGravity(Gravity.CENTER_VERTICAL);
        footer.addView(footerTop);
        footerTop.addView(quantityRow, new LinearLayout.LayoutParams(
                0, -2, vertical ? 1.2f : 0.8f));

        // Every edit bumps the revision. A buy request records it, and its reply is dropped if the
        // quantity changed while the request was pending.
        final int[] revision = {0};
        final Runnable updateButtons = () -> {
            revision[0]++;
            app.cancelReadForInput();
            int current = quantity.getText().toString().matches("[1-9][0-9]{0,5}")
                    ? Integer.parseInt(quantity.getText().toString()) : 0;
            less.setEnabled(current > 1);
            more.setEnabled(current > 0 && current < maxQuantity);
        };
        watch(quantity, updateButtons);

        AlertDialog dialog = NativeSheet.create(app, "Détails du produit", sheet, true);
        productDialog[0] = dialog;
        // Guest sheets while signed in lead to the shop. Members without member access add to the
        // local basket. All other cases are posted to the server.
        Button add = NativeUi.button(app, "Ajouter au panier", false, v -> {
            if (app.operationInProgress() || !dialog.isShowing()
                    || (openedAccount > 0
                        && openedAccount != app.session().optInt("account_id"))) return;
            int value = quantity(quantity);
            if (value < 1) return;
            if (guest && app.session().optBoolean("authenticated")) {
                dialog.dismiss();
                app.navigate("shop");
                return;
            }
            if (!guest && !app.canReadMember() ) {
                // Without member access the product goes into the local basket.
                if (!app.guestBasket().add(p, value)) {
                    app.message("Cette quantité ne peut pas être ajoutée au panier."); return;
                }
                app.basketChanged();
                dialog.dismiss();
                app.message("Ajouté à votre panier.");
                return;
            }
            Map<String, String> values = NativeAppActivity.params(
                    "action", guest ? "guest_cart_add" : "cart_add",
                    "produit_id", String.valueOf(p.optInt("id")),
                    "quantite", String.valueOf(value));
            if (guest) values.put("boutique", guestSlug);
            app.post("api/android_commerce.php", values, s -> {
                dialog.dismiss();
                app.message("Produit ajouté au panier.");
                if (guest) guestCart();
            });
        });
        // Label and description are chosen once, from the session as it is when the sheet opens.
        Button buy = NativeUi.button(app, guest && app.session().optBoolean("authenticated") ?
                "Voir la boutique" : "Acheter maintenant", true, v -> {
            if (app.operationInProgress() || !dialog.isShowing()
                    || (openedAccount > 0
                        && openedAccount != app.session().optInt("account_id"))) return;
            int value = quantity(quantity);
            if (value < 1) return;
            // A guest without member access is only asked to sign in; nothing is added.
            if (guest && !app.canReadMember()) {
                app.requireAccount(() -> {});
                return;
            }
            if (!guest && !app.canReadMember()) {
                // Without member access the product goes into the local basket.
                if (!app.guestBasket().add(p, value)) {
                    app.message("Cette quantité ne peut pas être ajoutée au panier."); return;
                }
                app.basketChanged();
                dialog.dismiss();
                app.navigate("cart");
                return;
            }
            final int requestRevision = revision[0];
            if (guest) {
                if (app.session().optBoolean("authenticated")) {
                    dialog.dismiss();
                    app.navigate("shop");
                    return;
                }
                app.get("api/android_commerce.php",
                        NativeAppActivity.params("action", "guestshop", "boutique", guestSlug), d -> {
                    // The reply is also dropped once the sheet is closed or the field no longer
                    // shows the quantity that was requested.
                    if (!dialog.isShowing() || requestRevision != revision[0]
                            || !String.valueOf(value).equals(quantity.getText().toString())) return;
                    // The guest shop reply is kept before checkout starts.
                    guestData = d;
                    dialog.dismiss();
                    checkout(object(d, "cart"), p.optInt("id"), value, true,p);
                });
            } else {
                app.get("api/android_commerce.php", NativeAppActivity.params("action", "cart"), d -> {
                    if (!dialog.isShowing() || requestRevision != revision[0]
                            || !String.valueOf(value).equals(quantity.getText().toString())) return;
                    dialog.dismiss();
                    checkout(d, p.optInt("id"), value, false,p);
                });
            }
        });
        // Keep native Android button descriptions on the action itself.
        add.setContentDescription("Ajouter au panier");
        buy.setContentDescription(guest && app.session().optBoolean("authenticated")
                ? "Voir la boutique membre" : "Acheter maintenant");
        add.setEnabled(maxQuantity > 0); buy.setEnabled(maxQuantity > 0);
        LinearLayout.LayoutParams addParams =
                new LinearLayout.LayoutParams(0, -2, 1.4f);
        addParams.leftMargin = dp(8);
        footerTop.addView(add, addParams);
        LinearLayout.LayoutParams buyParams =
                new LinearLayout.LayoutParams(-1, -2);
        buyParams.topMargin = dp(8);
        footer.addView(buy, buyParams);
        app.dialog(dialog);
        // Starts as already requested when the product data carries gallery_detail, so no separate
        // request is made.
        final boolean[] photoDetailRequested = {
                p.has("gallery_detail")
        };
        final ProductPhotoSources photoSourcesAlias = photoSources;
        final String coverShaCopy = coverSha;
        final FullGallery[] fullRef = full;
        final int accountIdCopy = openedAccount;
        final NativeProductGallery pagerRef = pager;
        final AlertDialog dialogRef = dialog;
        final LinearLayout sheetRef = sheet;
        // Requests full photo sources at most once at a time. The flag is set before the call so
        // repeated page changes do not send duplicates, and unavailable() clears it so a later
        // page change or retry can ask again.
        final Runnable requestPhotoSources = () -> {
            if (photoDetailRequested[0] || !dialogRef.isShowing()
                    || !sheetRef.isAttachedToWindow()
                    || app.operationInProgress()
                    || accountIdCopy != app.session().optInt("account_id")) return;
            photoDetailRequested[0] = true;
            photoSourcesAlias.callback = new NativeAppActivity.PhotoSourcesReply() {
                @Override
                public void accept(Map<String, NativePhotoSourcesCache.Source> sources,
                        boolean fresh) {
                    // Fresh results are cached even if the sheet has since closed or the account
                    // changed; only the display update below is skipped.
                    if (fresh) photoSourcesCache.put(p.optInt("id"), gallery, coverShaCopy, sources,
                            SystemClock.elapsedRealtime());
                    if (!dialogRef.isShowing() || !sheetRef.isAttachedToWindow()
                            || accountIdCopy != app.session().optInt("account_id")) return;
                    // Pager and full gallery are refreshed only when accept reports that the
                    // sources changed.
                    if (photoSourcesAlias.accept(sources)) {
                        pagerRef.refreshDetails();
                        if (fullRef[0] != null && fullRef[0].isAttachedToWindow()) fullRef[0].refreshDetail();
                    }
                }

                @Override
                public void unavailable() { photoDetailRequested[0] = false; }
            };
            app.productPhotoSources(p.optInt("id"), gallery, coverShaCopy,
                    photoSourcesAlias.callback);
        };
        final NativeProductGallery pagerRef2 = pagerRef;
        final ProductPhotoSources photoSourcesRef2 = photoSourcesAlias;
        ensurePhotoSources[0] = requestPhotoSources;
        // Re-requests the sources and reloads details in the pager and, if open, the full gallery;
        // it is exposed through pendingPhotoSources.
        final Runnable retryPhotoSources = () -> {
            ensurePhotoSources[0].run();
            pagerRef2.retryDetails();
            if (fullRef[0] != null && fullRef[0].isAttachedToWindow()) {
                fullRef[0].refreshDetail(true);
            }
        };
        pendingPhotoSources = retryPhotoSources;
        sheetRef.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {}
                    // Clears the shared fields only if they still point at this sheet's objects,
                    // since a newer product sheet may already have replaced them.
                    @Override public void onViewDetachedFromWindow(View v) {
                        if (pendingPhotoSources == retryPhotoSources) {
                            pendingPhotoSources = null;
                        }
                        pagerRef2.setActive(false);
                        photoSourcesRef2.close();
                        if (openPhotoSources == photoSourcesRef2) {
                            openPhotoSources = null;
                        }
                    }
                });
        // Runs after app.dialog so the isShowing check can pass. If the guard still returns, a
        // page change or retry makes the request later.
        requestPhotoSources.run();
    }

}
