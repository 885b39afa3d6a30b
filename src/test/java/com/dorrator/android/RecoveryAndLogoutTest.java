/*
 * Drives the app through MemberHarness helpers in two flows, each begun with start(). The first
 * recovers a password with a code sent to the account, then signs in with the new password. The
 * second signs out after a confirmation dialog and checks both the app's local state and the
 * harness's server state.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Recovering a forgotten password, and signing out. */
public class RecoveryAndLogoutTest extends MemberHarness {
    /** A code sent to the account opens the new password step; the new password signs in. */
    @Test
    public void forgotPasswordSetsANewPasswordWithTheCodeSent() throws Exception {
        start();
        tap("Compte");
        tap("Se connecter");
        tap("Mot de passe oublié ?");
        type("E-mail ou téléphone", "moussa@exemple.ne");
        tap("Recevoir un code");
        waitForText("Si un compte correspond à moussa@exemple.ne, un code vient de lui être envoyé.");
        enterCode("moussa@exemple.ne");
        tap("Valider le code");
        type("Nouveau mot de passe", "nouveausecret");
        tap("Enregistrer le mot de passe");
        waitForText("Mot de passe modifié. Vous pouvez vous connecter.");
        // The new-password step must be gone, which shows the flow returned to the ordinary
        // sign-in form that the next lines fill in.
        assertFalse(shows("Nouveau mot de passe"));
        type("E-mail ou téléphone", "moussa@exemple.ne");
        type("Mot de passe", "nouveausecret");
        tap("Se connecter");
        waitFor("the sign-in", () -> app().canReadMember());
        assertEquals(3, app().session().optInt("account_id"));
    }

    /** After confirmation the account is wiped here, ended on the server and its device token revoked. */
    @Test
    public void logoutWipesTheAccountEndsTheSessionAndRevokesTheDevice() throws Exception {
        start();
        signIn("membre@exemple.ne");
        waitFor("the remembered device", () -> deviceFile().isFile());
        assertEquals(1, devices().length());
        tap("Paramètres");
        tap("Se déconnecter");
        waitForText("Se déconnecter ?");
        // This second tap hits the dialog's confirm button, which carries the same label as the
        // settings entry that opened it.
        tap("Se déconnecter");
        waitFor("the sign-out", () -> !app().canReadMember() && shows("Votre espace Uplink"));
        assertEquals("Vous êtes déconnecté.", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie(SitePolicy.BASE.toString()));
        assertFalse(deviceFile().exists());
        // Server effects arrive asynchronously, so they are polled: no remembered device left, and
        // serverSession(2) false.
        waitForServer("the server logout", () -> devices().length() == 0 && !serverSession(2));
        assertTrue(shows("Se connecter"));
    }
}
