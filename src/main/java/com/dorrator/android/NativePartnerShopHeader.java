/*
 * Builds a rounded card header for a partner shop. It has a gradient cover strip with clipped
 * decorative circles and a faded wordmark, and a content column overlaps the cover's bottom edge.
 * That column holds the avatar, the name, a badge line, an optional bio and two equal action
 * buttons. The constructor builds every view once and leaves the name as a grey placeholder.
 * bind() then fills the text, the grade-coloured avatar stroke and the photo from a shop JSON
 * object, and it can be called again because it sets every visibility both ways.
 */
package com.dorrator.android;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

// En-tête de la boutique partenaire : couverture décorée, avatar cerclé du grade du
// partenaire, identité et actions rapides. Les ornements sont masqués de l'accessibilité.
final class NativePartnerShopHeader extends LinearLayout {
    /**
     * Activity used for colours, drawables, dp conversion, image loading and the
     * operation-in-progress check the buttons make.
     */
    private final NativeAppActivity app;
    /**
     * Its background is replaced in bind() by a circle whose stroke colour comes from the shop
     * level.
     */
    private final FrameLayout avatar;
    private final TextView initial;
    private final ImageView photo;
    private final TextView name;
    private final TextView meta;
    private final TextView bio;
    private final LinearLayout identity;

