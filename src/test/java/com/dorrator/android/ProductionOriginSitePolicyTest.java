/*
 * Checks SitePolicy with its base left at the production origin. appLink must return each page the
 * app opens unchanged, and null for sign-in, dashboard, logout, API and path-suffixed pages, for
 * plain http, another port or host, and for null. The test also checks that referralLink turns the
 * .php form into the canonical inscription link, and that a site page does not count as external
 * navigation.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.experimental.categories.Category;

/** Runs without site.url, so the base is the production origin. */
@Category(ProductionOrigin.class)
public class ProductionOriginSitePolicyTest {
    private static final String SITE = "https://shop-portal.example/";

    @Test
    public void appLinkAcceptsExactlyTheSitePagesTheAppOpens() {
        assertEquals(SITE, SitePolicy.BASE.toString());
        // The explicit :443 form is accepted and returned exactly as written, since 443 is the
        // default https port.
        for (String page : new String[]{SITE, SITE + "index.php", SITE + "boutique.php?q=sac", SITE + "panier.php", SITE + "academie.php",
                SITE + "inscription?parrain=7", SITE + "inscription.php?parrain=7", SITE + "boutique-partenaire?boutique=b",
                SITE + "partenaire_boutique.php?boutique=b#produits", "https://shop-portal.example:443/panier.php"}) {
            assertEquals(page, SitePolicy.appLink(page));
        }
        for (String refused : new String[]{SITE + "connexion_compte.php", SITE + "dashboard.php", SITE + "deconnexion.php",
                SITE + "api/android_session.php", SITE + "boutique.php/x", "http://shop-portal.example/boutique.php",
                "https://shop-portal.example:8443/boutique.php", "https://www.shop-portal.example/boutique.php", null}) {
            assertNull(refused, SitePolicy.appLink(refused));
        }
        assertEquals(SITE + "inscription?parrain=42", SitePolicy.referralLink(SITE + "inscription.php?parrain=42", 42));
        assertFalse("a site page is not external", SitePolicy.externalNavigation(SITE + "boutique.php"));
    }
}
