package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.json.JSONArray;
import org.junit.Test;

/** The remembered device. */
public class RememberedDeviceTest extends MemberHarness {
    /**
     * A sign-in remembers the device; a later start without the session cookie resumes the
     * account with that token and commits the token the server rotated.
     */
    @Test
    public void aLaterStartResumesTheAccountAndCommitsTheRotatedToken() throws Exception {
        start();
        signIn("membre@exemple.ne");
        waitFor("the remembered device", () -> deviceFile().isFile());
        String remembered = devices().getJSONArray(0).getString(0);
        controller.pause().stop().destroy();
        CookieManager.getInstance().removeAllCookies(null);
        assertNull(CookieManager.getInstance().getCookie(SitePolicy.BASE.toString()));

        start();
        waitFor("the resumed account", () -> app().canReadMember());
        assertEquals(2, app().session().optInt("account_id"));
        waitForServer("the committed token", () -> devices().getJSONArray(0).length() == 1
                && !devices().getJSONArray(0).getString(0).equals(remembered));
        assertEquals(1, devices().length());
        waitForPlain("Awa Diallo");
    }

    /**
     * A token the server no longer knows is refused with a 401: the app clears its credential,
     * and the next sign-in remembers the device again.
     */
    @Test
    public void aRefusedTokenIsClearedAndTheNextSignInRemembersTheDeviceAgain() throws Exception {
        start();
        signIn("membre@exemple.ne");
        waitFor("the remembered device", () -> deviceFile().isFile());
        controller.pause().stop().destroy();
        CookieManager.getInstance().removeAllCookies(null);
        changeServer(state -> state.put("devices", new JSONArray()));

        start();
        waitFor("the cleared credential", () -> !deviceFile().exists());
        assertFalse(app().canReadMember());
        signIn("membre@exemple.ne");
        waitForServer("a new remembered device", () -> devices().length() == 1);
        waitFor("the new credential", () -> deviceFile().isFile());
    }
}
