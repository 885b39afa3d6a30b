/*
 * Checks checkout paid from the wallet balance: the cart path ending in the new order, the direct
 * purchase of one product, and a balance too short to pay. Each flow picks a city and a carrier in
 * list pickers, refreshes the fees and reads the totals.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Quotes and wallet payments for the cart and for a direct purchase, and the short balance. */
public class CheckoutTest extends AppHarness {
    @Test
    public void cartIsQuotedPaidFromTheWalletThenListedInOrders() {
        start();
        signIn("membre@exemple.ne");
        tap("Boutique");
        tap("Souris ergonomique");
        tap("Ajouter au panier");
        tap("Panier");
        tap("Passer au paiement");
        assertEquals("Awa Diallo", field("Nom du destinataire").getText().toString());
        // The recipient's name and phone are prefilled from the signed-in member; the phone field
        // is found by its hint.
        assertEquals("90000002", field("Ex : 90000000").getText().toString());
        address("Niamey", "Sahel Express");
        tap("Actualiser les frais");
        waitForText("Nationale — 2\u202f500 FCFA");
        // One mouse at 8 000 plus 2 500 national shipping makes 10 500, taken from the 125 000
        // balance to leave 114 500.
        assertTrue(shows("10\u202f500 FCFA") && shows("114\u202f500 FCFA"));
        tap("Confirmer et payer avec mon solde");
        waitForText("Commande #1011");
        assertEquals("Votre commande a été enregistrée.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Souris ergonomique") && shows("Mes commandes"));
        tap("Accueil");
        // The home wallet card shows the new balance with a plain space, unlike the narrow-space
        // totals.
        waitForText("114 500 FCFA");
    }

    @Test
    public void directPurchaseIsPaidFromTheWallet() {
        start();
        signIn("membre@exemple.ne");
        tap("Boutique");
        tap("Boubou brodé homme");
        tap("Augmenter la quantité");
        tap("Acheter maintenant");
        waitForText("Votre produit");
        address("Abidjan", "Poste Express International");
        tap("Actualiser les frais");
        waitForText("Internationale — 6\u202f000 FCFA");
        // Two at 35 000 make 70 000, and 6 000 international shipping brings the total to 76 000.
        assertTrue(shows("35\u202f000 FCFA × 2") && shows("76\u202f000 FCFA"));
        tap("Confirmer l’achat");
        waitForText("Commande #1011");
        assertTrue(shows("Boubou brodé homme × 2"));
    }

    @Test
    public void shortBalanceDisablesPaymentAndOffersARecharge() {
        start();
        signIn("moussa@exemple.ne");
        tap("Boutique");
        tap("Souris ergonomique");
        tap("Acheter maintenant");
        tap("Actualiser les frais");
        // Refreshing the fees before a city is chosen is expected to bring up the city list.
        pick("Maradi");
        tap("Choisir un transporteur");
        pick("Sahel Express");
        tap("Actualiser les frais");
        waitForText("Votre solde est insuffisant pour ce paiement. Rechargez votre compte.");
        assertTrue(shows("-5\u202f500 FCFA"));
        // The negative amount is shown and payment stays off until the account is recharged.
        assertFalse(find("Confirmer l’achat").isEnabled());
        tap("Recharger mon compte");
        waitForText("Nouvelle recharge");
        waitForText("5\u202f000 FCFA");
    }

    /** Chooses the destination and the carrier in their pickers. */
    private void address(String city, String carrier) {
        tap("Choisir une ville");
        pick(city);
        tap("Choisir un transporteur");
        pick(carrier);
    }
}
