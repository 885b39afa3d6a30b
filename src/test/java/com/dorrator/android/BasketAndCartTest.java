/*
 * Checks the visitor basket kept in the app and its merge into the member's cart after sign-in,
 * edits to the member cart, and the stock of 25 mice limiting the sheet, the merge and checkout.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The visitor basket and its merge, the member cart, and the stock limits. */
public class BasketAndCartTest extends AppHarness {
    @Test
    public void visitorBasketIsMergedAfterSignIn() {
        start();
        tap("Boutique");
        tap("Souris ergonomique");
        tap("Augmenter la quantité");
        tap("Ajouter au panier");
        assertEquals("Ajouté à votre panier.", ShadowToast.getTextOfLatestToast());
        tap("Panier, 2 articles préparés");
        waitForText("Sous-total estimé");
        // Two mice at 8 000 FCFA each give the 16 000 subtotal.
        assertTrue(shows("16\u202f000 FCFA") && shows("2 articles"));
        tap("Se connecter pour acheter");
        signIn("membre@exemple.ne");
        waitForText("2 article(s) dans votre panier invité.");
        tap("Ajouter au panier de mon compte");
        tap("Ajouter au panier");
        waitFor("the merged cart", () -> shows("Passer au paiement") && !shows("Votre sélection préparée"));
        assertTrue(shows("Souris ergonomique") && shows("16\u202f000 FCFA") && shows("2 articles"));
        assertEquals(0, app().guestBasket().count());
        // The merge empties the visitor basket, so its counted badge is gone.
        assertNull(find("Panier, 2 articles préparés, sélectionné"));
    }

    @Test
    public void memberCartUpdatesAndRemovesLines() {
        start();
        signIn("membre@exemple.ne");
        tap("Boutique");
        add("Souris ergonomique");
        // Waits for the product sheet to close before opening the next one.
        waitFor("the added product", () -> find("Spécifications") == null);
        add("Clé USB 64 Go");
        tap("Panier");
        waitForText("2 articles");
        // One mouse at 8 000 plus the USB key make 12 500, so the key costs 4 500; a second mouse
        // gives 20 500, and removing the key leaves 16 000.
        assertTrue(shows("12\u202f500 FCFA"));
        tap("Augmenter la quantité de Souris ergonomique");
        assertTrue(shows("20\u202f500 FCFA"));
        tap("Passer au paiement");
        // Cancelling checkout returns to a reloaded cart, where the raised quantity must have been
        // kept.
        tap("Annuler");
        waitForText("3 articles");
        assertEquals("2", field("Quantité de Souris ergonomique").getText().toString());
        tap("Retirer Clé USB 64 Go du panier");
        waitFor("the removal", () -> !shows("Clé USB 64 Go"));
        assertTrue(shows("16\u202f000 FCFA") && shows("2 articles"));
    }

    @Test
    public void quantitiesBeyondStockAreRefused() {
        start();
        tap("Boutique");
        type("Rechercher un produit", "chargeur");
        tap("Lancer la recherche");
        tap("Chargeur rapide 30 W");
        assertTrue(shows("Rupture de stock"));
        assertFalse(find("Ajouter au panier").isEnabled());
        tap("Fermer");

        type("Rechercher un produit", "souris");
        tap("Lancer la recherche");
        tap("Souris ergonomique");
        EditText quantity = field("Quantité du produit");
        quantity.setText("25");
        quantity.append("0");
        // Appending a digit would make 250, beyond the stock of 25, so the field keeps 25 and the
        // increase button turns off.
        assertEquals("25", quantity.getText().toString());
        assertFalse(find("Augmenter la quantité").isEnabled());
        tap("Ajouter au panier");
        add("Souris ergonomique");
        // The 25 from this sheet plus one from a second sheet give 26 in the visitor basket.
        assertNotNull(find("Panier, 26 articles préparés"));

        signIn("membre@exemple.ne");
        tap("Panier");
        tap("Ajouter au panier de mon compte");
        tap("Ajouter au panier");
        // Merged into the member cart, the 26 are held to the stock of 25.
        waitForText("25 articles");
        tap("Boutique");
        add("Souris ergonomique");
        waitForText("Stock disponible pour Souris ergonomique : 25.");
        tap("OK");
        tap("Fermer");
        tap("Panier");
        type("Quantité de Souris ergonomique", "30");
        tap("Passer au paiement");
        // A cart quantity of 30 is refused at checkout by a field error, and confirmation never
        // opens.
        assertEquals("Stock disponible : 25", field("Quantité de Souris ergonomique").getError().toString());
        assertNull(find("Confirmation de l’achat"));
    }

    /** Opens a product's sheet and asks to add one to the cart. */
    private void add(String title) {
        tap(title);
        tap("Ajouter au panier");
    }
}
