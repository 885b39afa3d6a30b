package com.dorrator.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The member's overview and the referral network. */
public class OverviewAndNetworkTest extends MemberHarness {
    /** "Mon activité" shows the profile, the balance, the gains and the network counts. */
    @Test
    public void overviewShowsProfileBalanceGainsAndNetwork() {
        start();
        signIn("membre@exemple.ne");
        tap("Compte");
        tap("Voir mon activité");
        waitForText("Awa Diallo");
        String shown = plainText();
        assertTrue(shown.contains("Mon activité Nexora"));
        assertTrue(shown.contains("Membre #2"));
        assertTrue(shown.contains("Grade · Bronze"));
        assertTrue(shown.contains("125 000 FCFA\nSolde disponible"));
        assertTrue(shown.contains("2 200 FCFA\nMes gains"));
        assertTrue(shown.contains("2\nParrainages directs\n2\nMembres dans l’équipe"));
    }

    /** The home summary leaves the member lists out, so "Mon réseau" reads them and shows them. */
    @Test
    public void referralNetworkLoadsTheListsLeftOutOfTheSummary() {
        start();
        signIn("membre@exemple.ne");
        waitForText("inscription?parrain=2");
        tap("Mon réseau");
        waitForText("Moussa Abdou");
        String shown = screenText();
        assertTrue(shown.contains("Mes filleuls directs"));
        assertTrue(shown.contains("Issa Garba\nInscription : 01/12/2025"));
        assertTrue(shown.contains("Membres indirects\nAucun membre pour le moment."));
    }

    /** A failed read of the lists offers a retry that reads them again. */
    @Test
    public void referralNetworkListsThatFailedToLoadAreReadAgainOnRetry() throws Exception {
        start();
        signIn("membre@exemple.ne");
        waitForText("inscription?parrain=2");
        stopServer();
        tap("Mon réseau");
        waitForText("La liste de votre réseau n’a pas pu être chargée.");
        startServer();
        tap("Réessayer");
        waitForText("Moussa Abdou");
    }
}
