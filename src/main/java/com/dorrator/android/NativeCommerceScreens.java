package com.dorrator.android;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {
  private final NativeAppActivity app;
  private String query = "";
  private String category = "";
  private String sort = "recent";
  private int page = 1;
  private final List<String> knownCategories = new ArrayList<>();
  private JSONObject guestData;
  private String guestSlug = "";
  private final NativePhotoSourcesCache photoSourcesCache = new NativePhotoSourcesCache();
  private Runnable pendingPhotoSources;
  private ProductPhotoSources openPhotoSources;
  private NativeOrderScreens orderScreens;
  private NativePartnerScreens partnerScreens;
  NativeCommerceScreens(NativeAppActivity app) { this.app = app; }

  private interface ChoicePick { void selected(int index); }

  void clearPhotoSources() {
    photoSourcesCache.clear();
    pendingPhotoSources = null;
    // Closes the open viewer and drops any pending retry, so retryPhotoSources has nothing to
    // rerun.
    if (openPhotoSources != null) openPhotoSources.close();
    openPhotoSources = null;
  }
  void trimPhotoMemory() {
    if (openPhotoSources != null) openPhotoSources.trim();
  }
  void retryPhotoSources() {
    if (pendingPhotoSources != null) pendingPhotoSources.run();
  }
  void setGuestSlug(String slug) { guestSlug = slug == null ? "" : slug; }
  private int dp(int n) { return NativeUi.dp(app, n); }

  /**
   * BigDecimal keeps the server's decimal string exact before formatting. For example, "1234.567"
   * gives "1 234,57 FCFA" with French grouping and a comma. Null or non-numeric input shows an em
   * dash instead of throwing.
   */
  static String money(String raw) {
    try {
      NumberFormat format = NumberFormat.getNumberInstance(Locale.FRENCH);
      format.setMaximumFractionDigits(2);
      return format.format(new BigDecimal(raw)) + " FCFA";
    } catch (Exception e) { return "\u2014"; }
  }
  /**
   * A null object, a missing key and a JSON null all show the dash.
   */
  static String money(JSONObject data, String key) {
    return data != null && !data.isNull(key) ? money(data.optString(key)) : "\u2014";
  }
  private LinearLayout col() { return NativeUi.column(app); }
  private TextView text(LinearLayout parent, String value, int size, boolean bold) {
    TextView view = NativeUi.text(app, value, size, bold);
    parent.addView(view);
    return view;
  }
  private LinearLayout card(LinearLayout parent) {
    LinearLayout card = NativeUi.card(app);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.bottomMargin = dp(12);
    parent.addView(card, layout);
    return card;
  }
  private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
    // Taps do nothing while another operation is in progress.
    Button button = NativeUi.button(app, label, primary, view -> { if (!app.operationInProgress()) action.run(); });
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.topMargin = dp(8);
    parent.addView(button, layout);
    return button;
  }
  private EditText field(LinearLayout parent, String label, int type, String value) {
    text(parent, label, 13, true);
    EditText input = new EditText(app);
    input.setText(value);
    input.setHint(label);
    input.setSingleLine();
    input.setTextSize(15);
    input.setTextColor(app.getColor(R.color.text));
    input.setHintTextColor(app.getColor(R.color.muted));
    input.setTypeface(NativeUi.font(app, false));
    // Saved state is off, so a restored view cannot override the value passed in on each rebuild.
    input.setSaveEnabled(false);
    input.setFreezesText(false);
    input.setInputType(type);
    input.setBackground(NativeUi.inputBackground(app));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setMinHeight(dp(50));
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.topMargin = dp(6);
    layout.bottomMargin = dp(10);
    parent.addView(input, layout);
    return input;
  }
  private Spinner choice(LinearLayout parent, String label, List<String> values, int selected) {
    text(parent, label, 13, true);
    Spinner spinner = new Spinner(app);
    spinner.setBackground(NativeUi.inputBackground(app));
    spinner.setPadding(dp(12), 0, dp(8), 0);
    spinner.setContentDescription(label);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(app, android.R.layout.simple_spinner_item, values) {
      @Override
      public View getView(int position, View convert, ViewGroup group) {
        TextView view = (TextView) super.getView(position, convert, group);
        view.setTypeface(NativeUi.font(app, false));
        view.setTextColor(app.getColor(R.color.text));
        view.setTextSize(14);
        return view;
      }
    };
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Clamps out-of-range indexes. An empty list gives min(n, -1) = -1, which is then raised to 0.
    spinner.setSelection(Math.max(0, Math.min(selected, values.size() - 1)));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(50));
    layout.topMargin = dp(6);
    layout.bottomMargin = dp(10);
    parent.addView(spinner, layout);
    return spinner;
  }
  private SearchChoice searchable(LinearLayout parent, String label, List<String> values, int selected) {
    return new SearchChoice(parent, label, values, selected);
  }
  // Strips accents so that searches match regardless of diacritics and case.
  private static String normalize(String value) {
    // NFD splits "É" into "E" plus a combining mark, which the regex drops, so "Électronique"
    // becomes "electronique".
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.FRENCH).trim();
  }
  /**
   * Never returns null. A missing key or a value of another type gives a new empty array that is
   * not attached to json.
   */
  private static JSONArray array(JSONObject json, String key) {
    JSONArray value = json == null ? null : json.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }
  private static JSONObject object(JSONObject json, String key) {
    JSONObject value = json == null ? null : json.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }
  /**
   * Keys absent from source are left out rather than mapped to null.
   */
  private static Map<String, String> only(Map<String, String> source, String... keys) {
    Map<String, String> result = new HashMap<>();
    for (String key : keys) if (source.containsKey(key)) result.put(key, source.get(key));
    return result;
  }
  private ScrollView scroll(LinearLayout content) {
    ScrollView scroll = new ScrollView(app);
    scroll.addView(content);
    return scroll;
  }
  private void skeleton(LinearLayout parent, boolean images, int count) {
    for (int i = 0; i < count; i++) {
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
      layout.topMargin = dp(12);
      parent.addView(NativeUi.skeletonCard(app, images, 3), layout);
    }
  }
  private void rememberShop() {
    app.rememberDestination("shop", NativeAppActivity.params("q", query, "categorie", category, "tri", sort, "page", String.valueOf(page)));
  }
  private void watch(EditText input, Runnable changed) {
    input.addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable value) { changed.run(); }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
  }
  void homeProducts(LinearLayout home) { homeProducts(home, true); }
  void homeProducts(LinearLayout home, boolean initial) {
    LinearLayout products = (LinearLayout) home.findViewWithTag("home-products");
    // The container is created once and tagged, so repeated calls reuse it instead of stacking
    // more sections.
    if (products == null) { NativeUi.addSpace(home, 16); home.addView(NativeUi.section(app, "\u00c0 d\u00e9couvrir", "Tout voir", v -> app.navigate("shop"))); products = col(); products.setTag("home-products"); home.addView(products); skeleton(products, true, 1); }
    // A non-initial call only makes sure the placeholder exists and starts no request.
    if (!initial) return;
    LinearLayout target = products;
    app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "catalogue", "page", "1"), data -> {
      // Recommendations take priority and the plain product list is the fallback. If both are
      // empty, a text invitation replaces the skeleton.
      JSONArray featured = array(data, "recommendations"); if (featured.length() == 0) featured = array(data, "products"); target.removeAllViews(); if (featured.length() == 0) { text(target, "D\u00e9couvrez les nouveaut\u00e9s dans la boutique.", 14, false); return; } NativeCommerceScreens.this.carousel(target, featured, false);
    });
  }
  private void carousel(LinearLayout parent, JSONArray source, boolean customer) {
    HorizontalScrollView wrapper = new HorizontalScrollView(app);
    wrapper.setHorizontalScrollBarEnabled(false);
    LinearLayout rail = new LinearLayout(app);
    rail.setBaselineAligned(false);
    rail.setGravity(Gravity.TOP);
    // At most 8 cards. Null entries are skipped but still count toward the 8.
    for (int i = 0; i < Math.min(8, source.length()); i++) {
      JSONObject product = source.optJSONObject(i);
      if (product == null) continue;
      // The margin is set on the params after addView because addView stores the params given to
      // it.
      LinearLayout card = productCard(product, customer); rail.addView(card, new LinearLayout.LayoutParams(dp(176), -2)); ((LinearLayout.LayoutParams) card.getLayoutParams()).rightMargin = dp(10);
    }
    wrapper.addView(rail);
    parent.addView(wrapper);
  }
  void shop(Map<String, String> shopDest) {
    // Navigation is ignored while an operation runs, and the filters stay unchanged.
    if (app.operationInProgress()) return;
    // Only keys present in the destination overwrite the filters; absent ones keep their previous
    // values. The page is always reset, though.
    if (shopDest.containsKey("q")) query = shopDest.get("q");
    if (shopDest.containsKey("categorie")) category = shopDest.get("categorie");
    if (shopDest.containsKey("tri")) sort = shopDest.get("tri");
    // A missing, non-numeric, zero or negative page becomes 1.
    page = Math.max(1, parsePage(shopDest.get("page")));
    // Removing the id changes the caller's map, so the product id is passed on this once and later
    // uses of the same map no longer carry it.
    loadShop(shopDest.remove("produit_id"));
  }
  private static int parsePage(String raw) {
    // parseInt throws on null as well as on bad text, so both fall back to 1.
    try { return Integer.parseInt(raw); } catch (Exception e) { return 1; }
  }

  /**
   * The dialog is dismissed before the callback runs. A selected index outside the list marks no
   * option.
   */
  private void choose(String label, List<String> labels, int selected, ChoicePick callback) { if (app.operationInProgress()) return; LinearLayout list = col(); list.setPadding(dp(16), dp(8), dp(16), dp(20)); AlertDialog dialog = NativeSheet.create(app, label, scroll(list), false); for (int i = 0; i < labels.size(); i++) { int index = i; Button option = button(list, labels.get(i) + (i == selected ? "  \u2713" : ""), i == selected, () -> { dialog.dismiss(); callback.selected(index); }); option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); option.setContentDescription(labels.get(i) + (i == selected ? ", s\u00e9lectionn\u00e9" : "")); } app.dialog(dialog); }
  /**
   * Any value other than the two price sorts is shown as most recent.
   */
  private String sortLabel() { return "prix_asc".equals(sort) ? "Prix croissant" : "prix_desc".equals(sort) ? "Prix d\u00e9croissant" : "Plus r\u00e9cents"; }
  /**
   * The button is not added to any parent, so the caller must place it. Taps are ignored while an
   * operation runs.
   */
  private Button compactControl(String label, Runnable action) { Button button = NativeUi.button(app, label, false, view -> { if (!app.operationInProgress()) action.run(); }); button.setBackground(NativeUi.clickableSurface(app, R.color.input, 10)); button.setPadding(dp(10), dp(4), dp(10), dp(4)); button.setTextSize(12); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); return button; }
}
