package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The settings of a member, and the privacy notice. */
public class SettingsTest extends MemberHarness {
    /** A new profile photo, an e-mail confirmed with its code, a new password, then the dark theme. */
    @Test
    public void settingsChangePhotoEmailPasswordAndTheme() throws Exception {
        start();
        signIn("membre@exemple.ne");
        tap("Paramètres");
        waitForText("membre@exemple.ne");
        tap("Changer ma photo");
        pick("image/png", Files.readAllBytes(new File("stubs/site/images/produits/1-1.png").toPath()));
        waitForText("Envoyer ce document ?");
        tap("Envoyer");
        waitForText("Votre photo de profil a été mise à jour.");
        assertTrue(account(2).getString("photo").startsWith("images/profils/2-"));

        type("Nouvelle adresse e-mail", "awa.diallo@exemple.ne");
        tap("Recevoir un code de confirmation");
        enterCode("awa.diallo@exemple.ne");
        tap("Valider le code");
        waitForText("Votre adresse e-mail a été confirmée.");
        assertTrue(shows("awa.diallo@exemple.ne"));
        assertEquals("awa.diallo@exemple.ne", account(2).getString("email"));

        type("Mot de passe actuel", "motdepasse");
        type("Nouveau mot de passe", "nouveausecret");
        tap("Modifier le mot de passe");
        waitForText("Votre mot de passe a été modifié.");

        tap("Thème Sombre");
        waitFor("the dark theme", () -> find("Thème Sombre, sélectionné") != null);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Each settings form keeps its refusals: a document of a refused type goes nowhere, an
     * invalid or taken e-mail and a wrong current password are refused in their own form.
     */
    @Test
    public void settingsRefusalsStayInTheirForm() throws Exception {
        start();
        signIn("membre@exemple.ne");
        tap("Paramètres");
        tap("Changer ma photo");
        pick("application/pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        waitFor("the refusal", () -> "Format de document refusé.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("", account(2).getString("photo"));

        type("Nouvelle adresse e-mail", "awa.diallo");
        tap("Recevoir un code de confirmation");
        assertEquals("Indiquez une adresse e-mail valide.", error("Nouvelle adresse e-mail"));
        type("Nouvelle adresse e-mail", "moussa@exemple.ne");
        tap("Recevoir un code de confirmation");
        waitForText("Cette adresse e-mail est déjà utilisée.");

        tap("Modifier le mot de passe");
        assertEquals("Indiquez votre mot de passe actuel.", error("Mot de passe actuel"));
        type("Mot de passe actuel", "mauvais-mot");
        type("Nouveau mot de passe", "nouveausecret");
        tap("Modifier le mot de passe");
        waitForText("Le mot de passe actuel est incorrect.");
    }

    /** No legal text is bundled, so the privacy screen, opened from the settings, says so. */
    @Test
    public void privacyShowsTheNoticeWhenTheTextIsNotBundled() {
        start();
        tap("Paramètres");
        tap("Confidentialité");
        waitForText("Document indisponible");
        assertTrue(shows("Ce document n’est pas disponible dans cette version de l’application."));
    }
}
