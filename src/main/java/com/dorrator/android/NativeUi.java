package com.dorrator.android;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Views, drawables and animations shared by every screen. Colours come from resources, so they
 * follow the day or night appearance of the context.
 */
final class NativeUi {
    /** Kind of a feedback dialog; each kind has its own colour and icon. */
    enum Feedback { INFO, WARNING, ERROR, SUCCESS }

    private static final String[] GRADE_NAMES = {"Membre", "Bronze", "Argent", "Or", "Platine", "Diamant"};
    /** Ring and badge colours of grades 1 to 5, dark enough for on_brand text. */
    private static final int[] GRADE_COLORS = {0xFF9C5B2E, 0xFF6B7785, 0xFFB07D0A, 0xFF2F7F86, 0xFF3D63C9};

    /** Rounded to the nearest pixel: 16dp at density 2.625 gives 42. */
    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Works for app and framework ids alike, such as android.R.color.white. */
    static int color(Context context, int colorRes) {
        return context.getColor(colorRes);
    }

    static Typeface font(Context context, boolean bold) {
        return Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Appends a gap of the given height to a vertical LinearLayout. */
    static void addSpace(LinearLayout parent, int dp) {
        parent.addView(new View(parent.getContext()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(parent.getContext(), dp)));
    }

    static TextView text(Context context, String value, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTypeface(font(context, bold));
        view.setTextColor(color(context, R.color.text));
        return view;
    }

    static TextView secondary(Context context, String value, int sizeSp) {
        return colored(text(context, value, sizeSp, false), R.color.muted);
    }

    /** Bold text that accessibility services announce as a heading. */
    static TextView title(Context context, String value, int sizeSp) {
        TextView view = text(context, value, sizeSp, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * A title with, when actionLabel is given, a link on the end side that runs action.
     */
    static View section(Context context, String title, String actionLabel, View.OnClickListener action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, dp(context, 8));
        row.addView(title(context, title, 18), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (actionLabel != null) {
            TextView link = colored(text(context, actionLabel, 14, true), R.color.accent);
            link.setGravity(Gravity.CENTER_VERTICAL);
            link.setMinHeight(dp(context, 48));
            link.setPadding(dp(context, 8), 0, dp(context, 8), 0);
            link.setBackground(ripple(context, null, 12));
            link.setOnClickListener(action);
            row.addView(link);
        }
        return row;
    }

    /** A fresh drawable each time, so callers may stroke it or change its corners. */
    static GradientDrawable filled(Context context, int colorRes, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, colorRes));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /** Card, field and chip backgrounds: the same fresh drawable as filled. */
    static GradientDrawable rounded(Context context, int colorRes, int radiusDp) {
        return filled(context, colorRes, radiusDp);
    }

    /** Rounded fill with a ripple in R.color.ripple, bounded by the same shape. */
    static Drawable clickableSurface(Context context, int colorRes, int radiusDp) {
        return ripple(context, filled(context, colorRes, radiusDp), radiusDp);
    }

    /** Input fill, outlined in the accent colour while focused. */
    static Drawable inputBackground(Context context) {
        GradientDrawable focused = filled(context, R.color.input, 12);
        focused.setStroke(dp(context, 2), color(context, R.color.accent));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], filled(context, R.color.input, 12));
        return states;
    }

    /** Mutable, so NativeImageOpacity.restore can change its alpha without touching others. */
    static Drawable imagePlaceholder(Context context) {
        return new ColorDrawable(color(context, R.color.input));
    }

