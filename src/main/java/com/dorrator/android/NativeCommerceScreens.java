/*
 * Builds the shop, home carousel, product sheet, fullscreen gallery, carts, checkout and visitor
 * order-tracking screens in code, reading JSON from api/android_commerce.php through the activity.
 * One instance keeps the shop filter, the last visitor-shop reply and slug, and the open product's
 * photo state, so a screen opened later reads values an earlier one left behind. Each entry point
 * builds its views and sends a request. The reply callback redraws only if the screen is still
 * attached and the account, shop, filter or edit count captured at request time still holds.
 * Product sheets hand their images to ProductPhotoSources, which FullGallery shares when the
 * fullscreen gallery opens, and CheckoutPanel quotes shipping before it posts an order with the
 * quote's token.
 */
package com.dorrator.android;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screens built here run against the one activity given to the constructor; the fields below
 * carry state from one screen to the next and are never reset as a whole, so a later screen sees
 * what an earlier one left.
 */
final class NativeCommerceScreens {
  private final NativeAppActivity app;
  /**
   * Current shop filter. rememberShop stores these four values with the destination and shop()
   * restores them; sort only takes recent, prix_asc or prix_desc from the sort picker, and any
   * other value is shown as the most recent order.
   */
  private String query = "";
  private String category = "";
  private String sort = "recent";
  private int page = 1;
  /**
   * Category names from the latest accepted catalogue page, offered by the category picker. They
   * are cleared before each refill, so the list mirrors the last reply rather than growing across
   * pages.
   */
  private final List<String> knownCategories = new ArrayList<>();
  /**
   * Last reply of a visitor-shop or tracking request. CheckoutPanel takes the visitor payment
   * modes from it, so a visitor checkout must follow a reply that set it; a null value gives an
   * empty mode list and the checkout stops with a message.
   */
  private JSONObject guestData;
  /**
   * Slug of the visitor shop on screen. Callbacks capture it at request time and compare
   * afterwards, dropping replies once another shop has been opened.
   */
  private String guestSlug = "";
  private final NativePhotoSourcesCache photoSourcesCache = new NativePhotoSourcesCache();
  /**
   * Retry hook of the product sheet on screen and the photo state of that sheet; the sheet's
   * detach listener clears both only if they still belong to it, so a newer sheet's values are not
   * erased by an older one.
   */
  private Runnable pendingPhotoSources;
  private ProductPhotoSources openPhotoSources;
  private NativeOrderScreens orderScreens;
  private NativePartnerScreens partnerScreens;
  NativeCommerceScreens(NativeAppActivity app) { this.app = app; }

  private interface ChoicePick { void selected(int index); }

  /**
   * Forgets every cached photo source, drops the retry hook and closes the open sheet's photo
   * state, which also empties its bitmap memory and view bindings.
   */
  void clearPhotoSources() {
    photoSourcesCache.clear();
    pendingPhotoSources = null;
    if (openPhotoSources != null) openPhotoSources.close();
    openPhotoSources = null;
  }
  /**
   * Frees only the bitmap memory of the open sheet; its verified sources and view bindings stay,
   * so images can be fetched again when needed.
   */
  void trimPhotoMemory() {
    if (openPhotoSources != null) openPhotoSources.trim();
  }
  void retryPhotoSources() {
    if (pendingPhotoSources != null) pendingPhotoSources.run();
  }
  /**
   * A null slug is stored as empty so the equals checks in callbacks cannot throw.
   */
  void setGuestSlug(String slug) { guestSlug = slug == null ? "" : slug; }
  private int dp(int n) { return NativeUi.dp(app, n); }

