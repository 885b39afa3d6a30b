/*
 * Drives the order screens through the app harness: a visitor opens tracking by a private code,
 * submits a payment reference and opens a receipt, and a signed-in member pages, filters and opens
 * the receipt of their orders. Amounts use a narrow no-break space (U+202F) as thousands
 * separator, so expected texts spell it out.
 */
package com.dorrator.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** A visitor's order tracking, and a member's orders with their receipts. */
public class OrdersAndTrackingTest extends AppHarness {
    @Test
    public void visitorTracksOrdersByLinkAndByCode() throws Exception {
        start();
        // The pending order 1010 is opened by its code; a payment reference moves it to
        // verification without yet offering a receipt.
        open("guesttracking", "suivi", tracking(1010));
        waitForText("Paiement en attente");
        assertTrue(shows("Commande NORTHWIND-EXT-1010") && shows("La boutique d’Ibrahim") && shows("Mobile Money Sahel"));
        type("Référence de paiement", "MS-1010");
        tap("Soumettre la référence");
        tap("Envoyer");
        waitForText("Paiement en vérification");
        assertTrue(shows("Référence : MS-1010"));
        assertFalse(shows("Imprimer mon reçu"));

        // The order 1007, already paid and delivered, does offer the receipt, whose shop and total
        // are checked.
        type("Lien privé ou code de suivi", tracking(1007));
        tap("Consulter ma commande");
        waitForText("Commande NORTHWIND-EXT-1007");
        assertTrue(shows("Paiement confirmé") && shows("Livrée"));
        tap("Imprimer mon reçu");
        waitForText("Reçu de paiement");
        assertTrue(shows("Boutique : La boutique d’Ibrahim") && shows("Total payé : 48\u202f500 FCFA"));
    }

    @Test
    public void memberOrdersAreFilteredPagedAndGiveReceipts() {
        start();
        signIn("membre@exemple.ne");
        tap("Compte");
        tap("Mes commandes");
        waitForText("Commande #1006");
        // The first page ends at #1002; #1001 appears only after asking for earlier orders.
        assertTrue(shows("Commande #1002") && !shows("Commande #1001"));
        tap("Commandes précédentes");
        waitForText("Commande #1001");
        // Filtering to cancelled orders drops #1006 while #1002 stays, marked Annulée.
        tap("Annulées");
        waitFor("the cancelled orders", () -> !shows("Commande #1006"));
        assertTrue(shows("Commande #1002") && shows("Annulée"));
        tap("Expédiées");
        waitForText("Commande #1004");
        assertFalse(shows("Commande #1002"));
        tap("Reçu de paiement");
        waitForText("Référence : REF-1004");
        // The receipt lists the unit price per line, here 3 USB keys at 4 500 FCFA, next to the
        // total paid.
        assertTrue(shows("Clé USB 64 Go × 3 — 4\u202f500 FCFA / unité") && shows("Total payé : 18\u202f500 FCFA"));
        assertTrue(shows("Imprimer / Télécharger en PDF"));
    }

    /** The tracking code the replacement server gives order N. */
    private static String tracking(int order) throws Exception {
        // SHA-256 of "suivi-" followed by the order number; BigInteger with signum 1 reads the
        // hash as positive, and %064x restores any leading zeros to keep all 64 hex digits.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("suivi-" + order).getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, hash));
    }
}
