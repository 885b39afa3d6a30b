/*
 * Walks a visitor through a partner's shop opened by link: add two products, remove one, raise the
 * other's quantity, fill in the recipient, city and carrier, submit a payment reference and land
 * on the tracking of the new order. The checks cover the cart count, the quantity carried into
 * checkout and the totals shown after sending.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A partner's shop opened by link, its visitor cart and checkout, then the tracking. */
public class PartnerShopForVisitorsTest extends AppHarness {
    @Test
    public void visitorBuysInAPartnerShopThenSeesTheTracking() {
        start();
        open("guestshop", "boutique", "boutique-ibrahim");
        waitForText("La boutique d’Ibrahim");
        assertTrue(shows("Téléphonie, mode et beauté, livrées partout au Niger.") && shows("Parfum Oasis 100 ml"));
        tap("Écouteurs sans fil Brio");
        tap("Ajouter au panier");
        waitForText("Passer au paiement");
        tap("← Continuer mes achats");
        tap("Souris ergonomique");
        tap("Ajouter au panier");
        // With both products added the cart counts 2 items; removing the mouse must take it off
        // the screen.
        waitForText("2 articles");
        tap("Retirer Souris ergonomique du panier");
        waitFor("the removal", () -> !shows("Souris ergonomique"));
        tap("Augmenter la quantité de Écouteurs sans fil Brio");
        tap("Passer au paiement");
        waitForText("Envoyer la commande");
        // The quantity raised in the cart reaches the checkout form as 2.
        assertEquals("2", field("Quantité de Écouteurs sans fil Brio").getText().toString());
        type("Nom du destinataire", "Halima Souley");
        type("Ex : 90000000", "93000000");
        tap("Choisir une ville");
        pick("Niamey");
        tap("Choisir un transporteur");
        pick("Sahel Express");
        // Choosing a carrier brings up the payment operator and number.
        assertTrue(shows("Mobile Money Sahel") && shows("+227 96 00 00 01"));
        type("Référence du paiement effectué", "MS-778899");
        tap("Actualiser les frais");
        tap("Envoyer la commande");
        waitForText("Commande NORTHWIND-EXT-1011");
        // The total is 2 × 12 500 = 25 000 FCFA for the earbuds, and the submitted reference puts
        // the order straight into verification.
        assertTrue(shows("Paiement en vérification") && shows("Référence : MS-778899") && shows("Total : 25\u202f000 FCFA"));
        assertTrue(shows("Écouteurs sans fil Brio") && shows("2 × 12\u202f500 FCFA"));
    }
}
