/*
 * Launches the app through AppHarness and inspects the view tree under android.R.id.content, whose
 * first child is the shell and whose second grandchild is a 2 dp progress bar. The first test
 * waits for home content and an anonymous session holding a CSRF token. The second toggles night
 * mode with the top-bar control and back through Settings, comparing the shell's background colour
 * at each step.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;

/** The shell and home at launch, then the light and dark appearance. */
public class StartAndThemeTest extends AppHarness {
    @Test
    public void launchBuildsTheShellAndHomeThenBootstraps() {
        start();
        ViewGroup shell = (ViewGroup) ((ViewGroup) app().findViewById(android.R.id.content)).getChildAt(0);
        for (String control : new String[]{"Nexora Hub", "Mon panier", "Changer le thème", "Paramètres"}) {
            assertNotNull(control, find(control));
        }
        assertTrue(shell.getChildAt(1) instanceof ProgressBar);
        // NativeUi.dp turns 2 dp into pixels for the test display's density, so the height is
        // compared in pixels.
        assertEquals(NativeUi.dp(app(), 2), shell.getChildAt(1).getLayoutParams().height);
        for (String tab : new String[]{"Accueil", "Boutique", "Panier", "Partener", "Compte"}) assertNotNull(tab, find(tab));
        waitForText("Parfum Oasis 100 ml");
        assertTrue(shows("Mon portefeuille") && shows("À découvrir"));
        assertFalse(app().session().optBoolean("authenticated"));
        // Even before any sign-in, the bootstrap must have set a token of 64 lowercase hex
        // characters.
        assertTrue(app().session().optJSONObject("tokens").optString("android_csrf").matches("[a-f0-9]{64}"));
    }

    @Test
    public void moonSwitchesToDarkAndSettingsBackToLight() {
        start();
        int light = background();
        tap("Changer le thème");
        waitFor("the dark appearance", () -> night() == Configuration.UI_MODE_NIGHT_YES);
        // The choice is written as "dark" under native_theme in the uplink_options preferences.
        assertEquals("dark", app().getSharedPreferences("uplink_options", Context.MODE_PRIVATE).getString("native_theme", ""));
        // In dark mode the shell's background equals the resolved R.color.background, showing the
        // colour follows the night resources.
        assertEquals(app().getColor(R.color.background), background());
        assertTrue(light != background());
        tap("Paramètres");
        tap("Clair");
        waitFor("the light appearance", () -> night() == Configuration.UI_MODE_NIGHT_NO);
        assertEquals(light, background());
        assertNotNull(find("Thème Clair, sélectionné"));
    }

    private int night() {
        return app().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    private int background() {
        ViewGroup content = app().findViewById(android.R.id.content);
        // This reads the shell's background as a ColorDrawable; any other drawable would throw
        // ClassCastException here.
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }
}