  /**
   * Formats a decimal string with French digit grouping and at most two decimals, then appends
   * FCFA; for example 12500.5 gives 12 500,5 FCFA with the locale's grouping space. Anything
   * BigDecimal rejects, such as null, empty or text, shows an em dash instead of failing.
   */
  static String money(String raw) {
    try {
      NumberFormat format = NumberFormat.getNumberInstance(Locale.FRENCH);
      format.setMaximumFractionDigits(2);
      return format.format(new BigDecimal(raw)) + " FCFA";
    } catch (Exception e) { return "\u2014"; }
  }
  /**
   * A missing object or a key holding JSON null shows the em dash rather than formatting the text
   * null.
   */
  static String money(JSONObject data, String key) {
    return data != null && !data.isNull(key) ? money(data.optString(key)) : "\u2014";
  }
  private LinearLayout col() { return NativeUi.column(app); }
  /**
   * Adds the new text view to the parent and returns it so callers can restyle it in place.
   */
  private TextView text(LinearLayout parent, String value, int size, boolean bold) {
    TextView view = NativeUi.text(app, value, size, bold);
    parent.addView(view);
    return view;
  }
  private LinearLayout card(LinearLayout parent) {
    LinearLayout card = NativeUi.card(app);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.bottomMargin = dp(12);
    parent.addView(card, layout);
    return card;
  }
  /**
   * The click is dropped while the activity reports an operation in progress, so a screen cannot
   * start a second request from a button during one.
   */
  private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
    Button button = NativeUi.button(app, label, primary, view -> { if (!app.operationInProgress()) action.run(); });
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(8);
    parent.addView(button, layout);
    return button;
  }
  /**
   * Save and freeze are turned off so Android does not put old text back into a rebuilt screen;
   * the value argument is what the field shows. Input is capped at 500 characters.
   */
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
    input.setSaveEnabled(false);
    input.setFreezesText(false);
    input.setInputType(type);
    input.setBackground(NativeUi.inputBackground(app));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setMinHeight(dp(50));
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(6);
    layout.bottomMargin = dp(10);
    parent.addView(input, layout);
    return input;
  }
  /**
   * Plain spinner with a label above it. The selection is clamped into the list: 5 with three
   * values selects index 2, and a negative value or an empty list selects 0.
   */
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
    spinner.setSelection(Math.max(0, Math.min(selected, values.size() - 1)));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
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
    // NFD splits an accented letter into its base and a combining mark, which the pattern removes;
    // for example " Été " becomes "ete".
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.FRENCH).trim();
  }
  /**
   * Never returns null: a null object or a missing or non-array key gives a new empty array, so
   * callers can loop without checks.
   */
  private static JSONArray array(JSONObject json, String key) {
    JSONArray value = json == null ? null : json.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }
  /**
   * Same contract for objects: missing or non-object values give an empty object whose optX calls
   * return defaults.
   */
  private static JSONObject object(JSONObject json, String key) {
    JSONObject value = json == null ? null : json.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }
  /**
   * Copies only the listed keys that exist in the source; keys that are absent are left out rather
   * than stored as null, which keeps them out of the posted form.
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
  /**
   * Adds count placeholder cards, each with a 12dp top margin, which the reply callbacks remove
   * with removeAllViews before drawing real content.
   */
  private void skeleton(LinearLayout parent, boolean images, int count) {
    for (int i = 0; i < count; i++) {
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.topMargin = dp(12);
      parent.addView(NativeUi.skeletonCard(app, images, 3), layout);
    }
  }
  /**
   * Saves the shop filter with the destination, the page as text, so shop() can restore the same
   * search later.
   */
  private void rememberShop() {
    app.rememberDestination("shop", NativeAppActivity.params("q", query, "categorie", category, "tri", sort, "page", String.valueOf(page)));
  }
  /**
   * Runs the action after every text change, including changes made by setText in code, so
   * programmatic updates also trigger it.
   */
  private void watch(EditText input, Runnable changed) {
    input.addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable value) { changed.run(); }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
  }
  void homeProducts(LinearLayout home) { homeProducts(home, true); }
  /**
   * The products section is created once and tagged home-products, so a later call finds it
   * instead of adding a second one. With initial false the method stops after that and leaves
   * whatever the section already shows.
   */
  void homeProducts(LinearLayout home, boolean initial) {
    LinearLayout products = home.findViewWithTag("home-products");
    if (products == null) { NativeUi.addSpace(home, 16); home.addView(NativeUi.section(app, "\u00c0 d\u00e9couvrir", "Tout voir", v -> app.navigate("shop"))); products = col(); products.setTag("home-products"); home.addView(products); skeleton(products, true, 1); }
    if (!initial) return;
    LinearLayout target = products;
    // Reads catalogue page 1. Recommendations are used when present and the product list only when
    // there are none; with neither, the skeleton is replaced by an invitation text.
    app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "catalogue", "page", "1"), data -> {
      JSONArray featured = array(data, "recommendations"); if (featured.length() == 0) featured = array(data, "products"); target.removeAllViews(); if (featured.length() == 0) { text(target, "D\u00e9couvrez les nouveaut\u00e9s dans la boutique.", 14, false); return; } NativeCommerceScreens.this.carousel(target, featured, false);
    });
  }
  /**
   * Shows at most the first eight entries; null entries are skipped without taking another, so the
   * rail can hold fewer cards. Each card is 176dp wide with a 10dp gap on its right.
   */
  private void carousel(LinearLayout parent, JSONArray source, boolean guest) {
    HorizontalScrollView wrapper = new HorizontalScrollView(app);
    wrapper.setHorizontalScrollBarEnabled(false);
    LinearLayout rail = new LinearLayout(app);
    rail.setBaselineAligned(false);
    rail.setGravity(Gravity.TOP);
    for (int i = 0; i < Math.min(8, source.length()); i++) {
      JSONObject product = source.optJSONObject(i);
      if (product == null) continue;
      LinearLayout card = productCard(product, guest); rail.addView(card, new LinearLayout.LayoutParams(dp(176), ViewGroup.LayoutParams.WRAP_CONTENT)); ((LinearLayout.LayoutParams) card.getLayoutParams()).rightMargin = dp(10);
    }
    wrapper.addView(rail);
    parent.addView(wrapper);
  }
  /**
   * Values present in the destination replace the stored filter and absent keys keep the previous
   * ones. The page becomes 1 when missing, not a number, zero or negative. produit_id is removed
   * from the map, so the product opens for this call only and not when the same map is used again.
   */
  void shop(Map<String, String> shopDest) {
    if (app.operationInProgress()) return;
    if (shopDest.containsKey("q")) query = shopDest.get("q");
    if (shopDest.containsKey("categorie")) category = shopDest.get("categorie");
    if (shopDest.containsKey("tri")) sort = shopDest.get("tri");
    page = Math.max(1, parsePage(shopDest.get("page")));
    loadShop(shopDest.remove("produit_id"));
  }
  /**
   * A null or non-numeric page, including one too large for int, falls back to 1.
   */
  private static int parsePage(String raw) {
    try { return Integer.parseInt(raw); } catch (Exception e) { return 1; }
  }
  /** One NativeOrderScreens serves every visit, so its revision still tells earlier replies apart. */
  void orders(String filter, String before) {
    if (orderScreens == null) orderScreens = new NativeOrderScreens(app);
    orderScreens.show(filter, before);
  }
  /**
   * The partner screens are created on first use; they then take back the search text and view
   * stored with the destination.
   */
  void partner(String section, String cursor) {
    if (partnerScreens == null) {
      partnerScreens = new NativePartnerScreens(app);
      partnerScreens.restoreState(app.destinationSnapshot());
    }
    partnerScreens.show(section, cursor);
  }

  /**
   * Shows one full-width button per label inside a sheet; the current choice is primary and gets a
   * check mark and a selected description. Picking dismisses the sheet before the callback, so the
   * callback may open another screen. An index outside the list marks nothing.
   */
  private void choose(String label, List<String> labels, int selected, ChoicePick callback) { if (app.operationInProgress()) return; LinearLayout list = col(); list.setPadding(dp(16), dp(8), dp(16), dp(20)); AlertDialog dialog = NativeSheet.create(app, label, scroll(list), false); for (int i = 0; i < labels.size(); i++) { int index = i; Button option = button(list, labels.get(i) + (i == selected ? "  \u2713" : ""), i == selected, () -> { dialog.dismiss(); callback.selected(index); }); option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); option.setContentDescription(labels.get(i) + (i == selected ? ", s\u00e9lectionn\u00e9" : "")); } app.dialog(dialog); }
  private String sortLabel() { return "prix_asc".equals(sort) ? "Prix croissant" : "prix_desc".equals(sort) ? "Prix d\u00e9croissant" : "Plus r\u00e9cents"; }
  /**
   * Small filter button used in the search bar; long labels stay on one line and are cut with an
   * ellipsis.
   */
  private Button compactControl(String label, Runnable action) { Button button = NativeUi.button(app, label, false, view -> { if (!app.operationInProgress()) action.run(); }); button.setBackground(NativeUi.clickableSurface(app, R.color.input, 10)); button.setPadding(dp(10), dp(4), dp(10), dp(4)); button.setTextSize(12); button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END); return button; }

  /**
   * Builds the shop screen: a search bar, category and sort controls, an active-filter line and a
   * results list filled by the local ShopCatalogue pager. Submitting the search, choosing a filter
   * and the page refresh all end in a reset that reads page 1 again. A valid productId opens that
   * product once after the first accepted page.
   */
  private void loadShop(String productId) {
    if (app.operationInProgress()) return;
    rememberShop();
    LinearLayout content = app.screen("Notre boutique");
    LinearLayout searchBar = col();
    searchBar.setBackground(NativeUi.rounded(app, R.color.input, 14));
    searchBar.setPadding(dp(4), dp(3), dp(4), dp(3));
    content.addView(searchBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout searchRow = new LinearLayout(app); searchRow.setGravity(Gravity.CENTER_VERTICAL); searchBar.addView(searchRow);
    EditText search = NativeUi.searchField(app, "Rechercher un produit", query);
    search.setBackground(null); search.setMinWidth(0); search.setTextSize(14); search.setPadding(dp(10), dp(10), dp(6), dp(10));
    searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
    // One-slot holder so submit and the pickers can call the loader created further down; until it
    // is set they only update the stored filter.
    Runnable[] reload = new Runnable[1];
    // Submitting trims the text into the query and goes back to page 1 before reloading.
    Runnable submit = () -> {
      if (app.operationInProgress()) return;
      query = search.getText().toString().trim();
      page = 1;
      if (reload[0] != null) reload[0].run();
    };
    searchRow.addView(NativeUi.iconButton(app, R.drawable.nav_search, "Lancer la recherche", v -> submit.run()));
    searchBar.addView(NativeUi.divider(app));
    LinearLayout filters = new LinearLayout(app); filters.setGravity(Gravity.CENTER_VERTICAL); searchBar.addView(filters);
    TextView active = NativeUi.secondary(app, "", 12);
    active.setPadding(0, dp(10), 0, dp(4));
    content.addView(active);
    // Array so the labels runnable can refer to both buttons before they are assigned; labels runs
    // only after both exist.
    final Button[] controls = new Button[2];
    Runnable labels = () -> {
      controls[0].setText((category.isEmpty() ? "Catégories" : category) + "  ▾");
      controls[0].setContentDescription("Catégorie : " + (category.isEmpty() ? "Toutes les catégories" : category) + ", modifier");
      controls[1].setText(sortLabel() + "  ▾");
      controls[1].setContentDescription("Trier : " + sortLabel() + ", modifier");
      active.setText((category.isEmpty() ? "Toutes les catégories" : category) + " · " + sortLabel());
    };
    controls[0] = compactControl("Catégories", () -> {
      // Index 0 stands for all categories, stored as the empty string. A category restored from
      // the destination that the server no longer lists is appended so the picker still shows it
      // as selected.
      List<String> values = new ArrayList<>(); values.add("Toutes les catégories"); values.addAll(knownCategories);
      if (!category.isEmpty() && !values.contains(category)) values.add(category);
      choose("Catégorie", values, Math.max(0, values.indexOf(category)), index -> { category = index == 0 ? "" : values.get(index); page = 1; rememberShop(); labels.run(); if (reload[0] != null) reload[0].run(); });
    });
    controls[1] = compactControl("Trier", () -> {
      List<String> values = Arrays.asList("Plus récents", "Prix croissant", "Prix décroissant");
      choose("Trier les produits", values, "prix_asc".equals(sort) ? 1 : "prix_desc".equals(sort) ? 2 : 0, index -> {
        // The picker index maps straight to the sort key: 0 recent, 1 prix_asc, 2 prix_desc.
        sort = new String[]{"recent", "prix_asc", "prix_desc"}[index]; page = 1; rememberShop(); labels.run(); if (reload[0] != null) reload[0].run();
      });
    });
    filters.addView(controls[0], new LinearLayout.LayoutParams(0, dp(48), 1));
    View separator = new View(app); separator.setBackgroundColor(app.getColor(R.color.line));
    filters.addView(separator, new LinearLayout.LayoutParams(dp(1), dp(22)));
    filters.addView(controls[1], new LinearLayout.LayoutParams(0, dp(48), 1));
    labels.run();
    LinearLayout results = col(); content.addView(results);
    skeleton(results, true, 2);
    // The cast expects app.screen to place content directly inside a ScrollView; paging measures
    // the remaining distance and scrolls to the top through it.
    ScrollView catalogueScroll = (ScrollView) content.getParent();

    // Pages through the catalogue for the search, category and sort accepted at the last reset.
    class ShopCatalogue {
      /**
       * openingProduct blocks a second product request while one is in flight and openedProduct
       * stops the product from reopening on later pages; interrupted records that a read was cut
       * by detaching.
       */
      boolean openedProduct;
      boolean openingProduct;
      boolean interrupted;
      final NativeCataloguePager paging = new NativeCataloguePager();
      /**
       * Filter snapshot taken at the last reset. Reads send these values, and moreIfNeeded stops
       * paging once the live filter differs from them.
       */
      String acceptedQuery = "";
      String acceptedCategory = "";
      String acceptedSort = "";

      /**
       * Clears paging and scrolls to the top before taking the snapshot, so every following read
       * and distance check uses the new filter. During an operation it does nothing and the old
       * list stays.
       */
      void reset() {
        if (app.operationInProgress()) return;
        interrupted = false;
        paging.reset();
        page = 1;
        rememberShop();
        catalogueScroll.scrollTo(0, 0);
        acceptedQuery = query;
        acceptedCategory = category;
        acceptedSort = sort;
        read();
      }

      /**
       * paging.begin returns null when no page may be requested now; otherwise the request carries
       * the page number the pager chose.
       */
      void read() {
        if (app.operationInProgress()) return;
        NativeCataloguePager.Request request = paging.begin();
        if (request == null) return;
        // Local copies of the filter sent, compared with the live fields when the reply arrives.
        String requestedQuery = acceptedQuery;
        String requestedCategory = acceptedCategory;
        String requestedSort = acceptedSort;
        app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "catalogue", "q", requestedQuery, "categorie", requestedCategory, "tri", requestedSort, "page", String.valueOf(request.page)), data -> {
          // The reply is dropped if the screen has gone or the live filter moved away from what
          // was sent. Typing changes the live query at once, so replies for the old text are
          // dropped even before the new search is submitted.
          if (!content.isAttachedToWindow()
              || !requestedQuery.equals(query)
              || !requestedCategory.equals(category)
              || !requestedSort.equals(sort)) return;
          // The pager decides from the reply's page and page count whether this reply is still the
          // one it waits for; any other is ignored.
          if (!paging.accept(request, data.optInt("page", request.page), data.optInt("pages", 1))) return;
          knownCategories.clear();
          JSONArray raw = array(data, "categories");
          for (int i = 0; i < raw.length(); i++) { String name = raw.optString(i); if (!name.isEmpty()) knownCategories.add(name); }
          labels.run();
          // Only page 1 clears the skeleton and earlier results and adds the recommendations
          // carousel; later pages append below.
          if (request.page == 1) {
            results.removeAllViews();
            JSONArray recommendations = array(data, "recommendations");
            if (recommendations.length() > 0) { NativeUi.addSpace(results, 16); text(results, "À découvrir", 18, true); NativeUi.addSpace(results, 10); carousel(results, recommendations, false); }
            NativeUi.addSpace(results, 16);
          }
          JSONArray incoming = array(data, "products");
          JSONArray fresh = new JSONArray();
          // paging.include filters out product ids already shown, so overlapping pages do not draw
          // the same card twice.
          for (int i = 0; i < incoming.length(); i++) {
            JSONObject item = incoming.optJSONObject(i);
            if (item != null && paging.include(item.optInt("id"))) fresh.put(item);
          }
          // A page with new products appends them as one animated batch. An empty page marks the
          // end, and only when nothing has been shown at all does grid write the no-results text.
          if (fresh.length() > 0) { LinearLayout batch = col(); results.addView(batch); grid(batch, fresh, false); NativeUi.enter(batch); }
          else if (incoming.length() == 0) { paging.exhausted(); if (paging.empty()) grid(results, fresh, false); }
          // The id must be 1 to 10 digits without a leading zero. The product is requested once,
          // after the first accepted page; its failure callback only clears openingProduct, so a
          // later page may try again.
          if (!openedProduct && !openingProduct && productId != null && productId.matches("[1-9][0-9]{0,9}")) {
            openingProduct = true;
            app.getPublic("api/android_commerce.php", NativeAppActivity.params("action", "product", "id", productId), p -> { openingProduct = false; openedProduct = true; product(object(p, "product"), false); }, () -> openingProduct = false);
          } else if (fresh.length() == 0 && incoming.length() > 0) content.post(this::moreIfNeeded);
        }, () -> paging.fail(request));
      }

      /**
       * Reads the next page when the bottom of the content is within 240dp of the viewport's
       * bottom edge. It stays idle while the activity disallows reading or the live filter differs
       * from the accepted one, which waits for a submit.
       */
      void moreIfNeeded() {
        if (!app.catalogueReadAllowed(content)
            || !acceptedQuery.equals(query)
            || !acceptedCategory.equals(category)
            || !acceptedSort.equals(sort)) {
          return;
        }
        // Views that have not been measured report zero heights, which would make every distance
        // look near.
        if (content.getHeight() <= 0 || catalogueScroll.getHeight() <= 0) return;
        // Example: content bottom 3000 px, scrolled 2200 px, viewport 700 px leaves 100 px, which
        // is within 240dp at any density, so the next page is read.
        int distanceToBottom = content.getBottom() - catalogueScroll.getScrollY() - catalogueScroll.getHeight();
        if (distanceToBottom <= dp(240)) read();
      }
    }
    ShopCatalogue loader = new ShopCatalogue();
    Runnable load = loader::reset;
    // Typing updates the query and the saved destination immediately but only pauses paging; the
    // new text applies on submit through reset.
    watch(search, () -> { query = search.getText().toString(); rememberShop(); loader.paging.pause(); });
    // Only downward or still scrolling can load more; scrolling up never triggers a read.
    catalogueScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> { if (y >= oldY) loader.moreIfNeeded(); });
    // Any layout change, such as a new batch or a resized window, rechecks the distance to the
    // bottom.
    content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> loader.moreIfNeeded());
    content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { }
      // cancelPending tells whether a read was cut off by leaving the screen; the page refresh
      // then resumes with read instead of starting over.
      @Override public void onViewDetachedFromWindow(View view) { loader.interrupted = loader.paging.cancelPending(); loader.openingProduct = false; }
    });
    reload[0] = load;
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; });
    // After an interruption the refresh continues at the next page; otherwise it resets to page 1
    // with the current filter.
    app.setPageRefresh(() -> { if (loader.interrupted) { loader.interrupted = false; loader.read(); } else loader.reset(); });
    load.run();
  }
  /**
   * Lays products out two per row with 5dp between columns. An odd count fills the last cell with
   * an empty view so the last card keeps half the width; five products give three rows. An empty
   * array writes the no-results text instead.
   */
  private void grid(LinearLayout parent, JSONArray products, boolean guest) {
    if (products.length() == 0) { text(parent, "Aucun produit pour cette recherche.", 15, false); return; }
    for (int index = 0; index < products.length(); index += 2) {
      LinearLayout row = new LinearLayout(app); row.setBaselineAligned(false);
      for (int column = 0; column < 2; column++) {
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); size.setMargins(column == 0 ? 0 : dp(5), dp(8), column == 0 ? dp(5) : 0, dp(8));
        JSONObject p = products.optJSONObject(index + column); row.addView(p == null ? new View(app) : productCard(p, guest), size);
      }
      parent.addView(row);
    }
  }
  /**
   * Builds one product tile: photo area, optional free-delivery badge, title, price, summary and a
   * click that opens the product sheet in guest or member mode.
   */
  LinearLayout productCard(JSONObject product, boolean guest) {
    LinearLayout tile = col(); tile.setBackground(NativeUi.rounded(app, R.color.surface, 12)); tile.setClipToOutline(true);
    tile.setForeground(new RippleDrawable(ColorStateList.valueOf(app.getColor(R.color.ripple)), null, NativeUi.filled(app, android.R.color.white, 12)));
    // onMeasure forces the height to the measured width, so the photo area is always square
    // whatever the image size.
    FrameLayout visual = new FrameLayout(app) { @Override protected void onMeasure(int w, int h) { super.onMeasure(w, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(w), MeasureSpec.EXACTLY)); } }; visual.setBackgroundColor(app.getColor(R.color.input));
    ImageView photo = new ImageView(app); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setContentDescription(product.optString("title")); visual.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); tile.addView(visual,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    NativeImageTrace.product(product.optString("image"));
    app.image(photo, product.optString("image"));
    JSONObject shipping = object(product, "shipping");
    // The free-delivery badge sits at the bottom-left of the photo and only appears when
    // shipping.gratuit is true.
    if (shipping.optBoolean("gratuit")) { TextView badge = NativeUi.text(app, "Livraison gratuite", 10, true); badge.setTextColor(successColor()); badge.setPadding(dp(7), dp(4), dp(7), dp(4)); badge.setBackground(NativeUi.rounded(app, R.color.surface, 7)); FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM); size.setMargins(dp(8), 0, dp(8), dp(8)); visual.addView(badge, size); }
    LinearLayout copy = col(); copy.setPadding(dp(10), dp(7), dp(10), dp(8));
    TextView title = text(copy, product.optString("title"), 14, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(0, 1.05f);
    NativeUi.addSpace(copy, 3);
    LinearLayout priceRow = new LinearLayout(app); priceRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView price = NativeUi.text(app, money(product, "price"), 16, true); price.setTextColor(app.getColor(R.color.accent)); price.setMaxLines(2);
    priceRow.addView(price, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageView arrow = new ImageView(app); arrow.setImageResource(R.drawable.nav_chevron); arrow.setColorFilter(app.getColor(R.color.brand_orange)); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    priceRow.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18))); copy.addView(priceRow);
    NativeUi.addSpace(copy, 3);
    TextView summary = text(copy, product.optString("summary"), 12, false); summary.setTextColor(app.getColor(R.color.muted)); summary.setSingleLine(true); summary.setEllipsize(TextUtils.TruncateAt.END); tile.addView(copy);
    tile.setFocusable(true);
    // Screen readers hear title, price and free delivery in one description, since the tile is the
    // focusable item.
    tile.setContentDescription("Voir les détails de " + product.optString("title") + ", " + money(product, "price") + (shipping.optBoolean("gratuit") ? ", livraison gratuite" : ""));
    tile.setOnClickListener(v -> product(product, guest));
    return tile;
  }

  /**
   * Returns one of two fixed colours depending on night mode; the same pair is used for payment
   * states on the tracking screen.
   */
  private int successColor() {
    boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    return Color.parseColor(dark ? "#77D9AF" : "#16704F");
  }

  /**
   * A partner's shop as a visitor sees it: the shop header, then its selected products as guest
   * cards. A reply is drawn only while this page is shown and the shop has not changed.
   */
  void guestShop(Map<String, String> destination) {
    if (app.operationInProgress()) return;
    setGuestSlug(destination.get("boutique"));
    String expectedGuest = guestSlug;
    app.rememberDestination("guestshop", NativeAppActivity.params("boutique", expectedGuest));
    LinearLayout screen = app.screen("");
    LinearLayout products = col();
    // The first header callback scrolls to the product list, smoothly only when animations are
    // enabled; the second opens the tracking screen with no code.
    NativePartnerShopHeader header = new NativePartnerShopHeader(app, () -> {
      ScrollView scroll = (ScrollView) screen.getParent();
      if (NativeUi.animationsEnabled(app)) scroll.smoothScrollTo(0, products.getTop());
      else scroll.scrollTo(0, products.getTop());
    }, () -> guestTracking(null));
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    headerParams.bottomMargin = dp(16);
    screen.addView(header, headerParams);
    screen.addView(products);
    skeleton(products, true, 2);
    // The refresh reads the shop again and draws header and grid only while this screen is
    // attached and the shop slug has not changed; it also stores the reply for a later checkout.
    Runnable refresh = () -> app.get("api/android_commerce.php", NativeAppActivity.params("action", "guestshop", "boutique", expectedGuest), data -> {
      if (!screen.isAttachedToWindow() || !expectedGuest.equals(guestSlug)) return;
      guestData = data;
      header.bind(object(data, "shop"));
      products.removeAllViews(); grid(products, array(data, "products"), true);
    });
    app.setPageRefresh(refresh);
    refresh.run();
  }

  /**
   * Builds the product sheet: a photo pager on top sized in onMeasure, a scrolling information
   * column, and a fixed footer with quantity and purchase buttons. A product without a positive id
   * shows a message instead. openedAccount records the account at opening so every action refuses
   * to run after an account switch.
   */
  private void product(JSONObject p,boolean guest){
    if (app.operationInProgress()) return;
    if (p.optInt("id") <= 0) {
      app.message("Produit indisponible.");
      return;
    }
    int openedAccount = app.session().optInt("account_id");
    // Stock clamped into 0..999999: -5 gives 0 and 2000000 gives 999999; 0 disables quantity, add
    // and buy.
    int maxQuantity = Math.min(999999, Math.max(0, p.optInt("stock")));

    // The sheet's onMeasure needs the visual and footer, which are created after the sheet, so
    // they are reached through these holders.
    FrameLayout[] visualRef = new FrameLayout[1];
    LinearLayout[] footerRef = new LinearLayout[1];
    LinearLayout sheet = new LinearLayout(app) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        // Measures the footer at full width first, then gives the photo area min(380dp, 40% of
        // screen height, available height minus footer minus 80dp), never below 0. At density 3 on
        // a 2000 px screen the cap is min(1140, 800) = 800; with 1800 px available and a 360 px
        // footer, 1800 - 360 - 240 = 1200, so 800 wins.
        if (visualRef[0] != null && visualRef[0].getLayoutParams() != null) {
          int parentHeight = MeasureSpec.getSize(heightSpec);
          if (footerRef[0] != null) {
            footerRef[0].measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST)
            );
          }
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
          // setLayoutParams asks for a new layout, so it is called only when the height really
          // changes, or every measure pass would request another.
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
    // Starting height until the first measure pass computes the real one.
    int immediateHeight = dp(240);
    sheet.addView(visual, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, immediateHeight));
    sheet.addView(detailsScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // Keeps gallery paths that SitePolicy accepts, in order and without duplicates; if none
    // remain, the cover image alone is used, even when it is empty.
    JSONArray sourceGallery = array(p, "gallery");
    List<String> gallery = new ArrayList<>();
    for (int i = 0; i < sourceGallery.length(); i++) {
      String path = sourceGallery.optString(i);
      if (SitePolicy.imagePath(path) && !gallery.contains(path)) gallery.add(path);
    }
    if (gallery.isEmpty()) gallery.add(p.optString("image"));
    JSONObject coverSource = p.optJSONObject("image_detail");
    // The cover hash is lowercased so it compares the same way as the lowercased hashes used for
    // image requests.
    String coverSha = coverSource == null ? "" : coverSource.optString("sha256").toLowerCase(Locale.ROOT);
    final ProductPhotoSources photoSources = new ProductPhotoSources(gallery);
    // Only one sheet's photo state stays open; the previous one is closed, freeing its bitmaps,
    // before this one takes its place.
    if (openPhotoSources != null) openPhotoSources.close();
    openPhotoSources = photoSources;
    // Sources already cached for this product id, gallery and cover hash are applied first, with
    // the current uptime passed to the lookup; the product's own gallery_detail is merged
    // afterwards.
    Map<String, NativePhotoSourcesCache.Source> cachedSources = photoSourcesCache.get(
        p.optInt("id"), gallery, coverSha, SystemClock.elapsedRealtime());
    if (cachedSources != null) photoSources.accept(cachedSources);

    photoSources.accept(p);
    NativeProductGallery pager = new NativeProductGallery(
        app, gallery, p.optString("title"), photoSources::load);
    visual.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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

    FullGallery[] full = new FullGallery[1];

    // Set once the photo-source request is built below.
    Runnable[] ensurePhotoSources = new Runnable[1];
    // On each page change the counter shows position over total, the current dot turns orange and
    // the others muted, and verified sources are requested if not done yet.
    NativeProductGallery.PageChanged pageChanged = index -> {
      counter.setText((index + 1) + " / " + gallery.size());
      for (int i = 0; i < indicators.size(); i++) {
        indicators.get(i).setBackground(
            NativeUi.filled(app, i == index ? R.color.brand_orange : R.color.muted, 8));
      }
      if (indicatorScroll[0] != null) {
        // Each dot takes 16dp with its margins, so this scrolls the dot strip to keep the current
        // dot near its centre; for index 10 at density 2 that is 320 px minus half the strip
        // width, never below 0.
        indicatorScroll[0].scrollTo(Math.max(0, dp(index * 16) - indicatorScroll[0].getWidth() / 2), 0);
      }
      if (ensurePhotoSources[0] != null) ensurePhotoSources[0].run();
    };
    // Filled once the dialog exists; the image click reads it to check the sheet is still showing.
    final AlertDialog[] productDialog = new AlertDialog[1];
    pager.callbacks(
        pageChanged,
        new NativeProductImageClick(this, pager, full, gallery, photoSources, productDialog, sheet, openedAccount, ensurePhotoSources));
    // Page dots are only drawn when the gallery has more than one photo.
    if (gallery.size() > 1) {
      LinearLayout strip = new LinearLayout(app);
      strip.setGravity(Gravity.CENTER);
      strip.setPadding(dp(8), dp(6), dp(8), dp(6));
      strip.setBackground(NativeUi.filled(app, R.color.input, 12));
      for (int i = 0; i < gallery.size(); i++) {
        View dot = new View(app);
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
    // Products without a category show Boutique, here and in the specifications.
    TextView category = NativeUi.text(app,
        p.optString("category").isEmpty() ? "Boutique" : p.optString("category"), 12, true);
    category.setPadding(dp(9), dp(6), dp(9), dp(6));
    category.setBackground(NativeUi.rounded(app, R.color.input, 20));
    information.addView(category, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    NativeUi.addSpace(information, 9);
    text(information, p.optString("title"), 22, true);
    NativeUi.addSpace(information, 8);
    text(information, money(p, "price"), 25, true).setTextColor(app.getColor(R.color.accent));
    NativeUi.addSpace(information, 10);
    // Missing shipping prices read Sur devis in both the summary and the specifications.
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
    information.addView(stock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    NativeUi.addSpace(information, 12);

    LinearLayout trust = new LinearLayout(app);
    information.addView(trust);
    for (String label : new String[]{"⚡ Livraison rapide", "🛡 Garantie"}) {
      TextView badge = NativeUi.text(app, label, 11, true);
      badge.setPadding(dp(8), dp(6), dp(8), dp(6));
      badge.setBackground(NativeUi.rounded(app, R.color.input, 10));
      LinearLayout.LayoutParams badgeParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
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
    // Builds the text the edit would produce and refuses it, by returning an empty replacement,
    // unless it is 1 to 6 digits without a leading zero and at most maxQuantity. An empty result
    // is accepted so the field can be cleared while typing. With stock 12, typing 3 after 1 makes
    // 13 and is refused.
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
    quantity.setSaveEnabled(false);
    quantity.setEnabled(maxQuantity > 0);

    // quantity() returns 0 and shows an error for invalid text, so the minus button then changes
    // nothing; it never goes below 1.
    Button less = NativeUi.button(app, "−", false, v -> {
      if (!app.operationInProgress()) {
        int current = quantity(quantity);
        if (current > 1) quantity.setText(String.valueOf(current - 1));
      }
    });
    less.setContentDescription("Diminuer la quantité");
    quantityRow.addView(less, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    quantityParams.setMargins(dp(4), 0, dp(4), 0);
    quantityRow.addView(quantity, quantityParams);
    Button more = NativeUi.button(app, "+", false, v -> {
      if (!app.operationInProgress()) {
        int current = quantity(quantity);
        // Plus stops at maxQuantity and does nothing while the field is invalid.
        if (current > 0 && current < maxQuantity) {
          quantity.setText(String.valueOf(current + 1));
        }
      }
    });
    more.setContentDescription("Augmenter la quantité");
    more.setEnabled(maxQuantity > 1);
    less.setEnabled(false); // The default quantity is 1.
    quantityRow.addView(more, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
    // The quantity controls live in the sticky footer, so a long
    // description does not push the purchase actions out of reach.
    NativeUi.addSpace(information, 22);

    // The description is parsed by formattedDescription for bullets and inline styles and can be
    // selected and copied.
    TextView description = NativeUi.text(app, "", 15, false);
    description.setText(formattedDescription(p.optString("description")));
    description.setLineSpacing(0, 1.5f);
    description.setTextIsSelectable(true);
    information.addView(description);
    NativeUi.addSpace(information, 20);

    // The specifications card repeats category, stock and shipping, with the text " (base)"
    // removed from shipping prices.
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
    // Stock of 1 reads disponible, more than 1 adds the plural s.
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

    // With a font scale above 1.30 the quantity row gets weight 1.2 instead of 0.8 against the add
    // button's 1.4, giving the larger digits room.
    final boolean largeFont =
        app.getResources().getConfiguration().fontScale > 1.30f;
    LinearLayout footerTop = new LinearLayout(app);
    footerTop.setGravity(Gravity.CENTER_VERTICAL);
    footer.addView(footerTop);
    footerTop.addView(quantityRow, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, largeFont ? 1.2f : 0.8f));

    // Counts quantity edits; buy captures it and ignores a cart reply that arrives after any
    // further edit.
    final int[] revision = {0};
    final Runnable updateButtons = () -> {
      revision[0]++;
      app.cancelReadForInput();
      // Same rule as the input filter: anything that is not 1 to 6 digits counts as 0, which
      // disables both buttons except plus when valid.
      int current = quantity.getText().toString().matches("[1-9][0-9]{0,5}")
          ? Integer.parseInt(quantity.getText().toString()) : 0;
      less.setEnabled(current > 1);
      more.setEnabled(current > 0 && current < maxQuantity);
    };
    watch(quantity, updateButtons);

    AlertDialog dialog = NativeSheet.create(app, "Détails du produit", sheet, true);
    productDialog[0] = dialog;
    // Refuses while an operation runs, once the sheet is closed, or when the signed-in account
    // differs from the one that opened the sheet. A visitor-shop product while signed in goes back
    // to the member shop; a member-shop product without member access goes into the local basket;
    // otherwise the server cart, or the visitor cart of guestSlug, receives the line.
    Button add = NativeUi.button(app, "Ajouter au panier", false, v -> {
      if (app.operationInProgress() || !dialog.isShowing()
          || (openedAccount > 0
            && openedAccount != app.session().optInt("account_id"))) return;
      int value = quantity(quantity);
      if (value < 1) return;
      // A signed-in user who opened a visitor shop's product is sent to the member shop rather
      // than filling the visitor cart.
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
      // Visitor cart additions also name the shop by slug; the reply then reopens the visitor cart
      // view.
      if (guest) values.put("boutique", guestSlug);
      app.post("api/android_commerce.php", values, s -> {
        dialog.dismiss();
        app.message("Produit ajouté au panier.");
        if (guest) guestCart();
      });
    });
    // In a visitor shop while signed in, the buy button becomes a link back to the member shop.
    Button buy = NativeUi.button(app, guest && app.session().optBoolean("authenticated") ?
        "Voir la boutique" : "Acheter maintenant", true, v -> {
      if (app.operationInProgress() || !dialog.isShowing()
          || (openedAccount > 0
            && openedAccount != app.session().optInt("account_id"))) return;
      int value = quantity(quantity);
      if (value < 1) return;
      // A visitor-shop product without member access asks for an account; the empty callback does
      // nothing afterwards.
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
      // The edit count at click time; a reply accepted later must match it.
      final int requestRevision = revision[0];
      if (guest) {
        if (app.session().optBoolean("authenticated")) {
          dialog.dismiss();
          app.navigate("shop");
          return;
        }
        // Reloads the visitor shop to get its cart and payment modes; guestData is set before
        // checkout because CheckoutPanel reads the modes from it.
        app.get("api/android_commerce.php",
            NativeAppActivity.params("action", "guestshop", "boutique", guestSlug), d -> {
          // The reply is dropped if the sheet closed, the quantity was edited, or the field no
          // longer holds the number sent; for example typing 3 after requesting 2 cancels the
          // checkout.
          if (!dialog.isShowing() || requestRevision != revision[0]
              || !String.valueOf(value).equals(quantity.getText().toString())) return;
          guestData = d;
          dialog.dismiss();
          checkout(object(d, "cart"), p.optInt("id"), value, true,p);
        });
      } else {
        // Member checkout reads the account cart, then opens checkout for this product and
        // quantity alone.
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
    // Both actions stay disabled for out-of-stock products, matching the disabled quantity field.
    add.setEnabled(maxQuantity > 0); buy.setEnabled(maxQuantity > 0);
    LinearLayout.LayoutParams addParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
    addParams.leftMargin = dp(8);
    footerTop.addView(add, addParams);
    LinearLayout.LayoutParams buyParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    buyParams.topMargin = dp(8);
    footer.addView(buy, buyParams);
    app.dialog(dialog);
    // A product that already carries gallery_detail needs no separate photo-source request, so the
    // flag starts set.
    final boolean[] photoDetailRequested = {
        p.has("gallery_detail")
    };
    // Asks for verified photo sources at most once per sheet, and only while the sheet is shown,
    // attached, idle and still for the opening account. unavailable clears the flag so the next
    // page change or retry asks again.
    final Runnable requestPhotoSources = () -> {
      if (photoDetailRequested[0] || !dialog.isShowing()
          || !sheet.isAttachedToWindow()
          || app.operationInProgress()
          || openedAccount != app.session().optInt("account_id")) return;
      photoDetailRequested[0] = true;
      photoSources.callback = new NativeAppActivity.PhotoSourcesReply() {
        @Override
        public void accept(Map<String, NativePhotoSourcesCache.Source> sources,
            boolean fresh) {
          // Fresh results go into the shared cache even if the sheet has closed meanwhile; only
          // the redraw below is skipped.
          if (fresh) photoSourcesCache.put(p.optInt("id"), gallery, coverSha, sources,
              SystemClock.elapsedRealtime());
          if (!dialog.isShowing() || !sheet.isAttachedToWindow()
              || openedAccount != app.session().optInt("account_id")) return;
          // Pager and fullscreen gallery are refreshed only when the accepted sources actually
          // changed something.
          if (photoSources.accept(sources)) {
            pager.refreshDetails();
            if (full[0] != null && full[0].isAttachedToWindow()) full[0].refreshDetail();
          }
        }

        @Override
        public void unavailable() { photoDetailRequested[0] = false; }
      };
      app.productPhotoSources(p.optInt("id"), gallery, coverSha,
          photoSources.callback);
    };
    ensurePhotoSources[0] = requestPhotoSources;
    // Retry asks for sources again, then lets pager and an attached fullscreen gallery reload
    // their detail images with the repeat flag.
    final Runnable retryPhotoSources = () -> {
      ensurePhotoSources[0].run();
      pager.retryDetails();
      if (full[0] != null && full[0].isAttachedToWindow()) {
        full[0].refreshDetail(true);
      }
    };
    // Registered so the activity's retryPhotoSources reaches this sheet until it detaches.
    pendingPhotoSources = retryPhotoSources;
    sheet.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override public void onViewAttachedToWindow(View v) {}
          // On detach the retry hook and open photo state are cleared only when they still point
          // at this sheet, the pager is paused and its bitmaps released.
          @Override public void onViewDetachedFromWindow(View v) {
            if (pendingPhotoSources == retryPhotoSources) {
              pendingPhotoSources = null;
            }
            pager.setActive(false);
            photoSources.close();
            if (openPhotoSources == photoSources) {
              openPhotoSources = null;
            }
          }
        });
    requestPhotoSources.run();
  }

  private interface GallerySelection {
    void select(int index);
  }

  /**
   * Body of the pager's image click (NativeProductImageClick), given the
   * values it captured and the tapped index.
   */
  static void openFullGalleryIfCurrent(NativeCommerceScreens self, NativeProductGallery pager,
      FullGallery[] full, List<String> gallery, ProductPhotoSources photoSources, AlertDialog[] productDialog,
      LinearLayout sheet, int openedAccount, Runnable[] ensurePhotoSources, int index) {
    // Opens the full-screen gallery only while this product sheet is still current.
    if (productDialog[0] == null || !productDialog[0].isShowing()
        || !sheet.isAttachedToWindow()
        || (openedAccount > 0
          && openedAccount != self.app.session().optInt("account_id"))) return;
    self.openFullGallery(pager, full, gallery, photoSources, productDialog, sheet, openedAccount, ensurePhotoSources, index);
  }

  /** Opens the fullscreen gallery from the product pager and reactivates the pager once it closes. */
  private void openFullGallery(NativeProductGallery pager, FullGallery[] full, List<String> gallery,
      ProductPhotoSources photoSources, AlertDialog[] productDialog, LinearLayout sheet, int openedAccount,
      Runnable[] ensurePhotoSources, int index) {
    if (app.operationInProgress()) return;
    // Bitmaps the pager already shows are passed on, so the fullscreen gallery can display them
    // without loading again.
    Map<String, Bitmap> ready = pager.readySnapshots();
    pager.setActive(false);
    // Paging in fullscreen moves the product pager along. On close the pager is reactivated only
    // if the sheet is still shown and attached for the same account.
    full[0] = fullGallery(gallery, index, ready, photoSources, next -> pager.goTo(next, false), () -> {
      full[0] = null;
      if (productDialog[0] != null && productDialog[0].isShowing() && sheet.isAttachedToWindow()
          && openedAccount == app.session().optInt("account_id")) {
        pager.setActive(true);
      }
    });
    // Opening the gallery also triggers the photo-source request if it has not run yet.
    if (ensurePhotoSources[0] != null) ensurePhotoSources[0].run();
  }

  /** Renders a light markup (bullets, ```code```, *bold*, _italic_, ~strike~) as styled text. */
  private CharSequence formattedDescription(String value) {
    String source = value == null ? "" : value.trim();
    if (source.isEmpty()) return "Aucune description disponible pour le moment.";
    // Windows and old Mac line ends become \n, then any line starting with a dash and spaces
    // becomes a bullet, so "- taille M" shows as "• taille M".
    SpannableStringBuilder text = new SpannableStringBuilder(source.replace("\r\n", "\n").replace('\r', '\n')
        .replaceAll("(?m)^\\s*-\\s+", "\u2022 "));
    // Code is handled first, then bold, italic and strike; a marker pair cannot span lines or be
    // empty, so "**" alone stays as typed.
    String[] patterns = {"```([^`\\r\\n]+)```", "\\*([^*\\r\\n]+)\\*", "_([^_\\r\\n]+)_", "~([^~\\r\\n]+)~"};
    for (int kind = 0; kind < patterns.length; kind++) {
      Pattern pattern = Pattern.compile(patterns[kind]);
      Matcher match = pattern.matcher(text);
      int start;
      String content;
      // After each replacement the matcher is rebuilt on the edited text and the search resumes
      // after the styled content. For "a *b* c" the match spans 2..5, the text becomes "a b c",
      // bold covers 2..3 and the next search starts at 3. Later kinds can still match inside text
      // styled by an earlier kind.
      for (int cursor = 0; match.find(cursor); cursor = start + content.length(), match = pattern.matcher(text)) {
        start = match.start();
        content = match.group(1);
        text.replace(start, match.end(), content);
        Object span;
        if (kind == 0) span = new TypefaceSpan("monospace");
        else if (kind == 1) span = new StyleSpan(Typeface.BOLD);
        else if (kind == 2) span = new StyleSpan(Typeface.ITALIC);
        else span = new StrikethroughSpan();
        text.setSpan(span, start, start + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return text;
  }

  /**
   * Accepts 1 to 6 digits without a leading zero and returns that number; "007", "0" and "1000000"
   * show the error and return 0, which callers treat as no quantity.
   */
  private int quantity(EditText field) {
    String value = field.getText().toString();
    if (!value.matches("[1-9][0-9]{0,5}")) {
      field.setError("Indiquez une quantit\u00e9 enti\u00e8re positive.");
      return 0;
    }
    return Integer.parseInt(value);
  }

  /**
   * Opens the fullscreen gallery as its own dialog and returns null for an empty path list. When
   * the dialog stops, the closed callback runs before the gallery releases its images.
   */
  private FullGallery fullGallery(List<String> paths, int initial, Map<String, Bitmap> ready,
      ProductPhotoSources sources, GallerySelection selection, Runnable closed) {
    if (paths.isEmpty()) return null;
    FullGallery gallery = new FullGallery(paths, initial, ready, sources, selection);
    AlertDialog dialog = new AlertDialog(app) {
      @Override
      protected void onStop() {
        closed.run();
        gallery.release();
        super.onStop();
      }
    };
    dialog.setView(gallery, 0, 0, 0, 0);
    gallery.close.setOnClickListener(v -> dialog.dismiss());
    dialog.setCanceledOnTouchOutside(false);
    // Only key-down events count: left and right arrows page, Escape closes, all other keys fall
    // through.
    dialog.setOnKeyListener((d, key, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (key == KeyEvent.KEYCODE_DPAD_LEFT) { gallery.go(-1); return true; }
      if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { gallery.go(1); return true; }
      if (key == KeyEvent.KEYCODE_ESCAPE) { dialog.dismiss(); return true; }
      return false;
    });
    app.dialog(dialog);
    // The window takes the gallery background for itself and both system bars. Light mode uses
    // dark status icons, and from Android O dark navigation icons too; from Android R the decor
    // stops fitting system windows, so FullGallery pads itself from the insets.
    if (dialog.getWindow() != null) {
      Window window = dialog.getWindow();
      int background = app.getColor(R.color.input);
      window.setBackgroundDrawable(new ColorDrawable(background));
      window.getDecorView().setPadding(0, 0, 0, 0);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(background);
      window.setNavigationBarColor(background);
      boolean light = (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          != Configuration.UI_MODE_NIGHT_YES;
      int appearance = light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
      if (light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        appearance |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
      window.getDecorView().setSystemUiVisibility(appearance);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
      // MATCH_PARENT in both directions makes the dialog fullscreen.
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    // Asks for insets after the window settings change, so the padding listener runs with the new
    // layout.
    gallery.requestApplyInsets();
    gallery.requestFocus();
    return gallery;
  }

  /**
   * Shows a card for the local visitor basket when it has lines, then the account cart below it.
   * The refresh shows an account prompt instead when member access is missing.
   */
  void cart() {
    if (app.operationInProgress()) return;
    app.rememberDestination("cart", NativeAppActivity.params());
    LinearLayout screen = app.screen("Mon panier");
    if (app.guestBasket().lineCount() > 0) {
      LinearLayout visitorCart = card(screen);
      text(visitorCart, "Votre sélection préparée", 18, true);
      text(visitorCart,
          app.guestBasket().count() + " article(s) dans votre panier invité.", 14, false);
      button(visitorCart, "Ajouter au panier de mon compte", true, this::mergeVisitorBasket);
      button(visitorCart, "Voir ma sélection", false, this::visitorCart);
    }
    LinearLayout box = col();
    screen.addView(box);
    skeleton(box, true, 1);
    Runnable refresh = () -> {
      if (!app.canReadMember()) { app.accountPrompt(box, "Votre panier Uplink vous accompagne sur vos appareils."); return; }
      app.get("api/android_commerce.php", NativeAppActivity.params("action", "cart"),
          data -> { box.removeAllViews(); renderCartData(box, data, false); });
    };
    app.setPageRefresh(refresh);
    refresh.run();
  }

  /**
   * Editable screen for the basket kept on the device. Each valid quantity edit is saved at once;
   * the refresh switches to the account cart once member access exists, or rebuilds when the
   * basket's import token changed elsewhere.
   */
  void visitorCart() {
    if (app.operationInProgress()) return;
    app.rememberDestination("cart", NativeAppActivity.params());
    LinearLayout screen = app.screen("Mon panier");
    NativeGuestBasket basket = app.guestBasket();
    JSONArray entries = basket.entries();
    // Import token seen when this screen was drawn; a different token at refresh means the basket
    // changed elsewhere.
    String[] lastImportToken = {basket.importToken()};
    // An empty basket only offers to continue shopping, with the same refresh rules.
    if (entries.length() == 0) {
      text(screen, "Votre panier est vide.", 16, false);
      button(screen, "Continuer mes achats", true, () -> app.navigate("shop"));
      app.setPageRefresh(() -> {
        if (app.canReadMember()) app.navigate("cart");
        else if (!lastImportToken[0].equals(basket.importToken())) visitorCart();
      });
      return;
    }
    cartCount(screen, basket.count());
    // quantities keeps each product's field in row order; renderedEntries keeps the product JSON
    // as drawn, to notice when the stored basket no longer matches the screen.
    Map<Integer, EditText> quantities = new LinkedHashMap<>();
    Map<Integer, String> renderedEntries = new LinkedHashMap<>();
    TextView subtotal = NativeUi.text(app, "", 20, true);
    Runnable recalc = () -> subtotal.setText(money(basket.subtotal()));
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      if (entry == null) continue;
      JSONObject product = object(entry, "product");
      int productId = product.optInt("id");
      BasketRow row = new BasketRow(screen, product, entry.optInt("quantity"), false, () -> {
        if (basket.remove(productId)) { app.basketChanged(); visitorCart(); }
      });
      quantities.put(productId, row.quantity);
      renderedEntries.put(productId, product.toString());
      EditText quantityField = row.quantity;
      // A valid edit that the basket accepts is saved and the subtotal recalculated. Once every
      // field is valid the edited mark is cleared; if the stored rows still match what is drawn
      // the current token is remembered, otherwise the screen rebuilds after the current event.
      watch(quantityField, () -> {
        if (app.operationInProgress()) return;
        app.markPageEdited();
        String value = quantityField.getText().toString();
        if (value.matches("[1-9][0-9]{0,5}")
            && basket.setQuantity(productId, Integer.parseInt(value))) {
          app.basketChanged(); recalc.run();
          boolean quantitiesAreValid = true;
          for (EditText quantity : quantities.values()) {
            if (!quantity.getText().toString().matches("[1-9][0-9]{0,5}")) quantitiesAreValid = false;
          }
          if (quantitiesAreValid) {
            app.clearPageEdited();
            if (guestRowsMatch(basket.entries(), renderedEntries)) lastImportToken[0] = basket.importToken();
            else screen.post(() -> {
              if (screen.isAttachedToWindow() && !app.operationInProgress()) visitorCart();
            });
          }
        }
      });
    }
    continueShopping(screen, false);
    LinearLayout summary = card(screen);
    cartSubtotal(summary, "Sous-total estimé", subtotal); recalc.run();
    text(summary, "Prix et disponibilité vérifiés avant paiement. Frais de livraison calculés au paiement.", 12, false);
    // Saves every field first and stops at the first invalid or refused quantity, marking that
    // field; only then merges into the account or asks for an account.
    button(summary, app.canReadMember() ? "Ajouter au panier de mon compte" : "Se connecter pour acheter", true, () -> {
      for (Map.Entry<Integer, EditText> item : quantities.entrySet()) {
        int quantity = quantity(item.getValue()); if (quantity < 1) return;
        if (!basket.setQuantity(item.getKey(), quantity)) { item.getValue().setError("Quantité invalide"); return; }
      }
      if (app.canReadMember()) mergeVisitorBasket();
      else app.requireAccount(() -> {});
    });
    // Clearing asks for confirmation first; Conserver keeps the basket untouched.
    button(screen, "Vider ma sélection", false, () -> app.dialog(new AlertDialog.Builder(app)
        .setTitle("Vider le panier ?").setMessage("Les articles de cette sélection seront retirés de cet appareil.")
        .setNegativeButton("Conserver", null).setPositiveButton("Vider", (d, w) -> {
          basket.clear(); app.basketChanged(); visitorCart();
        }).create()));
    app.setPageRefresh(() -> {
      if (app.canReadMember()) app.navigate("cart");
      else if (!lastImportToken[0].equals(basket.importToken())) visitorCart();
    });
  }

  /**
   * Sends every local line as quantites[id]=quantity with the basket's import token, after a
   * confirmation dialog. Account and token are checked again on confirm and in the reply, so a
   * basket edited or an account switched meanwhile is neither sent nor cleared; the account cart
   * opens after any reply.
   */
  private void mergeVisitorBasket() {
    if (app.operationInProgress()) return;
    if (!app.canReadMember()) { app.requireAccount(() -> {}); return; }
    int expectedAccount = app.session().optInt("account_id");
    NativeGuestBasket basket = app.guestBasket();
    String expectedToken = basket.importToken();
    JSONArray entries = basket.entries();
    if (entries.length() == 0) return;
    // Lines with ids 4 and 9 and quantities 2 and 1 add quantites[4]=2 and quantites[9]=1.
    Map<String, String> params = NativeAppActivity.params("action", "cart_merge", "import_token", expectedToken);
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      if (entry != null) params.put("quantites[" + object(entry, "product").optInt("id") + "]",
          String.valueOf(entry.optInt("quantity")));
    }
    app.dialog(new AlertDialog.Builder(app).setTitle("Reprendre votre sélection ?")
        .setMessage("Ces articles seront ajoutés au panier de votre compte après vérification des stocks. Aucun achat n’est effectué à cette étape.")
        .setNegativeButton("Conserver", null).setPositiveButton("Ajouter au panier", (d, w) -> {
          if (expectedAccount != app.session().optInt("account_id")) return;
          if (!expectedToken.equals(basket.importToken())) return;
          app.post("api/android_commerce.php", params, data -> {
            if (expectedAccount == app.session().optInt("account_id") && expectedToken.equals(basket.importToken())) basket.clear();
            app.navigate("cart");
          });
        }).create());
  }


  /**
   * True only when the stored basket has the same number of entries and each product's JSON text
   * equals the text drawn for its id; any other change forces a rebuild.
   */
  private boolean guestRowsMatch(JSONArray entries, Map<Integer, String> rendered) {
    if (entries.length() != rendered.size()) return false;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject product = object(entries.optJSONObject(i), "product");
      if (!product.toString().equals(rendered.get(product.optInt("id")))) return false;
    }
    return true;
  }

  /** Reads the visitor's cart of the current partner shop again, then draws it. */
  void guestCart() {
    if (app.operationInProgress()) return;
    String expectedGuest = guestSlug;
    LinearLayout screen = app.screen("Mon panier");
    skeleton(screen, true, 1);
    app.get("api/android_commerce.php", NativeAppActivity.params("action", "guestshop", "boutique", expectedGuest), data -> {
      if (!screen.isAttachedToWindow() || !expectedGuest.equals(guestSlug)) return;
      guestData = data;
      renderCart(object(data, "cart"), true);
    });
  }
  private void renderCart(JSONObject cart, boolean guest) { renderCart(cart, guest, null); }

  /**
   * Rebuilds the cart screen from a server cart; drafts carries quantities typed before a removal
   * so they reappear. The edited mark is cleared first and set again by renderCartData if a draft
   * differs.
   */
  private void renderCart(JSONObject cart, boolean guest, Map<Integer, String> drafts) {
    app.clearPageEdited();
    if (guest) app.rememberDestination("guestcart", NativeAppActivity.params("boutique", guestSlug));
    LinearLayout screen = app.screen("Mon panier");
    LinearLayout box = col();
    screen.addView(box);
    renderCartData(box, cart, guest, drafts);
    installCartRefresh(box, guest);
  }

  /**
   * Captures account and shop when installed. The refresh and its reply both stop once the box has
   * gone or either value changed; a member cart without member access shows the account prompt.
   */
  private void installCartRefresh(LinearLayout box, boolean guest) {
    int expectedAccount = app.session().optInt("account_id"); String expectedGuest = guestSlug;
    app.setPageRefresh(() -> {
      if (!box.isAttachedToWindow() || expectedAccount != app.session().optInt("account_id")) return;
      if (guest && !expectedGuest.equals(guestSlug)) return;
      if (!guest && !app.canReadMember()) { app.accountPrompt(box, "Votre panier Uplink vous accompagne sur vos appareils."); return; }
      app.get("api/android_commerce.php", guest ? NativeAppActivity.params("action", "guestshop", "boutique", expectedGuest)
              : NativeAppActivity.params("action", "cart"), data -> {
                if (!box.isAttachedToWindow() || expectedAccount != app.session().optInt("account_id")) return;
                if (guest && !expectedGuest.equals(guestSlug)) return;
                if (guest) guestData = data;
                box.removeAllViews(); renderCartData(box, guest ? object(data, "cart") : data, guest);
              });
    });
  }

  private void renderCartData(LinearLayout screen, JSONObject cart, boolean guest) {
    renderCartData(screen, cart, guest, null);
  }

  /**
   * Draws server cart lines as BasketRow items checked against current stock, with a subtotal
   * estimate that follows typed quantities. An empty cart offers to continue shopping in the
   * member or visitor shop.
   */
  private void renderCartData(LinearLayout screen, JSONObject cart, boolean guest, Map<Integer, String> drafts) {
    JSONArray lines = array(cart, "lines");
    if (lines.length() == 0) {
      text(screen, "Votre panier est vide.", 16, false);
      button(screen, "Continuer mes achats", true, () -> { if (guest) guestShop(NativeAppActivity.params("boutique", guestSlug)); else app.navigate("shop"); }); return;
    }
    cartCount(screen, cart.optInt("count"));
    Map<Integer, BasketRow> rows = new LinkedHashMap<>();
    // edited marks unsaved quantity changes; cartChangeId counts edits so an older cart reply can
    // be recognised.
    boolean[] edited = {false}; int[] cartChangeId = {0};
    int expectedAccount = app.session().optInt("account_id"); String expectedGuest = guestSlug;
    TextView subtotal = NativeUi.text(app, money(cart, "subtotal"), 20, true);
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.optJSONObject(i); if (line == null) continue;
      int id = line.optInt("id");
      // Removing a line posts the removal and redraws with every other row's typed text carried as
      // drafts, so unsaved edits survive the redraw.
      BasketRow row = new BasketRow(screen, line, line.optInt("quantity"), true, () -> {
        Map<Integer, String> pendingQuantities = new LinkedHashMap<>();
        for (Map.Entry<Integer, BasketRow> entry : rows.entrySet()) {
          if (entry.getKey() != id) pendingQuantities.put(entry.getKey(), entry.getValue().quantity.getText().toString());
        }
        Map<String, String> params = NativeAppActivity.params("action", guest ? "guest_cart_remove" : "cart_remove", "produit_id", String.valueOf(id));
        if (guest) params.put("boutique", guestSlug);
        app.post("api/android_commerce.php", params, data -> renderCart(data, guest, pendingQuantities));
      });
      rows.put(id, row);
      // A draft that differs from the server quantity is put back into the field and marks the
      // cart edited.
      if (drafts != null && drafts.containsKey(id)) {
        String draft = drafts.get(id);
        if (!String.valueOf(line.optInt("quantity")).equals(draft)) { row.quantity.setText(draft); edited[0] = true; }
      }
      // Every edit bumps the change count, marks the page edited and recalculates the estimate
      // from typed quantities.
      watch(row.quantity, () -> { cartChangeId[0]++; edited[0] = true; app.markPageEdited(); subtotal.setText(estimatedSubtotal(rows)); });
    }
    if (edited[0]) { app.markPageEdited(); subtotal.setText(estimatedSubtotal(rows)); }
    continueShopping(screen, guest);
    LinearLayout summary = card(screen);
    cartSubtotal(summary, "Sous-total", subtotal);
    text(summary, "Frais de livraison calculés au paiement.", 12, false);
    // Does nothing once the screen, account or visitor shop changed, and sends a signed-in user in
    // a visitor shop to the member shop. Edited quantities are saved first and checkout opens over
    // the saved cart; otherwise the cart is read again and checkout opens only if no edit happened
    // meanwhile.
    button(summary, "Passer au paiement", true, () -> {
      if (!screen.isAttachedToWindow() || expectedAccount != app.session().optInt("account_id") || guest && !expectedGuest.equals(guestSlug)) return;
      if (guest && app.session().optBoolean("authenticated")) { app.navigate("shop"); return; }
      if (edited[0]) {
        // cartQuantities returns null when a row refuses its quantity; that row already shows the
        // reason, so nothing is posted.
        Map<String, String> params = cartQuantities(rows, guest); if (params == null) return;
        app.post("api/android_commerce.php", params, data -> { renderCart(data, guest); checkout(data, 0, 0, guest); });
        return;
      }
      int requestedGeneration = cartChangeId[0];
      app.get("api/android_commerce.php", guest ? NativeAppActivity.params("action", "guestshop", "boutique", expectedGuest)
          : NativeAppActivity.params("action", "cart"),
          data -> {
            if (!screen.isAttachedToWindow() || expectedAccount != app.session().optInt("account_id")
                || requestedGeneration != cartChangeId[0] || edited[0]) return;
            if (guest && !expectedGuest.equals(guestSlug)) return;
            if (guest) guestData = data;
            JSONObject serverCart = guest ? object(data, "cart") : data;
            renderCart(serverCart, guest); checkout(serverCart, 0, 0, guest);
          }, () -> {
            if (screen.isAttachedToWindow() && expectedAccount == app.session().optInt("account_id")
                && requestedGeneration == cartChangeId[0]) {
              app.message("Le panier n’a pas pu être vérifié.");
            }
          });
    });
  }

  /**
   * Shows "1 article" or "N articles" in muted text.
   */
  private void cartCount(LinearLayout screen, int count) {
    TextView counter = text(screen, count + " article" + (count > 1 ? "s" : ""), 12, false);
    counter.setTextColor(app.getColor(R.color.muted)); counter.setPadding(0, 0, 0, dp(12));
  }

  private void continueShopping(LinearLayout screen, boolean guest) {
    Button button = button(screen, "← Continuer mes achats", false, () -> {
      if (guest) guestShop(NativeAppActivity.params("boutique", guestSlug)); else app.navigate("shop");
    });
    button.setBackgroundColor(Color.TRANSPARENT); button.setTextColor(app.getColor(R.color.accent));
    button.setTextSize(13); NativeUi.addSpace(screen, 12);
  }

  /** Places the caller's subtotal view under its label; the caller keeps updating that view. */
  private void cartSubtotal(LinearLayout parent, String label, TextView value) {
    text(parent, label, 13, false).setTextColor(app.getColor(R.color.muted));
    value.setTextColor(app.getColor(R.color.accent));
    value.setPadding(0, dp(4), 0, dp(8));
    parent.addView(value);
  }

  /**
   * Sums price × typed quantity over the rows with BigDecimal. A quantity that is not 1 to 999999
   * or an unreadable price leaves the estimate unknown, shown as a dash.
   */
  private String estimatedSubtotal(Map<Integer, BasketRow> rows) {
    BigDecimal sum = BigDecimal.ZERO;
    try {
      for (BasketRow row : rows.values()) {
        String raw = row.quantity.getText().toString();
        if (!raw.matches("[1-9][0-9]{0,5}")) return "\u2014";
        // For example prices 1500 and 250.50 with quantities 2 and 3 give 3000 + 751.50 = 3751.50.
        sum = sum.add(new BigDecimal(row.product.optString("price")).multiply(new BigDecimal(raw)));
      }
    } catch (NumberFormatException e) { return "\u2014"; }
    return money(sum.toPlainString());
  }

  /**
   * The quantity save posted before checkout: one quantites[id] per row, and the shop for a
   * visitor. Null once a row refuses its quantity; that row then shows why.
   */
  private Map<String, String> cartQuantities(Map<Integer, BasketRow> rows, boolean guest) {
    Map<String, String> params = NativeAppActivity.params("action", guest ? "guest_cart_update" : "cart_update");
    if (guest) params.put("boutique", guestSlug);
    for (Map.Entry<Integer, BasketRow> row : rows.entrySet()) {
      // validatedQuantity returns -1 for invalid text or a quantity above current stock, and marks
      // the field itself.
      int quantity = row.getValue().validatedQuantity();
      if (quantity < 1) return null;
      params.put("quantites[" + row.getKey() + "]", String.valueOf(quantity));
    }
    return params;
  }

  private void checkout(JSONObject cart, int productId, int quantity, boolean guest) {
    checkout(cart, productId, quantity, guest, null);
  }
  /**
   * Product id 0 checks out the whole cart. The panel leaves its dialog null when checkout cannot
   * start, after saying why, so only a built sheet is shown.
   */
  private void checkout(JSONObject cart, int productId, int quantity, boolean guest, JSONObject product) {
    CheckoutPanel panel = new CheckoutPanel(cart, productId, quantity, guest, product);
    if (panel.dialog != null) app.dialog(panel.dialog);
  }

  /** Adds a label and value row and returns the value view, whose parent is that row. */
  private TextView summaryValue(LinearLayout parent, String label, String value, boolean emphasized) {
    LinearLayout row = new LinearLayout(app);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(8), 0, dp(8));
    TextView name = NativeUi.text(app, label, emphasized ? 15 : 13, emphasized);
    if (!emphasized) name.setTextColor(app.getColor(R.color.muted));
    row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView shown = NativeUi.text(app, value, emphasized ? 18 : 14, true);
    shown.setGravity(Gravity.END);
    if (emphasized) shown.setTextColor(app.getColor(R.color.accent));
    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    valueParams.leftMargin = dp(12);
    row.addView(shown, valueParams);
    parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return shown;
  }
  private void summaryRow(LinearLayout parent, String label, String value, boolean emphasized) {
    summaryValue(parent, label, value, emphasized);
  }

  /**
   * Shows a tracking-code form and, for a valid code, the visitor's order with its lines,
   * references and payment state. The button accepts the bare code or a link starting with the
   * site's prefix, from which the suivi parameter is taken; anything that is not 64 lowercase hex
   * characters shows an error.
   */
  void guestTracking(String token) {
    if (app.operationInProgress()) return;
    LinearLayout parent = app.screen("Suivi de commande");
    EditText suivi = field(parent, "Lien privé ou code de suivi", InputType.TYPE_CLASS_TEXT, token == null ? "" : token);
    // Saves the typed code with the shop slug as the destination on every change, so it is
    // restored later.
    watch(suivi, () -> app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", suivi.getText().toString(), "boutique", guestSlug)));
    button(parent, "Consulter ma commande", true, () -> { String t = suivi.getText().toString().trim(); if (t.startsWith("https://northwind.example/")) { try { t = Uri.parse(t).getQueryParameter("suivi"); } catch (Exception ignored) {} } if (t == null || !t.matches("[a-f0-9]{64}")) { suivi.setError("Code de suivi invalide"); return; } guestTracking(t); });
    // Only a 64-character hex tracking code loads the order.
    if (token == null || !token.matches("[a-f0-9]{64}")) { app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", token == null ? "" : token, "boutique", guestSlug)); return; }
    app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", token, "boutique", guestSlug));
    LinearLayout page = col(); parent.addView(page); skeleton(page, false, 3);
    // The reply stores guestData and takes the shop slug from the order, so later visitor screens
    // target the shop that owns this order.
    Runnable load = () -> app.get("api/android_commerce.php", NativeAppActivity.params("action", "guesttracking", "suivi", token), data -> {
      guestData = data; JSONObject order = object(data, "order"), shop = object(data, "shop"); guestSlug = shop.optString("slug"); app.rememberDestination("guesttracking", NativeAppActivity.params("suivi", suivi.getText().toString(), "boutique", guestSlug)); page.removeAllViews();
      text(page, "Commande NORTHWIND-EXT-" + order.optInt("id"), 22, true);
      text(page, shop.optString("name"), 18, true);
      text(page, NativeOrderScreens.status(order.optString("status")), 15, true).setTextColor(app.getColor(R.color.accent));
      // Paid and refunded use the success colour pair, refused another fixed colour pair, both
      // chosen by night mode; verification and manual verification add a note that no stock is
      // reserved yet.
      TextView pay = text(page, paymentLabel(order.optString("payment")), 15, true); pay.setTextColor(app.getColor(R.color.accent)); if (order.optString("payment").equals("paye") || order.optString("payment").equals("rembourse")) { boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; pay.setTextColor(Color.parseColor(dark ? "#77D9AF" : "#16704F")); } if (order.optString("payment").equals("rejete")) { boolean dark = (app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; pay.setTextColor(Color.parseColor(dark ? "#FFA8A8" : "#A32424")); } if (order.optString("payment").equals("verification") || order.optString("payment").equals("manuel")) text(page, "Votre référence est en cours de vérification. Aucun stock réservé avant validation ; Northwind vous contactera en cas de rupture.", 13, false);
      text(page, "Total : " + money(order, "total"), 22, true);
      text(page, order.optString("recipient") + "\n" + order.optString("city") + " · " + order.optString("carrier"), 14, false);
      for (int i = 0; i < array(data, "lines").length(); i++) { JSONObject l = array(data, "lines").optJSONObject(i); if (l != null) { LinearLayout c = card(page); text(c, l.optString("title"), 16, true); text(c, l.optInt("quantity") + " × " + money(l, "price"), 14, false); } }
      String reference = NativeOrderScreens.text(order, "reference"), refundReference = NativeOrderScreens.text(order, "refund_reference");
      if (!reference.isEmpty()) text(page, "Référence : " + reference, 14, false);
      if (!refundReference.isEmpty()) text(page, "Référence du remboursement : " + refundReference, 14, false);
      // The receipt button appears only for a paid order that has been shipped or delivered.
      if (order.optString("payment").equals("paye") && (order.optString("status").equals("expedie") || order.optString("status").equals("livre"))) button(page, "Imprimer mon reçu", false, () -> new NativeOrderScreens(app).guestReceipt(data));
      String payment = order.optString("payment");
      // For an unpaid or expired order the visitor picks a payment mode, sees its logo, account
      // and instructions, and submits a reference after confirming; a successful post reloads this
      // tracking screen. Changing the mode or typing marks the page edited.
      if (payment.equals("attente") || payment.equals("expire")) {
        JSONArray modes = array(data, "modes"); List<String> names = new ArrayList<>(); List<JSONObject> all = new ArrayList<>(); for (int i = 0; i < modes.length(); i++) { JSONObject m = modes.optJSONObject(i); if (m != null) { names.add(m.optString("name")); all.add(m); } }
        if (!names.isEmpty()) { Spinner mode = choice(page, "Mode du paiement effectué", names, 0); LinearLayout details = card(page); Runnable render = () -> { details.removeAllViews(); JSONObject m = all.get(mode.getSelectedItemPosition()); ImageView logo = new ImageView(app); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); details.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(56))); app.image(logo, m.optString("logo"), m.optString("logo_sha256")); TextView acc = text(details, m.optString("account"), 17, true); acc.setTextIsSelectable(true); text(details, m.optString("instructions"), 14, false); }; int[] selectedMode = {mode.getSelectedItemPosition()}; render.run(); mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { if (selectedMode[0] != pos) { selectedMode[0] = pos; app.markPageEdited(); } render.run(); } @Override public void onNothingSelected(AdapterView<?> p) {} }); EditText ref = field(page, "Référence de paiement", InputType.TYPE_CLASS_TEXT, ""); watch(ref, app::markPageEdited); button(page, "Soumettre la référence", true, () -> { if (ref.getText().toString().trim().isEmpty()) { ref.setError("Indiquez votre référence complète."); return; } app.dialog(new AlertDialog.Builder(app).setTitle("Confirmer la référence").setMessage("Envoyer cette référence pour vérification ?").setNegativeButton("Annuler", null).setPositiveButton("Envoyer", (d, w) -> app.post("api/android_commerce.php", NativeAppActivity.params("action", "guest_payment", "suivi", token, "mode_id", String.valueOf(all.get(mode.getSelectedItemPosition()).optInt("id")), "reference", ref.getText().toString().trim()), r -> guestTracking(token))).create()); }); }
      }
      button(page, "Actualiser", false, () -> guestTracking(token));
    }); app.setPageRefresh(load); load.run();
  }

  /** Label of a visitor order's payment state, as the tracking screen shows it. */
  private static String paymentLabel(String payment) {
    switch (payment) {
      case "attente": return "Paiement en attente";
      case "expire": return "Délai de paiement expiré";
      case "verification": return "Paiement en vérification";
      case "manuel": return "Paiement en vérification manuelle";
      case "paye": return "Paiement confirmé";
      case "rembourse": return "Paiement remboursé";
      case "rejete": return "Paiement refusé";
      // Unknown states show with underscores as spaces, so en_cours becomes "Paiement · en cours";
      // an empty state shows nothing.
      default: return payment.isEmpty() ? "" : "Paiement · " + payment.replace('_', ' ');
    }
  }

  /**
   * Button that opens a searchable list sheet for cities or carriers, chosen by whether the title
   * starts with Ville. selected stays -1 until the user picks, and onChange runs only when the
   * pick changes.
   */
  private final class SearchChoice {
    private final List<String> values;
    private List<String> metadata = new ArrayList<>();
    private int selected;
    private Runnable changed = () -> {};
    private final String title; private final Button display;
    /**
     * A negative selection means nothing chosen; otherwise it is clamped into the list. The button
     * shows the pick or a prompt matching the title.
     */
    SearchChoice(LinearLayout parent, String title, List<String> values, int selected) { this.values = new ArrayList<>(values); this.selected = selected < 0 ? -1 : Math.max(0, Math.min(selected, values.size() - 1)); this.title = title; text(parent, title, 13, true); String shown = this.selected >= 0 && !values.isEmpty() ? values.get(this.selected) : title.startsWith("Ville") ? "Choisir une ville" : "Choisir un transporteur"; display = button(parent, shown, false, this::open); display.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); display.setBackground(NativeUi.inputBackground(app)); display.setContentDescription(title + " : " + shown); }
    int getSelectedItemPosition() { return selected; }
    void metadata(List<String> subtitles) { metadata = new ArrayList<>(subtitles); }
    void onChange(Runnable listener) { changed = listener; }

    /**
     * Builds the sheet each time it opens, starting unfiltered. source maps each visible row to
     * its index in values, so a pick and its subtitle always refer to the original list.
     */
    private void open() {
      if (values.isEmpty()) return;
      LinearLayout content = col(); content.setPadding(dp(14), dp(8), dp(14), dp(8));
      TextView count = text(content, values.size() + (title.startsWith("Ville") ? " villes disponibles" : " sociétés disponibles"), 13, false);
      NativeUi.addSpace(content, 12);
      EditText search = field(content, title.startsWith("Ville") ? "Rechercher la ville du destinataire…" : "Rechercher la société de transport…", InputType.TYPE_CLASS_TEXT, "");
      // filtered and source are rebuilt together on each search; they must stay the same length
      // for row positions to map correctly.
      List<String> filtered = new ArrayList<>(values); List<Integer> source = new ArrayList<>(); for (int i = 0; i < values.size(); i++) source.add(i);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(filtered)) { @Override public View getView(int position, View convert, ViewGroup parent) { View row = super.getView(position, convert, parent); int actual = source.get(position); TextView label = row.findViewById(android.R.id.text1), meta = row.findViewById(android.R.id.text2); label.setTypeface(NativeUi.font(app, true)); label.setTextColor(app.getColor(R.color.text)); label.setTextSize(15); label.setSingleLine(false); meta.setTypeface(NativeUi.font(app, false)); meta.setTextColor(app.getColor(R.color.muted)); meta.setTextSize(12); meta.setText(actual < metadata.size() ? metadata.get(actual) : ""); meta.setVisibility(actual < metadata.size() ? View.VISIBLE : View.GONE); row.setMinimumHeight(dp(64)); return row; } };
      TextView empty = text(content, title.startsWith("Ville") ? "Aucune ville ne correspond à votre recherche." : "Aucune société ne correspond à votre recherche.", 14, false); empty.setPadding(dp(4), dp(16), dp(4), dp(16)); empty.setVisibility(View.GONE);
      ListView list = new ListView(app); list.setAdapter(adapter); list.setEmptyView(empty); list.setTextFilterEnabled(false); content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      AlertDialog dialog = NativeSheet.create(app, title.startsWith("Ville") ? "Sélectionnez une ville" : "Sélectionnez un transporteur", content, true);
      // Ignores taps while an operation runs or the sheet is closing; the callback fires only when
      // the chosen index differs from the previous one.
      list.setOnItemClickListener((parent, view, position, id) -> { if (app.operationInProgress() || !dialog.isShowing() || position < 0 || position >= source.size()) return; int previous = selected; selected = source.get(position); display.setText(values.get(selected)); display.setTextColor(app.getColor(R.color.accent)); display.setContentDescription(title + " : " + values.get(selected)); dialog.dismiss(); if (previous != selected) changed.run(); });
      // Matches the normalized search text against the normalized value plus its subtitle, so
      // "ete" finds "Été"; an empty search matches every row.
      search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) {} @Override public void afterTextChanged(Editable e) { String needle = NativeCommerceScreens.normalize(e.toString()); source.clear(); filtered.clear(); for (int i = 0; i < values.size(); i++) if (NativeCommerceScreens.normalize(values.get(i) + " " + (i < metadata.size() ? metadata.get(i) : "")).contains(needle)) { source.add(i); filtered.add(values.get(i)); } count.setText(filtered.size() + (title.startsWith("Ville") ? " villes disponibles" : " sociétés disponibles")); adapter.clear(); adapter.addAll(filtered); adapter.notifyDataSetChanged(); } });
      // The keyboard stays hidden until the search field is touched, and the list takes focus so
      // the results show first.
      app.dialog(dialog); if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); list.setFocusableInTouchMode(true); list.requestFocus();
    }
  }

  /**
   * Per preview path it keeps a verified detail source (path, sha256, width, height) and which
   * ImageView shows which source. Decoded bitmaps are kept in a memory capped by bytes, so the
   * pager and fullscreen gallery reuse them. resolved turns true once any detail answer has been
   * seen; from then on a preview without detail loads the preview image itself.
   */
  final class ProductPhotoSources {
    private final List<String> previews;
    private final Map<String, JSONObject> details = new HashMap<>();
    private final Map<ImageView, String> bindings = new WeakHashMap<>();
    private final Map<String, WeakReference<ImageView>> readyViews = new HashMap<>();
    /**
     * The byte cap is an eighth of the maximum heap, held between 4 and 16 MiB: a 256 MiB heap
     * gives 32 MiB, capped to 16; a 24 MiB heap gives 3 MiB, raised to 4.
     */
    private final NativeGalleryMemory<Bitmap> memory = new NativeGalleryMemory<>(
        Math.max(4L << 20, Math.min(16L << 20, Runtime.getRuntime().maxMemory() / 8L)),
        10
    );
    private boolean resolved;
    private boolean closed;
    NativeAppActivity.PhotoSourcesReply callback;

    ProductPhotoSources(List<String> previews) {
      this.previews = new ArrayList<>(previews);
    }

    /**
     * gallery_detail entries are matched to gallery entries by position, and the cover is matched
     * through image_detail. The first product carrying gallery_detail also counts as a change,
     * since it resolves the set.
     */
    boolean accept(JSONObject product) {
      boolean changed = product.has("gallery_detail") && !resolved;
      if (product.has("gallery_detail")) resolved = true;
      JSONArray gallery = array(product, "gallery");
      JSONArray detail = array(product, "gallery_detail");
      for (int i = 0; i < gallery.length(); i++) {
        String preview = gallery.optString(i);
        if (previews.contains(preview)) changed |= put(preview, detail.optJSONObject(i));
      }
      String cover = product.optString("image");
      if (previews.contains(cover)) changed |= put(cover, product.optJSONObject("image_detail"));
      return changed;
    }

    boolean resolve(JSONObject product) {
      boolean changed = accept(product);
      if (!resolved) {resolved = true; changed = true;}
      return changed;
    }

    /**
     * Applies cached or fetched sources; a preview missing from the map loses any detail it had,
     * and the result reports whether anything changed, including the first resolution.
     */
    boolean accept(Map<String, NativePhotoSourcesCache.Source> sources) {
      boolean changed = !resolved;
      resolved = true;
      for (String preview : previews) {
        NativePhotoSourcesCache.Source source = sources.get(preview);
        if (source == null) changed |= details.remove(preview) != null;
        else try {
          JSONObject detail = new JSONObject();
          detail.put("path", source.path);
          detail.put("sha256", source.sha256);
          detail.put("width", source.width);
          detail.put("height", source.height);
          changed |= put(preview, detail);
        } catch (JSONException ignored) {}
      }
      return changed;
    }

    boolean complete() {
      for (String preview : previews) if (!hasDetail(preview)) return false;
      return true;
    }

    /**
     * Refuses a detail whose path SitePolicy rejects, whose hash is not 64 hex characters, or
     * whose size is below 1 by 1. It reports a change only for a new entry or a different path or
     * hash; a new size alone does not count.
     */
    private boolean put(String preview, JSONObject detail) {
      if (detail == null || !SitePolicy.imagePath(detail.optString("path")) ||
          !detail.optString("sha256").matches("[a-fA-F0-9]{64}") ||
          detail.optInt("width") < 1 || detail.optInt("height") < 1) return false;
      JSONObject old = details.put(preview, detail);
      return old == null
          || !old.optString("path").equals(detail.optString("path"))
          || !old.optString("sha256").equals(detail.optString("sha256"));
    }

    boolean hasDetail(String preview) {return details.containsKey(preview);}

    // Binding key: the verified detail source when known, the preview once resolved, a placeholder before that.
    private String key(String preview) {
      JSONObject detail = details.get(preview);
      // Keys look like path#hash with the hash lowercased, so the same source always binds under
      // the same text.
      return detail == null ? (resolved ? preview : "\u2014") :
          detail.optString("path") + "#" + detail.optString("sha256").toLowerCase(Locale.ROOT);
    }

    /**
     * A view matches only when its bound key equals the key the preview resolves to now, so a view
     * bound before the detail arrived stops matching.
     */
    boolean matches(ImageView view, String preview) {return key(preview).equals(bindings.get(view));}

    /**
     * A recycled bitmap counts as none, so it is never shown or stored again.
     */
    private Bitmap bitmap(ImageView view) {
      Bitmap bitmap = view == null || !(view.getDrawable() instanceof BitmapDrawable)
          ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
      return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    /**
     * Stores the view's current bitmap under its bound key, sized by its allocation; nothing is
     * stored once closed.
     */
    private void remember(ImageView view) {
      if (closed) return;
      String source = bindings.get(view);
      Bitmap bitmap = bitmap(view);
      if (source != null && bitmap != null) memory.put(source, bitmap, bitmap.getAllocationByteCount());
    }

    /**
     * Prefers a live view still bound to the same key, storing its bitmap as a side effect, then
     * falls back to memory; a recycled entry found there is evicted.
     */
    private Bitmap ready(String preview) {
      WeakReference<ImageView> reference = readyViews.get(preview);
      ImageView view = reference == null ? null : reference.get();
      Bitmap bitmap = view != null && matches(view, preview) ? bitmap(view) : null;
      if (bitmap != null) {
        remember(view);
        return bitmap;
      }
      String source = key(preview);
      bitmap = memory.get(source);
      if (bitmap != null && bitmap.isRecycled()) {
        memory.remove(source);
        bitmap = null;
      }
      return bitmap;
    }

    void trim() {memory.clear();}

    /**
     * After closing, loads only clear views and remember stores nothing; the reply callback is
     * dropped too.
     */
    void close() {
      closed = true;
      callback = null;
      memory.clear();
      bindings.clear();
      readyViews.clear();
    }

    /**
     * The outgoing bitmap is remembered, the view rebound to this preview's key and tagged with
     * the detail path or the preview, then the new bitmap is set and remembered as well.
     */
    void showReady(ImageView view, String preview, Bitmap bitmap) {
      if (closed) return;
      remember(view);
      app.image(view, null);
      JSONObject detail = details.get(preview);
      view.setTag(detail == null ? preview : detail.optString("path"));
      bindings.put(view, key(preview));
      readyViews.put(preview, new WeakReference<>(view));
      view.setImageBitmap(bitmap);
      NativeImageOpacity.restore(view);
      remember(view);
    }

    void load(ImageView view, String preview, boolean full) {
      load(view, preview, full, true);
    }

    void load(ImageView view, String preview, boolean full, boolean replace) {
      load(view, preview, full, replace, false);
    }

    /**
     * Decision order: closed or not full clears the view; unresolved with no detail waits; a view
     * already bound to the same key keeps its bitmap, takes one from memory or resumes its load;
     * otherwise a ready bitmap is shown or a new load starts for the detail source, or for the
     * preview when no detail exists.
     */
    void load(ImageView view, String preview, boolean full, boolean replace, boolean repeat) {
      remember(view);
      if (closed) { app.image(view, null); return; }
      if (!full) { bindings.remove(view); app.image(view, null); return; }
      JSONObject detail = details.get(preview);
      if (detail == null && !resolved) { bindings.remove(view); app.image(view, null); return; }
      String key = key(preview);
      if (key.equals(bindings.get(view))) {
        if (bitmap(view) != null) return;
        Bitmap existing = ready(preview);
        if (existing != null) { showReady(view, preview, existing); return; }
        if (app.resumeImage(view, replace, repeat)) return;
      }
      Bitmap bitmap = ready(preview);
      if (bitmap != null) { showReady(view, preview, bitmap); return; }
      app.image(view, null);
      bindings.put(view, key);
      readyViews.put(preview, new WeakReference<>(view));
      if (detail == null) app.image(view, preview);
      else app.imageDetail(view, detail.optString("path"), detail.optString("sha256").toLowerCase(Locale.ROOT), 0, replace);
    }
  }

  /**
   * Fullscreen pager with one visible photo and one neighbour preview that slides in during swipes
   * and arrow key presses. Drag, animation and accessibility paging all end in display, which
   * settles the state.
   */
  final class FullGallery extends FrameLayout {
    private final List<String> paths;
    private final ProductPhotoSources sources;
    private final GallerySelection selection;
    private final FrameLayout stage;
    final ImageView photo, preview;
    private final LinearLayout top;
    private final TextView count;
    final Button close;
    /**
     * index is the page shown, targetIndex the page an animation heads for, direction the last
     * move used to warm a neighbour, and previewIndex the page loaded in preview or -1.
     */
    private int index;
    private int targetIndex;
    /**
     * Raised on every display, settle, release and detach so that a stale animator's end callback
     * recognises itself and does nothing.
     */
    private int animationGeneration;
    private int direction = 1;
    private int previewIndex = -1;
    private boolean animating;
    private AnimatorSet movement;
    private float downX;
    private float downY;
    private float offset;
    private boolean dragging;
    private boolean multi;
    private final int slop;

    /**
     * The requested page is clamped into range. A ready bitmap for it goes straight into photo,
     * and the first other ready bitmap belonging to this gallery goes into preview.
     */
    FullGallery(List<String> source, int requested, Map<String, Bitmap> ready, ProductPhotoSources productSources, GallerySelection select) {
      super(app);
      paths = new ArrayList<>(source);
      sources = productSources;
      selection = select;
      setBackgroundColor(app.getColor(R.color.input)); setClipChildren(true); setClipToPadding(true);
      setFocusableInTouchMode(true); setClickable(true);
      slop = ViewConfiguration.get(app).getScaledTouchSlop();
      LinearLayout content = col(); addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      stage = new FrameLayout(app); stage.setPadding(dp(12), dp(12), dp(12), dp(12));
      stage.setClipToPadding(true); stage.setClipChildren(true);
      photo = new NativeProductGallery.PhotoView(app, false);
      photo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      stage.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      preview = new NativeProductGallery.PhotoView(app, false) {
        @Override public void setImageBitmap(Bitmap value) {
          super.setImageBitmap(value);
          // A neighbour bitmap that arrives for the current page fills the main photo if it is still empty.
          if (value != null && !value.isRecycled() && isAttachedToWindow() && FullGallery.this.isAttachedToWindow() &&
              sources.matches(this, paths.get(index)) && sources.matches(photo, paths.get(index)) &&
              !(photo.getDrawable() instanceof BitmapDrawable)) {
            photo.setImageBitmap(value);
            NativeImageOpacity.restore(photo);
          }
        }
      };
      preview.setVisibility(GONE); stage.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      top = new LinearLayout(app); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10), dp(5), dp(10), dp(5));
      count = NativeUi.text(app, "", 13, true); top.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
      count.setGravity(Gravity.CENTER); count.setPadding(dp(12), 0, dp(12), 0);
      count.setBackground(NativeUi.rounded(app, R.color.surface, 12));
      View spacer = new View(app); top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
      close = NativeUi.button(app, "\u00d7", false, v -> {}); close.setContentDescription("Fermer la galerie");
      top.addView(close, new LinearLayout.LayoutParams(dp(52), dp(48))); content.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      content.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      // Pads the whole gallery by system bars and cutout from Android R on, and by system window
      // insets before, since the window no longer fits them itself.
      setOnApplyWindowInsetsListener((v, insets) -> {
        int left, top, right, bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
          left = value.left; top = value.top; right = value.right; bottom = value.bottom;
        } else {
          left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
          right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
        }
        setPadding(left, top, right, bottom); return insets;
      });
      int first = Math.max(0, Math.min(requested, paths.size() - 1));
      Bitmap initial = ready.get(paths.get(first));
      if (initial != null && !initial.isRecycled()) productSources.showReady(photo, paths.get(first), initial);
      for (Map.Entry<String, Bitmap> image : ready.entrySet())
        if (!image.getKey().equals(paths.get(first)) && paths.contains(image.getKey()) &&
            image.getValue() != null && !image.getValue().isRecycled()) {
          productSources.showReady(preview, image.getKey(), image.getValue());
          break;
        }
      display(first);
    }

    /**
     * Stops any movement, resets translations and hides the preview, then shows the page from a
     * bitmap already in photo or preview if bound to that path, and loads it otherwise. It then
     * tells the product pager and warms the neighbour.
     */
    private void display(int next) {
      String path = paths.get(next);
      Bitmap ready = sources.matches(photo, path) && photo.getDrawable() instanceof BitmapDrawable
          ? ((BitmapDrawable) photo.getDrawable()).getBitmap()
          : sources.matches(preview, path) && preview.getDrawable() instanceof BitmapDrawable
          ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : null;
      // The direction only changes when the page does, so refreshing the same page keeps warming
      // the same side.
      if (next != index) direction = next > index ? 1 : -1;
      // Raising the animation generation makes any pending animator end callback ignore itself.
      animationGeneration++; cancelMovement(); photo.animate().cancel(); preview.animate().cancel();
      animating = false; index = next; targetIndex = next; offset = 0; dragging = false;
      previewIndex = -1; photo.setTranslationX(0); preview.setTranslationX(0);
      preview.setVisibility(GONE);
      if (ready != null) sources.showReady(photo, path, ready);
      else sources.load(photo, path, true, true, true);
      count.setText(index + 1 + " / " + paths.size());
      setContentDescription("Photo " + (index + 1) + " sur " + paths.size() +
          ". Balayez horizontalement pour changer de photo.");
      selection.select(index); warmNeighbour();
    }

    /**
     * Loads the next page in the last direction, or the other side at an end: with three photos,
     * index 2 and direction 1, page 3 does not exist so page 1 is loaded.
     */
    private void warmNeighbour() {
      if (paths.size() < 2) return;
      int neighbour = index + direction;
      if (neighbour < 0 || neighbour >= paths.size()) neighbour = index - direction;
      previewIndex = neighbour;
      sources.load(preview, paths.get(neighbour), true, false);
    }

    void refreshDetail() {refreshDetail(false);}

    /**
     * While animating, the main photo is left alone because display reloads it at the end; the
     * preview reload keeps replacing only during a drag or animation.
     */
    void refreshDetail(boolean repeat) {
      if (!animating) sources.load(photo, paths.get(index), true, true, repeat);
      if (previewIndex >= 0)
        sources.load(preview, paths.get(previewIndex), true, dragging || animating, repeat);
    }

    /**
     * During an animation the target is first shown at once, so repeated key presses step on from
     * where it was heading. The result is clamped, so at an end nothing moves.
     */
    void go(int diff) {
      int base = animating ? targetIndex : index;
      if (animating) display(base);
      int target = Math.max(0, Math.min(paths.size() - 1, base + diff));
      if (target == base) return;
      showPreview(target);
      settle(target, 0);
    }

    /**
     * At least 1, so translations stay defined before the first layout.
     */
    private int pageWidth() {return Math.max(1, photo.getWidth());}

    private void showPreview(int target) {
      previewIndex = target;
      sources.load(preview, paths.get(target), true, true);
      preview.setVisibility(VISIBLE);
      preview.setTranslationX(target > index ? pageWidth() : -pageWidth());
    }

    private long duration() {return NativeUi.animationsEnabled(app) ? 280 : 0;}

    /**
     * Slides photo out and preview in over 280 ms, or jumps at once when animations are off; start
     * is the drag offset, so the motion continues from the finger. When target equals index, as
     * after a swipe too short to commit, both slide back instead.
     */
    private void settle(int target, float start) {
      int current = ++animationGeneration;
      cancelMovement(); targetIndex = target; animating = true;
      int diff = target > index ? 1 : -1;
      long dur = duration();
      if (dur == 0) { display(target); return; }
      float leaving = 0, entering = previewIndex > index ? pageWidth() : -pageWidth();
      if (target != index) {
        showPreview(target);
        photo.setTranslationX(start); preview.setTranslationX(start + diff * pageWidth());
        leaving = -diff * pageWidth(); entering = 0;
      }
      AnimatorSet running = new AnimatorSet();
      movement = running;
      running.playTogether(ObjectAnimator.ofFloat(photo, View.TRANSLATION_X, photo.getTranslationX(), leaving),
          ObjectAnimator.ofFloat(preview, View.TRANSLATION_X, preview.getTranslationX(), entering));
      running.setDuration(dur); running.setInterpolator(new DecelerateInterpolator());
      running.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator ignored) {
          if (movement != running || current != animationGeneration) return;
          movement = null;
          // A settled return to the same page hides the preview and reloads details; any other
          // target goes through display.
          if (target == index) { preview.setVisibility(GONE); animating = false; refreshDetail(true); }
          else display(target);
        }
      });
      running.start();
    }

    private void cancelMovement() {
      AnimatorSet value = movement; movement = null;
      if (value != null) value.cancel();
    }

    /**
     * Horizontal drags past the touch slop move the photo and slide in the neighbour, a second
     * finger stops the drag, and at an end the photo moves at a fifth of the finger's distance.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          if (animating) display(targetIndex);
          downX = event.getX(); downY = event.getY(); offset = 0;
          dragging = false; multi = false; return true;
        case MotionEvent.ACTION_MOVE: {
          if (multi) return true;
          float x = event.getX(), y = event.getY(), dx = x - downX, dy = y - downY;
          // A drag only starts once horizontal movement beats both the slop and the vertical
          // movement, so vertical gestures never page.
          if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) dragging = true;
          if (dragging) {
            int target = index + (dx < 0 ? 1 : -1);
            // The offset is held within one page width either way.
            offset = Math.max(-pageWidth(), Math.min(pageWidth(), dx));
            if (target >= 0 && target < paths.size()) {
              showPreview(target); photo.setTranslationX(offset);
              preview.setTranslationX(offset + (target > index ? pageWidth() : -pageWidth()));
            } else { photo.setTranslationX(offset * .2f); preview.setVisibility(GONE); }
          }
          return true;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
          multi = true; photo.setTranslationX(0); preview.setVisibility(GONE); return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (dragging && !multi) {
            // A release commits to the next page only past min(48dp, 18% of width): 1000 px wide
            // at density 2 needs min(96, 180) = 96 px. Cancel events never commit.
            int target = index + (offset < 0 ? 1 : -1);
            boolean commit = event.getActionMasked() != MotionEvent.ACTION_CANCEL &&
                Math.abs(offset) > Math.min(dp(48), pageWidth() * .18f) &&
                target >= 0 && target < paths.size();
            settle(commit ? target : index, photo.getTranslationX());
          } else {
            photo.setTranslationX(0); preview.setVisibility(GONE);
            // A release that barely moved counts as a tap and performs a click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !multi &&
                Math.abs(event.getX() - downX) <= slop &&
                Math.abs(event.getY() - downY) <= slop) performClick();
          }
          dragging = false; multi = false; return true;
        default: return true;
      }
    }

    /**
     * Reports the click as handled even without a listener, so the tap is consumed.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Accessibility services see the gallery as scrollable and get backward or forward actions
     * only where a page exists in that direction.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info); info.setScrollable(paths.size() > 1);
      if (index > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
      if (index + 1 < paths.size()) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
      if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && index > 0) { go(-1); return true; }
      if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && index + 1 < paths.size()) { go(1); return true; }
      return super.performAccessibilityAction(action, args);
    }

    /**
     * Loading with full false unbinds photo and preview and clears their images, so the dialog's
     * bitmaps can be freed.
     */
    void release() {
      animationGeneration++; cancelMovement();
      sources.load(photo, paths.get(index), false);
      sources.load(preview, paths.get(index), false);
    }
    @Override protected void onDetachedFromWindow() {
      animationGeneration++; cancelMovement(); photo.animate().cancel(); preview.animate().cancel();
      super.onDetachedFromWindow();
    }
  }

  /**
   * Builds the checkout sheet for a whole cart when productId is 0, or for one product, for a
   * member or a visitor. The constructor returns early, leaving dialog null after a message, when
   * cities or carriers are missing, the cart is empty, or a visitor has no payment modes. Any
   * input change invalidates the quote; refreshQuote asks for a new one, renderQuote decides
   * whether pay is enabled, and pay posts the address with the quote token.
   */
  private final class CheckoutPanel {
    final JSONObject cart; final int productId, quantity; final boolean guest;
    final int account;
    final JSONObject directProduct;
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
     * revision counts invalidations; quoteRevision is the revision the current quote was made for,
     * -1 when there is none.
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
          cities.add(row.optString(0)); cityMeta.add(row.optString(1) + " (" + row.optString(2) + ")");
        } else {
          cities.add(destinations.optString(i)); cityMeta.add("");
        }
      }
      JSONArray transports = array(cart, "carriers");
      for (int i = 0; i < transports.length(); i++) carriers.add(transports.optString(i));
      // Without any city or carrier no quote can be made, so no sheet is built.
      if (cities.isEmpty() || carriers.isEmpty()) {
        app.message("Les destinations et transporteurs sont momentan\u00e9ment indisponibles."); return;
      }
      if (item == 0 && array(cart, "lines").length() == 0) {
        app.message("Votre panier est vide."); return;
      }
      if (visitor) {
        // Visitor payment modes come from the last visitor-shop reply, not from the cart passed
        // in.
        JSONArray supplied = array(guestData, "modes");
        for (int i = 0; i < supplied.length(); i++) {
          JSONObject mode = supplied.optJSONObject(i);
          if (mode != null) modes.add(mode);
        }
        if (modes.isEmpty()) { app.message("Aucun moyen de paiement disponible."); return; }
      }
      LinearLayout root = col();
      LinearLayout body = col();
      body.setPadding(dp(16), dp(18), dp(16), dp(24));
      root.addView(scroll(body), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      LinearLayout selection = card(body);
      text(selection, item > 0 ? "Votre produit" : "Votre s\u00e9lection", 17, true);
      NativeUi.addSpace(selection, 10);
      if (item > 0) {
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
      LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      summaryParams.bottomMargin = dp(20); body.addView(summary, summaryParams);
      // A direct purchase shows unit price times quantity, 2500 × 3 giving 7500; a product without
      // a readable price leaves the text empty, shown as a dash.
      String cartAmount = source.optString("subtotal");
      if (item > 0) {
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
      // Visitors pay by transfer, so the remaining-balance row is hidden for them.
      if (visitor) ((View) remaining.getParent()).setVisibility(View.GONE);
      groups = col(); body.addView(groups);
      text(body, "Coordonn\u00e9es de livraison", 18, true); NativeUi.addSpace(body, 14);
      JSONObject profile = object(app.session(), "profile");
      recipient = field(body, "Nom du destinataire", InputType.TYPE_CLASS_TEXT,
          profile.optString("nom_complet"));
      // The recipient name is limited to 120 characters for a direct purchase and 150 for a cart.
      recipient.setFilters(new InputFilter[] { new InputFilter.LengthFilter(item > 0 ? 120 : 150) });
      text(body, "T\u00e9l\u00e9phone professionnel", 13, true);
      LinearLayout phone = new LinearLayout(app);
      phone.setGravity(Gravity.CENTER_VERTICAL);
      phone.setMinimumHeight(dp(56));
      phone.setBackground(NativeUi.inputBackground(app));
      LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
      phone.addView(phoneCountry, new LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.WRAP_CONTENT));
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
      number.setSaveEnabled(false);
      phone.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      String profilePhone = profile.optString("telephone", "");
      // The profile phone picks the matching prefix, or the first entry when none matches, and
      // fills the national part.
      int defaultPrefix = Math.max(0, NativePhoneCountries.matchIndex(profilePhone));
      String localNumber = NativePhoneCountries.nationalNumber(profilePhone);
      phoneCountry.setSelection(defaultPrefix); number.setText(localNumber);
      city = searchable(body, "Ville / R\u00e9gion", cities, -1);
      city.metadata(cityMeta);
      NativeUi.addSpace(body, 10);
      carrier = searchable(body, "Soci\u00e9t\u00e9 de transport", carriers, -1);
      List<String> carrierNotes = new ArrayList<>();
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
          JSONObject method = modes.get(payment.getSelectedItemPosition());
          ImageView brand = new ImageView(app); brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
          paymentDetails.addView(brand, new LinearLayout.LayoutParams(dp(96), dp(56)));
          app.image(brand, method.optString("logo"), method.optString("logo_sha256"));
          text(paymentDetails, method.optString("account"), 16, true);
          text(paymentDetails, method.optString("instructions"), 13, false);
        };
        renderPayment.run();
        // Remembers the position so only a real change invalidates the quote; the spinner's first
        // selection event does not.
        final int[] lastPayment = {0};
        payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
      recharge = button(body, "Recharger mon compte", false, () -> {
        if (active()) { dialog.dismiss(); app.navigate("recharge"); }
      });
      recharge.setVisibility(View.GONE);
      root.addView(NativeUi.divider(app));
      LinearLayout footer = col(); footer.setPadding(dp(16), dp(10), dp(16), dp(16));
      footer.setBackgroundColor(app.getColor(R.color.surface)); root.addView(footer);
      footerTotal = summaryValue(footer, "Total \u00e0 payer", "\u00c0 calculer", true);
      dialog = NativeSheet.create(app, "Confirmation de l\u2019achat", root, true);
      // Cancelling the sheet also cancels any pending read for input.
      dialog.setOnCancelListener(cancelled -> app.cancelReadForInput());
      // Cancels any pending read once the sheet's window is detached.
      if (dialog.getWindow() != null) dialog.getWindow().getDecorView()
          .addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) { app.cancelReadForInput(); }
          });
      pay = button(footer, visitor ? "Envoyer la commande" : item > 0
          ? "Confirmer l\u2019achat" : "Confirmer et payer avec mon solde", true, this::pay);
      // Pay stays disabled until renderQuote accepts a quote.
      pay.setEnabled(false);
      button(footer, "Annuler", false, () -> {
        if (active()) { app.cancelReadForInput(); dialog.dismiss(); }
      });

      watch(recipient, this::invalidate); watch(number, this::invalidate);
      city.onChange(this::invalidate); carrier.onChange(this::invalidate);
      // Same guard as for payment: re-selecting the current prefix does not invalidate.
      final int[] phonePrefixPosition = { defaultPrefix };
      phoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (position == phonePrefixPosition[0]) return;
          phonePrefixPosition[0] = position;
          invalidate();
        }
        public void onNothingSelected(AdapterView<?> parent) {}
      });
    }

    /**
     * Adds a thumbnail row and returns its quantity line. Without an exact price it reads
     * "Quantité : n"; otherwise price × n, which renderQuote may replace with the quoted unit
     * price.
     */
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
      line.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      text(labels, title, 15, true); NativeUi.addSpace(labels, 5);
      TextView units = text(labels, exactPrice.isEmpty()
          ? "Quantit\u00e9 : " + qty : money(exactPrice) + " \u00d7 " + qty, 13, false);
      parent.addView(line); return units;
    }

    /**
     * True only while the sheet shows, the account is the one at opening, and a member still has
     * member access.
     */
    boolean active() { return dialog != null && dialog.isShowing()
        && account == app.session().optInt("account_id") && (guest || app.canReadMember()); }
    /**
     * Ignored during an operation. Otherwise it raises the revision so late quote replies are
     * dropped and resets every quote-derived text; before pay exists only the counters are reset.
     */
    void invalidate() {
      if (app.operationInProgress()) return;
      revision++; quoteRevision = -1; quoted = null; quotedCity = "";
      app.cancelReadForInput();
      if (pay == null) return;
      pay.setEnabled(false); total.setText("\u00c0 calculer"); footerTotal.setText("\u00c0 calculer");
      remaining.setText("\u2014");
      shipping.setText(city.getSelectedItemPosition() < 0 ? "Choisissez une ville" : "\u00c0 recalculer");
      deliveryEstimate.setText("\u2014");
      groups.removeAllViews(); recharge.setVisibility(View.GONE);
      notice.setText("Actualisez les frais avant de confirmer l\u2019achat.");
    }

    /**
     * Requires an active sheet. With no city chosen it opens the city picker instead of asking for
     * a quote.
     */
    void refreshQuote() {
      if (app.operationInProgress() || !active()) return;
      invalidate();
      if (city.getSelectedItemPosition() < 0) {
        notice.setText("Choisissez la ville / r\u00e9gion pour calculer la livraison.");
        city.open(); return;
      }
      final int expected = revision; final String selectedCity = cities.get(city.getSelectedItemPosition());
      Map<String, String> values = NativeAppActivity.params(
          "action", guest ? "guest_quote" : (productId > 0 ? "buy_quote" : "cart_quote"),
          "ville", selectedCity);
      if (productId > 0) { values.put("produit_id", String.valueOf(productId));
        values.put("quantite", String.valueOf(quantity)); }
      if (guest) {
        // A visitor quote names the shop and the context; for a cart it also lists lines as
        // id:quantity joined by commas, for example 4:2,9:1.
        values.put("boutique", guestSlug); values.put("context", productId > 0 ? "direct" : "panier");
        if (productId == 0) {
          StringBuilder items = new StringBuilder();
          JSONArray lines = array(cart, "lines");
          for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            if (items.length() > 0) items.append(',');
            items.append(line.optInt("id")).append(':').append(line.optInt("quantity"));
          }
          values.put("items", items.toString());
        }
      }
      shipping.setText("\u00c0 calculer"); notice.setText("");
      // A reply is kept only if the sheet is still active and nothing changed since the request.
      app.post("api/android_commerce.php", values, result -> {
        if (!active() || expected != revision) return;
        quoted = result; quotedCity = selectedCity; quoteRevision = revision; renderQuote();
        // A member's direct purchase quote without a balance triggers a separate balance read.
        if (!guest && productId > 0 && result.isNull("balance")) loadFreshBalance(result, expected);
      });
    }

    /**
     * Needs a 64-hex quote token. Reads the account settings and writes the balance into the same
     * quote object, then redraws, only if the quote is still current.
     */
    void loadFreshBalance(JSONObject quote, int expectedRevision) {
      String token = quote.optString("token");
      if (!token.matches("[a-f0-9]{64}") || !active()) return;
      notice.setText("Votre solde doit être vérifié avant de confirmer l’achat.");
      app.get("api/android_session.php", NativeAppActivity.params("action", "settings"), result -> {
        // Ignore a response that arrives after the quote was replaced.
        if (!active() || revision != expectedRevision || quoteRevision != expectedRevision || quoted != quote
            || !token.equals(quoted.optString("token"))) return;
        JSONObject profile = result.optJSONObject("profile");
        // The reply must name the same account both at top level and in its profile.
        if (result.optInt("account_id") != account || profile == null || profile.optInt("id") != account) {
          return;
        }
        Object balance = profile.opt("solde");
        // The balance must be a string of up to 12 digits with an optional sign and up to 2
        // decimals: "-1500.5" passes, "1e3" does not.
        if (!(balance instanceof String) || !((String) balance).matches("-?[0-9]{1,12}(\\.[0-9]{1,2})?")) {
          return;
        }
        try {
          quote.put("balance", balance);
        } catch (JSONException e) {
          return;
        }
        renderQuote();
      });
    }

    /**
     * Draws subtotal, shipping, delivery time, total, fee detail and remaining balance from the
     * current quote, then decides pay, the recharge button and the notice.
     */
    void renderQuote() {
      JSONObject quote = object(quoted, "quote");
      subtotal.setText(money(quote, "subtotal"));
      if (productId > 0 && directCalculation != null) {
        try {
          // The unit price is shown only if the subtotal divides exactly to two decimals: 7500 for
          // 3 gives 2500.00, while 1000 for 3 throws and the line keeps its previous text.
          String unit = new BigDecimal(quote.getString("subtotal"))
              .divide(BigDecimal.valueOf(quantity), 2, RoundingMode.UNNECESSARY).toPlainString();
          directCalculation.setText(money(unit) + " × " + quantity);
        } catch (Exception ignored) {
          // The unit price is only shown when it divides exactly.
        }
      }
      String destination = object(quote, "destination").optString("type_destination");
      String scope = "nationale".equals(destination) ? "Nationale — "
          : "internationale".equals(destination) ? "Internationale — " : "";
      shipping.setText(scope + (quote.isNull("shipping") ? "Sur devis" : money(quote, "shipping")));
      total.setText(quote.isNull("total") ? "À calculer" : money(quote, "total"));
      footerTotal.setText(total.getText());
      // National means 24 hours and international 72. The server's label is used only if its hours
      // match, with the "Livraison estimée : " prefix removed; otherwise a default sentence is
      // built from the hours.
      int hours = "nationale".equals(destination) ? 24 : "internationale".equals(destination) ? 72 : 0;
      String estimate = "";
      if (quote.optBoolean("available") && !quote.isNull("shipping") && hours > 0) {
        JSONObject suppliedEstimate = object(quote, "delivery_estimate");
        String label = suppliedEstimate.optInt("hours") == hours ? suppliedEstimate.optString("label") : "";
        String prefix = "Livraison estimée : ";
        estimate = label.startsWith(prefix) ? label.substring(prefix.length()) : label;
        if (estimate.isEmpty()) {
          estimate = hours + " h après confirmation de la commande.";
        }
      }
      deliveryEstimate.setText(estimate.isEmpty() ? "—" : estimate);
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
          if (!group.isNull("base") && !group.isNull("coefficient")) {
            text(detail, "Base : " + money(group, "base") + " · coefficient "
                + group.optString("coefficient"), 12, false)
                .setTextColor(app.getColor(R.color.muted));
          }
        }
      }
      // Payable requires an available quote, a total and a 64-hex token.
      boolean payable = quote.optBoolean("available") && !quote.isNull("total")
          && quoted.optString("token").matches("[a-f0-9]{64}");
      // Guests pay by transfer, so no account balance has to be checked.
      boolean sufficient = guest;
      boolean balanceKnown = guest;
      // The remaining balance is balance minus total: 10000 against 12500 gives -2500, shown in a
      // warning colour, disables pay and shows the recharge button. An unreadable balance leaves
      // it unknown.
      if (!guest && !quoted.isNull("balance")) {
        try {
          BigDecimal left = new BigDecimal(quoted.getString("balance"))
              .subtract(new BigDecimal(quote.getString("total")));
          remaining.setText(money(left.toPlainString()));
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
      // Recharge only appears when the quote is payable and the known balance is too low.
      recharge.setVisibility(!payable || !balanceKnown || sufficient ? View.GONE : View.VISIBLE);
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
     * Checks the recipient name, a phone of 6 to 15 digits and both picks, showing the first
     * problem and returning null. The returned map holds each key name any of the three payment
     * endpoints expects.
     */
    Map<String, String> address() {
      String name = recipient.getText().toString().trim();
      // Every non-digit is removed, so "90 00-00-00" becomes "90000000".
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
      if (city.getSelectedItemPosition() < 0 || carrier.getSelectedItemPosition() < 0) {
        notice.setText("Choisissez la ville / région et la société de transport.");
        return null;
      }
      // Prefix and carrier come from the current picks, which were checked above to be set.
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
      // Each endpoint receives only its own subset of the address: a visitor also gets email,
      // payment mode and reference with the token, a direct purchase gets product and quantity
      // with checkout_token, and a cart gets the token alone.
      Map<String, String> post;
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
        if (!active()) return;
        dialog.dismiss();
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
   * One editable line of a cart. hasCurrentStock is true for server cart lines, where the stock
   * limits plus and validation; local basket lines only show the stock seen when added.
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
      LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tileParams.bottomMargin = dp(12);
      parent.addView(tile, tileParams);

      LinearLayout row = new LinearLayout(app);
      row.setGravity(Gravity.TOP);
      tile.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      ImageView image = new ImageView(app);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setContentDescription(product.optString("title"));
      image.setBackground(NativeUi.filled(app, R.color.input, 16));
      image.setClipToOutline(true);
      row.addView(image, new LinearLayout.LayoutParams(dp(88), dp(112)));
      app.image(image, product.optString("image"));
      LinearLayout content = col();
      content.setPadding(dp(14), 0, 0, 0);
      row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView name = text(content, product.optString("title"), 14, true);
      name.setPadding(0, 0, dp(32), 0);
      NativeUi.addSpace(content, 4);
      text(content, money(product, "price") + " / unité", 11, false)
          .setTextColor(app.getColor(R.color.muted));
      text(content, (hasCurrentStock ? "Stock disponible : " : "Stock observé : ")
              + Math.max(0, product.optInt("stock")),
          11, false).setTextColor(app.getColor(R.color.muted));
      NativeUi.addSpace(content, 6);
      TextView lineTotal = text(content, "", 17, true);
      lineTotal.setTextColor(app.getColor(R.color.accent));
      NativeUi.addSpace(content, 5);
      LinearLayout controls = new LinearLayout(app);
      controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      content.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
      quantity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      quantity.setContentDescription("Quantité de " + product.optString("title"));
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
        if (button == minus) {
          controls.addView(quantity, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
      }
      // Minus needs more than 1, plus stays below 999999 and, with current stock, below it. The
      // line total is price × quantity, a dash for invalid input or a null price.
      Runnable refresh = () -> {
        String raw = quantity.getText().toString();
        int value = raw.matches("[1-9][0-9]{0,5}") ? Integer.parseInt(raw) : 0;
        minus.setEnabled(value > 1);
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
      refresh.run();
      ImageButton delete = NativeUi.iconButton(app, R.drawable.nav_close,
          "Retirer " + product.optString("title") + " du panier", v -> {
            if (!app.operationInProgress()) remove.run();
          });
      delete.setPadding(dp(14), dp(14), dp(14), dp(14));
      delete.setBackground(NativeUi.clickableSurface(app, R.color.input, 24));
      FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
      // Negative margins pull the remove button into the tile's corner padding while keeping its
      // 48dp touch area.
      removeParams.topMargin = -dp(8);
      removeParams.rightMargin = -dp(8);
      tile.addView(delete, removeParams);
    }

    /**
     * Returns the typed quantity, or -1 after marking the field when it is invalid or above
     * current stock; rows without current stock skip the stock check.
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
