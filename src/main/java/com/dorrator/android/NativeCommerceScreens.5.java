package com.dorrator.android;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {
    private JSONObject guestData;
    private String query = "", guestSlug = "";
    private int page = 1;
    private final NativeAppActivity app;

    void guestTracking(String token) {
        // The screen is not rebuilt while another request is running.
        if (app.operationInProgress()) return;
        LinearLayout parent = app.screen("Suivi de commande");
        EditText suivi = field(parent, "Lien privé ou code de suivi", InputType.TYPE_CLASS_TEXT, token == null ? "" : token);
        // Every edit is recorded as the destination, so restoring the screen brings back the
        // half-typed code.
        watch(suivi, () -> app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", suivi.getText().toString(), "boutique", guestSlug)));
        // A pasted link with the expected prefix is reduced to its "suivi" parameter. Only 64
        // lowercase hex characters pass, so uppercase codes are rejected. A valid code rebuilds
        // the whole screen through guestTracking(t).
        button(parent, "Consulter ma commande", true, () -> { String t = suivi.getText().toString().trim(); if (t.startsWith("https://northwind.example/")) { try { t = Uri.parse(t).getQueryParameter("suivi"); } catch (Exception ignored) {} } if (t == null || !t.matches("[a-f0-9]{64}")) { suivi.setError("Code de suivi invalide"); return; } guestTracking(t); });
        // Only a 64-character hex tracking code loads the order.
        if (token == null || !token.matches("[a-f0-9]{64}")) { app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", token == null ? "" : token, "boutique", guestSlug)); return; }
        app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", token, "boutique", guestSlug));
        LinearLayout page = col(); parent.addView(page); skeleton(page, false, 3);
        // The request always uses the validated token, not the field's current text. The same
        // runnable serves as the page refresh.
        Runnable load = () -> app.get("api/android_commerce.php", NativeAppActivity.params("action", "guesttracking", "suivi", token), data -> {
            // guestSlug is only known after this response, so the destination is recorded again to
            // include the shop slug.
            guestData = data; JSONObject order = object(data, "order"), shop = object(data, "shop"); guestSlug = shop.optString("slug"); app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", suivi.getText().toString(), "boutique", guestSlug)); page.removeAllViews();
            text(page, "Commande NORTHWIND-EXT-" + order.optInt("id"), 22, true);
            text(page, shop.optString("name"), 18, true);
            text(page, NativeOrderScreens.status(order.optString("status")), 15, true).setTextColor(app.getColor(R.color.accent));
            // Accent is the default colour. Paid or refunded shows green and rejected shows red,
            // with a lighter shade in night mode.
            TextView pay = text(page, paymentLabel(order.optString("payment")), 15, true); pay.setTextColor(app.getColor(R.color.accent)); if (order.optString("payment").equals("paye") || order.optString("payment").equals("rembourse")) { boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; pay.setTextColor(Color.parseColor(dark ? "#77D9AF" : "#16704F")); } if (order.optString("payment").equals("rejete")) { boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; pay.setTextColor(Color.parseColor(dark ? "#FFA8A8" : "#A32424")); } if (order.optString("payment").equals("verification") || order.optString("payment").equals("manuel")) text(page, "Votre référence est en cours de vérification. Aucun stock réservé avant validation ; Northwind vous contactera en cas de rupture.", 13, false);
            text(page, "Total : " + money(order, "total"), 22, true);
            text(page, order.optString("recipient") + "\n" + order.optString("city") + " · " + order.optString("carrier"), 14, false);
            // Null entries in "lines" are skipped, not shown as empty cards.
            for (int i = 0; i < array(data, "lines").length(); i++) { JSONObject l = array(data, "lines").optJSONObject(i); if (l != null) { LinearLayout c = card(page); text(c, l.optString("title"), 16, true); text(c, l.optInt("quantity") + " × " + money(l, "price"), 14, false); } }
            String reference = NativeOrderScreens.text(order, "reference"), refundReference = NativeOrderScreens.text(order, "refund_reference");
            if (!reference.isEmpty()) text(page, "Référence : " + reference, 14, false);
            if (!refundReference.isEmpty()) text(page, "Référence du remboursement : " + refundReference, 14, false);
            // The receipt is offered only when the order is paid and has been shipped or
            // delivered.
            if (order.optString("payment").equals("paye") && (order.optString("status").equals("expedie") || order.optString("status").equals("livre"))) button(page, "Imprimer mon reçu", false, () -> new NativeOrderScreens(app).guestReceipt(data));
            String payment = order.optString("payment");
            // A payment reference can be submitted only while payment is pending or expired.
            if (payment.equals("attente") || payment.equals("expire")) {
                // names and all are filled together, so a spinner position indexes the same mode
                // in both.
                JSONArray modes = array(data, "modes"); List<String> names = new ArrayList<>(); List<JSONObject> all = new ArrayList<>(); for (int i = 0; i < modes.length(); i++) { JSONObject m = modes.optJSONObject(i); if (m != null) { names.add(m.optString("name")); all.add(m); } }
                // selectedMode keeps the spinner's first selection callback from marking the page
                // edited. A real change does mark it, and the details card is always redrawn.
                // After a successful post the screen reloads with the same token.
                if (!names.isEmpty()) { Spinner mode = choice(page, "Mode du paiement effectué", names, 0); LinearLayout details = card(page); Runnable render = () -> { details.removeAllViews(); JSONObject m = all.get(mode.getSelectedItemPosition()); ImageView logo = new ImageView(app); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); details.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(56))); app.image(logo, m.optString("logo"), m.optString("logo_sha256")); TextView acc = text(details, m.optString("account"), 17, true); acc.setTextIsSelectable(true); text(details, m.optString("instructions"), 14, false); }; int[] selectedMode = {mode.getSelectedItemPosition()}; render.run(); mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { if (selectedMode[0] != pos) { selectedMode[0] = pos; app.markPageEdited(); } render.run(); } @Override public void onNothingSelected(AdapterView<?> p) {} }); EditText ref = field(page, "Référence de paiement", InputType.TYPE_CLASS_TEXT, ""); watch(ref, app::markPageEdited); button(page, "Soumettre la référence", true, () -> { if (ref.getText().toString().trim().isEmpty()) { ref.setError("Indiquez votre référence complète."); return; } app.dialog(new AlertDialog.Builder(app).setTitle("Confirmer la référence").setMessage("Envoyer cette référence pour vérification ?").setNegativeButton("Annuler", null).setPositiveButton("Envoyer", (d, w) -> app.post("api/android_commerce.php", NativeAppActivity.params("action", "guest_payment", "suivi", token, "mode_id", String.valueOf(all.get(mode.getSelectedItemPosition()).optInt("id")), "reference", ref.getText().toString().trim()), r -> guestTracking(token))).create()); }); }
            }
            // Refreshing rebuilds the screen instead of only re-running load.
            button(page, "Actualiser", false, () -> guestTracking(token));
        }); app.setPageRefresh(load); load.run();
    }

    /**
     * A button that opens a searchable sheet. It exposes getSelectedItemPosition like a Spinner.
     */
    private final class SearchChoice {
        private final List<String> values;
        private List<String> metadata = new ArrayList<>();
        private int selected;
        private Runnable changed = () -> {};
        private final String title; private final Button display;
        /**
         * A negative selection means none (-1); anything else is clamped into range, e.g. 7 with 5
         * values becomes 4. The placeholder text depends on whether the title starts with "Ville".
         */
        SearchChoice(LinearLayout parent, String title, List<String> values, int selected) { this.values = new ArrayList<>(values); this.selected = selected < 0 ? -1 : Math.max(0, Math.min(selected, values.size() - 1)); this.title = title; text(parent, title, 13, true); String shown = this.selected >= 0 && !values.isEmpty() ? values.get(this.selected) : title.startsWith("Ville") ? "Choisir une ville" : "Choisir un transporteur"; display = button(parent, shown, false, this::open); display.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); display.setBackground(NativeUi.inputBackground(app)); display.setContentDescription(title + " : " + shown); }
        int getSelectedItemPosition() { return selected; }
        /**
         * Metadata is matched to values by index. Rows past its end get no subtitle and are
         * searched by name only.
         */
        void metadata(List<String> values) { metadata = new ArrayList<>(values); }
        void onChange(Runnable listener) { changed = listener; }

        private void open() {
            // With no values the sheet is never opened.
            if (values.isEmpty()) return;
            LinearLayout content = col(); content.setPadding(dp(14), dp(8), dp(14), dp(8));
            TextView count = text(content, values.size() + (title.startsWith("Ville") ? " villes disponibles" : " sociétés disponibles"), 13, false);
            NativeUi.addSpace(content, 12);
            EditText search = field(content, title.startsWith("Ville") ? "Rechercher la ville du destinataire…" : "Rechercher la société de transport…", InputType.TYPE_CLASS_TEXT, "");
            // source maps each filtered row to its index in values. It starts as the identity
            // mapping.
            List<String> filtered = new ArrayList<>(values); List<Integer> source = new ArrayList<>(); for (int i = 0; i < values.size(); i++) source.add(i);
            // Subtitles are looked up through source, because row positions shift while filtering.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(filtered)) { @Override public View getView(int position, View convert, ViewGroup parent) { View row = super.getView(position, convert, parent); int actual = source.get(position); TextView label = row.findViewById(android.R.id.text1), meta = row.findViewById(android.R.id.text2); label.setTypeface(NativeUi.font(app, true)); label.setTextColor(app.getColor(R.color.text)); label.setTextSize(15); label.setSingleLine(false); meta.setTypeface(NativeUi.font(app, false)); meta.setTextColor(app.getColor(R.color.muted)); meta.setTextSize(12); meta.setText(actual < metadata.size() ? metadata.get(actual) : ""); meta.setVisibility(actual < metadata.size() ? View.VISIBLE : View.GONE); row.setMinimumHeight(dp(64)); return row; } };
            TextView empty = text(content, title.startsWith("Ville") ? "Aucune ville ne correspond à votre recherche." : "Aucune société ne correspond à votre recherche.", 14, false); empty.setPadding(dp(4), dp(16), dp(4), dp(16)); empty.setVisibility(View.GONE);
            // Height 0 with weight 1 lets the list fill the space left in the sheet.
            ListView list = new ListView(app); list.setAdapter(adapter); list.setEmptyView(empty); list.setTextFilterEnabled(false); content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
            AlertDialog dialog = NativeSheet.create(app, title.startsWith("Ville") ? "Sélectionnez une ville" : "Sélectionnez un transporteur", content, true);
            // Clicks are ignored during a request, after dismissal, or for stale positions.
            // changed runs only when the chosen index really differs.
            list.setOnItemClickListener((parent, view, position, id) -> { if (app.operationInProgress() || !dialog.isShowing() || position < 0 || position >= source.size()) return; int previous = selected; selected = source.get(position); display.setText(values.get(selected)); display.setTextColor(app.getColor(R.color.accent)); display.setContentDescription(title + " : " + values.get(selected)); dialog.dismiss(); if (previous != selected) changed.run(); });
            // The query matches against each value together with its metadata. The count and the
            // adapter are rebuilt from the filtered list.
            search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) {} @Override public void afterTextChanged(Editable e) { String needle = NativeCommerceScreens.normalize(e.toString()); source.clear(); filtered.clear(); for (int i = 0; i < values.size(); i++) if (NativeCommerceScreens.normalize(values.get(i) + " " + (i < metadata.size() ? metadata.get(i) : "")).contains(needle)) { source.add(i); filtered.add(values.get(i)); } count.setText(filtered.size() + (title.startsWith("Ville") ? " villes disponibles" : " sociétés disponibles")); adapter.clear(); adapter.addAll(filtered); adapter.notifyDataSetChanged(); } });
            // The keyboard stays hidden on open, and the list takes focus so the search field does
            // not grab it.
            app.dialog(dialog); if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); list.setFocusableInTouchMode(true); list.requestFocus();
        }
    }
}
