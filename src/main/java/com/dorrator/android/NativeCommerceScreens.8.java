package com.dorrator.android;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the native checkout and basket screens; every view and request goes through the owning
 * NativeAppActivity.
 */
final class NativeCommerceScreens {
    private String guestSlug = "";

    private final NativeAppActivity app;

    /**
     * One checkout dialog: its inputs, the current quote in quoted, and two counters. The quote
     * may be shown or paid only while quoteRevision equals revision.
     */
    private final class CheckoutPanel {
        final List<String> cities;
        final List<String> carriers;
        final List<JSONObject> modes;
        final String[] prefixes;
        final boolean guest;
        final int productId;
        final int quantity;
        final int account;
        JSONObject quoted;
        String quotedCity;
        int revision;
        int quoteRevision;
        TextView subtotal, shipping, deliveryEstimate, total, remaining, directCalculation;
        LinearLayout groups;
        EditText recipient, number, reference;
        SearchChoice city, carrier;
        EditText email;
        Spinner phoneCountry, payment;
        TextView notice;
        Button pay, recharge;
        TextView footerTotal;
        AlertDialog dialog;

        CheckoutPanel(List<String> cities, List<String> carriers, List<JSONObject> modes, String[] prefixes,
                      int productId, int quantity, boolean guest, int account) {
            this.cities = cities;
            this.carriers = carriers;
            this.modes = modes;
            this.prefixes = prefixes;
            this.productId = productId;
            this.quantity = quantity;
            this.guest = guest;
            this.account = account;
        }

        /**
         * Runs only for a quote whose token is 64 lowercase hex digits and while the panel is
         * active. The balance is written into that same quote object, then the quote is rendered
         * again.
         */
        void loadFreshBalance(JSONObject owner, int expectedRevision) {
            String token = owner.optString("token");
            if (!token.matches("[a-f0-9]{64}") || !active()) return;
            notice.setText("Votre solde doit être vérifié avant de confirmer l’achat.");
            app.get("api/android_session.php", NativeAppActivity.params("action", "settings"), result -> {
                // Ignore a response that arrives after the quote was replaced.
                if (!active() || revision != expectedRevision || quoteRevision != expectedRevision || quoted != owner
                        || !token.equals(quoted.optString("token"))) return;
                JSONObject profile = result.optJSONObject("profile");
                // Both the response account and the profile id must match this panel's account, so
                // a balance from another session's account is never applied.
                if (result.optInt("account_id") != account || profile == null || profile.optInt("id") != account) {
                    return;
                }
                Object balance = profile.opt("solde");
                // Only a JSON string is taken, so BigDecimal later parses it exactly. The pattern
                // allows "-3" or "1250.5" and rejects "1e3" or "12.345".
                if (!(balance instanceof String) || !((String) balance).matches("-?[0-9]{1,12}(\\.[0-9]{1,2})?")) {
                    return;
                }
                try {
                    owner.put("balance", balance);
                } catch (JSONException e) {
                    return;
                }
                renderQuote();
            });
        }

