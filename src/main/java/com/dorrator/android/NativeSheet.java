/*
 * Builds a dialog around a caller's body view: a panel holding a title row with a close button, a
 * divider, a hidden thin progress bar, then the body. As a bottom sheet, the panel has rounded top
 * corners, is capped at 92% of screen height and 720dp of width, and sits at the window bottom.
 * Full screen, it fills the window and the body takes all leftover height. Window insets become
 * panel padding, and onStart reconfigures the window each time the dialog starts. cancel is
 * refused while the hosting NativeAppActivity reports an operation in progress.
 */
package com.dorrator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeSheet extends AlertDialog {
    private final Activity activity;
    private final LinearLayout panel;
    private final boolean fullScreen;
    private final ProgressBar progress;

    static AlertDialog create(Activity activity, String title, View body, boolean fullScreen) {
        return new NativeSheet(activity, title, body, fullScreen);
    }

    /** A sheet's content column, padded, taking focus itself. */
    static LinearLayout body(Context app) {
        // Focusable in touch mode and requesting focus, the column holds initial focus instead of
        // its first child.
        LinearLayout body = NativeUi.column(app);
        body.setPadding(NativeUi.dp(app, 18), NativeUi.dp(app, 12), NativeUi.dp(app, 18), NativeUi.dp(app, 20));
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        return body;
    }

    static ScrollView scroll(Context app, LinearLayout body) {
        ScrollView scroll = new ScrollView(app);
        // Content shorter than the viewport is stretched to fill it.
        scroll.setFillViewport(true);
        scroll.addView(body, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scroll;
    }

    private NativeSheet(Activity activity, String title, View body, boolean fullScreen) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.activity = activity;
        this.fullScreen = fullScreen;
        // For sheets the height becomes AT_MOST a cap, so short content still wraps. Example: a
        // 2000 pixel display gives 1840, and both an exact 2200 and an unspecified spec become at
        // most 1840.
        panel = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                if (!fullScreen) {
                    int maximum = (int) (getResources().getDisplayMetrics().heightPixels * .92f);
                    int mode = MeasureSpec.getMode(heightSpec);
                    int size = mode == MeasureSpec.UNSPECIFIED ? maximum : Math.min(maximum, MeasureSpec.getSize(heightSpec));
                    heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = NativeUi.filled(activity, R.color.surface, 0);
        if (!fullScreen) {
            float radius = NativeUi.dp(activity, 24);
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
            // corners are rounded.
            background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        }
        panel.setBackground(background);
        // Clips children to the rounded outline of the background.
        panel.setClipToOutline(true);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(8), dp(8), dp(8));
        TextView heading = NativeUi.title(activity, title, 18);
        heading.setMaxLines(3);
        // Weight 1 lets the heading take the remaining width, keeping the close button at the end.
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = NativeUi.iconButton(activity, R.drawable.nav_close, "Fermer", view -> cancel());
        header.addView(close);
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(NativeUi.divider(activity));
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        progress.setContentDescription("Envoi en cours");
        panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        // Full screen, height 0 with weight 1 makes the body fill what the header leaves; a sheet
        // body wraps its content.
        panel.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullScreen ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, fullScreen ? 1 : 0));
        setView(panel, 0, 0, 0, 0);
        setCanceledOnTouchOutside(false);
        // Top padding is only applied full screen, because a sheet sits at the bottom of the
        // window. From Android R on, the keyboard inset is included, so content stays above it.
        // The insets are returned unconsumed.
        panel.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int left, top = 0, right, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Pad for system bars, display cutout and keyboard.
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                left = insets.left;
                if (fullScreen) top = insets.top;
                right = insets.right;
                bottom = insets.bottom;
            } else {
                left = windowInsets.getSystemWindowInsetLeft();
                if (fullScreen) top = windowInsets.getSystemWindowInsetTop();
                right = windowInsets.getSystemWindowInsetRight();
                bottom = windowInsets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom);
            return windowInsets;
        });
    }

    private int dp(int value) { return NativeUi.dp(activity, value); }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Transparent so the panel's rounded corners show through.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(fullScreen ? Gravity.CENTER : Gravity.BOTTOM);
            // Sheet width is the smaller of screen width and 720dp, e.g. 1080 pixels at density 3
            // against 2160 gives 1080.
            window.setLayout(fullScreen ? WindowManager.LayoutParams.MATCH_PARENT
                            : Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(720)),
                    fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(NativeUi.color(activity, R.color.surface));
            window.setNavigationBarColor(NativeUi.color(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.color.surface : R.color.legacy_navigation_bar));
            window.setDimAmount(.38f);
            // Disable the window animation; NativeUi.enter animates the panel.
            window.setWindowAnimations(0);
            // With decor fitting off, insets reach the panel's listener instead of padding the
            // decor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
            // Dark status bar icons are chosen when the configuration is not in night mode;
            // navigation bar icons follow from Android O on.
            boolean light = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
            int visibility = light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && light) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(visibility);
        }
        // Re-requests insets so padding is recomputed under the new window flags.
        panel.requestApplyInsets();
        NativeUi.enter(panel);
    }

    void setBusy(boolean value) { progress.setVisibility(value ? View.VISIBLE : View.GONE); }

    /**
     * Both the close button and the back key come through here.
     */
    @Override
    public void cancel() {
        if (activity instanceof NativeAppActivity
                && ((NativeAppActivity) activity).operationInProgress()) {
            // Keep the sheet open while an operation is in progress.
            return;
        }
        super.cancel();
    }
}
