/*
 * Builds the partner-shop area of the app: a header with shop status and two metrics, a row of
 * four section tabs, and a body filled from the commerce API response for the chosen section.
 * show() rebuilds the whole screen on every call, draws skeleton placeholders, then runs a refresh
 * runnable that fetches data and replaces them; tabs, pagination buttons and successful posts all
 * call show() again. The catalogue search text and the selection/catalogue toggle live in two
 * fields shared by the controls and the response callbacks, and remember() saves them so
 * restoreState() can bring them back. Every write action (profile edit, product selection, level
 * activation) opens a confirmation sheet and rechecks through sameAccount() that the session still
 * belongs to the account captured when the view was built.
 */
package com.dorrator.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one activity reference plus two pieces of view state that outlive any single render; each
 * render reads the fields and the selection controls write them.
 */
final class NativePartnerScreens {
    private final NativeAppActivity app;
    /**
     * Catalogue query text; it is never null because restoreState maps a null stored value to "".
     * It changes on each keystroke but only reaches the server when a search is submitted or a
     * later page is requested.
     */
    private String search = "";
    /**
     * True lists the partner's own selection in remove mode; false lists the catalogue in add mode
     * with capacity limits.
     */
    private boolean selectedView;

    NativePartnerScreens(NativeAppActivity app) { this.app = app; }

    /**
     * Only keys present in the map override the fields, so a missing key keeps the current value;
     * any partner_view other than "selected", including null, means the catalogue view.
     */
    void restoreState(Map<String, String> state) {
        if (state.containsKey("partner_q")) search = state.get("partner_q") == null ? "" : state.get("partner_q");
        if (state.containsKey("partner_view")) selectedView = "selected".equals(state.get("partner_view"));
    }

    /**
     * Rebuilds the screen from scratch, or does nothing while another operation is in progress. A
     * null cursor asks for the first page; any other value is sent as the pagination parameter
     * chosen in the refresh runnable. A section other than the three named ones is rendered as
     * commissions by render().
     */
    void show(String section, String cursor) {
        if (app.operationInProgress()) return;
        // Saved before anything is drawn so the stored destination already carries the current
        // query and view mode.
        remember(section);
        LinearLayout root = app.screen("");
        LinearLayout header = NativeUi.heroSurface(app);
        root.addView(header);
        LinearLayout titleRow = row(header);
        titleRow.addView(
            icon(R.drawable.nav_shop, R.color.on_brand),
            new LinearLayout.LayoutParams(dp(26), dp(26))
        );
        TextView title = NativeUi.title(app, "Uplink Partener", 22);
        title.setTextColor(app.getColor(R.color.on_brand));
        title.setPadding(dp(12), 0, 0, 0);
        titleRow.addView(
            title,
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        TextView boutique = label(header, "Ma boutique partenaire", 13, false);
        boutique.setTextColor(app.getColor(R.color.on_brand));
        // Starts with two skeleton lines; the response callback empties it and refills it with the
        // status chip, the metrics and, when there is a levels section, the jump button.
        LinearLayout overview = NativeUi.column(app);
        header.addView(overview);
        space(overview, 16);
        overview.addView(NativeUi.skeletonLine(app, 85, 16));
        space(overview, 12);
        overview.addView(NativeUi.skeletonLine(app, 65, 12));
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(app);
        scroll.addView(tabs);
        root.addView(scroll);
        // The three arrays are read by the same index and must keep the same length and order; the
        // key is both the section sent to the server and the value compared with the current
        // section to highlight the tab.
        String[] keys = {"boutique", "selection", "commandes", "commissions"};
        String[] labels = {"Ma boutique", "Mes produits", "Commandes", "Commissions"};
        int[] tabIcons = {
            R.drawable.nav_shop, R.drawable.nav_search,
            R.drawable.nav_orders, R.drawable.partner_chart
        };
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            // Each tab captures its own key, and a click restarts that section at its first page
            // because the cursor is null.
            Button tab = NativeUi.pill(app, labels[index], key.equals(section), v -> show(key, null));
            buttonIcon(tab, tabIcons[index], key.equals(section) ? R.color.on_brand : R.color.text);
            tab.setContentDescription(labels[index] + (key.equals(section) ? ", sélectionné" : ""));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            tp.topMargin = dp(12);
            tp.setMarginEnd(dp(6));
            tabs.addView(tab, tp);
        }
        // The view toggle and search box appear only in the selection section, between the tabs
        // and the body.
        if (section.equals("selection")) selectionControls(root);
        LinearLayout body = NativeUi.column(app);
        root.addView(body);
        // Two skeleton cards hold the body's place until the response arrives, when
        // body.removeAllViews() drops them.
        for (int index = 0; index < 2; index++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            p.topMargin = dp(12);
            body.addView(NativeUi.skeletonCard(app, section.equals("selection"), 3), p);
        }
        // Registered with setPageRefresh so the activity can rerun the same fetch; it closes over
        // this render's section, cursor, body and overview.
        Runnable refresh = () -> {
            // With no readable member no request is made and the body shows an account prompt
            // instead.
            if (!app.canReadMember()) {
                app.accountPrompt(body, "Gérez votre boutique partenaire avec votre compte Uplink.");
                return;
            }
            // The view mode and query are copied at request time so the callback can compare them
            // with the live fields and tell whether the answer still matches what the user has
            // chosen.
            boolean requestedView = selectedView;
            String requestedQuery = search;
            Map<String, String> params = NativeAppActivity.params("action", "partner", "section", section);
            if (cursor != null) {
                // The cursor parameter name depends on the section: the own selection uses
                // "selection_apres", the catalogue "apres", and every other section "avant".
                // Example: show("selection", "42") with selectedView true sends
                // selection_apres=42.
                params.put(section.equals("selection") ? (requestedView ? "selection_apres" : "apres") : "avant", cursor);
            }
            // The query goes only with the selection section and only when it is non-empty, so an
            // empty search asks for the unfiltered catalogue.
            if (section.equals("selection") && !requestedQuery.isEmpty()) {
                params.put("q", requestedQuery);
            }
            app.get("api/android_commerce.php", params, data -> {
                // Stale answers are dropped only for the selection section. Example: a catalogue
                // request is sent, the user switches to "Ma sélection" before it returns, so
                // requestedView false differs from selectedView true and the late catalogue data
                // is ignored.
                if (section.equals("selection") && (requestedView != selectedView || !requestedQuery.equals(search))) return;
                body.removeAllViews();
                render(body, section, data);
                overview.removeAllViews();
                space(overview, 14);
                JSONObject shop = data.optJSONObject("shop");
                // A missing level reads as -1 here so it stays distinct from level 0. The state
                // label follows: 0 gives "À activer", a positive level with an active shop gives
                // "Boutique active", any other positive level gives "Suspendue", and -1 or below
                // gives "État à actualiser".
                int level = data.optInt("level", -1);
                boolean activeShop = level > 0 && shop != null && shop.optBoolean("active");
                String state = level == 0 ? "À activer" : activeShop ? "Boutique active" : level > 0 ? "Suspendue" : "État à actualiser";
                overview.addView(chip(
                    state,
                    activeShop ? R.color.success_soft : R.color.input,
                    activeShop ? R.color.success : R.color.text
                ));
                space(overview, 14);
                LinearLayout metrics = row(overview);
                // The grade name is shown only for a known level, and "count / capacity" only when
                // both keys exist; otherwise each metric shows a dash.
                metric(metrics, level >= 0 ? NativeUi.gradeName(level) : "—", "Grade actuel");
                metric(metrics, data.has("selected_count") && data.has("capacity")
                    ? data.optInt("selected_count") + " / " + data.optInt("capacity") : "—", "Produits sélectionnés");
                // levels() tags its section "partner-levels", so the jump button exists only when
                // render() received a non-empty levels array; the click ignores taps during an
                // operation.
                View levelsTarget = body.findViewWithTag("partner-levels");
                if (levelsTarget != null) {
                    Button levels = NativeUi.heroButton(app, "Voir mes niveaux", false, v -> {
                        if (!app.operationInProgress()) scrollTo(levelsTarget);
                    });
                    buttonIcon(levels, R.drawable.partner_award, R.color.on_brand);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lp.topMargin = dp(14);
                    overview.addView(levels, lp);
                }
                NativeUi.enter(body);
            });
        };
        app.setPageRefresh(refresh);
        refresh.run();
    }

