package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Navigation memory, back, pull-to-refresh and reads retried when the network returns. */
public class NavigationMemoryTest extends MemberHarness {
    /** A tab comes back as it was left, and back closes the newest dialog before leaving the screen. */
    @Test
    public void tabsKeepTheirPagesAndBackClosesTheDialogFirst() {
        start();
        signIn("membre@exemple.ne");
        tap("Boutique");
        type("Rechercher un produit", "Sac");
        tap("Lancer la recherche");
        waitFor("the search result", () -> shows("Sac en cuir tressé") && !shows("Parfum Oasis 100 ml"));
        View shop = page();
        tap("Compte");
        waitForText("Mon compte");
        tap("Boutique");
        assertSame(shop, page());
        assertEquals("Sac", field("Rechercher un produit").getText().toString());

        tap("Paramètres");
        tap("Se déconnecter");
        waitForText("Se déconnecter ?");
        app().onBackPressed();
        idle();
        assertFalse(shows("Se déconnecter ?"));
        assertTrue(shows("Quitter votre compte sur cet appareil ?"));
        app().onBackPressed();
        waitForText("Mon portefeuille");
        assertTrue(app().canReadMember());
    }

    /**
     * Pulling the page down reads it again; a read that failed is read again once the
     * network is back.
     */
    @Test
    public void pullToRefreshAndTheNetworkReturningReadThePageAgain() throws Exception {
        start();
        signIn("membre@exemple.ne");
        app().navigate("wallet");
        waitForPlain("125 000 FCFA");
        changeServer(state -> state.getJSONObject("accounts").getJSONObject("2").put("solde", 20000000));
        pull();
        waitForPlain("200 000 FCFA");

        stopServer();
        pull();
        waitForText("Solde indisponible");
        startServer();
        changeServer(state -> state.getJSONObject("accounts").getJSONObject("2").put("solde", 21000000));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated);
        }
        waitForPlain("210 000 FCFA");
    }

    /** The page in the body of the shell, below the header and the progress bar. */
    private View page() {
        ViewGroup shell = (ViewGroup) ((ViewGroup) app().findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) shell.getChildAt(2)).getChildAt(0);
    }

    /** A finger drawn down the top of the page, far enough to ask for a refresh. */
    private void pull() {
        View page = page();
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 4, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 4, 4 + page.getResources().getDisplayMetrics().density * 200, 0));
        idle();
    }
}
