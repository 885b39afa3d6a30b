package com.dorrator.android;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommerceScreens {

  private JSONObject guestData;
  private String guestSlug = "";
  private final NativeAppActivity app;

  private interface GallerySelection {
    void select(int index);
  }

  /** Opens the fullscreen gallery from the product pager and reactivates the pager once it closes. */
  private void openFullGallery(NativeProductGallery pager, FullGallery[] full, List<String> gallery,
      ProductPhotoSources photoSources, AlertDialog[] productDialog, LinearLayout sheet, int openedAccount,
      Runnable[] ensurePhotoSources, int index) {
    // A busy operation blocks opening, so the pager is never deactivated without a gallery that
    // will reactivate it.
    if (app.operationInProgress()) return;
    // Takes the already decoded bitmaps before the pager goes inactive, so the fullscreen view can
    // show them without loading again.
    Map<String, Bitmap> ready = pager.readySnapshots();
    pager.setActive(false);
    // The close callback clears the slot first and wakes the pager only if the product dialog is
    // still showing, its sheet is attached and the same account is signed in. A dialog closed
    // after logout or account switch leaves the pager inactive.
    full[0] = fullGallery(gallery, index, ready, photoSources, next -> pager.goTo(next, false), () -> {
      full[0] = null;
      if (productDialog[0] != null && productDialog[0].isShowing() && sheet.isAttachedToWindow()
          && openedAccount == app.session().optInt("account_id")) {
        pager.setActive(true);
      }
    });
    // Runs after the gallery exists, so sources loaded from here can reach it.
    if (ensurePhotoSources[0] != null) ensurePhotoSources[0].run();
  }

  /** Renders a light markup (bullets, ```code```, *bold*, _italic_, ~strike~) as styled text. */
  private CharSequence formattedDescription(String value) {
    String source = value == null ? "" : value.trim();
    if (source.isEmpty()) return "Aucune description disponible pour le moment.";
    // Turns CRLF and lone CR into LF, then turns each line-leading "- " into a bullet: "  - Coton"
    // becomes "• Coton".
    SpannableStringBuilder text = new SpannableStringBuilder(source.replace("\r\n", "\n").replace('\r', '\n')
        .replaceAll("(?m)^\\s*-\\s+", "\u2022 "));
    // Order matters: code first, then bold, italic and strike. Each marker must open and close on
    // one line with at least one character between.
    String[] patterns = {"```([^`\\r\\n]+)```", "\\*([^*\\r\\n]+)\\*", "_([^_\\r\\n]+)_", "~([^~\\r\\n]+)~"};
    for (int kind = 0; kind < patterns.length; kind++) {
      Pattern pattern = Pattern.compile(patterns[kind]);
      Matcher match = pattern.matcher(text);
      int start;
      String content;
      // Each replace shortens the text, so the matcher is rebuilt on the new text. The cursor
      // resumes after the unwrapped content. Example: "*gras* x" becomes "gras x", span 0..4, next
      // search from 4. Content is never rescanned by the same pattern, but later patterns still
      // scan it, so "```*a*```" ends up both monospace and bold.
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

  private int quantity(EditText field) {
    String value = field.getText().toString();
    // Accepts 1 to 999999 with no leading zero, so parseInt cannot fail or overflow. The 0 return
    // is the caller's signal to stop.
    if (!value.matches("[1-9][0-9]{0,5}")) {
      field.setError("Indiquez une quantit\u00e9 enti\u00e8re positive.");
      return 0;
    }
    return Integer.parseInt(value);
  }

  private FullGallery fullGallery(List<String> paths, int initial, Map<String, Bitmap> ready,
      ProductPhotoSources sources, GallerySelection selection, Runnable closed) {
    // With no images nothing opens and null is returned, so callers must accept a null gallery.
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
    dialog.setOnKeyListener((d, key, event) -> {
      // Only key-down is handled, so one press moves one image and key-up is not counted twice.
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (key == KeyEvent.KEYCODE_DPAD_LEFT) { gallery.go(-1); return true; }
      if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { gallery.go(1); return true; }
      if (key == KeyEvent.KEYCODE_ESCAPE) { dialog.dismiss(); return true; }
      return false;
    });
    app.dialog(dialog);
    // Window styling comes after app.dialog, on the window that dialog provides; with no window,
    // the dialog keeps its default look.
    if (dialog.getWindow() != null) {
      Window window = dialog.getWindow();
      int background = app.getColor(R.color.input);
      window.setBackgroundDrawable(new ColorDrawable(background));
      window.getDecorView().setPadding(0, 0, 0, 0);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(background);
      window.setNavigationBarColor(background);
      // Dark bar icons are used only outside night mode. Light navigation bar icons need API 26 or
      // later.
      boolean light = (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          != Configuration.UI_MODE_NIGHT_YES;
      int appearance = light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
      if (light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        appearance |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
      window.getDecorView().setSystemUiVisibility(appearance);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
      // -1 is MATCH_PARENT in both directions, which makes the dialog fullscreen.
      window.setLayout(-1, -1);
    }
    gallery.requestApplyInsets();
    gallery.requestFocus();
    return gallery;
  }

  void cart() {
    if (app.operationInProgress()) return;
    app.rememberDestination("cart", NativeAppActivity.params());
    LinearLayout screen = app.screen("Mon panier");
    // A non-empty guest basket is offered for import above the account cart, whether or not a
    // member is signed in.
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

  void visitorCart() {
    if (app.operationInProgress()) return;
    app.rememberDestination("cart", NativeAppActivity.params());
    LinearLayout screen = app.screen("Mon panier");
    NativeGuestBasket basket = app.guestBasket();
    JSONArray entries = basket.entries();
    // Held in an array so the lambdas can update it. The page is redrawn on refresh only when the
    // basket's import token moved away from this value.
    String[] lastImportToken = {basket.importToken()};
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
      EditText quantityField = row.quantity; int capturedProductId = productId;
      LinearLayout rowScreen = screen; NativeGuestBasket rowBasket = basket; Runnable rowRecalc = recalc;
      Map<Integer, EditText> rowQuantities = quantities; Map<Integer, String> rowRenderedEntries = renderedEntries;
      // Saves a quantity only when that field is valid. The page stops counting as edited only
      // once every field is valid.
      watch(quantityField, () -> {
        if (app.operationInProgress()) return;
        app.markPageEdited();
        String value = quantityField.getText().toString();
        if (value.matches("[1-9][0-9]{0,5}")
            && rowBasket.setQuantity(capturedProductId, Integer.parseInt(value))) {
          app.basketChanged(); rowRecalc.run();
          boolean quantitiesAreValid = true;
          for (EditText quantity : rowQuantities.values()) {
            if (!quantity.getText().toString().matches("[1-9][0-9]{0,5}")) quantitiesAreValid = false;
          }
          if (quantitiesAreValid) {
            app.clearPageEdited();
            // If the basket's product snapshots no longer match what was drawn, the rebuild is
            // posted, not run inside the text callback. It is skipped if the screen left or an
            // operation started.
            if (guestRowsMatch(rowBasket.entries(), rowRenderedEntries)) lastImportToken[0] = rowBasket.importToken();
            else rowScreen.post(() -> {
              if (rowScreen.isAttachedToWindow() && !app.operationInProgress()) visitorCart();
            });
          }
        }
      });
    }
    continueShopping(screen, false);
    LinearLayout summary = card(screen);
    cartSubtotal(summary, "Sous-total estimé", subtotal); recalc.run();
    text(summary, "Prix et disponibilité vérifiés avant paiement. Frais de livraison calculés au paiement.", 12, false);
    button(summary, app.canReadMember() ? "Ajouter au panier de mon compte" : "Se connecter pour acheter", true, () -> {
      for (Map.Entry<Integer, EditText> item : quantities.entrySet()) {
        // Stops at the first invalid field; quantity() has already put the error on it.
        int quantity = quantity(item.getValue()); if (quantity < 1) return;
        if (!basket.setQuantity(item.getKey(), quantity)) { item.getValue().setError("Quantité invalide"); return; }
      }
      if (app.canReadMember()) mergeVisitorBasket();
      else app.requireAccount(() -> {});
    });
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

  private void mergeVisitorBasket() {
    if (app.operationInProgress()) return;
    if (!app.canReadMember()) { app.requireAccount(() -> {}); return; }
    // Account and import token are captured now and checked again on confirm and on response. A
    // switched account or a changed basket then never sends or clears this selection.
    int expectedAccount = app.session().optInt("account_id");
    NativeGuestBasket basket = app.guestBasket();
    String expectedToken = basket.importToken();
    JSONArray entries = basket.entries();
    if (entries.length() == 0) return;
    Map<String, String> params = NativeAppActivity.params("action", "cart_merge", "import_token", expectedToken);
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      // Duplicate product ids keep the last quantity, since the key is the same.
      if (entry != null) params.put("quantites[" + object(entry, "product").optInt("id") + "]",
          String.valueOf(entry.optInt("quantity")));
    }
    app.dialog(new AlertDialog.Builder(app).setTitle("Reprendre votre sélection ?")
        .setMessage("Ces articles seront ajoutés au panier de votre compte après vérification des stocks. Aucun achat n’est effectué à cette étape.")
        .setNegativeButton("Conserver", null).setPositiveButton("Ajouter au panier", (d, w) -> {
          if (expectedAccount != app.session().optInt("account_id")) return;
          if (!expectedToken.equals(basket.importToken())) return;
          app.post("api/android_commerce.php", params, data -> {
            // The local basket is cleared only if it is still the one that was sent. The cart is
            // opened either way.
            if (expectedAccount == app.session().optInt("account_id") && expectedToken.equals(basket.importToken())) basket.clear();
            app.navigate("cart");
          });
        }).create());
  }


  private boolean guestRowsMatch(JSONArray entries, Map<Integer, String> rendered) {
    // Compares by count, then each product's serialized JSON looked up by id, so row order does
    // not matter.
    if (entries.length() != rendered.size()) return false;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject product = object(entries.optJSONObject(i), "product");
      if (!product.toString().equals(rendered.get(product.optInt("id")))) return false;
    }
    return true;
  }

  private void renderCart(JSONObject cart, boolean guest) { renderCart(cart, guest, null); }

  /**
   * drafts maps line id to quantity text typed but not saved, so edits survive the re-render after
   * a removal.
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

  private void installCartRefresh(LinearLayout box, boolean guest) {
    int expectedAccount = app.session().optInt("account_id"); String expectedGuest = guestSlug;
    app.setPageRefresh(() -> {
      // Same checks before the request and in its callback. A late response for another account or
      // shop is dropped.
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

  private void renderCartData(LinearLayout screen, JSONObject cart, boolean guest, Map<Integer, String> drafts) {
    JSONArray lines = array(cart, "lines");
    if (lines.length() == 0) {
      text(screen, "Votre panier est vide.", 16, false);
      button(screen, "Continuer mes achats", true, () -> { if (guest) guestShop(NativeAppActivity.params("boutique", guestSlug)); else app.navigate("shop"); }); return;
    }
    cartCount(screen, cart.optInt("count"));
    Map<Integer, BasketRow> rows = new LinkedHashMap<>();
    boolean[] edited = {false}; int[] cartChangeId = {0};
    int expectedAccount = app.session().optInt("account_id"); String expectedGuest = guestSlug;
    TextView subtotal = NativeUi.text(app, money(cart, "subtotal"), 20, true);
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.optJSONObject(i); if (line == null) continue;
      int id = line.optInt("id");
      BasketRow row = new BasketRow(screen, line, line.optInt("quantity"), true, () -> {
        // Keeps what was typed in the other rows, without the removed line, to restore once the
        // server returns the new cart.
        Map<Integer, String> pendingQuantities = new LinkedHashMap<>();
        for (Map.Entry<Integer, BasketRow> entry : rows.entrySet()) {
          if (entry.getKey() != id) pendingQuantities.put(entry.getKey(), entry.getValue().quantity.getText().toString());
        }
        Map<String, String> params = NativeAppActivity.params("action", guest ? "guest_cart_remove" : "cart_remove", "produit_id", String.valueOf(id));
        if (guest) params.put("boutique", guestSlug);
        app.post("api/android_commerce.php", params, data -> renderCart(data, guest, pendingQuantities));
      });
      rows.put(id, row);
      if (drafts != null && drafts.containsKey(id)) {
        String draft = drafts.get(id);
        // A draft counts as an edit only when it differs from the server quantity.
        if (!String.valueOf(line.optInt("quantity")).equals(draft)) { row.quantity.setText(draft); edited[0] = true; }
      }
      EditText quantity = row.quantity; TextView totalView = subtotal; int[] generation = cartChangeId;
      boolean[] unsaved = edited; Map<Integer, BasketRow> cartRows = rows;
      // Each keystroke bumps the generation, so a cart fetch started earlier is ignored when it
      // returns.
      watch(quantity, () -> { generation[0]++; unsaved[0] = true; app.markPageEdited(); totalView.setText(estimatedSubtotal(cartRows)); });
    }
    if (edited[0]) { app.markPageEdited(); subtotal.setText(estimatedSubtotal(rows)); }
    continueShopping(screen, guest);
    LinearLayout summary = card(screen);
    cartSubtotal(summary, "Sous-total", subtotal);
    text(summary, "Frais de livraison calculés au paiement.", 12, false);
    int[] observedGeneration = cartChangeId; boolean[] hasUnsavedChanges = edited; Map<Integer, BasketRow> observedRows = rows; int observedAccount = expectedAccount; String observedGuest = expectedGuest;
    button(summary, "Passer au paiement", true, () -> {
      if (!screen.isAttachedToWindow() || observedAccount != app.session().optInt("account_id") || guest && !observedGuest.equals(guestSlug)) return;
      // A guest who has since signed in is sent to the shop, not to guest checkout.
      if (guest && app.session().optBoolean("authenticated")) { app.navigate("shop"); return; }
      // Unsaved quantities are posted first, and checkout uses the server's reply. A null from
      // cartQuantities aborts.
      if (hasUnsavedChanges[0]) {
        Map<String, String> params = cartQuantities(observedRows, guest); if (params == null) return;
        app.post("api/android_commerce.php", params, data -> { renderCart(data, guest); checkout(data, 0, 0, guest); });
        return;
      }
      int requestedGeneration = observedGeneration[0];
      app.get("api/android_commerce.php", guest ? NativeAppActivity.params("action", "guestshop", "boutique", observedGuest)
          : NativeAppActivity.params("action", "cart"),
          data -> {
            // Drops the reply if the screen left, the account changed or the user edited during
            // the fetch, so checkout never runs on stale quantities.
            if (!screen.isAttachedToWindow() || observedAccount != app.session().optInt("account_id")
                || requestedGeneration != observedGeneration[0] || hasUnsavedChanges[0]) return;
            if (guest && !observedGuest.equals(guestSlug)) return;
            if (guest) guestData = data;
            JSONObject serverCart = guest ? object(data, "cart") : data;
            renderCart(serverCart, guest); checkout(serverCart, 0, 0, guest);
          }, () -> {
            if (screen.isAttachedToWindow() && observedAccount == app.session().optInt("account_id")
                && requestedGeneration == observedGeneration[0]) {
              app.message("Le panier n’a pas pu être vérifié.");
            }
          });
    });
  }

  private void cartCount(LinearLayout screen, int count) {
    // Only counts above 1 take the plural: "0 article", "1 article", "2 articles".
    TextView counter = text(screen, count + " article" + (count > 1 ? "s" : ""), 12, false);
    counter.setTextColor(app.getColor(R.color.muted)); counter.setPadding(0, 0, 0, dp(12));
  }

  private void continueShopping(LinearLayout screen, boolean guest) {
    Button button = button(screen, "← Continuer mes achats", false, () -> {
      if (guest) guestShop(NativeAppActivity.params("boutique", guestSlug)); else app.navigate("shop");
    });
    button.setBackgroundColor(0); button.setTextColor(app.getColor(R.color.accent));
    button.setTextSize(13); NativeUi.addSpace(screen, 12);
  }
}