    /**
     * Stores view mode as "selected" or "catalogue"; restoreState treats anything but "selected"
     * as the catalogue, so the two strings round-trip.
     */
    private void remember(String section) {
        app.rememberDestination("partner", NativeAppActivity.params(
            "section", section,
            "partner_q", search,
            "partner_view", selectedView ? "selected" : "catalogue"
        ));
    }

    /**
     * Unlike show(), a missing level reads as 0 here, so profile() then shows the activation
     * prompt rather than the share controls. The levels list is appended below every section, not
     * only the shop.
     */
    private void render(LinearLayout body, String section, JSONObject data) {
        JSONObject shop = data.optJSONObject("shop");
        int level = data.optInt("level");
        if (section.equals("boutique")) profile(body, shop, level);
        else if (section.equals("selection")) selectionPage(body, data);
        else if (section.equals("commandes")) clientOrders(body, data);
        else commissions(body, data);
        levels(body, data);
    }

    /**
     * Each metric box takes weight 1 with zero width, so the metrics split the header row into
     * equal columns.
     */
    private void metric(LinearLayout container, String value, String label) {
        LinearLayout box = NativeUi.column(app);
        box.setPadding(0, 0, dp(8), 0);
        container.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView number = label(box, value, 20, true);
        TextView text = label(box, label, 11, false);
        number.setTextColor(app.getColor(R.color.on_brand));
        text.setTextColor(app.getColor(R.color.on_brand));
    }

