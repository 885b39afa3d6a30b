/*
 * Tests NativeDeviceCredential: staging and committing token rotation, and the binary record that
 * encode writes and decode checks byte by byte.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class NativeDeviceCredentialTest {
    /**
     * Three distinct 64-character lowercase hex tokens.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64), C = "0123456789abcdef".repeat(4);

    @Test
    public void rotationStagesThenCommitsOnlyTheMatchingToken() {
        NativeDeviceCredential saved = new NativeDeviceCredential(7, 100, A, null);
        // The arguments to stage are the token used, the new token, the expiry and the account.
        // preferred returns the pending token whenever one exists.
        NativeDeviceCredential staged = saved.stage(A, B, 100, 7);
        assertEquals(A + " " + B + " " + B, staged.current + " " + staged.pending + " " + staged.preferred());
        // Staging again with the pending token moves it to current and puts the new token in
        // pending.
        NativeDeviceCredential retried = staged.stage(B, C, 100, 7);
        assertEquals("the pending token used becomes current", B + " " + C, retried.current + " " + retried.pending);
        // stage is refused for a token that is neither current nor pending, for an expiry or
        // account that differs, or for a malformed new token.
        assertThrows(IllegalArgumentException.class, () -> staged.stage(C, B, 100, 7));
        assertThrows(IllegalArgumentException.class, () -> saved.stage(A, B, 101, 7));
        assertThrows(IllegalArgumentException.class, () -> saved.stage(A, B, 100, 8));
        assertThrows(IllegalArgumentException.class, () -> saved.stage(A, "B", 100, 7));
        NativeDeviceCredential committed = staged.committed(B);
        assertEquals(B, committed.current);
        assertNull(committed.pending);
        assertThrows("only the preferred token commits", IllegalArgumentException.class, () -> staged.committed(A));
    }

    @Test
    public void encodingRoundTripsAndDecodeRefusesAnyOtherRecord() throws IOException {
        NativeDeviceCredential staged = new NativeDeviceCredential(7, 1_900_000_000L, A, B);
        NativeDeviceCredential back = NativeDeviceCredential.decode(staged.encode());
        assertEquals("7 1900000000 " + A + " " + B, back.account + " " + back.expiresAt + " " + back.current + " " + back.pending);
        // Expiry is reached at the exact second: 1,900,000,000 counts as expired and 1,899,999,999
        // does not.
        assertFalse(back.expired(1_899_999_999L));
        assertTrue(back.expired(1_900_000_000L));
        assertFalse(NativeDeviceCredential.token(A + "a") || NativeDeviceCredential.token(null));
        byte[] plain = new NativeDeviceCredential(7, 5, A, null).encode();
        // A record without a pending token is 84 bytes, so adding one brings it to 148.
        assertEquals(148 - 64, plain.length);
        assertNull(NativeDeviceCredential.decode(plain).pending);
        // Each copy has one byte changed. decode must refuse all of them, and also null, 513
        // bytes, one byte too few and one byte too many.
        byte[] otherVersion = plain.clone();
        otherVersion[3] = 2;
        byte[] noAccount = plain.clone();
        noAccount[7] = 0;
        byte[] uppercase = plain.clone();
        uppercase[18] = 'A';
        for (byte[] invalid : new byte[][]{null, new byte[513], Arrays.copyOf(plain, plain.length - 1),
                Arrays.copyOf(plain, plain.length + 1), otherVersion, noAccount, uppercase}) {
            assertThrows(IOException.class, () -> NativeDeviceCredential.decode(invalid));
        }
    }
}