    NativePartnerShopHeader(NativeAppActivity app, Runnable onProducts, Runnable onOrders) {
        super(app);
        this.app = app;
        setOrientation(VERTICAL);
        setBackground(NativeUi.rounded(app, R.color.surface, 16));
        // Clips the cover and its overhanging circles to the card's rounded corners.
        setClipToOutline(true);

        FrameLayout profile = new FrameLayout(app);
        addView(profile, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Couverture : dégradé brand-soft -> input puis deux cercles décoratifs.
        FrameLayout cover = new FrameLayout(app);
        cover.setClipChildren(true);
        GradientDrawable coverGradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{app.getColor(R.color.brand_soft), app.getColor(R.color.input)});
        cover.setBackground(coverGradient);
        // The cover is 84dp tall and the content column starts at 60dp, so the avatar row overlaps
        // the bottom 24dp of the cover.
        profile.addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(84), Gravity.TOP));
        // The 210dp circle is shifted up 126dp, so it ends exactly at the cover bottom (-126 + 210
        // = 84); the cover clips everything above its top edge.
        ring(cover, 210, -126, 24, R.color.brand_soft);
        // This circle starts 40dp down and overhangs the end edge by 30dp, so only its top-start
        // part stays inside the cover.
        ring(cover, 150, 40, -30, R.color.warning_soft);
        // Logotype posé sur la couverture, en bas à droite. Ornement pur — accessibilité masquée.
        TextView brandMark = NativeUi.text(app, "UPLINK", 18, true);
        brandMark.setLetterSpacing(0.16f);
        brandMark.setTextColor(app.getColor(R.color.accent));
        brandMark.setAlpha(0.6f);
        brandMark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        markLp.setMargins(dp(16), 0, dp(16), dp(14));
        cover.addView(brandMark, markLp);

        LinearLayout content = NativeUi.column(app);
        content.setPadding(dp(16), 0, dp(16), dp(16));
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Identity adds 36dp of top padding, so the name starts at 96dp, below the 84dp cover,
        // while the 64dp avatar straddles the cover edge.
        contentLp.topMargin = dp(60);
        profile.addView(content, contentLp);

        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.TOP);
        // Without this, LinearLayout would align the children by text baseline and override the
        // top gravity of the avatar and identity column.
        row.setBaselineAligned(false);
        content.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // L'avatar affiche l'initiale, recouverte par la photo de la boutique quand elle existe.
        avatar = new FrameLayout(app);
        avatar.setBackground(NativeUi.rounded(app, R.color.brand_soft, 40));
        avatar.setClipToOutline(true);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(64), dp(64));
        avatarLp.setMarginEnd(dp(14));
        row.addView(avatar, avatarLp);
        initial = NativeUi.text(app, "", 26, true);
        initial.setGravity(Gravity.CENTER);
        initial.setTextColor(app.getColor(R.color.accent));
        initial.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatar.addView(initial, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        photo = new ImageView(app);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackground(NativeUi.filled(app, R.color.brand_soft, 40));
        photo.setClipToOutline(true);
        photo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams photoLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 3dp inset leaves room around the photo for the 3dp grade stroke that bind() draws on
        // the avatar background.
        photoLp.setMargins(dp(3), dp(3), dp(3), dp(3));
        avatar.addView(photo, photoLp);
        // Stays hidden until bind() finds a usable photo path, so the initial shows through.
        photo.setVisibility(View.GONE);

        identity = NativeUi.column(app);
        identity.setPadding(0, dp(36), 0, 0);
        // Zero width with weight 1 gives the column all the row width left after the 64dp avatar
        // and its 14dp margin.
        row.addView(identity, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        name = NativeUi.title(app, "", 22);
        identity.addView(name);
        NativeUi.addSpace(identity, 7);
        LinearLayout badgeRow = new LinearLayout(app);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        identity.addView(badgeRow);
        // Badge : icône boutique + libellé.
        ImageView shopGlyph = new ImageView(app);
        shopGlyph.setImageResource(R.drawable.nav_shop);
        shopGlyph.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.muted)));
        shopGlyph.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams glyphLp = new LinearLayout.LayoutParams(dp(16), dp(16));
        glyphLp.setMarginEnd(dp(6));
        badgeRow.addView(shopGlyph, glyphLp);
        meta = NativeUi.secondary(app, "Boutique partenaire Uplink", 12);
        badgeRow.addView(meta, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bio = NativeUi.secondary(app, "", 13);
        bio.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams bioLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bioLp.topMargin = dp(10);
        identity.addView(bio, bioLp);
        bio.setVisibility(View.GONE);

        // Actions rapides : produits et commandes, côte à côte à parts égales.
        LinearLayout actions = new LinearLayout(app);
        actions.setBaselineAligned(false);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(14);
        content.addView(actions, actionsLp);
        Button products = action("Voir les produits", R.drawable.nav_shop, true, onProducts);
        Button tracking = action("Mes commandes", R.drawable.nav_orders, false, onOrders);
        // Each button has zero width and weight 1, so the two split the row equally; the 4dp end
        // and start margins make an 8dp gap between them.
        LinearLayout.LayoutParams firstLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        firstLp.setMarginEnd(dp(4));
        actions.addView(products, firstLp);
        LinearLayout.LayoutParams secondLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        secondLp.setMarginStart(dp(4));
        actions.addView(tracking, secondLp);

        // État « chargement » : le nom affiche un bloc neutre jusqu'à bind().
        name.setMinHeight(dp(26));
        name.setBackground(NativeUi.filled(app, R.color.skeleton, 6));
    }

    /**
     * Reads name, presentation, level and photo from the shop object; a missing key or a JSON null
     * string counts as empty.
     */
    void bind(JSONObject shop) {
        String display = text(shop, "name");
        // Drops the skeleton block now that real text is set.
        name.setBackground(null);
        name.setText(display);
        // An empty name hides the title entirely instead of leaving a blank placeholder row.
        name.setVisibility(display.isEmpty() ? GONE : VISIBLE);
        String about = text(shop, "presentation");
        bio.setText(about);
        bio.setVisibility(about.isEmpty() ? GONE : VISIBLE);
        // Anneau de grade du partenaire autour de l'avatar.
        GradientDrawable ring = NativeUi.filled(app, R.color.brand_soft, 40);
        // A missing level gives optInt's default 0, which goes to gradeColor as is.
        ring.setStroke(dp(3), NativeUi.gradeColor(app, shop.optInt("level")));
        avatar.setBackground(ring);
        // Takes the first code point rather than the first char, so a leading character outside
        // the BMP keeps both surrogate halves; for example "élan" gives "É" under French
        // uppercasing.
        initial.setText(display.isEmpty() ? "" : new String(Character.toChars(display.codePointAt(0))).toUpperCase(Locale.FRENCH));
        // Photo affichée si la boutique en a une valide ; le logo de la marque est exclu.
        String photoPath = text(shop, "photo");
        // The path must pass SitePolicy.imagePath, and the brand's full logo path is rejected
        // explicitly, so in that case the initial shows instead.
        boolean hasPhoto = SitePolicy.imagePath(photoPath)
                && !"images/brand/uplink-full.png".equals(photoPath);
        photo.setVisibility(hasPhoto ? VISIBLE : GONE);
        if (hasPhoto) {
            // Loading is left to the activity and starts only when the photo is visible.
            app.image(photo, photoPath);
        }
        NativeUi.enter(identity);
    }

    /**
     * Adds one bordered decorative view to the cover at top-end gravity; top and end are dp
     * margins and may be negative to push it past the cover edges, where the cover clips it.
     */
    private void ring(FrameLayout parent, int size, int top, int end, int color) {
        View ring = new View(app);
        GradientDrawable background = NativeUi.filled(app, color, size);
        background.setStroke(dp(1), app.getColor(R.color.line));
        ring.setBackground(background);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.TOP | Gravity.END);
        lp.topMargin = dp(top);
        lp.setMarginEnd(dp(end));
        parent.addView(ring, lp);
        ring.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Builds a quick-action button with a 16dp leading icon. Primary buttons keep the styling from
     * NativeUi.button and tint the icon on_orange. Secondary ones take the input-coloured
     * background and the text colour.
     */
    private Button action(String title, int icon, boolean primary, Runnable run) {
        Button button = NativeUi.button(app, title, primary, view -> {
            // Ignoré si l'en-tête est détaché ou si une opération est déjà en cours.
            if (isAttachedToWindow() && !app.operationInProgress()) {
                run.run();
            }
        });
        button.setTextSize(12);
        button.setPadding(dp(8), dp(10), dp(8), dp(10));
        Drawable glyph = app.getDrawable(icon);
        glyph.setTint(app.getColor(primary ? R.color.on_orange : R.color.text));
        // setCompoundDrawablesRelative uses the bounds already on the drawable, so the icon needs
        // explicit 16dp bounds here or it would draw at zero size.
        glyph.setBounds(0, 0, dp(16), dp(16));
        // The relative start slot puts the icon on the right in right-to-left layouts.
        button.setCompoundDrawablesRelative(glyph, null, null, null);
        button.setCompoundDrawablePadding(dp(5));
        if (!primary) {
            // Fond discret pour l'action secondaire (le primaire reste plein).
            button.setBackground(NativeUi.rounded(app, R.color.input, 10));
            button.setTextColor(app.getColor(R.color.text));
        }
        return button;
    }

    private int dp(int value) {
        return NativeUi.dp(app, value);
    }

    /**
     * optString converts non-string values to their text form, and the result is trimmed, so a
     * whitespace-only value counts as empty.
     */
    private static String text(JSONObject source, String name) {
        return source == null || source.isNull(name) ? "" : source.optString(name).trim();
    }
}
