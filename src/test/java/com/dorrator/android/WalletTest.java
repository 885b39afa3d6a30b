package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

/** The wallet, its recharges and withdrawals. */
public class WalletTest extends MemberHarness {
    /** The balance, a recharge, a recharge with its proof document, then a withdrawal. */
    @Test
    public void walletRechargesWithAndWithoutProofThenWithdraws() throws Exception {
        start();
        signIn("membre@exemple.ne");
        tap("Compte");
        tap("Mon portefeuille");
        waitForPlain("125 000 FCFA");
        tap("Recharger");
        waitForText("Mobile Money Sahel");
        startingWith("Mobile Money Sahel").performClick();
        type("Montant (FCFA)", "5000");
        type("Référence du paiement", "MM-778899");
        tap("Envoyer la recharge");
        waitForPlain("Votre recharge de 5 000 FCFA a été enregistrée.");
        waitForPlain("130 000 FCFA");

        // A decimal comma is accepted: 2500,50 added to 130 000 gives the 132 500,5 FCFA awaited
        // below.
        type("Montant (FCFA)", "2500,50");
        type("Référence du paiement", "MM-778900");
        tap("Joindre une preuve de paiement (image ou PDF)");
        tap("Envoyer la recharge");
        // The document picker opens only after the recharge is sent, so the file is picked and
        // confirmed after that tap.
        pick("application/pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        tap("Envoyer");
        waitForPlain("132 500,5 FCFA");
        JSONArray operations = serverState().getJSONArray("operations");
        // Index 0 is the first recharge, without proof; index 1 is the second, carrying the PDF.
        assertTrue(operations.getJSONObject(1).getString("proof").endsWith(".pdf"));
        assertEquals("", operations.getJSONObject(0).getString("proof"));

        app().onBackPressed();
        tap("↑ Retirer");
        // The receiving phone is prefilled from the account before anything is typed.
        assertEquals("+227 90000002", field("Téléphone de réception").getText().toString());
        type("Montant (FCFA)", "10000");
        tap("Demander le retrait");
        waitForPlain("Votre demande de retrait de 10 000 FCFA a été enregistrée.");
        waitForPlain("122 500,5 FCFA");
        // The server stores solde in hundredths: 132 500,5 − 10 000 = 122 500,5 FCFA, which is
        // 12250050.
        assertEquals(12250050, account(2).getInt("solde"));
    }

    /**
     * A recharge needs a valid amount, a payment mode and a reference before it is sent; a
     * withdrawal beyond the balance is refused by the server in the form.
     */
    @Test
    public void walletFormsRefuseIncompleteRequestsAndAnOverdraft() throws Exception {
        start();
        signIn("moussa@exemple.ne");
        app().navigate("recharge");
        type("Montant (FCFA)", "0");
        tap("Envoyer la recharge");
        // A zero amount fails the local check, so no request is sent.
        assertEquals("Indiquez un montant valide, par exemple 5000.", error("Montant (FCFA)"));
        type("Montant (FCFA)", "5000");
        tap("Envoyer la recharge");
        waitForText("Choisissez un moyen de paiement.");
        waitForText("Virement bancaire");
        startingWith("Virement bancaire").performClick();
        tap("Envoyer la recharge");
        assertEquals("Indiquez la référence de votre paiement.", error("Référence du paiement"));
        // None of the refused recharges reached the server, whose operations list is still empty.
        assertEquals(0, serverState().getJSONArray("operations").length());

        app().navigate("retrait");
        type("Montant (FCFA)", "6000");
        tap("Demander le retrait");
        waitForText("Votre solde est insuffisant pour ce retrait.");
        // Account 3 keeps 500000 hundredths, that is 5 000 FCFA, which is below the 6 000 asked.
        assertEquals(500000, account(3).getInt("solde"));
    }
}