    /** A 1dp line; it brings its own layout parameters. */
    static View divider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(color(context, R.color.line));
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1)));
        return line;
    }

    static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        card.setBackground(rounded(context, R.color.surface, 16));
        int padding = dp(context, 16);
        card.setPadding(padding, padding, padding, padding);
        return card;
    }

    /** A bar widthPercent of the parent's width wide, in the skeleton colour. */
    static View skeletonLine(Context context, int widthPercent, int heightDp) {
        LinearLayout line = new LinearLayout(context);
        line.setWeightSum(100);
        View bar = new View(context);
        bar.setBackground(filled(context, R.color.skeleton, 6));
        line.addView(bar, new LinearLayout.LayoutParams(0, dp(context, heightDp), widthPercent));
        return line;
    }

    /** Loading card: an optional image block, then lines that get shorter one after another. */
    static View skeletonCard(Context context, boolean image, int lines) {
        LinearLayout card = card(context);
        if (image) {
            View block = new View(context);
            block.setBackground(filled(context, R.color.skeleton, 12));
            card.addView(block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 140)));
            addSpace(card, 12);
        }
        for (int i = 0; i < lines; i++) {
            if (i > 0) addSpace(card, 10);
            card.addView(skeletonLine(context, 90 - 20 * i, i == 0 ? 16 : 12));
        }
        return card;
    }

    /**
     * Primary buttons are filled brand orange, the others sit on the input colour with accent
     * text. Disabled buttons show muted text. The listener may be null and set later.
     */
    static Button button(Context context, String label, boolean primary, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(font(context, true));
        button.setTextColor(states(context, primary ? R.color.on_orange : R.color.accent));
        button.setBackground(clickableSurface(context, primary ? R.color.brand_orange : R.color.input, 14));
        // Flat: no elevation shadow under the custom background.
        button.setStateListAnimator(null);
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        button.setOnClickListener(listener);
        return button;
    }

    /** Tab chip: brand blue when selected, input colour otherwise. */
    static Button pill(Context context, String label, boolean selected, View.OnClickListener listener) {
        Button pill = button(context, label, false, listener);
        pill.setTextSize(13);
        pill.setTextColor(states(context, selected ? R.color.on_brand : R.color.text));
        pill.setBackground(clickableSurface(context, selected ? R.color.brand_blue : R.color.input, 20));
        pill.setMinHeight(dp(context, 40));
        pill.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        return pill;
    }

    /** On a hero surface: primary keeps the orange fill, secondary is translucent white. */
    static Button heroButton(Context context, String label, boolean primary, View.OnClickListener listener) {
        Button button = button(context, label, primary, listener);
        if (!primary) {
            GradientDrawable glass = filled(context, android.R.color.white, 14);
            glass.setAlpha(40);
            button.setBackground(ripple(context, glass, 14));
            button.setTextColor(states(context, R.color.on_brand));
        }
        return button;
    }

    /** 48dp touch target around a 24dp icon tinted in the text colour, with a borderless ripple. */
    static ImageButton iconButton(Context context, int iconRes, String contentDescription, View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setImageTintList(ColorStateList.valueOf(color(context, R.color.text)));
        button.setContentDescription(contentDescription);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(color(context, R.color.ripple)), null, null));
        int padding = dp(context, 12);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        return button;
    }

    /** Single-line field whose keyboard action is IME_ACTION_SEARCH. */
    static EditText searchField(Context context, String hint, String value) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setHint(hint);
        field.setText(value);
        field.setTextSize(15);
        field.setTypeface(font(context, false));
        field.setTextColor(color(context, R.color.text));
        field.setHintTextColor(color(context, R.color.muted));
        field.setPadding(dp(context, 12), 0, dp(context, 8), 0);
        return field;
    }

    static CheckBox checkbox(Context context, String label) {
        CheckBox checkbox = new CheckBox(context);
        checkbox.setText(label);
        checkbox.setTextSize(13);
        checkbox.setTypeface(font(context, true));
        checkbox.setTextColor(color(context, R.color.text));
        checkbox.setButtonTintList(ColorStateList.valueOf(color(context, R.color.accent)));
        checkbox.setMinHeight(dp(context, 48));
        // The framework does not restore checked state; each screen sets it when it builds the box.
        checkbox.setSaveEnabled(false);
        return checkbox;
    }

    /** Brand gradient from brand_blue to brand_deep; its content is drawn in on_brand. */
    static LinearLayout heroSurface(Context context) {
        LinearLayout surface = column(context);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{color(context, R.color.brand_blue), color(context, R.color.brand_deep)});
        background.setCornerRadius(dp(context, 20));
        surface.setBackground(background);
        int padding = dp(context, 18);
        surface.setPadding(padding, padding, padding, padding);
        return surface;
    }

    /** Icon, upper-case tag line, heading and intro on a hero surface. */
    static LinearLayout hero(Context context, String tag, String heading, String intro, int iconRes) {
        LinearLayout hero = heroSurface(context);
        hero.addView(icon(context, iconRes, R.color.on_brand), new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
        addSpace(hero, 14);
        TextView tagLine = colored(text(context, tag.toUpperCase(Locale.FRENCH), 11, true), R.color.on_brand);
        tagLine.setLetterSpacing(.08f);
        hero.addView(tagLine);
        addSpace(hero, 6);
        hero.addView(colored(title(context, heading, 22), R.color.on_brand));
        addSpace(hero, 8);
        hero.addView(colored(text(context, intro, 14, false), R.color.on_brand));
        return hero;
    }

    /**
     * Icon, title and subtitle. With a listener the row is a button with a chevron; without one
     * it only informs.
     */
    static View menuRow(Context context, int iconRes, String title, String subtitle, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        row.setBackground(clickableSurface(context, R.color.surface, 16));
        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22));
        iconSize.setMarginEnd(dp(context, 14));
        row.addView(icon(context, iconRes, R.color.accent), iconSize);
        LinearLayout copy = column(context);
        copy.addView(title(context, title, 15));
        copy.addView(secondary(context, subtitle, 13));
        row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (listener != null) {
            row.addView(icon(context, R.drawable.nav_chevron, R.color.muted), new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));
            row.setFocusable(true);
            row.setOnClickListener(listener);
        }
        return row;
    }

    /**
     * Tappable tile with icon, title, text and an action label. The text takes the spare height,
     * so in a stretched card the action label sits at the bottom.
     */
    static LinearLayout serviceCard(Context context, int iconRes, String title, String text, String actionLabel, View.OnClickListener listener) {
        LinearLayout card = card(context);
        card.setBackground(clickableSurface(context, R.color.surface, 16));
        card.addView(icon(context, iconRes, R.color.accent), new LinearLayout.LayoutParams(dp(context, 26), dp(context, 26)));
        addSpace(card, 12);
        card.addView(title(context, title, 16));
        addSpace(card, 6);
        card.addView(secondary(context, text, 13), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addSpace(card, 12);
        card.addView(colored(text(context, actionLabel, 13, true), R.color.accent));
        card.setFocusable(true);
        card.setOnClickListener(listener);
        return card;
    }

    /**
     * Builds the dialog without showing it. INFO uses the accent colour, WARNING the warning
     * colour, ERROR the danger colour and SUCCESS the success colour, each on its own icon.
     */
    static AlertDialog feedbackDialog(Context context, String title, String text, Feedback kind) {
        int colorRes = kind == Feedback.ERROR ? R.color.danger : kind == Feedback.WARNING ? R.color.warning
                : kind == Feedback.SUCCESS ? R.color.success : R.color.accent;
        Drawable icon = context.getDrawable(kind == Feedback.ERROR ? R.drawable.nav_close
                : kind == Feedback.SUCCESS ? R.drawable.partner_check : R.drawable.nav_info).mutate();
        icon.setTint(color(context, colorRes));
        return new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .create();
    }

    /** 0 is "Membre", 1 to 5 the grades above it; any other level reads "Niveau n". */
    static String gradeName(int level) {
        return level >= 0 && level < GRADE_NAMES.length ? GRADE_NAMES[level] : "Niveau " + level;
    }

    /** Grades 1 to 5 have their own colour; 0 and unknown levels use the line colour. */
    static int gradeColor(Context context, int level) {
        return level >= 1 && level <= GRADE_COLORS.length ? GRADE_COLORS[level - 1] : color(context, R.color.line);
    }

    /**
     * Pads the view by the system bars, the display cutout and, from API 30, the keyboard. The
     * insets are passed on unconsumed.
     */
    static void insets(Context context, View root) {
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
            }
            return windowInsets;
        });
    }

    /**
     * Off with touch exploration, when the system turned animators off, or when the animator
     * duration scale is 0. A missing scale counts as 1, and a failed read counts as off. The
     * product gallery's page changes and the screens' smooth scrolls follow it.
     */
    static boolean animationsEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isTouchExplorationEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return false;
        try {
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Short fade and rise of a freshly shown container; nothing when animations are off. */
    static void enter(View view) {
        if (!animationsEnabled(view.getContext())) return;
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 12));
        view.animate().alpha(1f).translationY(0f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Fades a just-decoded photo in, or shows it at once when animations are off. */
    static void imageReady(ImageView view) {
        if (animationsEnabled(view.getContext())) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(180).start();
        } else {
            view.setAlpha(1f);
        }
    }

    /**
     * Dims a custom clickable container while pressed. It adds to, and does not replace, a ripple
     * background.
     */
    static void pressFeedback(View view) {
        StateListAnimator states = new StateListAnimator();
        states.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(view, View.ALPHA, .7f).setDuration(80));
        states.addState(new int[0], ObjectAnimator.ofFloat(view, View.ALPHA, 1f).setDuration(120));
        view.setStateListAnimator(states);
    }

    private static RippleDrawable ripple(Context context, Drawable content, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(color(context, R.color.ripple)), content,
                filled(context, android.R.color.white, radiusDp));
    }

    /** The colour, or muted while disabled. */
    private static ColorStateList states(Context context, int colorRes) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{color(context, R.color.muted), color(context, colorRes)});
    }

    private static TextView colored(TextView view, int colorRes) {
        view.setTextColor(color(view.getContext(), colorRes));
        return view;
    }

    private static ImageView icon(Context context, int iconRes, int colorRes) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(color(context, colorRes)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }
}
