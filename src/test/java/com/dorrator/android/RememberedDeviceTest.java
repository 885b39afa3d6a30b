package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Test;

/** Job 24: the remembered device. */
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
}
