/*
 * Checks links of the production site against MainActivity, both through the manifest's intent
 * filters and through MainActivity.intentUrl, for a cold start and for intents arriving in a
 * running app. A handled link opens its screen with the query applied, while an unhandled one
 * changes neither the screen nor the activity's stored intent.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Links of the site open the matching screen, at a cold start and in a running app. App
 * links exist only on the production origin, so this runs without the replacement server.
 */
@Category(ProductionOrigin.class)
public class ProductionOriginAppLinksTest extends AppHarness {
    private static Intent link(String url) {
        // ACTION_VIEW with CATEGORY_BROWSABLE, the form a link opened from a browser takes.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void coldStartAndNewIntentOpenTheLinkedScreen() {
        // The cold start carries the link, so the shop opens with q=montre already in the search
        // field.
        controller = Robolectric.buildActivity(MainActivity.class, link("https://shop-portal.example/boutique.php?q=montre")).setup();
        idle();
        assertEquals("montre", field("Rechercher un produit").getText().toString());

        // A new intent in the running app opens the sign-up screen with referrer 42 from the
        // query.
        controller.newIntent(link("https://shop-portal.example/inscription?parrain=42"));
        waitForText("Parrain : membre #42");

        // A link the app does not handle leaves the screen and the last accepted intent alone.
        controller.newIntent(link("https://shop-portal.example/dashboard.php"));
        idle();
        assertTrue(shows("Parrain : membre #42"));
        // The activity still holds the sign-up link, so the refused dashboard link never replaced
        // it.
        assertEquals("/inscription", app().getIntent().getData().getPath());
    }

    @Test
    public void manifestRoutesExactlyTheSitePagesToTheApp() {
        for (String url : new String[] {"https://shop-portal.example/", "https://shop-portal.example/panier.php#mon-panier",
                "https://shop-portal.example/boutique-partenaire?boutique=ma-boutique"}) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link(url), 0);
            // Exactly one activity, MainActivity, must resolve each site page, and intentUrl must
            // accept it too.
            assertEquals(url, 1, found.size());
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
            assertTrue(MainActivity.intentUrl(link(url)) != null);
        }
        // Plain http, an unhandled path and another host must resolve to no activity, and
        // intentUrl returns null for each, so both checks agree.
        for (String url : new String[] {"http://shop-portal.example/boutique.php", "https://shop-portal.example/dashboard.php",
                "https://other.example/boutique.php"}) {
            assertTrue(url, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link(url), 0).isEmpty());
            assertNull(url, MainActivity.intentUrl(link(url)));
        }
    }
}
