/*
 * Builds a debug-only dialog that reports image decoding health and lets the user copy that
 * report. It shows a device header plus the NativeImageTrace counters. The verify button starts a
 * worker thread that decodes an embedded WebP and loads the last product image path recorded by
 * NativeImageTrace through an ImageStore with its own cache folder. The worker then posts the new
 * report and preview back to the UI thread. The one-element array holding the report is shared by
 * the copy button and the worker callback, so copying takes the last completed report, not the
 * in-progress message.
 */
package com.dorrator.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

final class NativeImageDiagnostics {
  private static final String WEBP =
      "UklGRjoAAABXRUJQVlA4IC4AAADQAQCdASoCAAMAAUAmJaACdLoB+AADsAD+8iJf/UGfIM+QZ+ql/82BAzQ+dAAA";
  static void show(NativeAppActivity app) {
    // Nothing is shown in release builds or while another operation is running.
    if (!BuildConfig.DEBUG || app.operationInProgress()) return;
    LinearLayout content = NativeUi.column(app);
    int padding = NativeUi.dp(app, 16);
    content.setPadding(padding, padding, padding, padding);
    content.addView(
        NativeUi.text(
            app,
            "Vérifie le décodage local et une photo publique. Aucun compte ni cookie n’est utilisé. Le rapport reste sur ce téléphone jusqu’à sa copie manuelle.",
            14,
            false));
    TextView report = NativeUi.text(app, "", 13, false);
    report.setTextIsSelectable(true);
    report.setPadding(0, padding, 0, padding);
    content.addView(report);
    ImageView preview = new ImageView(app);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription("Photo de vérification");
    content.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(app, 180)));
    // A one-element array lets the lambdas replace the report text; it starts as the header plus
    // the counters recorded so far.
    final String[] current = {base() + NativeImageTrace.report()};
    report.setText(current[0]);
    Button verify = NativeUi.button(app, "Vérifier une photo", true, null);
    content.addView(verify, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    Button copy =
        NativeUi.button(
            app,
            "Copier le rapport",
            false,
            ignored -> {
              ClipboardManager clipboard =
                  (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
              if (clipboard != null) {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("Diagnostic photos Uplink", current[0]));
                app.message("Rapport copié.");
              }
            });
    content.addView(copy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ScrollView scroll = new ScrollView(app);
    scroll.addView(content);
    AlertDialog dialog = NativeSheet.create(app, "Diagnostic des photos", scroll, false);
    verify.setOnClickListener(
        ignored -> {
          // The dialog may have closed, or another operation may have started, since it was shown.
          // Disabling the button until the worker posts back prevents overlapping runs.
          if (!dialog.isShowing() || app.operationInProgress()) return;
          verify.setEnabled(false);
          // The product path is read on the UI thread before the worker starts, so the worker uses
          // a fixed value.
          String product = NativeImageTrace.product();
          report.setText(current[0] + "Vérification en cours…");
          Thread worker =
              new Thread(
                  () -> {
                    StringBuilder out = new StringBuilder(base());
                    Bitmap loaded = null;
                    try {
                      // The embedded WebP must pass NativeImageData.validate and decode through
                      // BitmapFactory to a bitmap of exactly 2 by 3 pixels; any exception is
                      // reported by its class name instead.
                      byte[] webp = Base64.decode(WEBP, Base64.DEFAULT);
                      NativeImageData.validate(webp, "image/webp", webp.length);
                      Bitmap local = BitmapFactory.decodeByteArray(webp, 0, webp.length);
                      out.append("local_webp=")
                          .append(
                              local != null && local.getWidth() == 2 && local.getHeight() == 3
                                  ? "ok"
                                  : "decode_failed")
                          .append('\n');
                      // The test bitmap is recycled at once, since only its size was needed.
                      if (local != null) local.recycle();
                    } catch (Exception error) {
                      out.append("local_webp=")
                          .append(error.getClass().getSimpleName())
                          .append('\n');
                    }
                    // An empty path means no valid product image was recorded, so the network
                    // check is skipped.
                    if (product.isEmpty()) {
                      out.append("public_photo=no_product_opened\n");
                    } else {
                      // Wraps the application context so the store's cache directory is an
                      // image_diagnostic subfolder of the normal cache directory, keeping
                      // diagnostic files apart.
                      Context isolated =
                          new ContextWrapper(app.getApplicationContext()) {
                            @Override
                            public File getCacheDir() {
                              return new File(super.getCacheDir(), "image_diagnostic");
                            }
                          };
                      ImageStore store = new ImageStore(isolated);
                      try {
                        // A null result is reported as empty; otherwise as ok with the bitmap's
                        // width and height.
                        loaded = store.load(product, true, null, store.token());
                        out.append("public_photo=")
                            .append(
                                loaded == null
                                    ? "empty"
                                    : "ok " + loaded.getWidth() + "x" + loaded.getHeight())
                            .append('\n');
                      } catch (Exception error) {
                        // Failures also update the shared trace, so last_error and the failure
                        // counters show up in the report appended below.
                        NativeImageTrace.failure(error);
                        out.append("public_photo=")
                            .append(error.getClass().getSimpleName())
                            .append('\n');
                      } finally {
                        // Purge runs whether the load succeeded or threw.
                        store.purge();
                      }
                    }
                    out.append(NativeImageTrace.report());
                    // Final copies for the UI lambda, which cannot capture the reassigned loaded
                    // variable.
                    Bitmap bitmap = loaded;
                    String text = out.toString();
                    app.runOnUiThread(
                        () -> {
                          // Results are dropped if the activity was destroyed or the dialog closed
                          // meanwhile; the verify button then stays disabled.
                          if (app.isDestroyed() || !dialog.isShowing()) return;
                          current[0] = text;
                          report.setText(text);
                          if (bitmap != null) preview.setImageBitmap(bitmap);
                          verify.setEnabled(true);
                        });
                  },
                  "Uplink-photo-diagnostic");
          // Marked daemon so this thread does not keep the runtime from exiting.
          worker.setDaemon(true);
          worker.start();
        });
    app.dialog(dialog);
  }

  /**
   * Report header: app name and release label, Android API level, then device manufacturer and
   * model, one per line.
   */
  private static String base() {
    return "Uplink 0.16.6\nAndroid SDK "
        + Build.VERSION.SDK_INT
        + "\n"
        + Build.MANUFACTURER
        + " "
        + Build.MODEL
        + "\n";
  }
}
