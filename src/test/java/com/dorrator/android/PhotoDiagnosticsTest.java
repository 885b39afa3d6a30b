package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The photo diagnostics of the debug build. */
public class PhotoDiagnosticsTest extends MemberHarness {
    /** The dialog decodes its WebP, loads the last product photo shown and copies the report. */
    @Test
    public void diagnosticsCheckWebpAndTheLastProductPhotoAndCopyTheReport() {
        start();
        waitFor("the home products", () -> !NativeImageTrace.product().isEmpty());
        tap("Compte");
        tap("Aide & contact");
        tap("Diagnostic des photos");
        waitForText("Uplink 0.16.6\nAndroid SDK 35\n");
        tap("Vérifier une photo");
        waitForText("public_photo=");
        String report = screenText();
        // Robolectric's legacy decoder reads no WebP size, so the local check may fail here; it
        // must still run and be reported before the photo loaded from the server.
        assertTrue(report, report.matches("(?s).*\nlocal_webp=(ok|decode_failed)\npublic_photo=ok \\d+x\\d+\n.*"));
        tap("Copier le rapport");
        assertEquals("Rapport copié.", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("public_photo=ok"));
    }
}