        /**
         * Expects quoted to be set. It recomputes every amount, the estimate, the fee detail and
         * the pay and recharge state from quoted alone.
         */
        void renderQuote() {
            JSONObject quote = object(quoted, "quote");
            subtotal.setText(money(quote, "subtotal"));
            if (productId > 0 && directCalculation != null) {
                // A quantity of zero or an unreadable subtotal also ends in the catch. For
                // example, 30.00 / 3 shows 10.00 × 3, while 10.00 / 3 shows nothing.
                try {
                    String unit = new BigDecimal(quote.getString("subtotal"))
                            .divide(BigDecimal.valueOf(quantity), 2, RoundingMode.UNNECESSARY).toPlainString();
                    directCalculation.setText(money(unit) + " × " + quantity);
                } catch (Exception ignored) {
                    // The unit price is only shown when it divides exactly.
                }
            }
            String destination = object(quote, "destination").optString("type_destination");
            // An unknown destination type gives no scope prefix, and below it gives 0 hours, so no
            // estimate is shown.
            String scope = "nationale".equals(destination) ? "Nationale — "
                    : "internationale".equals(destination) ? "Internationale — " : "";
            shipping.setText(scope + (quote.isNull("shipping") ? "Sur devis" : money(quote, "shipping")));
            total.setText(quote.isNull("total") ? "À calculer" : money(quote, "total"));
            // Copies the total's text, so it must stay after total.setText.
            footerTotal.setText(total.getText());
            int hours = "nationale".equals(destination) ? 24 : "internationale".equals(destination) ? 72 : 0;
            String estimate = "";
            if (quote.optBoolean("available") && !quote.isNull("shipping") && hours > 0) {
                JSONObject suppliedEstimate = object(quote, "delivery_estimate");
                // The server label is used only when its hours match the locally derived 24 or 72.
                // Otherwise the text falls back to "24 h après confirmation…" or "72 h…".
                String label = suppliedEstimate.optInt("hours") == hours ? suppliedEstimate.optString("label") : "";
                String prefix = "Livraison estimée : ";
                // Drops a leading "Livraison estimée : " so only the estimate itself remains.
                estimate = label.startsWith(prefix) ? label.substring(prefix.length()) : label;
                if (estimate.isEmpty()) {
                    estimate = hours + " h après confirmation de la commande.";
                }
            }
            deliveryEstimate.setText(estimate.isEmpty() ? "—" : estimate);
            // The fee detail is rebuilt on every render, so repeated renders don't stack cards.
            groups.removeAllViews();
            JSONArray supplied = array(quote, "groups");
            if (supplied.length() > 0) {
                LinearLayout detail = card(groups);
                text(detail, "Détail des frais de livraison", 14, true);
                for (int index = 0; index < supplied.length(); index++) {
                    JSONObject group = supplied.optJSONObject(index);
                    if (group == null) continue;
                    summaryRow(detail, group.optString("category") + " × " + group.optInt("quantity"),
                            group.isNull("fee") ? "Sur devis" : money(group, "fee"), false);
                    // The base and coefficient line appears only when both values are present.
                    if (!group.isNull("base") && !group.isNull("coefficient")) {
                        text(detail, "Base : " + money(group, "base") + " · coefficient "
                                + group.optString("coefficient"), 12, false)
                                .setTextColor(app.getColor(R.color.muted));
                    }
                }
            }
            // A total without a well-formed token still counts as not payable.
            boolean payable = quote.optBoolean("available") && !quote.isNull("total")
                    && quoted.optString("token").matches("[a-f0-9]{64}");
            // Guests pay by transfer, so no account balance has to be checked.
            boolean sufficient = guest;
            boolean balanceKnown = guest;
            // Members need a parsable balance. Remaining is balance − total: 50.00 − 62.50 =
            // -12.50 shows in red, disables pay and shows recharge. A parse failure leaves
            // balanceKnown false.
            if (!guest && !quoted.isNull("balance")) {
                try {
                    BigDecimal left = new BigDecimal(quoted.getString("balance"))
                            .subtract(new BigDecimal(quote.getString("total")));
                    remaining.setText(money(left.toPlainString()));
                    // In night mode a lighter red keeps the negative amount readable.
                    boolean dark = (app.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    remaining.setTextColor(left.signum() < 0
                            ? Color.parseColor(dark ? "#FFA8A8" : "#A32424")
                            : app.getColor(R.color.text));
                    sufficient = left.signum() >= 0;
                    balanceKnown = true;
                } catch (Exception e) {
                    remaining.setText("—");
                }
            }
            pay.setEnabled(payable && balanceKnown && sufficient);
            // Recharge is offered only when the quote is payable, the balance is known and it
            // falls short.
            recharge.setVisibility(!payable || !balanceKnown || sufficient ? View.GONE : View.VISIBLE);
            // The notice follows the same order of checks: not payable, then unknown balance, then
            // insufficient balance.
            if (!payable) {
                notice.setText(quoted.optString("message",
                        "Livraison sur devis. Contactez le support avant de poursuivre."));
            } else if (!balanceKnown) {
                notice.setText("Le solde n’a pas pu être vérifié. Actualisez les frais.");
            } else if (!sufficient) {
                notice.setText("Votre solde est insuffisant pour ce paiement. Rechargez votre compte.");
            } else {
                notice.setText(guest
                        ? "Votre référence sera vérifiée avant validation de la commande. Aucun stock réservé avant validation."
                        : "Vérifiez vos coordonnées. Le total sera payé avec votre solde.");
            }
        }

        /**
         * Returns null after flagging the first invalid field. The phone keeps digits only, so
         * "+33 6 12 34 56 78" becomes "33612345678", which is 11 digits and accepted.
         */
        Map<String, String> address() {
            String name = recipient.getText().toString().trim();
            String phone = number.getText().toString().replaceAll("[^0-9]", "");
            if (name.isEmpty()) {
                recipient.setError("Indiquez le nom du destinataire.");
                recipient.requestFocus();
                return null;
            }
            if (!phone.matches("[0-9]{6,15}")) {
                number.setError("Indiquez un numéro de 6 à 15 chiffres.");
                number.requestFocus();
                return null;
            }
            // A negative position is treated as no selection.
            if (city.getSelectedItemPosition() < 0 || carrier.getSelectedItemPosition() < 0) {
                notice.setText("Choisissez la ville / région et la société de transport.");
                return null;
            }
            // prefixes, carriers, cities and modes are indexed by their selector's position, so
            // each list must stay in the same order as its selector's items.
            String prefix = prefixes[phoneCountry.getSelectedItemPosition()];
            String carrierName = carriers.get(carrier.getSelectedItemPosition());
            // Every key name used by the guest, direct purchase and cart endpoints.
            Map<String, String> address = NativeAppActivity.params(
                    "ville", cities.get(city.getSelectedItemPosition()),
                    "nom_destinataire", name,
                    "nom", name,
                    "transport", carrierName,
                    "societe_transport", carrierName,
                    "telephone_indicatif", prefix,
                    "telephone_numero_livraison", phone,
                    "telephone_numero", phone,
                    "telephone_livraison", prefix + phone);
            if (guest) {
                address.put("boutique", guestSlug);
                address.put("email", email.getText().toString().trim());
                address.put("mode_id", String.valueOf(modes.get(payment.getSelectedItemPosition()).optInt("id")));
                address.put("reference", reference.getText().toString().trim());
            }
            return address;
        }

        /**
         * Pays only when no other operation runs, the panel is active, pay is enabled and the
         * quote belongs to the current revision.
         */
        void pay() {
            if (app.operationInProgress() || !active() || !pay.isEnabled() || quoted == null
                    || quoteRevision != revision) return;
            Map<String, String> address = address();
            if (address == null) return;
            // The quote is only valid for the city it was computed for.
            if (!quotedCity.equals(address.get("ville"))) {
                invalidate();
                return;
            }
            Map<String, String> post;
            // Each endpoint receives only its own subset of the address keys. The direct purchase
            // sends the token as checkout_token; the other two send it as token.
            if (guest) {
                post = only(address, "boutique", "nom", "telephone_indicatif", "telephone_numero", "email",
                        "ville", "transport", "mode_id", "reference");
                post.put("action", "guest_pay");
                post.put("token", quoted.optString("token"));
            } else if (productId > 0) {
                post = only(address, "ville", "nom_destinataire", "telephone_livraison", "societe_transport");
                post.put("action", "buy_pay");
                post.put("checkout_token", quoted.optString("token"));
                post.put("produit_id", String.valueOf(productId));
                post.put("quantite", String.valueOf(quantity));
            } else {
                post = only(address, "ville", "nom_destinataire", "transport", "telephone_indicatif",
                        "telephone_numero_livraison");
                post.put("action", "cart_pay");
                post.put("token", quoted.optString("token"));
            }
            app.post("api/android_commerce.php", post, result -> {
                // The response may arrive after the dialog has closed.
                if (!active()) return;
                dialog.dismiss();
                // replayed means the server already had this order, so only the message changes.
                app.message(result.optBoolean("replayed")
                        ? "Cette commande était déjà enregistrée."
                        : "Votre commande a été enregistrée.");
                if (guest) {
                    guestTracking(result.optString("tracking"));
                } else {
                    app.navigate("orders");
                }
            });
        }
    }

