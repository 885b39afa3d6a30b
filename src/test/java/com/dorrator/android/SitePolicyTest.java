/*
 * Tests SitePolicy against whatever BASE the build sets, reading its port so that foreign-origin
 * cases differ from it by one part. validatedBase is called directly on literal candidates, with
 * debug on and off. The other rules are checked the same way: accepted inputs must give an exact
 * output, and refused ones must give null, false or IllegalArgumentException. Each refused input
 * is passed as the assertion message, so a failure names it.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Origin and link rules against the local debug base (http://127.0.0.1:port/). */
public class SitePolicyTest {
    private static final String BASE = SitePolicy.BASE.toString();
    /**
     * PORT + 1 below gives a case with the same host and a different port.
     */
    private static final int PORT = SitePolicy.BASE.getPort();

    @Test
    public void baseIsProductionOrAPrivateHostInDebug() {
        for (String base : new String[]{"https://shop-portal.example/", "https://shop-portal.example:443/", "http://localhost:8080/site/",
                "http://10.0.2.2/", "https://172.31.9.9/", "http://172.16.0.1/", "http://192.168.1.20/"}) {
            // With debug on, the production https base, localhost and hosts in 10/8, 172.16/12 and
            // 192.168/16 are returned unchanged, including an explicit :443 and a /site/ path.
            assertEquals(base, SitePolicy.validatedBase(base, true).toString());
        }
        for (String base : new String[]{"http://shop-portal.example/", "https://shop-portal.example:8443/", "https://u@shop-portal.example/",
                "https://shop-portal.example/?a=1", "https://shop-portal.example/#a", "https://shop-portal.example/site",
                "https://shop-portal.example/a/../", "https://shop-portal.example/%61/", "ftp://127.0.0.1/", "http://127.0.0.2/",
                "http://8.8.8.8/", "http://172.32.0.1/", "http://172.15.0.1/", "http://192.169.0.1/", "http://10.0.0.256/",
                "http://0010.0.0.1/", "http://10.0.0.1.2/", "http://10..0.1/"}) {
            assertThrows(base, IllegalArgumentException.class, () -> SitePolicy.validatedBase(base, true));
        }
        // A private host is refused when debug is false.
        assertThrows(IllegalArgumentException.class, () -> SitePolicy.validatedBase("http://10.0.2.2/", false));
    }

    @Test
    public void sameOriginNeedsSchemeHostPortAndAPlainPath() {
        assertTrue(SitePolicy.sameOrigin(BASE + "panier.php?x=1"));
        // Each foreign case differs from BASE in one part: scheme, a host name for the same
        // address, port, user info, an encoded path letter, or a backslash.
        for (String foreign : new String[]{null, "https://127.0.0.1:" + PORT + "/", "http://localhost:" + PORT + "/",
                "http://127.0.0.1:" + (PORT + 1) + "/", "http://u@127.0.0.1:" + PORT + "/", BASE + "%70anier.php", BASE + "a\\b"}) {
            assertFalse(foreign, SitePolicy.sameOrigin(foreign));
        }
        assertEquals(BASE + "api/android_session.php?action=home", SitePolicy.url("api/android_session.php?action=home"));
        // A scheme-relative path would resolve to another host, so url throws instead of joining
        // it to BASE.
        assertThrows(IllegalArgumentException.class, () -> SitePolicy.url("//evil.example/api/android_session.php"));
    }

    @Test
    public void relativeUrlKeepsOnlyTheSitePages() {
        assertEquals("boutique.php?q=sac&page=2#top", SitePolicy.relativeUrl(BASE + "boutique.php?q=sac&page=2#top"));
        assertEquals("", SitePolicy.relativeUrl(BASE));
        assertEquals("boutique-partenaire?boutique=x", SitePolicy.relativeUrl(BASE + "boutique-partenaire?boutique=x"));
        // Refused: API and image paths, a suffix after .php, a capitalised page name (pages match
        // case-sensitively), and another host.
        for (String refused : new String[]{BASE + "api/android_session.php", BASE + "images/a.png", BASE + "boutique.php/x",
                BASE + "Panier.php", "https://evil.example/panier.php"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> SitePolicy.relativeUrl(refused));
        }
        // On this debug base appLink gives null even for a page it accepts on production.
        assertNull("app links only exist on the production origin", SitePolicy.appLink(BASE + "boutique.php"));
    }

    @Test
    public void referralLinkIsRebuiltOnlyForTheAccountItself() {
        String canonical = BASE + "inscription?parrain=42";
        assertEquals(canonical, SitePolicy.referralLink(BASE + "inscription.php?parrain=42", 42));
        // Percent-encoded digits are decoded before the id is compared, and both the .php and the
        // clean path give the same canonical link.
        assertEquals(canonical, SitePolicy.referralLink(BASE + "inscription?parrain=%34%32", 42));
        // Refused: null, a leading zero, another account's id, an extra parameter or a fragment, a
        // missing parrain or one on another page, and a link padded past 2048 zeros.
        for (String refused : new String[]{null, BASE + "inscription?parrain=042", BASE + "inscription?parrain=43",
                BASE + "inscription?parrain=42&x=1", BASE + "inscription?parrain=42#a", BASE + "inscription",
                BASE + "index.php?parrain=42", canonical + "0".repeat(2048)}) {
            assertNull(refused, SitePolicy.referralLink(refused, 42));
        }
        // Id 0 gives null even though it matches the account.
        assertNull(SitePolicy.referralLink(BASE + "inscription?parrain=0", 0));
    }

    @Test
    public void externalNavigationAllowsHttpsAndContactSchemesOnly() {
        for (String allowed : new String[]{"https://wa.me/22700000000?text=Aide", "mailto:aide@shop.example", "tel:+33123456789", "sms:+336"}) {
            assertTrue(allowed, SitePolicy.externalNavigation(allowed));
        }
        for (String refused : new String[]{null, "http://maps.example/", "https://maps.example:8443/", "https://u:p@maps.example/",
                "javascript:alert(1)", "intent://x#Intent;end", "mailto:", "https://maps.example/\r\nx", "https:///path"}) {
            // Refused: plain http, a non-default port, credentials, the javascript and intent
            // schemes, an empty mailto, a line break, and an https URL without a host.
            assertFalse(refused, SitePolicy.externalNavigation(refused));
        }
    }

    @Test
    public void imagePathsAndShopSlugsAreBounded() {
        // The extension match ignores case. "images/" (7) plus 243 letters plus ".jpeg" (5) makes
        // 255 characters, the longest accepted; 244 letters makes 256 and is refused.
        assertTrue(SitePolicy.imagePath("images/a/b_1-c.PNG") && SitePolicy.imagePath("images/" + "a".repeat(243) + ".jpeg"));
        for (String refused : new String[]{null, "images/../secret.png", "images//a.png", "images/a.gif", "/images/a.png",
                "images/a.png?x=1", "images/" + "a".repeat(244) + ".jpeg"}) {
            assertFalse(refused, SitePolicy.imagePath(refused));
        }
        // Each emoji is one code point but two UTF-16 chars, so 64 (128 chars) pass and 65 fail; a
        // blank and the NEL control character are refused.
        assertTrue(SitePolicy.shopSlug("\uD83D\uDE00".repeat(64)));
        assertFalse(SitePolicy.shopSlug("\uD83D\uDE00".repeat(65)) || SitePolicy.shopSlug(" ") || SitePolicy.shopSlug("a\u0085b"));
    }
}
