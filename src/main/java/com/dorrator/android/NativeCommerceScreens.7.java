package com.dorrator.android;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {
    private final NativeAppActivity app;

    private String guestSlug = "";

    private JSONObject guestData;

    private interface ChoicePick { void selected(int position); }

    private final class CheckoutPanel {
        final JSONObject cart; final int productId, quantity; final boolean guest;
        final int account;
        final JSONObject directProduct;
        /**
         * cities and cityMeta are parallel lists indexed by the city picker position.
         */
        final List<String> cities = new ArrayList<>(), cityMeta = new ArrayList<>();
        final List<String> carriers = new ArrayList<>();
        final List<JSONObject> modes = new ArrayList<>();
        final String[] prefixes = NativePhoneCountries.prefixes();
        final String[] prefixLabels = NativePhoneCountries.labels();
        TextView directCalculation, subtotal, shipping, deliveryEstimate, total, remaining;
        Spinner phoneCountry, payment;
        LinearLayout groups;
        EditText recipient, number, email, reference;
        SearchChoice city, carrier;
        Button pay, recharge;
        TextView footerTotal, notice;
        AlertDialog dialog;
        JSONObject quoted;
        String quotedCity = "";
        /**
         * -1 marks that no quote matches the current inputs.
         */
        int quoteRevision = -1;
        int revision;

        CheckoutPanel(JSONObject source, int item, int requestedQuantity, boolean visitor,
                JSONObject product) {
            cart = source; productId = item; quantity = requestedQuantity; guest = visitor;
            directProduct = product; account = app.session().optInt("account_id");
            // A destination is either a row of name and details or a plain name.
            JSONArray destinations = array(cart, "cities");
            for (int i = 0; i < destinations.length(); i++) {
                JSONArray row = destinations.optJSONArray(i);
                if (row != null) {
                    // cityMeta is appended on both branches so its indexes stay aligned with
                    // cities.
                    cities.add(row.optString(0)); cityMeta.add(row.optString(1) + " (" + row.optString(2) + ")");
                } else {
                    cities.add(destinations.optString(i)); cityMeta.add("");
                }
            }
            JSONArray transports = array(cart, "carriers");
            for (int i = 0; i < transports.length(); i++) carriers.add(transports.optString(i));
            // Returning here leaves dialog null, so no sheet is built and active() stays false.
            if (cities.isEmpty() || carriers.isEmpty()) {
                app.message("Les destinations et transporteurs sont momentan\u00e9ment indisponibles."); return;
            }
            // Item 0 means checkout of the cart, which needs at least one line.
            if (item == 0 && array(cart, "lines").length() == 0) {
                app.message("Votre panier est vide."); return;
            }
            if (visitor) {
                JSONArray supplied = array(guestData, "modes");
                for (int i = 0; i < supplied.length(); i++) {
                    JSONObject mode = supplied.optJSONObject(i);
                    if (mode != null) modes.add(mode);
                }
                // Visitors pay with one of these modes, so without any there is nothing to choose.
                if (modes.isEmpty()) { app.message("Aucun moyen de paiement disponible."); return; }
            }
            LinearLayout root = col();
            LinearLayout body = col();
            body.setPadding(dp(16), dp(18), dp(16), dp(24));
            root.addView(scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout selection = card(body);
            text(selection, item > 0 ? "Votre produit" : "Votre s\u00e9lection", 17, true);
            NativeUi.addSpace(selection, 10);
            if (item > 0) {
                // Without product data the title falls back to "Produit #" plus the id and the
                // price to an empty string.
                JSONObject described = product == null ? new JSONObject() : product;
                directCalculation = preview(selection, described.optString("title", "Produit #" + item),
                        described.optString("image"), requestedQuantity, described.optString("price"));
            } else {
                JSONArray lines = array(cart, "lines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line != null)
                        preview(selection, line.optString("title"), line.optString("image"), line.optInt("quantity"), "");
                }
            }
            LinearLayout summary = col();
            summary.setPadding(dp(14), dp(6), dp(14), dp(6));
            summary.setBackground(NativeUi.rounded(app, R.color.input, 14));
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
            summaryParams.bottomMargin = dp(20); body.addView(summary, summaryParams);
            String cartAmount = source.optString("subtotal");
            if (item > 0) {
                // Exact decimal arithmetic, for example a price of "12.50" and a quantity of 3
                // give "37.50". A null product or an unparsable price leaves the subtotal empty.
                try { cartAmount = new BigDecimal(product == null ? "" : product.optString("price"))
                        .multiply(BigDecimal.valueOf(requestedQuantity)).toPlainString(); }
                catch (Exception ignore) { cartAmount = ""; }
            }
            subtotal = summaryValue(summary, item > 0 ? "R\u00e9capitulatif" : "Sous-total",
                    money(cartAmount), false);
            summary.addView(NativeUi.divider(app));
            shipping = summaryValue(summary, "Livraison", "Choisissez une ville", false);
            deliveryEstimate = summaryValue(summary, "D\u00e9lai de livraison", "\u2014", false);
            deliveryEstimate.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            summary.addView(NativeUi.divider(app));
            total = summaryValue(summary, "Total \u00e0 payer", "\u00c0 calculer", true);
            remaining = summaryValue(summary, "Solde restant", "\u2014", false);
            // The balance row is hidden for visitors, not removed, so remaining can still be
            // updated.
            if (visitor) ((View) remaining.getParent()).setVisibility(View.GONE);
            groups = col(); body.addView(groups);
            text(body, "Coordonn\u00e9es de livraison", 18, true); NativeUi.addSpace(body, 14);
            JSONObject profile = object(app.session(), "profile");
            recipient = field(body, "Nom du destinataire", InputType.TYPE_CLASS_TEXT,
                    profile.optString("nom_complet"));
            // Direct purchases allow 120 characters for the recipient name, cart checkouts 150.
            recipient.setFilters(new InputFilter[] { new InputFilter.LengthFilter(item > 0 ? 120 : 150) });
            text(body, "T\u00e9l\u00e9phone professionnel", 13, true);
            LinearLayout phone = new LinearLayout(app);
            phone.setGravity(Gravity.CENTER_VERTICAL);
            phone.setMinimumHeight(dp(56));
            phone.setBackground(NativeUi.inputBackground(app));
            LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, -2);
            phoneParams.topMargin = dp(6); phoneParams.bottomMargin = dp(14);
            body.addView(phone, phoneParams);
            phoneCountry = new Spinner(app);
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(app,
                    android.R.layout.simple_spinner_item, prefixLabels) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    TextView result = (TextView) super.getView(position, view, parent);
                    result.setText(NativePhoneCountries.compactLabel(position));
                    result.setTypeface(NativeUi.font(app, true));
                    result.setTextColor(app.getColor(R.color.text));
                    result.setTextSize(14); return result;
                }
            };
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            phoneCountry.setAdapter(countryAdapter);
            phoneCountry.setContentDescription("Indicatif t\u00e9l\u00e9phonique");
            phoneCountry.setMinimumHeight(dp(56));
            phoneCountry.setBackgroundColor(Color.TRANSPARENT);
            phone.addView(phoneCountry, new LinearLayout.LayoutParams(dp(112), -2));
            number = new EditText(app);
            number.setSingleLine(true); number.setInputType(InputType.TYPE_CLASS_PHONE);
            number.setTypeface(NativeUi.font(app, false)); number.setTextSize(16);
            number.setTextColor(app.getColor(R.color.text));
            number.setHintTextColor(app.getColor(R.color.muted));
            number.setHint("Ex : 90000000");
            number.setContentDescription("Num\u00e9ro de t\u00e9l\u00e9phone professionnel");
            number.setBackgroundColor(Color.TRANSPARENT);
            number.setPadding(dp(10), dp(8), dp(10), dp(8));
            number.setMinHeight(dp(56));
            number.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
            // Keeps the system from restoring saved text into this field, so it always starts from
            // the profile number set below.
            number.setSaveEnabled(false);
            phone.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
            String brokerPhone = profile.optString("telephone", "");
            // A negative match index is clamped to 0, the first prefix in the list.
            int defaultPrefix = Math.max(0, NativePhoneCountries.matchIndex(brokerPhone));
            String localNumber = NativePhoneCountries.nationalNumber(brokerPhone);
            phoneCountry.setSelection(defaultPrefix); number.setText(localNumber);
            city = searchable(body, "Ville / R\u00e9gion", cities, -1);
            city.metadata(cityMeta);
            NativeUi.addSpace(body, 10);
            carrier = searchable(body, "Soci\u00e9t\u00e9 de transport", carriers, -1);
            List<String> carrierNotes = new ArrayList<>();
            // One note per carrier keeps the metadata list the same length as the carrier list.
            for (String ignored : carriers) carrierNotes.add("Transport de voyageurs");
            carrier.metadata(carrierNotes);
            if (visitor) {
                NativeUi.addSpace(body, 14);
                email = field(body, "Email pour le suivi (facultatif)", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
                List<String> labels = new ArrayList<>();
                for (JSONObject mode : modes) labels.add(mode.optString("name"));
                payment = choice(body, "Mode de paiement", labels, 0);
                LinearLayout paymentDetails = card(body);
                Runnable renderPayment = () -> {
                    paymentDetails.removeAllViews();
                    // The spinner position indexes modes directly because the labels were built
                    // from it in the same order.
                    JSONObject method = modes.get(payment.getSelectedItemPosition());
                    ImageView brand = new ImageView(app); brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentDetails.addView(brand, new LinearLayout.LayoutParams(dp(96), dp(56)));
                    app.image(brand, method.optString("logo"), method.optString("logo_sha256"));
                    text(paymentDetails, method.optString("account"), 16, true);
                    text(paymentDetails, method.optString("instructions"), 13, false);
                };
                renderPayment.run();
                final int[] lastPayment = {0};
                payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Spinners report the current selection once after layout, so only a real
                        // change clears the quote, while the details are redrawn every time.
                        if (lastPayment[0] != position) { lastPayment[0] = position; invalidate(); }
                        renderPayment.run();
                    }
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                reference = field(body, "R\u00e9f\u00e9rence du paiement effectu\u00e9",
                        InputType.TYPE_CLASS_TEXT, "");
                watch(email, this::invalidate);
                watch(reference, this::invalidate);
            }
            NativeUi.addSpace(body, 16); button(body, "Actualiser les frais", false, this::refreshQuote);
            notice = text(body, "Choisissez la ville / r\u00e9gion pour calculer la livraison.", 13, false);
            notice.setPadding(0, dp(12), 0, dp(6)); notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Leaves the sheet only while it is still active for the same account.
            recharge = button(body, "Recharger mon compte", false, () -> {
                if (active()) { dialog.dismiss(); app.navigate("recharge"); }
            });
            recharge.setVisibility(View.GONE);
            root.addView(NativeUi.divider(app));
            LinearLayout footer = col(); footer.setPadding(dp(16), dp(10), dp(16), dp(16));
            footer.setBackgroundColor(app.getColor(R.color.surface)); root.addView(footer);
            footerTotal = summaryValue(footer, "Total \u00e0 payer", "\u00c0 calculer", true);
            dialog = NativeSheet.create(app, "Confirmation de l\u2019achat", root, true);
            // Cancelling the sheet also cancels any read still waiting for input.
            dialog.setOnCancelListener(cancelled -> app.cancelReadForInput());
            // Cancels any pending read once the sheet's window is detached.
            if (dialog.getWindow() != null) dialog.getWindow().getDecorView()
                    .addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        public void onViewAttachedToWindow(View view) {}
                        public void onViewDetachedFromWindow(View view) { app.cancelReadForInput(); }
                    });
            pay = button(footer, visitor ? "Envoyer la commande" : item > 0
                    ? "Confirmer l\u2019achat" : "Confirmer et payer avec mon solde", true, this::pay);
            // Payment stays disabled until a fresh quote has been rendered.
            pay.setEnabled(false);
            button(footer, "Annuler", false, () -> {
                if (active()) { app.cancelReadForInput(); dialog.dismiss(); }
            });

            watch(recipient, this::invalidate); watch(number, this::invalidate);
            city.onChange(this::invalidate); carrier.onChange(this::invalidate);
            final int[] phonePrefixPosition = { defaultPrefix };
            phoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores the callback for the prefix already selected from the profile,
                    // including the first one after setSelection, so it does not clear a quote.
                    if (position == phonePrefixPosition[0]) return;
                    phonePrefixPosition[0] = position;
                    invalidate();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        TextView preview(LinearLayout parent, String title, String image, int qty, String exactPrice) {
            LinearLayout line = new LinearLayout(app);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(5), 0, dp(9));
            ImageView thumbnail = new ImageView(app); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setContentDescription(title);
            thumbnail.setBackground(NativeUi.rounded(app, R.color.input, 10)); thumbnail.setClipToOutline(true);
            line.addView(thumbnail, new LinearLayout.LayoutParams(dp(64), dp(64)));
            app.image(thumbnail, image);
            LinearLayout labels = col(); labels.setPadding(dp(12), 0, 0, 0);
            line.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            text(labels, title, 15, true); NativeUi.addSpace(labels, 5);
            // Cart lines pass an empty price and show only the quantity, while direct products
            // show "price × quantity".
            TextView units = text(labels, exactPrice.isEmpty()
                    ? "Quantit\u00e9 : " + qty : money(exactPrice) + " \u00d7 " + qty, 13, false);
            parent.addView(line); return units;
        }

        /**
         * Everything is tied to the account that opened the sheet, so actions stop if the session
         * switches accounts.
         */
        boolean active() { return dialog != null && dialog.isShowing()
                && account == app.session().optInt("account_id") && app.canReadMember(); }
        void invalidate() {
            // While an operation runs, edits leave the current quote and views as they are.
            if (app.operationInProgress()) return;
            // Bumping revision makes any quote still in flight stale, and quoteRevision -1 with
            // quoted null means no quote is held.
            revision++; quoteRevision = -1; quoted = null; quotedCity = "";
            app.cancelReadForInput();
            // Listeners can run this before the footer exists, so quote state is cleared first and
            // only the view reset is skipped.
            if (pay == null) return;
            pay.setEnabled(false); total.setText("\u00c0 calculer"); footerTotal.setText("\u00c0 calculer");
            remaining.setText("\u2014");
            // Tells the user whether a city is still missing or only the fees need recalculating.
            shipping.setText(city.getSelectedItemPosition() < 0 ? "Choisissez une ville" : "\u00c0 recalculer");
            deliveryEstimate.setText("\u2014");
            groups.removeAllViews(); recharge.setVisibility(View.GONE);
            notice.setText("Actualisez les frais avant de confirmer l\u2019achat.");
        }

        void refreshQuote() {
            // Invalidating first discards any earlier quote and disables payment until this one
            // arrives.
            if (app.operationInProgress() || !active()) return;
            invalidate();
            if (city.getSelectedItemPosition() < 0) {
                notice.setText("Choisissez la ville / r\u00e9gion pour calculer la livraison.");
                // With no city there is nothing to quote, so the picker is opened instead of
                // sending a request.
                city.open(); return;
            }
            // Captured after invalidate() has bumped revision, so only the answer to this request
            // can match.
            final int expected = revision; final String selectedCity = cities.get(city.getSelectedItemPosition());
            Map<String, String> values = NativeAppActivity.params(
                    "action", guest ? "guest_quote" : (productId > 0 ? "buy_quote" : "cart_quote"),
                    "ville", selectedCity);
            if (productId > 0) { values.put("produit_id", String.valueOf(productId));
                values.put("quantite", String.valueOf(quantity)); }
            if (guest) {
                values.put("boutique", guestSlug); values.put("context", productId > 0 ? "direct" : "panier");
                // Guest cart quotes carry the lines themselves, while direct quotes rely on
                // produit_id and quantite.
                if (productId == 0) {
                    StringBuilder items = new StringBuilder();
                    JSONArray lines = array(cart, "lines");
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject line = lines.optJSONObject(i);
                        if (line == null) continue;
                        if (items.length() > 0) items.append(',');
                        // Builds "id:quantity" pairs joined by commas, for example "12:2,7:1".
                        // Null lines are skipped, so no empty pair is sent.
                        items.append(line.optInt("id")).append(':').append(line.optInt("quantity"));
                    }
                    values.put("items", items.toString());
                }
            }
            shipping.setText("\u00c0 calculer"); notice.setText("");
            app.post("api/android_commerce.php", values, result -> {
                // Drop the response if the sheet has closed, the account has changed or any input
                // was edited after the request, because each edit bumps revision past the captured
                // value.
                if (!active() || expected != revision) return;
                quoted = result; quotedCity = selectedCity; quoteRevision = revision; renderQuote();
                // For a signed-in direct purchase whose quote has no balance, the balance is
                // fetched separately under the same revision check.
                if (!guest && productId > 0 && result.isNull("balance")) loadFreshBalance(result, expected);
            });
        }
    }

}