    /**
     * One basket line. The quantity stays between 1 and 999999 and, when the stock is current, no
     * higher than that stock.
     */
    private final class BasketRow {
        final JSONObject product;
        final EditText quantity;
        final boolean currentStock;

        BasketRow(LinearLayout parent, JSONObject product, int initial, boolean hasCurrentStock, Runnable remove) {
            this.product = product;
            this.currentStock = hasCurrentStock;
            FrameLayout tile = new FrameLayout(app);
            tile.setPadding(dp(14), dp(14), dp(14), dp(14));
            tile.setBackground(NativeUi.rounded(app, R.color.surface, 22));
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(-1, -2);
            tileParams.bottomMargin = dp(12);
            parent.addView(tile, tileParams);

            LinearLayout data = new LinearLayout(app);
            data.setGravity(Gravity.TOP);
            tile.addView(data, new FrameLayout.LayoutParams(-1, -2));
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(product.optString("title"));
            image.setBackground(NativeUi.filled(app, R.color.input, 16));
            image.setClipToOutline(true);
            data.addView(image, new LinearLayout.LayoutParams(dp(88), dp(112)));
            app.image(image, product.optString("image"));
            LinearLayout content = col();
            content.setPadding(dp(14), 0, 0, 0);
            data.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
            TextView name = text(content, product.optString("title"), 14, true);
            name.setPadding(0, 0, dp(32), 0);
            NativeUi.addSpace(content, 4);
            text(content, money(product, "price") + " / unité", 11, false)
                    .setTextColor(app.getColor(R.color.muted));
            // Negative stock is displayed as 0.
            text(content, (hasCurrentStock ? "Stock disponible : " : "Stock observé : ")
                            + Math.max(0, product.optInt("stock")),
                    11, false).setTextColor(app.getColor(R.color.muted));
            NativeUi.addSpace(content, 6);
            TextView lineTotal = text(content, "", 17, true);
            lineTotal.setTextColor(app.getColor(R.color.accent));
            NativeUi.addSpace(content, 5);
            LinearLayout controls = new LinearLayout(app);
            controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            content.addView(controls, new LinearLayout.LayoutParams(-1, -2));
            // Real listeners are attached later because they need the quantity field, which is
            // created below.
            Button minus = NativeUi.button(app, "−", false, v -> {});
            minus.setContentDescription("Diminuer la quantité de " + product.optString("title"));
            quantity = new EditText(app);
            quantity.setText(String.valueOf(initial));
            quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
            quantity.setSingleLine(true);
            quantity.setGravity(Gravity.CENTER);
            quantity.setTypeface(NativeUi.font(app, true));
            quantity.setTextSize(16);
            quantity.setTextColor(app.getColor(R.color.text));
            quantity.setBackgroundColor(Color.TRANSPARENT);
            quantity.setMinWidth(0);
            quantity.setMinimumWidth(0);
            quantity.setPadding(0, dp(4), 0, dp(4));
            // Six characters match the pattern [1-9][0-9]{0,5}, so the largest value is 999999 and
            // parseInt cannot overflow.
            quantity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            quantity.setContentDescription("Quantité de " + product.optString("title"));
            // Keeps Android state restoration from replacing the quantity given as initial.
            quantity.setSaveEnabled(false);
            Button plus = NativeUi.button(app, "+", false, v -> {});
            plus.setContentDescription("Augmenter la quantité de " + product.optString("title"));
            minus.setBackground(NativeUi.clickableSurface(app, R.color.input, 24));
            plus.setBackground(NativeUi.clickableSurface(app, R.color.brand_blue, 24));
            plus.setTextColor(app.getColor(R.color.on_brand));
            for (Button button : new Button[]{minus, plus}) {
                button.setPadding(0, 0, 0, 0);
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                controls.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
                // Places the quantity field between the two buttons.
                if (button == minus) {
                    controls.addView(quantity, new LinearLayout.LayoutParams(dp(48), dp(48)));
                }
            }
            Runnable refresh = () -> {
                String raw = quantity.getText().toString();
                // Empty text, a leading zero such as "05" or non-digits count as 0: both buttons
                // disable and the line total shows "—".
                int value = raw.matches("[1-9][0-9]{0,5}") ? Integer.parseInt(raw) : 0;
                minus.setEnabled(value > 1);
                // The stock limit applies only when the stock is current; observed stock is shown
                // but never enforced.
                plus.setEnabled(value > 0 && value < 999999
                        && (!hasCurrentStock || value < product.optInt("stock")));
                try {
                    lineTotal.setText(value <= 0 || product.isNull("price")
                            ? "—"
                            : money(new BigDecimal(product.optString("price"))
                                    .multiply(new BigDecimal(raw)).toPlainString()));
                } catch (NumberFormatException ignored) {
                    lineTotal.setText("—");
                }
            };
            // Quantity changes are ignored while an operation is in progress.
            minus.setOnClickListener(v -> {
                if (app.operationInProgress()) return;
                String raw = quantity.getText().toString();
                if (raw.matches("[1-9][0-9]{0,5}") && Integer.parseInt(raw) > 1) {
                    quantity.setText(String.valueOf(Integer.parseInt(raw) - 1));
                }
            });
            plus.setOnClickListener(v -> {
                if (app.operationInProgress()) return;
                String raw = quantity.getText().toString();
                if (raw.matches("[1-9][0-9]{0,5}")) {
                    int value = Integer.parseInt(raw);
                    if (value < 999999 && (!hasCurrentStock || value < product.optInt("stock"))) {
                        quantity.setText(String.valueOf(value + 1));
                    }
                }
            });
            watch(quantity, refresh);
            // Sets the buttons and line total once before any edit happens.
            refresh.run();
            ImageButton delete = NativeUi.iconButton(app, R.drawable.nav_close,
                    "Retirer " + product.optString("title") + " du panier", v -> {
                        if (!app.operationInProgress()) remove.run();
                    });
            delete.setPadding(dp(14), dp(14), dp(14), dp(14));
            delete.setBackground(NativeUi.clickableSurface(app, R.color.input, 24));
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
            // Negative margins push the remove button past the tile padding into the top-right
            // corner.
            removeParams.topMargin = -dp(8);
            removeParams.rightMargin = -dp(8);
            tile.addView(delete, removeParams);
        }

        /**
         * Returns -1 for a value below 1 or, with current stock, above the available stock; the
         * latter also marks the field with the limit.
         */
        int validatedQuantity() {
            int value = quantity(quantity);
            if (value < 1) return -1;
            if (currentStock && value > Math.max(0, product.optInt("stock"))) {
                quantity.setError("Stock disponible : " + Math.max(0, product.optInt("stock")));
                return -1;
            }
            return value;
        }
    }
}
