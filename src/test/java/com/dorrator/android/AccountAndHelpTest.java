/*
 * Drives the app through the harness helpers to check the account tab before and after sign-in,
 * that a members-only screen sends a visitor to sign-in, and that help offers a mail contact.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The account tab signed out and in, a members-only screen, and the help screen. */
public class AccountAndHelpTest extends AppHarness {
    @Test
    public void accountPromptsVisitorsAndRestrictedScreensLeadToSignIn() {
        start();
        tap("Compte");
        waitForText("Votre espace Uplink");
        assertTrue(shows("Se connecter") && shows("Créer un compte") && shows("Aide & contact") && shows("Confidentialité"));
        tap("Partener");
        waitForText("Faites découvrir votre sélection");
        // The visitor's way into the members-only space must lead to the login form that signIn
        // fills.
        tap("Accéder à mon espace Partener");
        signIn("membre@exemple.ne");
        waitForText("Awa Style");
        tap("Compte");
        waitForText("membre@exemple.ne");
        assertTrue(shows("Awa Diallo") && shows("Mon portefeuille") && shows("Mon activité Uplink"));
        // Once signed in, the visitor's offer to create an account is gone.
        assertFalse(shows("Créer un compte"));
    }

    @Test
    public void helpOffersContactByMail() {
        start();
        tap("Compte");
        tap("Aide & contact");
        waitForText("Comment pouvons-nous vous aider ?");
        assertTrue(shows("Préparer votre panier") && shows("assistance@boutique.example"));
        tap("Écrire à l’assistance");
        // Robolectric records the started activity instead of running it, so the mail intent can
        // be inspected.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:assistance@boutique.example", mail.getDataString());
    }
}