    /**
     * The sharing card passes three gates before any link control is built: no shop or level 0 or
     * below, an inactive shop, then an empty shop URL; each gate ends with a short message
     * instead.
     */
    private void profile(LinearLayout body, JSONObject shop, int level) {
        LinearLayout card = card(body);
        sectionHeading(card, R.drawable.nav_shop, "Ma vitrine publique");
        label(card, shop == null ? "Ma boutique Uplink" : text(shop, "name"), 20, true);
        String intro = text(shop, "presentation");
        label(
            card,
            intro.isEmpty() ? "Présentez votre boutique à vos futurs clients." : intro,
            14,
            false
        );
        button(card, "Personnaliser ma boutique", false, R.drawable.nav_settings, () -> editProfile(shop));

        LinearLayout sharing = card(body);
        sectionHeading(sharing, R.drawable.partner_share, "Partager ma boutique");
        if (shop == null || level <= 0) {
            label(
                sharing,
                "Activez le niveau 1 pour ouvrir votre boutique partenaire.",
                14,
                false
            );
            return;
        }
        if (!shop.optBoolean("active")) {
            label(sharing, "Votre boutique est suspendue.", 14, false);
            return;
        }
        // The account id is captured when the card is built; copy, share and open each recheck it
        // with sameAccount so a link drawn for one session is not acted on after the account
        // changes.
        int accountId = app.session().optInt("account_id");
        String url = shopUrl(shop);
        if (url.isEmpty()) {
            copy(sharing, "Le lien de votre boutique doit être actualisé avant son partage.");
            return;
        }
        sharing.addView(NativeUi.secondary(app, "Lien de ma boutique", 12));
        space(sharing, 6);
        LinearLayout link = row(sharing);
        link.setMinimumHeight(dp(52));
        link.setPadding(dp(12), dp(2), dp(2), dp(2));
        link.setBackground(NativeUi.rounded(app, R.color.input, 12));
        TextView urlText = NativeUi.text(app, url, 14, false);
        urlText.setSingleLine(true);
        urlText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        urlText.setTextIsSelectable(true);
        urlText.setContentDescription("Lien de ma boutique : " + url);
        urlText.setPadding(0, dp(10), dp(8), dp(10));
        link.addView(urlText, new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        ));
        ImageButton copy = NativeUi.iconButton(
            app,
            R.drawable.partner_copy,
            "Copier le lien de ma boutique",
            v -> {
                // A tap is ignored during an operation, after the card has left the window because
                // the screen was rebuilt, or when the account changed.
                if (app.operationInProgress()
                    || !sharing.isAttachedToWindow()
                    || !sameAccount(accountId)) {
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
                    Context.CLIPBOARD_SERVICE
                );
                // getSystemService may return null; in that case nothing is copied and no
                // confirmation is shown.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Ma boutique Uplink",
                        url
                    ));
                    app.message("Lien copié.");
                }
            }
        );
        copy.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.accent)));
        copy.setBackground(NativeUi.clickableSurface(app, R.color.input, 10));
        link.addView(copy);
        space(sharing, 10);
        LinearLayout actions = row(sharing);
        actions.setBaselineAligned(false);
        Button share = NativeUi.button(app, "Partager", true, v -> {
            if (app.operationInProgress()
                || !sharing.isAttachedToWindow()
                || !sameAccount(accountId)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Voici ma boutique Uplink « " + text(shop, "name") + " » : " + url
            );
            // If no installed app handles the chooser intent, the ActivityNotFoundException is
            // caught and a message replaces the crash.
            try {
                app.startActivity(Intent.createChooser(intent, "Partager ma boutique"));
            } catch (ActivityNotFoundException ignored) {
                app.message("Aucune application de partage disponible.");
            }
        });
        share.setContentDescription("Partager le lien de ma boutique");
        buttonIcon(share, R.drawable.partner_share, R.color.on_orange);
        share.setPadding(dp(10), dp(12), dp(10), dp(12));
        Button open = NativeUi.button(app, "Ouvrir", false, v -> {
            if (app.operationInProgress()
                || !sharing.isAttachedToWindow()
                || !sameAccount(accountId)) {
                return;
            }
            app.openNativeLink(url);
        });
        open.setContentDescription("Ouvrir ma boutique");
        buttonIcon(open, R.drawable.partner_globe, R.color.accent);
        open.setPadding(dp(10), dp(12), dp(10), dp(12));
        // Both buttons take weight 1 with 4dp margins on their facing sides, giving two equal
        // halves with an 8dp gap.
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        shareParams.setMarginEnd(dp(4));
        actions.addView(share, shareParams);
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        openParams.setMarginStart(dp(4));
        actions.addView(open, openParams);
    }

    /**
     * Returns "" when the slug fails SitePolicy.shopSlug, when SitePolicy.url throws
     * IllegalArgumentException, or when the built URL is not accepted by SitePolicy.webNavigation;
     * callers read "" as a link that must be refreshed. The slug is Uri-encoded before it is
     * placed in the query string.
     */
    private String shopUrl(JSONObject shop) {
        String slug = text(shop, "slug");
        if (!SitePolicy.shopSlug(slug)) return "";
        try {
            String url = SitePolicy.url("boutique-partenaire?boutique=" + Uri.encode(slug));
            return SitePolicy.webNavigation(url) ? url : "";
        } catch (IllegalArgumentException invalid) {
            return "";
        }
    }

    /**
     * Opens an edit sheet prefilled from the shop JSON. Save requires a non-blank name, posts the
     * trimmed name under "nom" with the trimmed presentation, and on success dismisses the sheet,
     * clears the edited flag and reloads the shop section.
     */
    private void editProfile(JSONObject shop) {
        if (app.operationInProgress()) return;
        int account = app.session().optInt("account_id");
        if (!sameAccount(account)) return;
        LinearLayout body = NativeSheet.body(app);
        sectionHeading(body, R.drawable.nav_shop, "Votre vitrine Uplink");
        copy(body, "Le nom et la présentation sont visibles dans votre boutique publique.");
        EditText name = field(body, "Nom de la boutique", text(shop, "name"), 100);
        EditText presentation = field(body, "Présentation", text(shop, "presentation"), 500);
        presentation.setMinLines(4);
        presentation.setSingleLine(false);
        presentation.setGravity(Gravity.TOP | Gravity.START);
        // Any text change calls markPageEdited; cancel, "Conserver sans modifier" and a successful
        // save each call clearPageEdited, so every exit handled here resets the flag.
        edited(name);
        edited(presentation);
        AlertDialog dialog = NativeSheet.create(
            app,
            "Personnaliser ma boutique",
            NativeSheet.scroll(app, body),
            false
        );
        dialog.setOnCancelListener(x -> app.clearPageEdited());
        button(body, "Enregistrer les modifications", true, R.drawable.partner_check, () -> {
            // The isShowing check ignores a save tap on a sheet that is already gone.
            if (!dialog.isShowing() || !sameAccount(account)) return;
            // Only the name is required; a blank presentation is posted as an empty string.
            if (name.getText().toString().trim().isEmpty()) {
                name.setError("Indiquez un nom.");
                name.requestFocus();
                return;
            }
            Map<String, String> params = NativeAppActivity.params(
                "action",
                "partner_profile",
                "nom",
                name.getText().toString().trim(),
                "presentation",
                presentation.getText().toString().trim()
            );
            app.post("api/android_commerce.php", params, data -> {
                if (!sameAccount(account)) return;
                dialog.dismiss();
                app.clearPageEdited();
                show("boutique", null);
            });
        });
        button(body, "Conserver sans modifier", false, () -> {
            dialog.dismiss();
            app.clearPageEdited();
        });
        app.dialog(dialog);
    }

    /**
     * The two pills set selectedView and rebuild the selection section from its first page; the
     * search row is added only in catalogue view.
     */
    private void selectionControls(LinearLayout body) {
        space(body, 16);
        LinearLayout tabs = new LinearLayout(app);
        body.addView(tabs);
        Button mine = NativeUi.pill(app, "Ma sélection", selectedView, v -> {
            if (app.operationInProgress()) return;
            selectedView = true;
            show("selection", null);
        });
        Button catalog = NativeUi.pill(app, "Catalogue Uplink", !selectedView, v -> {
            if (app.operationInProgress()) return;
            selectedView = false;
            show("selection", null);
        });
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        mp.setMarginEnd(dp(5));
        tabs.addView(mine, mp);
        tabs.addView(catalog, new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        ));
        if (!selectedView) {
            NativeUi.addSpace(body, 12);
            LinearLayout searchRow = row(body);
            searchRow.setBackground(NativeUi.rounded(app, R.color.input, 12));
            EditText query = NativeUi.searchField(app, "Rechercher un produit", search);
            query.setBackground(null);
            searchRow.addView(query, new LinearLayout.LayoutParams(
                0,
                dp(52),
                1
            ));
            // Each keystroke stores the raw text and saves the destination, so a restored screen
            // keeps unsent text; no request is made until runSearch.
            query.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    search = s.toString();
                    remember("selection");
                }
            });
            // Shared by the search icon and the keyboard search action: the text is trimmed before
            // it replaces search, then the first page is reloaded.
            Runnable runSearch = () -> {
                if (app.operationInProgress()) return;
                this.search = query.getText().toString().trim();
                show("selection", null);
            };
            searchRow.addView(NativeUi.iconButton(
                app,
                R.drawable.nav_search,
                "Rechercher dans le catalogue",
                v -> runSearch.run()
            ));
            query.setOnEditorActionListener((v, action, event) -> {
                // Other editor actions return false so the keyboard's default handling still
                // applies.
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                runSearch.run();
                return true;
            });
        }
    }

    /**
     * Draws a two-column product grid with one checkbox per tile. In remove mode it lists the
     * "selected" array with no capacity limit; in catalogue mode it lists "products", pre-checks
     * and disables items already chosen, and keeps new checks within the remaining capacity.
     */
    private void selectionPage(LinearLayout body, JSONObject data) {
        JSONArray products = data.optJSONArray(selectedView ? "selected" : "products");
        boolean removeMode = selectedView;
        int accountId = app.session().optInt("account_id");
        boolean canManage = !removeMode;
        // Remaining capacity is capacity minus selected_count, clamped at 0; missing keys read as
        // 0. Example: capacity 10 and 7 selected gives 3; 12 selected gives 0 rather than -2.
        int remainingNow = Math.max(0, data.optInt("capacity") - data.optInt("selected_count"));
        space(body, 12);
        body.addView(NativeUi.section(
            app,
            removeMode ? "Ma sélection" : "Choisir mes produits",
            null,
            null
        ));
        if (canManage) {
            label(body, remainingNow + " place(s) disponible(s)", 12, false);
        }
        // Ids already in the partner's selection; only catalogue mode uses them, to lock those
        // tiles.
        Set<Long> alreadySelected = new HashSet<>();
        JSONArray selectedIds = data.optJSONArray("selected_ids");
        if (selectedIds != null) {
            for (int index = 0; index < selectedIds.length(); index++) {
                alreadySelected.add(selectedIds.optLong(index));
            }
        }
        // LinkedHashMap keeps the server's order, which decides which boxes automatic selection
        // fills first and the order of ids in the post. A repeated product id replaces the earlier
        // entry, so only the last tile's box counts for it.
        Map<Long, CheckBox> checkboxes = new LinkedHashMap<>();
        TextView summary = NativeUi.secondary(app, "Aucun article coché", 12);
        body.addView(summary);
        // countChecked skips disabled boxes, so items already in the selection never count against
        // the remaining capacity.
        Runnable updateSummary = () -> summary.setText(countChecked(checkboxes) + " article(s) coché(s)");
        if (removeMode) {
            CheckBox selectAll = NativeUi.checkbox(app, "Tout sélectionner");
            body.addView(selectAll);
            // Select all changes only enabled boxes, and each change goes through that box's own
            // listener.
            selectAll.setOnCheckedChangeListener((button, isChecked) -> {
                if (app.operationInProgress()) return;
                app.markPageEdited();
                for (CheckBox checkbox : checkboxes.values()) {
                    if (checkbox.isEnabled()) checkbox.setChecked(isChecked);
                }
            });
        }
        // The empty notice is drawn but the method continues, so the summary and action buttons
        // still appear below it.
        if (products == null || products.length() == 0) {
            empty(
                body,
                R.drawable.nav_shop,
                removeMode ? "Votre sélection est vide" : "Aucun produit trouvé",
                removeMode ? "Ajoutez des produits depuis le catalogue Uplink."
                    : "Essayez une autre recherche dans le catalogue."
            );
        }
        LinearLayout grid = null;
        int visible = 0;
        if (products != null) {
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.optJSONObject(index);
                if (product == null) continue;
                // A new row starts at each even count of drawn tiles; null entries are skipped
                // before the count moves, so pairs stay aligned. Example: five valid products give
                // rows of 2, 2 and 1.
                if (visible % 2 == 0) {
                    grid = new LinearLayout(app);
                    grid.setBaselineAligned(false);
                    body.addView(grid);
                }
                visible++;
                LinearLayout tileFrame = NativeUi.column(app);
                tileFrame.setBackground(NativeUi.rounded(app, R.color.surface, 12));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
                );
                tp.topMargin = dp(8);
                tp.setMarginEnd(dp(4));
                grid.addView(tileFrame, tp);
                tileFrame.addView(app.productTile(product), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                long productId = product.optLong("id");
                CheckBox check = NativeUi.checkbox(app, removeMode ? "Retirer" : "Choisir");
                check.setContentDescription((removeMode ? "Retirer " : "Sélectionner ") + text(product, "title"));
                tileFrame.addView(check);
                checkboxes.put(productId, check);
                // Only catalogue mode locks already-chosen items; in remove mode every box starts
                // unchecked and enabled.
                boolean alreadyChosen = alreadySelected.contains(productId) && !removeMode;
                if (alreadyChosen) {
                    check.setChecked(true);
                    check.setEnabled(false);
                }
                // The listener is attached after pre-checking, so locked tiles do not mark the
                // page edited. In catalogue mode a check that pushes the count past the remaining
                // capacity is undone: with 2 places, a third check gives 3 > 2 and is unchecked,
                // which calls this listener again with isChecked false.
                check.setOnCheckedChangeListener((button, isChecked) -> {
                    if (app.operationInProgress()) return;
                    app.markPageEdited();
                    if (
                        canManage
                            && isChecked
                            && countChecked(checkboxes) > remainingNow
                    ) {
                        check.setChecked(false);
                        app.message("Le plafond de votre niveau est atteint.");
                    }
                    updateSummary.run();
                });
                if (alreadyChosen) {
                    TextView already = chip(
                        "Déjà sélectionné",
                        R.color.brand_soft,
                        R.color.accent
                    );
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    cp.setMargins(dp(8), 0, dp(8), dp(8));
                    tileFrame.addView(already, cp);
                }
            }
        }
        // With an odd number of tiles, an invisible weight-1 filler keeps the last tile at half
        // width.
        if (visible % 2 == 1 && grid != null) {
            grid.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (canManage) {
            button(
                body,
                "Sélection automatique",
                false,
                R.drawable.partner_check,
                () -> {
                    // Checks enabled, unchecked boxes in map order until the count reaches the
                    // remaining capacity. Example: 3 places with 1 already checked checks the next
                    // two and stops.
                    int selectedCount = countChecked(checkboxes);
                    for (CheckBox checkbox : checkboxes.values()) {
                        if (selectedCount >= remainingNow) break;
                        if (checkbox.isEnabled() && !checkbox.isChecked()) {
                            checkbox.setChecked(true);
                            selectedCount++;
                        }
                    }
                }
            );
        }
        String finalLabel = removeMode ? "Retirer la sélection" : "Ajouter la sélection";
        // Takes a snapshot of the checked ids and opens a confirmation sheet; an empty snapshot
        // shows a message and opens nothing.
        Runnable confirm = () -> {
            if (!sameAccount(accountId)) return;
            List<Long> ids = checkedIds(checkboxes);
            if (ids.isEmpty()) {
                app.message("Cochez les produits à sélectionner.");
                return;
            }
            LinearLayout confirmationBody = NativeSheet.body(app);
            sectionHeading(
                confirmationBody,
                R.drawable.nav_shop,
                removeMode ? "Retirer de ma sélection" : "Ajouter à ma sélection"
            );
            label(confirmationBody, ids.size() + " produit(s)", 26, true);
            copy(
                confirmationBody,
                removeMode
                    ? "Les articles cochés seront retirés de votre vitrine."
                    : "Les articles cochés seront ajoutés selon la capacité de votre niveau."
            );
            AlertDialog confirmation = NativeSheet.create(
                app,
                removeMode ? "Confirmer le retrait" : "Confirmer la sélection",
                NativeSheet.scroll(app, confirmationBody),
                false
            );
            Runnable confirmAction = () -> {
                if (
                    !confirmation.isShowing()
                        || !body.isAttachedToWindow()
                        || !sameAccount(accountId)
                ) {
                    return;
                }
                // Both lists come from iterating the same map, so they differ only when the set of
                // checked boxes changed while the sheet was open; the sheet then closes instead of
                // posting.
                if (!ids.equals(checkedIds(checkboxes))) {
                    confirmation.dismiss();
                    app.message("La sélection a changé. Vérifiez les produits cochés.");
                    return;
                }
                Map<String, String> params = NativeAppActivity.params(
                    "action",
                    "partner_selection",
                    "operation",
                    removeMode ? "retirer" : "ajouter"
                );
                // Ids are posted as indexed keys, produits[0], produits[1] and so on, in map
                // order.
                for (int index = 0; index < ids.size(); index++) {
                    params.put("produits[" + index + "]", Long.toString(ids.get(index)));
                }
                app.post("api/android_commerce.php", params, result -> {
                    if (!sameAccount(accountId)) return;
                    confirmation.dismiss();
                    app.clearPageEdited();
                    app.message("Sélection mise à jour.");
                    show("selection", null);
                });
            };
            button(
                confirmationBody,
                removeMode ? "Retirer la sélection" : "Ajouter la sélection",
                true,
                R.drawable.partner_check,
                confirmAction
            );
            button(confirmationBody, "Modifier ma sélection", false, confirmation::dismiss);
            app.dialog(confirmation);
        };
        button(body, finalLabel, true, confirm);
        // The next-page key depends on the mode; a missing key reads as 0 and no button is drawn.
        long nextCursor = data.optLong(removeMode ? "selected_next" : "next_cursor");
        // The cursor belongs to the query these results came from, so the next page asks for that
        // query again, even if the search text was edited since without being submitted.
        String pageQuery = search;
        if (nextCursor > 0) button(
            body,
            "Voir la suite",
            false,
            () -> {
                if (app.operationInProgress()) return;
                search = pageQuery;
                show("selection", Long.toString(nextCursor));
            }
        );
    }

    /**
     * Counts boxes that are both enabled and checked, the same filter checkedIds uses.
     */
    private static int countChecked(Map<Long, CheckBox> checkboxes) {
        int total = 0;
        for (CheckBox checkbox : checkboxes.values()) {
            if (checkbox.isEnabled() && checkbox.isChecked()) total++;
        }
        return total;
    }

    /**
     * Lists orders from the response as cards; the pager asks for the next page through the
     * "avant" parameter built in show().
     */
    private void clientOrders(LinearLayout body, JSONObject data) {
        LinearLayout card = card(body);
        sectionHeading(card, R.drawable.nav_orders, "Commandes clients");
        copy(card, "Retrouvez les achats passés dans votre vitrine publique.");
        JSONArray orders = data.optJSONArray("orders");
        if (orders == null || orders.length() == 0) empty(
            card,
            R.drawable.nav_orders,
            "Aucune commande pour le moment",
            "Partagez votre boutique pour présenter votre sélection."
        );
        if (orders != null) for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null) continue;
            LinearLayout row = card(card);
            sectionHeading(row, R.drawable.nav_orders, "UPLINK-EXT-" + order.optLong("id"));
            copy(row, text(order, "date"));
            TextView amount = label(row, money(order, "total"), 23, true);
            amount.setTextColor(app.getColor(R.color.accent));
            String rawStatus = text(order, "status");
            // Only "livre" and "expedie" get the success colours; every other status uses the
            // neutral chip, with its text from NativeOrderScreens.status.
            boolean delivered = rawStatus.equals("livre") || rawStatus.equals("expedie");
            row.addView(chip(
                NativeOrderScreens.status(rawStatus),
                delivered ? R.color.success_soft : R.color.input,
                delivered ? R.color.success : R.color.text
            ));
            space(row, 8);
            copy(row, paymentCaption(text(order, "payment")));
        }
        // button() already skips the action during an operation, so this pager needs no guard of
        // its own.
        if (data.optLong("next_cursor") > 0) button(
            body,
            "Commandes précédentes",
            false,
            () -> show("commandes", Long.toString(data.optLong("next_cursor")))
        );
    }

    /**
     * Shows the total and one card per commission entry, with the same next_cursor paging as
     * orders.
     */
    private void commissions(LinearLayout body, JSONObject data) {
        LinearLayout card = card(body);
        sectionHeading(card, R.drawable.partner_chart, "Commissions extérieures");
        TextView total = label(card, money(data, "total"), 29, true);
        total.setTextColor(app.getColor(R.color.accent));
        copy(card, "Montant enregistré pour votre activité partenaire.");
        JSONArray rows = data.optJSONArray("commissions");
        if (rows == null || rows.length() == 0) empty(
            card,
            R.drawable.partner_chart,
            "Aucune commission versée",
            "Les commissions enregistrées apparaîtront ici."
        );
        if (rows != null) for (int index = 0; index < rows.length(); index++) {
            JSONObject item = rows.optJSONObject(index);
            if (item == null) continue;
            LinearLayout row = card(card);
            label(row, "UPLINK-EXT-" + item.optLong("order_id"), 15, true);
            copy(row, text(item, "date"));
            TextView amount = label(row, money(item, "amount"), 23, true);
            amount.setTextColor(app.getColor(R.color.success));
            row.addView(chip(
                item.optInt("rank") == 1 ? "Partenaire" : "Parrain direct",
                R.color.brand_soft,
                R.color.accent
            ));
        }
        if (data.optLong("next_cursor") > 0) button(
            body,
            "Commissions précédentes",
            false,
            () -> show("commissions", Long.toString(data.optLong("next_cursor")))
        );
    }

    /**
     * Returns without drawing anything when the array is absent or empty, which also keeps show()
     * from adding the jump button. Entries that are null or have an id below 1 are skipped.
     */
    private void levels(LinearLayout body, JSONObject data) {
        JSONArray levels = data.optJSONArray("levels");
        if (levels == null || levels.length() == 0) return;
        LinearLayout section = NativeUi.column(app);
        section.setTag("partner-levels");
        space(body, 22);
        body.addView(section);
        section.addView(NativeUi.section(app, "Mes niveaux Partener", null, null));
        copy(section, "Augmentez la capacité de votre boutique avec les niveaux disponibles.");
        int accountId = app.session().optInt("account_id");
        int currentLevel = data.optInt("level", -1);
        for (int index = 0; index < levels.length(); index++) {
            JSONObject level = levels.optJSONObject(index);
            if (level == null) continue;
            int id = level.optInt("id");
            if (id < 1) continue;
            // Unlocked levels get the soft brand fill and an accent stroke; available ones an
            // orange stroke; the rest a plain line stroke.
            boolean unlocked = level.optBoolean("unlocked");
            boolean available = level.optBoolean("available");
            LinearLayout card = card(section);
            GradientDrawable cardBackground = NativeUi.rounded(
                app,
                unlocked ? R.color.brand_soft : R.color.surface,
                16
            );
            cardBackground.setStroke(
                dp(1),
                app.getColor(unlocked ? R.color.accent : available ? R.color.brand_orange : R.color.line)
            );
            card.setBackground(cardBackground);
            LinearLayout header = row(card);
            header.setGravity(Gravity.TOP);
            TextView badge = NativeUi.text(app, Integer.toString(id), 25, true);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(app.getColor(R.color.text));
            GradientDrawable badgeBackground = NativeUi.rounded(app, R.color.surface, 16);
            badgeBackground.setStroke(dp(2), NativeUi.gradeColor(app, id));
            badge.setBackground(badgeBackground);
            badge.setContentDescription("Niveau " + id);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                dp(58),
                dp(58)
            );
            badgeParams.setMarginEnd(dp(12));
            header.addView(badge, badgeParams);
            LinearLayout headerText = NativeUi.column(app);
            header.addView(
                headerText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
            );
            headerText.addView(NativeUi.title(app, text(level, "name"), 18));
            // The grade line is shown only for ids 1 to 5.
            if (id <= 5) {
                space(headerText, 5);
                copy(headerText, "Grade · " + NativeUi.gradeName(id));
            }
            space(card, 12);
            // An unlocked level matching the current level reads "Votre niveau actuel"; other
            // unlocked ones "Niveau débloqué"; an available one "Prochain niveau"; anything else
            // "Niveau précédent requis".
            String state = unlocked ? (id == currentLevel ? "Votre niveau actuel" : "Niveau débloqué")
                : available ? "Prochain niveau" : "Niveau précédent requis";
            card.addView(chip(
                state,
                unlocked ? R.color.success_soft : available ? R.color.brand_soft : R.color.input,
                unlocked ? R.color.success : available ? R.color.accent : R.color.muted
            ));
            space(card, 8);
            TextView price = label(card, money(level, "price"), 27, true);
            price.setTextColor(app.getColor(R.color.accent));
            // The capacity line needs the key and a value of 0 or more; a capacity of 0 prints "0
            // produits".
            if (level.has("capacity") && level.optInt("capacity", -1) >= 0) {
                copy(card, "Capacité · " + level.optInt("capacity") + " produits");
            }
            JSONArray features = level.optJSONArray("features");
            if (features != null) for (int featureIndex = 0; featureIndex < features.length(); featureIndex++) {
                String feature = features.optString(featureIndex);
                if (feature.isEmpty()) continue;
                LinearLayout featureRow = row(card);
                featureRow.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                    dp(18),
                    dp(18)
                );
                fp.topMargin = dp(4);
                fp.setMarginEnd(dp(8));
                featureRow.addView(icon(
                    R.drawable.partner_check,
                    unlocked ? R.color.success : R.color.accent
                ), fp);
                TextView featureText = NativeUi.secondary(app, feature, 13);
                featureText.setPadding(0, dp(2), 0, dp(6));
                featureRow.addView(featureText, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
                ));
            }
            // The footer has four cases: a done mark when unlocked, an activation button when
            // available with a valid price, a notice when available but the price fails
            // validPrice, and a disabled button otherwise.
            if (unlocked) {
                space(card, 10);
                LinearLayout completed = row(card);
                completed.addView(icon(R.drawable.partner_check, R.color.success), new LinearLayout.LayoutParams(
                    dp(18),
                    dp(18)
                ));
                TextView completedText = NativeUi.text(app, "Débloqué", 14, true);
                completedText.setTextColor(app.getColor(R.color.success));
                completedText.setPadding(dp(8), 0, 0, 0);
                completed.addView(completedText);
            } else if (available && validPrice(level)) {
                button(
                    card,
                    "Activer pour " + money(level, "price"),
                    true,
                    R.drawable.partner_award,
                    () -> activateLevel(level, section, accountId)
                );
            } else if (available) {
                copy(card, "Le tarif doit être actualisé avant activation.");
            } else {
                Button disabled = NativeUi.button(app, "Niveau précédent requis", false, v -> {});
                disabled.setEnabled(false);
                buttonIcon(disabled, R.drawable.partner_lock, R.color.muted);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.topMargin = dp(10);
                card.addView(disabled, lp);
            }
        }
    }

    /**
     * Rechecks the level JSON captured at render time, the account and the price before showing
     * the sheet; the confirm tap rechecks all of these except the price. On success it fetches the
     * session bootstrap and applies it only when it is authenticated and for the same account,
     * then reloads the shop section.
     */
    private void activateLevel(JSONObject level, View section, int accountId) {
        if (
            app.operationInProgress()
                || !section.isAttachedToWindow()
                || !sameAccount(accountId)
                || !level.optBoolean("available")
                || level.optBoolean("unlocked")
                || !validPrice(level)
        ) return;
        int levelId = level.optInt("id");
        if (levelId < 1) return;
        LinearLayout body = NativeSheet.body(app);
        sectionHeading(body, R.drawable.partner_award, "Votre prochain niveau");
        label(body, text(level, "name"), 23, true);
        if (levelId <= 5) {
            copy(body, "Grade · " + NativeUi.gradeName(levelId));
        }
        LinearLayout summary = card(body);
        copy(summary, "Tarif de l’activation");
        TextView price = label(summary, money(level, "price"), 29, true);
        price.setTextColor(app.getColor(R.color.accent));
        if (level.has("capacity") && level.optInt("capacity", -1) >= 0) {
            copy(summary, "Capacité de sélection : " + level.optInt("capacity") + " produits");
        }
        JSONArray features = level.optJSONArray("features");
        if (features != null) for (int index = 0; index < features.length(); index++) {
            if (!features.optString(index).isEmpty()) {
                copy(body, "• " + features.optString(index));
            }
        }
        LinearLayout notice = card(body);
        notice.setBackground(NativeUi.rounded(app, R.color.warning_soft, 14));
        copy(
            notice,
            "Le tarif sera déduit de votre portefeuille après confirmation. Le serveur vérifie votre solde et le niveau précédent avant activation."
        );
        AlertDialog confirm = NativeSheet.create(
            app,
            "Confirmer l’activation",
            NativeSheet.scroll(app, body),
            false
        );
        Runnable confirmation = () -> {
            if (
                !confirm.isShowing()
                    || !section.isAttachedToWindow()
                    || !sameAccount(accountId)
                    || !level.optBoolean("available")
                    || level.optBoolean("unlocked")
            ) return;
            Map<String, String> params = NativeAppActivity.params(
                "action",
                "partner_level",
                "pack_id",
                Integer.toString(levelId)
            );
            app.post("api/android_commerce.php", params, result -> {
                if (!sameAccount(accountId)) return;
                confirm.dismiss();
                app.clearPageEdited();
                app.message(result.optString("message", "Niveau activé."));
                // The new session is stored before show() runs, so the rebuilt screen reads the
                // updated session.
                app.get("api/android_session.php", NativeAppActivity.params("action", "bootstrap"), data -> {
                    if (!sameAccount(accountId)
                        || !data.optBoolean("authenticated")
                        || data.optInt("account_id") != accountId) return;
                    app.setSession(data);
                    show("boutique", null);
                });
            });
        };
        button(
            body,
            "Activer pour " + money(level, "price"),
            true,
            R.drawable.partner_check,
            confirmation
        );
        button(body, "Conserver mon niveau", false, confirm::dismiss);
        app.dialog(confirm);
    }

    /**
     * Returns false, with a message, when the captured id is 0 or below (a missing account_id
     * reads as 0), when the member can no longer be read, or when the live session's id differs.
     */
    private boolean sameAccount(int accountId) {
        if (accountId <= 0
            || !app.canReadMember()
            || app.session().optInt("account_id") != accountId) {
            app.message("Le compte a changé. Actualisez cet espace avant de continuer.");
            return false;
        }
        return true;
    }

    /**
     * The price must be a JSON string, not a number, of 1 to 8 digits with an optional 1 or 2
     * decimals. "12", "12.5" and "12.50" pass; "12.", "1e3" and a numeric 12 fail. Parsing then
     * confirms a non-negative value, and a NumberFormatException yields false.
     */
    private static boolean validPrice(JSONObject level) {
        Object value = level.opt("price");
        if (!(value instanceof String) || !((String) value).matches("[0-9]{1,8}(\\.[0-9]{1,2})?")) {
            return false;
        }
        try {
            return new java.math.BigDecimal((String) value).signum() >= 0;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /**
     * Collects keys of enabled, checked boxes in map order, matching the count from countChecked.
     */
    private static List<Long> checkedIds(Map<Long, CheckBox> checkboxes) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, CheckBox> entry : checkboxes.entrySet()) {
            if (entry.getValue().isEnabled() && entry.getValue().isChecked()) ids.add(entry.getKey());
        }
        return ids;
    }

    /**
     * Five known payment codes get fixed captions; any other code is shown with underscores turned
     * to spaces, so "en_cours" becomes "Paiement · en cours", and an empty code gives "".
     */
    private static String paymentCaption(String state) {
        switch (state) {
            case "attente": return "Paiement en attente";
            case "verification": return "Paiement en vérification";
            case "paye": return "Paiement confirmé";
            case "remboursement": return "Remboursement à effectuer";
            case "rembourse": return "Remboursement enregistré";
            default: return state.isEmpty() ? "" : "Paiement · " + state.replace('_', ' ');
        }
    }

    /**
     * Adds the target's top to each ancestor's top up to the nearest ScrollView, giving its offset
     * inside the scroll content. Example: top 40 inside a section at 900 gives 940 before further
     * ancestors. Without a ScrollView ancestor nothing scrolls.
     */
    private void scrollTo(View target) {
        int y = target.getTop();
        ViewParent parent = target.getParent();
        while (parent instanceof View && !(parent instanceof ScrollView)) {
            y += ((View) parent).getTop();
            parent = parent.getParent();
        }
        if (parent instanceof ScrollView) {
            // Smooth scrolling only when animations are enabled; otherwise it jumps.
            if (NativeUi.animationsEnabled(app)) ((ScrollView) parent).smoothScrollTo(0, y);
            else ((ScrollView) parent).scrollTo(0, y);
        }
    }

    private ImageView icon(int resource, int colorRes) {
        ImageView view = new ImageView(app);
        view.setImageResource(resource);
        view.setImageTintList(android.content.res.ColorStateList.valueOf(
            app.getColor(colorRes)
        ));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Icons are hidden from accessibility because the text beside them carries the meaning.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A resource of 0 means no icon. Bounds must be set because setCompoundDrawablesRelative draws
     * the drawable at the bounds it already has; 18dp matches the icons elsewhere.
     */
    private void buttonIcon(Button button, int resource, int colorRes) {
        if (resource == 0) return;
        Drawable drawable = app.getDrawable(resource);
        drawable.setTint(app.getColor(colorRes));
        drawable.setBounds(0, 0, dp(18), dp(18));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setCompoundDrawablePadding(dp(8));
    }

    /**
     * The chip carries its own WRAP_CONTENT params so addView without params keeps it at text
     * width instead of stretching.
     */
    private TextView chip(String message, int background, int foreground) {
        TextView view = NativeUi.text(app, message, 11, true);
        view.setTextColor(app.getColor(foreground));
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        view.setBackground(NativeUi.filled(app, background, 20));
        view.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return view;
    }

    /**
     * Icon at 22dp, title taking the remaining width, then a 10dp gap before the content that
     * follows.
     */
    private void sectionHeading(LinearLayout parent, int resource, String message) {
        LinearLayout row = row(parent);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(22), dp(22));
        ip.setMarginEnd(dp(10));
        row.addView(icon(resource, R.color.accent), ip);
        row.addView(
            NativeUi.title(app, message, 17),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        space(parent, 10);
    }

    /**
     * An empty notice is a card holding a heading and one line of secondary text.
     */
    private void empty(LinearLayout parent, int resource, String title, String message) {
        LinearLayout card = card(parent);
        sectionHeading(card, resource, title);
        copy(card, message);
    }

    private void edited(EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { app.markPageEdited(); }
        });
    }

    private void space(LinearLayout parent, int value) {
        NativeUi.addSpace(parent, value);
    }

    /**
     * Secondary text spanning the parent width, with small vertical padding.
     */
    private void copy(LinearLayout parent, String message) {
        TextView text = NativeUi.secondary(app, message, 13);
        text.setPadding(0, dp(3), 0, dp(6));
        parent.addView(text, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * LinearLayout is horizontal by default, so this is a full-width row with children centred
     * vertically.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return row;
    }

    private int dp(int value) { return NativeUi.dp(app, value); }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = NativeUi.card(app);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.topMargin = dp(12);
        parent.addView(card, p);
        return card;
    }

    private TextView label(LinearLayout parent, String text, int sp, boolean bold) {
        TextView view = NativeUi.text(app, text, sp, bold);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    /**
     * Both overloads skip the action while an operation runs; this one has no icon and an 8dp top
     * margin, the other an icon and 10dp.
     */
    private void button(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = NativeUi.button(app, text, primary, v -> {
            if (!app.operationInProgress()) action.run();
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.topMargin = dp(8);
        parent.addView(button, p);
    }

    private void button(
        LinearLayout parent,
        String text,
        boolean primary,
        int iconResource,
        Runnable action
    ) {
        Button button = NativeUi.button(app, text, primary, v -> {
            if (!app.operationInProgress()) action.run();
        });
        // Primary buttons tint the icon for the orange fill, others use the accent colour.
        buttonIcon(button, iconResource, primary ? R.color.on_orange : R.color.accent);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.topMargin = dp(10);
        parent.addView(button, p);
    }

    /**
     * Save and text freezing are off, so Android does not restore earlier text into these fields;
     * the value always comes from the argument. The length filter caps typed or pasted text, at
     * 100 for the name and 500 for the presentation.
     */
    private EditText field(LinearLayout parent, String hint, String value, int maxLength) {
        label(parent, hint, 13, true);
        EditText input = new EditText(app);
        input.setText(value);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextColor(app.getColor(R.color.text));
        input.setHintTextColor(app.getColor(R.color.muted));
        input.setTextSize(15);
        input.setTypeface(NativeUi.font(app, false));
        input.setBackground(NativeUi.inputBackground(app));
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setMinHeight(dp(50));
        input.setSaveEnabled(false);
        input.setFreezesText(false);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        p.topMargin = dp(6);
        p.bottomMargin = dp(10);
        parent.addView(input, p);
        return input;
    }

    /**
     * Delegates to NativeOrderScreens so text and money read the same way on the order and partner
     * screens.
     */
    private static String text(JSONObject object, String key) {
        return NativeOrderScreens.text(object, key);
    }

    private static String money(JSONObject object, String key) {
        return NativeOrderScreens.money(object, key);
    }

}
