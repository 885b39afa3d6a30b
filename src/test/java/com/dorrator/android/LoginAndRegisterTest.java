package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Signing in with the activation step, and registering with its code step. */
public class LoginAndRegisterTest extends MemberHarness {
    /**
     * A wrong password shows the server's refusal; an account not yet activated is
     * refused, activated with the code it was sent, then signed in.
     */
    @Test
    public void loginActivatesAnAccountWithTheCodeItWasSent() throws Exception {
        start();
        tap("Compte");
        tap("Se connecter");
        type("E-mail ou téléphone", "+227 90000004");
        type("Mot de passe", "sahel-faux-2026");
        tap("Se connecter");
        waitForText("Identifiant ou mot de passe incorrect.");
        type("E-mail ou téléphone", "issa@exemple.ne");
        type("Mot de passe", "motdepasse");
        tap("Se connecter");
        waitForText("Votre compte doit être activé. Saisissez le code reçu.");
        tap("Activer mon compte avec un code");
        enterCode("issa@exemple.ne");
        tap("Valider le code");
        waitFor("the sign-in", () -> app().canReadMember());
        assertEquals(5, app().session().optInt("account_id"));
        assertTrue(account(5).getBoolean("active"));
        waitForText("Mon compte");
    }

    /**
     * The sponsor of a referral link goes with the registration; the code step waits
     * before a resend, cancelling returns to the form, and the code sent creates the account.
     */
    @Test
    public void registerSendsACodeThatCreatesTheAccount() throws Exception {
        start();
        app().rememberDestination("register", NativeAppActivity.params("parrain", "2"));
        app().navigate("register");
        waitForText("Parrain : membre #2");
        fillRegistration("motdepasse9");
        tap("Créer mon compte");
        waitForText("Un code de confirmation a été envoyé à zara@exemple.ne. Saisissez-le pour activer votre compte.");
        TextView again = startingWith("Renvoyer le code dans ");
        assertFalse(again.isEnabled());
        tap("Annuler l’inscription");
        waitForText("Créer mon compte");
        assertFalse(serverState().getJSONObject("sessions").toString().contains("registration"));

        fillRegistration("motdepasse9");
        tap("Créer mon compte");
        enterCode("zara@exemple.ne");
        tap("Valider le code");
        waitFor("the sign-in", () -> app().canReadMember());
        assertEquals(6, app().session().optInt("account_id"));
        assertEquals("zara@exemple.ne", account(6).getString("email"));
        assertEquals(2, account(6).getInt("parrain"));
    }

    /**
     * The registration form refuses locally what the server would refuse (a name, a valid
     * e-mail, a phone, 8 characters to 72 bytes of password, the consent) and shows the server's
     * own refusal of an e-mail already in use.
     */
    @Test
    public void registerChecksTheFormBeforeSendingAndShowsTheServerRefusal() throws Exception {
        start();
        tap("Compte");
        tap("Se connecter");
        tap("Créer un compte");
        tap("Créer mon compte");
        assertEquals("Indiquez votre nom complet.", error("Nom complet"));
        type("Nom complet", "Zara Moussa");
        type("Adresse e-mail", "zara@exemple");
        tap("Créer mon compte");
        assertEquals("Indiquez une adresse e-mail valide.", error("Adresse e-mail"));
        fillRegistration("court");
        tap("Créer mon compte");
        assertEquals("Choisissez un mot de passe d’au moins 8 caractères.", error("Mot de passe"));
        type("Mot de passe", "é".repeat(37));
        tap("Créer mon compte");
        assertEquals("Ce mot de passe est trop long.", error("Mot de passe"));
        type("Mot de passe", "motdepasse9");
        tap("J’accepte la politique de confidentialité");
        tap("Créer mon compte");
        waitForText("Acceptez la politique de confidentialité pour créer votre compte.");
        assertFalse(new File(STATE, "messages.log").exists());

        tap("J’accepte la politique de confidentialité");
        type("Adresse e-mail", "moussa@exemple.ne");
        tap("Créer mon compte");
        waitForText("Un compte existe déjà avec cet e-mail ou ce téléphone.");
        assertTrue(shows("Créer mon compte"));
    }

    /**
     * In the activation step a code of other than six digits is refused locally, a wrong code and
     * a resend asked too early by the server, in the form; a resend once the wait is over sends a
     * new code that activates the account.
     */
    @Test
    public void activationRefusalsShowInTheFormAndALaterResendSendsANewCode() throws Exception {
        start();
        app().navigate("login");
        type("E-mail ou téléphone", "issa@exemple.ne");
        type("Mot de passe", "motdepasse");
        tap("Se connecter");
        waitForText("Votre compte doit être activé. Saisissez le code reçu.");
        tap("Activer mon compte avec un code");
        type("Code à 6 chiffres", "12345");
        tap("Valider le code");
        assertEquals("Saisissez les 6 chiffres du code.", error("Code à 6 chiffres"));
        type("Code à 6 chiffres", wrong(lastCode("issa@exemple.ne")));
        tap("Valider le code");
        waitForText("Ce code est incorrect.");
        tap("Renvoyer le code");
        waitForText("Patientez avant de demander un nouveau code.");

        changeServer(state -> {
            JSONObject code = state.getJSONObject("accounts").getJSONObject("5").getJSONObject("activation");
            code.put("sent", code.getLong("sent") - 60);
        });
        tap("Renvoyer le code");
        waitForText("Un nouveau code vous a été envoyé.");
        assertFalse(startingWith("Renvoyer le code dans ").isEnabled());
        assertEquals(2, Files.readAllLines(new File(STATE, "messages.log").toPath()).size());
        enterCode("issa@exemple.ne");
        tap("Valider le code");
        waitFor("the sign-in", () -> app().canReadMember());
    }

    private void fillRegistration(String password) {
        type("Nom complet", "Zara Moussa");
        type("Adresse e-mail", "zara@exemple.ne");
        type("Téléphone", "+227 90000009");
        type("Mot de passe", password);
        CheckBox consent = (CheckBox) find("J’accepte la politique de confidentialité");
        if (!consent.isChecked()) consent.performClick();
    }
}
