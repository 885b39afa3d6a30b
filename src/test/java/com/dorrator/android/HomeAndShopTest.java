/*
 * Checks the home screen, with its wallet and referral link hidden for a visitor and shown for a
 * member, and the shop's paging, search, category filter and sort.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.ScrollView;

import org.junit.Test;

/** The home screen with its wallet card, and the public catalogue. */
public class HomeAndShopTest extends AppHarness {
    @Test
    public void homeShowsCatalogueThenTheMembersWallet() {
        start();
        waitForText("Souris ergonomique");
        // A visitor sees masked placeholders where the balance and referral link would be.
        assertTrue(shows("•••• FCFA") && shows("Lien de parrainage masqué"));
        signIn("membre@exemple.ne");
        waitForText("125 000 FCFA");
        assertTrue(shows("Awa Diallo") && shows("2 200 FCFA") && shows("Bronze") && shows("Souris ergonomique"));
        tap("Masquer le solde");
        assertFalse(shows("125 000 FCFA"));
        tap("Afficher le solde");
        assertTrue(shows("125 000 FCFA"));
        // The expected link comes from SitePolicy.url and must match the screen, the clipboard and
        // the shared text.
        String link = SitePolicy.url("inscription?parrain=2");
        assertTrue(shows(link));
        tap("Copier le lien de mon parrainage");
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap("Partager le lien de mon parrainage");
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // Sharing goes through a chooser, so the link is read from the intent wrapped in its
        // EXTRA_INTENT.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tap("Voir mon réseau de parrainage");
        waitForText("Moussa Abdou");
        assertTrue(shows("Issa Garba"));
    }

    @Test
    public void shopSearchesFiltersSortsAndPages() {
        start();
        tap("Boutique");
        waitForText("Bouilloire électrique 1,7 L");
        assertFalse(shows("Smartphone Atlas 6,5 pouces"));
        // The title's grandparent is taken to be the shop's ScrollView; scrolling far past the end
        // brings the next page of products.
        ScrollView scroll = (ScrollView) find("Notre boutique").getParent().getParent();
        scroll.scrollTo(0, 100000);
        waitForText("Smartphone Atlas 6,5 pouces");

        type("Rechercher un produit", "karite");
        tap("Lancer la recherche");
        waitFor("the search results", () -> !shows("Souris ergonomique"));
        assertTrue(shows("Beurre de karité pur 250 g"));

        // An empty search is typed so the category filter applies to the whole catalogue rather
        // than the karité results.
        type("Rechercher un produit", "");
        tap("Catégorie : Toutes les catégories, modifier");
        tap("Maison");
        waitFor("the Maison products", () -> !shows("Beurre de karité pur 250 g"));
        assertTrue(shows("Maison · Plus récents") && shows("Ventilateur sur pied") && shows("Bouilloire électrique 1,7 L"));
        tap("Trier : Plus récents, modifier");
        tap("Prix décroissant");
        waitForText("Maison · Prix décroissant");
        // Screen text is in display order, so in descending price the last 27 500 must come before
        // the last 14 000.
        waitFor("the price-descending order", () -> screenText().lastIndexOf("14\u202f000 FCFA") > screenText().lastIndexOf("27\u202f500 FCFA"));
        // Each product card is described by its title and price.
        assertNotNull(find("Voir les détails de Ventilateur sur pied, 27\u202f500 FCFA"));
    }
}
