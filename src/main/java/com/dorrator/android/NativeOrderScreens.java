/*
 * Builds the member order-history screen and the payment receipts for orders. show() lays out
 * filter tabs and skeleton placeholders, then fetches orders from the commerce endpoint and passes
 * the JSON to render(). render() adds one card per order through order() and a button that fetches
 * the next page by cursor. A revision counter and the signed-in account id, both checked in
 * current(), make callbacks from an earlier view or another account discard their results.
 * Receipts are lists of text lines, built by receiptLines() for members or by guestReceipt() from
 * a guest payload; they are shown in a dialog, and the same lines feed ReceiptPrintAdapter, which
 * wraps them to the page width in onLayout and draws them into a PDF in onWrite.
 */
package com.dorrator.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOrderScreens {
    private final NativeAppActivity app;
    /**
     * Incremented on every show(); callbacks compare their captured copy against it, so only the
     * latest view accepts results.
     */
    private int viewRevision;

    NativeOrderScreens(NativeAppActivity app) { this.app = app; }

    /**
     * filter is one of the tab values; before is an optional cursor sent as "avant". Nothing
     * happens while another operation is in progress, and the current screen stays as it is.
     */
    void show(String filter, String before) {
        if (app.operationInProgress()) return;
        // Bumping the revision here invalidates responses still pending from any earlier call,
        // since current() requires an exact match.
        final int revision = ++viewRevision;
        // Captured now so that a response arriving after the session's account id changes is
        // rejected by current(); optInt yields 0 when the id is absent.
        final int account = app.session().optInt("account_id");
        // Only the filter is remembered, not the before cursor.
        app.rememberDestination("orders", NativeAppActivity.params("filter", filter));
        Map<String, String> p = NativeAppActivity.params("action", "orders", "filter", filter);
        if (before != null) p.put("avant", before);
        LinearLayout page = app.screen("Mes commandes");
        HorizontalScrollView scroller = new HorizontalScrollView(app);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(app);
        scroller.addView(tabs);
        page.addView(scroller);
        String[] values = {"all", "en_cours", "expediee", "annulee"};
        String[] labels = {"Toutes", "En cours", "Expédiées", "Annulées"};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            // Each tab re-enters show() with its own value and a null cursor, which bumps the
            // revision and discards the page being shown.
            Button tab = NativeUi.button(app, labels[i], value.equals(filter), v -> show(value, null));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(6));
            tabs.addView(tab, lp);
        }
        LinearLayout content = NativeUi.column(app);
        page.addView(content);
        // Three skeleton cards stand in for the list until the load callback clears content.
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(12);
            content.addView(NativeUi.skeletonCard(app, true, 3), rowParams);
        }
        // A one-element array so the lambdas can set it; once a success has drawn the list, a
        // failure callback for the same view does not replace it with the unavailable card.
        boolean[] rendered = {false};
        // Registered as the page refresh, so a refresh reruns the same request with the same
        // revision and account, and its callbacks still pass current().
        Runnable load = () -> {
            // Users who cannot read member data get the account prompt, and no request is sent.
            if (!app.canReadMember()) {
                content.removeAllViews();
                app.accountPrompt(content, "Retrouvez vos commandes et vos reçus avec votre compte Uplink.");
                return;
            }
            app.get("api/android_commerce.php", p, data -> {
                if (!current(content, revision, account)) return;
                rendered[0] = true;
                content.removeAllViews();
                render(content, filter, data, new HashSet<>(), revision, account);
            }, () -> {
                if (!current(content, revision, account) || rendered[0]) return;
                content.removeAllViews();
                LinearLayout unavailable = card(content);
                label(unavailable, "Mes commandes", 18, true);
                label(unavailable, "Vos commandes ne sont pas disponibles pour le moment.", 14, false);
                button(unavailable, "Découvrir la boutique", true, () -> app.navigate("shop"));
            });
        };
        app.setPageRefresh(load);
        load.run();
    }

    /**
     * All four conditions must hold. For example, if show() runs twice, the first response carries
     * revision 1 while viewRevision is 2, so it is dropped.
     */
    private boolean current(LinearLayout content, int revision, int account) {
        return revision == viewRevision && content.isAttachedToWindow() && app.canReadMember()
            && account == app.session().optInt("account_id");
    }

    /**
     * seen holds the order ids already drawn across all pages of this view. The empty card appears
     * only when the first page has no orders; a later empty page adds nothing.
     */
    private void render(LinearLayout content, String filter, JSONObject data, Set<Long> seen,
                        int revision, int account) {
        JSONArray orders = data.optJSONArray("orders");
        if ((orders == null || orders.length() == 0) && seen.isEmpty()) {
            LinearLayout empty = card(content);
            label(empty, "Aucune commande dans cette catégorie", 18, true);
            label(empty, "Vos commandes apparaîtront ici après votre achat.", 14, false);
            button(empty, "Découvrir la boutique", true, () -> app.navigate("shop"));
            return;
        }
        if (orders != null) for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            // seen.add returns false for a repeated id, so an order that appears on two pages is
            // drawn once; orders without an id all map to 0 and only the first is shown.
            if (order != null && seen.add(order.optLong("id"))) order(content, order);
        }
        // A missing or zero next_cursor means there is no further page, so no button is added.
        final long cursor = data.optLong("next_cursor");
        if (cursor > 0) {
            Button more = NativeUi.button(app, "Commandes précédentes", false, null);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.topMargin = dp(9); content.addView(more, p);
            // The button is disabled to block repeated taps. On success it is removed, and the
            // next page is appended below the existing cards with the same seen set. On failure it
            // is re-enabled only if the view is still current.
            more.setOnClickListener(v -> {
                if (app.operationInProgress() || !current(content, revision, account)) return;
                more.setEnabled(false);
                // The cursor travels as the same "avant" parameter that show() uses for before.
                app.get("api/android_commerce.php", NativeAppActivity.params("action", "orders", "filter", filter, "avant", Long.toString(cursor)),
                    next -> {
                        if (!current(content, revision, account)) return;
                        content.removeView(more);
                        render(content, filter, next, seen, revision, account);
                    }, () -> {
                        if (current(content, revision, account)) more.setEnabled(true);
                    });
            });
        }
    }

    /**
     * Builds one order card: id, date and status, then an image beside the product lines and
     * total, then a single action button.
     */
    private void order(LinearLayout content, JSONObject order) {
        LinearLayout card = card(content);
        label(card, "Commande #" + order.optLong("id"), 17, true);
        label(card, text(order, "date"), 12, false);
        label(card, status(text(order, "status")), 14, true);
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row);
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(text(order, "title"));
        row.addView(image, new LinearLayout.LayoutParams(dp(92), dp(100)));
        app.image(image, text(order, "image"));
        LinearLayout body = NativeUi.column(app);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bodyParams.setMarginStart(dp(12));
        row.addView(body, bodyParams);
        JSONArray lines = order.optJSONArray("lines");
        // With more than one line the title summarises the count; for example, 3 lines give
        // "Commande groupée · 3 produits". Otherwise the order's own title is used.
        String title = lines != null && lines.length() > 1 ? "Commande groupée · " + lines.length() + " produits" : text(order, "title");
        label(body, title, 16, true);
        if (lines != null) for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null) label(body, text(line, "title") + " × " + line.optInt("quantity"), 13, false);
        }
        // The quantity comes from the order-level field even when per-line quantities were listed
        // above.
        label(body, "Qté : " + order.optInt("quantity"), 13, false);
        TextView total = label(body, money(order, "total"), 19, true);
        total.setTextColor(app.getColor(R.color.accent));
        String status = text(order, "status");
        // A receipt is offered only for shipped or delivered orders with a non-empty total. Every
        // other order gets a support link whose prefilled message carries the order id,
        // URI-encoded so that spaces and accented characters survive in the query.
        if ((status.equals("expedie") || status.equals("livre")) && !text(order, "total").isEmpty()) {
            button(card, "Reçu de paiement", false, () -> receipt(order));
        } else button(card, "Besoin d’aide / Support", false, () -> app.external("https://wa.me/22700000000?text="
            + Uri.encode("Bonjour, j’ai besoin d’aide pour la commande #" + order.optLong("id") + ".")));
    }

    /**
     * Shows the member receipt in a scrollable dialog: the title line is large, the "Total payé"
     * line is bold, and the same line list is handed to print().
     */
    private void receipt(JSONObject order) {
        LinearLayout body = NativeUi.column(app);
        body.setPadding(dp(18), dp(10), dp(18), dp(18));
        ImageView logo = new ImageView(app);
        logo.setImageResource(R.drawable.uplink_full);
        logo.setContentDescription("Uplink D360");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));
        List<String> lines = receiptLines(order);
        for (String line : lines) {
            boolean title = line.equals("Reçu de paiement");
            label(body, line, title ? 20 : 14, title || line.startsWith("Total payé"));
        }
        button(body, "Imprimer / Télécharger en PDF", true, () -> print(order, lines));
        ScrollView scroll = new ScrollView(app); scroll.addView(body);
        app.dialog(new AlertDialog.Builder(app).setView(scroll).setNegativeButton("Fermer", null).create());
    }

    /**
     * Requires an order object, payment "paye", and a shipped or delivered status; otherwise only
     * a message is shown. Unlike receiptLines(), the reference and shop lines are added only when
     * non-empty, product lines come from the top-level "lines" array, a subtotal is included and
     * no phone number is shown.
     */
    void guestReceipt(JSONObject data) {
        final JSONObject order = data.optJSONObject("order");
        if (order == null || !text(order, "payment").equals("paye")
            || !(text(order, "status").equals("expedie") || text(order, "status").equals("livre"))) {
            app.message("Le reçu est disponible après confirmation du paiement et expédition.");
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Uplink D360"); lines.add("Reçu de paiement");
        lines.add("Commande UPLINK-EXT-" + order.optLong("id"));
        // An empty reference is left out rather than printed with a blank value.
        if (!text(order, "reference").isEmpty())
            lines.add("Référence : " + text(order, "reference"));
        lines.add("Paiement confirmé · " + status(text(order, "status")));
        lines.add("");
        JSONObject shop = data.optJSONObject("shop");
        if (shop != null && !text(shop, "name").isEmpty())
            lines.add("Boutique : " + text(shop, "name"));
        lines.add("Destinataire : " + text(order, "recipient"));
        lines.add("Ville : " + text(order, "city"));
        lines.add("Transport : " + text(order, "carrier"));
        lines.add("Date : " + text(order, "date"));
        lines.add("");
        lines.add("Détail de la commande");
        JSONArray orderLines = data.optJSONArray("lines");
        if (orderLines != null) for (int i = 0; i < orderLines.length(); i++) {
            JSONObject line = orderLines.optJSONObject(i);
            if (line != null) lines.add(text(line, "title") + " × " + line.optInt("quantity")
                + " — " + money(line, "price") + " / unité");
        }
        lines.add("Sous-total : " + money(order, "subtotal"));
        lines.add("Frais de livraison : " + money(order, "shipping"));
        lines.add("Total payé : " + money(order, "total"));
        LinearLayout body = NativeUi.column(app);
        body.setPadding(dp(18), dp(10), dp(18), dp(18));
        ImageView logo = new ImageView(app);
        logo.setImageResource(R.drawable.uplink_full);
        logo.setContentDescription("Uplink D360");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));
        for (String line : lines) {
            boolean title = line.equals("Reçu de paiement");
            label(body, line, title ? 20 : 14, title || line.startsWith("Total payé"));
        }
        button(body, "Imprimer / Télécharger en PDF", true, () -> print(order, lines));
        ScrollView scroll = new ScrollView(app); scroll.addView(body);
        app.dialog(new AlertDialog.Builder(app).setView(scroll)
            .setNegativeButton("Fermer", null).create());
    }

    /**
     * The reference and phone lines are always added, even when their values are empty. If there
     * is no lines array, or it is empty, a single "title × quantity" line stands in for the
     * detail.
     */
    private List<String> receiptLines(JSONObject order) {
        List<String> lines = new ArrayList<>();
        lines.add("Uplink D360"); lines.add("Reçu de paiement");
        lines.add("Commande #" + order.optLong("id"));
        lines.add("Référence : " + text(order, "reference"));
        lines.add("Paiement validé · " + status(text(order, "status")));
        lines.add("");
        lines.add("Informations Client");
        lines.add("Destinataire : " + text(order, "recipient"));
        lines.add("Téléphone : " + text(order, "phone"));
        lines.add("Ville : " + text(order, "city"));
        lines.add("Transport : " + text(order, "carrier"));
        lines.add("Date : " + text(order, "date"));
        lines.add("");
        lines.add("Détail de la commande");
        JSONArray orderLines = order.optJSONArray("lines");
        if (orderLines != null && orderLines.length() > 0) for (int i = 0; i < orderLines.length(); i++) {
            JSONObject line = orderLines.optJSONObject(i);
            if (line != null) lines.add(text(line, "title") + " × " + line.optInt("quantity")
                + " — " + money(line, "price") + " / unité");
        } else lines.add(text(order, "title") + " × " + order.optInt("quantity"));
        lines.add("Frais de livraison : " + money(order, "shipping"));
        lines.add("Total payé : " + money(order, "total"));
        return lines;
    }

    /**
     * The job name carries the order id, and A4 colour is requested as the default. Without a
     * PrintManager the user only sees a message.
     */
    private void print(JSONObject order, List<String> lines) {
        PrintManager manager = (PrintManager) app.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { app.message("L’impression n’est pas disponible sur cet appareil."); return; }
        manager.print("Uplink-commande-" + order.optLong("id"), new ReceiptPrintAdapter(lines),
            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
    }

    /**
     * Copies the lines when constructed. onLayout computes wrapped, perPage and pageCount, and
     * onWrite depends on all three; onWrite fails if no layout has succeeded yet.
     */
    private final class ReceiptPrintAdapter extends PrintDocumentAdapter {
        private final List<String> source; private PrintAttributes attributes;
        private List<String> wrapped; private int perPage, pageCount;
        ReceiptPrintAdapter(List<String> lines) { source = new ArrayList<>(lines); }
        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                       CancellationSignal cancellation, LayoutResultCallback callback, Bundle extras) {
            if (cancellation.isCanceled()) { callback.onLayoutCancelled(); return; }
            attributes = newAttributes;
            PrintedPdfDocument pdf = null;
            try {
                // This document is opened only to read the content rectangle for the chosen
                // attributes, and the finally block closes it.
                pdf = new PrintedPdfDocument(app, newAttributes);
                Rect area = pdf.getPageContentRect(); Paint paint = paint(); wrapped = new ArrayList<>();
                // Wrap each line to the printable width, breaking at the last space when possible.
                for (String line : source) { String rest = line; if (rest.isEmpty()) wrapped.add("");
                    while (!rest.isEmpty()) { int n = paint.breakText(rest, true, area.width(), null);
                        // breakText gives how many characters fit in the width; n is forced to at
                        // least 1 so the loop always advances. When the cut falls inside the text,
                        // it moves back to the last space at or before n; s > 0 avoids an empty
                        // piece. For example, if 18 characters fit and the last space is at index
                        // 16, the piece is the first 16 characters, and the rest is trimmed of its
                        // leading space.
                        if (n <= 0) n = 1; if (n < rest.length()) { int s = rest.lastIndexOf(' ', n); if (s > 0) n = s; }
                        wrapped.add(rest.substring(0, n)); rest = rest.substring(n).trim(); } }
                // Each line takes 18 units, and 25 are held back for the first baseline and the
                // footer. A content height of 770 gives (770 - 25) / 18 = 41 lines per page; the
                // result is never below 1.
                perPage = Math.max(1, (area.height() - 25) / 18);
                // Ceiling division: 85 wrapped lines at 41 per page give (85 + 40) / 41 = 3 pages.
                // An empty list still yields 1 page.
                pageCount = Math.max(1, (wrapped.size() + perPage - 1) / perPage);
                // The second argument reports changed content only when the attributes differ from
                // the previous layout.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("uplink-recu.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(),
                    !newAttributes.equals(oldAttributes));
            } catch (Exception e) { callback.onLayoutFailed("Impossible de préparer le reçu."); }
            finally {
                if (pdf != null) pdf.close();
            }
        }
        private Paint paint() { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(11);
            p.setTypeface(NativeUi.font(app, false)); p.setColor(Color.BLACK); return p; }
        @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                      CancellationSignal cancellation, WriteResultCallback callback) {
            if (attributes == null || wrapped == null) { callback.onWriteFailed("Reçu indisponible."); return; }
            PrintedPdfDocument pdf = new PrintedPdfDocument(app, attributes);
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                for (int page = 0; page < pageCount; page++) {
                    if (cancellation.isCanceled()) { callback.onWriteCancelled(); return; }
                    boolean selected = false;
                    // Page numbers are zero-based, and a page is drawn if it falls inside any
                    // requested range. Unselected pages are skipped entirely, but selected pages
                    // keep their original index in startPage.
                    for (PageRange range : ranges) if (page >= range.getStart() && page <= range.getEnd()) selected = true;
                    if (!selected) continue;
                    PdfDocument.Page target = pdf.startPage(page);
                    Canvas canvas = target.getCanvas(); Rect area = target.getInfo().getContentRect();
                    // The first baseline sits 14 below the content top, and each line then
                    // advances 18, the same step used to compute perPage.
                    Paint paint = paint(); float y = area.top + 14;
                    // Draws this page's slice; for example, with 41 lines per page, page 1 draws
                    // indices 41 to 81.
                    for (int i = page * perPage; i < Math.min(wrapped.size(), (page + 1) * perPage); i++) {
                        canvas.drawText(wrapped.get(i), area.left, y, paint); y += 18; }
                    // The footer uses a smaller size and reads like "2 / 3"; its baseline sits 2
                    // above the content bottom.
                    paint.setTextSize(9f); canvas.drawText((page + 1) + " / " + pageCount, area.left, area.bottom - 2f, paint);
                    pdf.finishPage(target);
                }
                pdf.writeTo(out); callback.onWriteFinished(ranges);
            } catch (Exception e) {
                // An exception raised after cancellation is reported as a cancellation rather than
                // a failure.
                if (cancellation.isCanceled()) callback.onWriteCancelled();
                else callback.onWriteFailed("Impossible d’exporter le reçu.");
            } finally { try { pdf.close(); } catch (RuntimeException ignored) {} }
        }
    }

    /**
     * Missing keys and JSON null both give an empty string, so callers can test isEmpty() without
     * null checks.
     */
    static String text(JSONObject o, String k) { return o == null || o.isNull(k) ? "" : o.optString(k, ""); }
    /**
     * Parses the value as a BigDecimal and formats it with French grouping and at most two
     * decimals, followed by FCFA; for example, "12500.5" becomes 12 500,5 FCFA. Empty or
     * non-numeric values make BigDecimal throw, which gives "—".
     */
    static String money(JSONObject o, String k) {
        try { NumberFormat f = NumberFormat.getNumberInstance(Locale.FRENCH);
            f.setMaximumFractionDigits(2); return f.format(new BigDecimal(text(o, k))) + " FCFA";
        } catch (Exception e) { return "—"; }
    }
    /**
     * Maps stored status codes to labels; any other value, including an empty one, shows as "En
     * cours".
     */
    static String status(String status) {
        switch (status) { case "expedie": return "Expédiée"; case "livre": return "Livrée";
            case "annule": return "Annulée"; default: return "En cours"; }
    }
    private int dp(int v) { return NativeUi.dp(app, v); }
    /**
     * Adds a card with a 12dp top margin and returns it so the caller can fill it.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = NativeUi.card(app);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(12); parent.addView(c, p); return c; }
    private TextView label(LinearLayout parent, String value, int size, boolean bold) {
        TextView t = NativeUi.text(app, value, size, bold); t.setPadding(0, dp(4), 0, dp(4)); parent.addView(t); return t; }
    private void button(LinearLayout parent, String label, boolean primary, Runnable action) {
        // The action is wrapped so that taps are ignored while an operation is in progress.
        Button b = NativeUi.button(app, label, primary, v -> { if (!app.operationInProgress()) action.run(); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(9);
        parent.addView(b, p);
    }
}
