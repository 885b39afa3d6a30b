/*
 * Drives the partner space as two members. An active partner copies their shop link, renames the
 * shop, adds a catalogue product to their selection and activates a higher level, which raises the
 * cap. A member without an active level sees the selection refused at its cap and the activation
 * refused for lack of balance.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The partner space, and its selection cap and level refusal. */
public class PartnerSpaceTest extends AppHarness {
    @Test
    public void partnerEditsShopSelectsProductsAndActivatesALevel() {
        start();
        signIn("partenaire@exemple.ne");
        tap("Partener");
        waitForText("Boutique active");
        // "6 / 10" reads as products selected over the cap of the current level.
        assertTrue(shows("La boutique d’Ibrahim") && shows("6 / 10"));
        // The link the copy button should put on the clipboard is built with SitePolicy.url from
        // the same page and shop slug.
        String link = SitePolicy.url("boutique-partenaire?boutique=boutique-ibrahim");
        tap("Copier le lien de ma boutique");
        assertEquals(link, app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        tap("Personnaliser ma boutique");
        type("Nom de la boutique", "Ibrahim Mode");
        tap("Enregistrer les modifications");
        waitForText("Ibrahim Mode");

        tap("Mes produits");
        type("Rechercher un produit", "bouilloire");
        // Loading more is expected to bring in Boubou brodé homme, a product outside the typed
        // search.
        tap("Voir la suite");
        waitForText("Boubou brodé homme");
        type("Rechercher un produit", "bouilloire");
        tap("Rechercher dans le catalogue");
        tap("Sélectionner Bouilloire électrique 1,7 L");
        tap("Ajouter la sélection");
        // Adding the same selection a second time is expected to show "Déjà sélectionné" rather
        // than count twice.
        tap("Ajouter la sélection");
        waitForText("Déjà sélectionné");
        tap("Ma sélection");
        // One product added takes the count from 6 to 7 of 10.
        waitFor("the whole selection", () -> shows("7 / 10") && shows("Smartphone Atlas 6,5 pouces"));

        tap("Commandes");
        waitForText("UPLINK-EXT-1010");
        assertTrue(shows("UPLINK-EXT-1008") && shows("UPLINK-EXT-1007"));
        tap("Commissions");
        waitForText("Commissions extérieures");
        assertNotNull(find("Parrain direct"));

        tap("Activer pour 40\u202f000 FCFA");
        // The same label is tapped twice before the new cap of 20 is awaited, and a toast confirms
        // the level.
        tap("Activer pour 40\u202f000 FCFA");
        waitForText("7 / 20");
        assertEquals("Partenaire Or activé.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionCapAndShortBalanceAreRefused() {
        start();
        signIn("fatima@exemple.ne");
        tap("Partener");
        waitForText("Activez le niveau 1 pour ouvrir votre boutique partenaire.");
        assertTrue(shows("À activer"));
        tap("Mes produits");
        // With no level active there are 0 free places, so ticking a product shows the cap toast
        // and the box stays unchecked.
        waitForText("0 place(s) disponible(s)");
        tap("Sélectionner Souris ergonomique");
        assertEquals("Le plafond de votre niveau est atteint.", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) find("Sélectionner Souris ergonomique")).isChecked());
        tap("Activer pour 5\u202f000 FCFA");
        // The activation reaches the server, which is expected to answer with the insufficient
        // balance message.
        tap("Activer pour 5\u202f000 FCFA");
        waitForText("Votre solde est insuffisant. Rechargez votre compte.");
    }
}
