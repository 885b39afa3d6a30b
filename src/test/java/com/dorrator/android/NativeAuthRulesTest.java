/*
 * Tests NativeAuthRules. submit must send a form and strip its secret fields even when sending
 * throws. The code-wait helpers must clamp a resend deadline, never shorten it, and show it in
 * whole seconds.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NativeAuthRulesTest {
    @Test
    public void submitStripsSecretsAndClearsInputsEvenWhenSendingFails() {
        // A mutable copy is needed because submit removes keys from the form.
        Map<String, String> form = new HashMap<>(Map.of("action", "login", "mot_de_passe", "s3cret", "code", "123456"));
        StringBuilder events = new StringBuilder();
        // The sender sees the password first and the clear callback runs afterwards. Both
        // "mot_de_passe" and "code" leave the form.
        NativeAuthRules.submit(form, () -> events.append("cleared"), sent -> events.append(sent.get("mot_de_passe")), "mot_de_passe", "code");
        assertEquals("s3cretcleared", events.toString());
        assertEquals(Map.of("action", "login"), form);
        form.put("mot_de_passe", "again");
        // The sender throws, yet the inputs are still cleared, the secret is still removed, and
        // the exception propagates.
        assertThrows(IllegalStateException.class, () -> NativeAuthRules.submit(form, () -> events.append(" again"),
                sent -> { throw new IllegalStateException(); }, "mot_de_passe"));
        assertEquals("s3cretcleared again", events.toString());
        assertEquals(Map.of("action", "login"), form);
    }

    @Test
    public void codeWaitIsClampedNeverShortenedAndShownInWholeSeconds() {
        // 36 é take 72 UTF-8 bytes.
        assertEquals(72, NativeAuthRules.passwordBytes("é".repeat(36)));
        // A wait of 5,000 s clamps to 900: 1,000 + 900,000 = 901,000 ms. A negative wait clamps to
        // 0. A later deadline of 50,000 beats 11,000. An overflowing sum saturates at
        // Long.MAX_VALUE.
        assertEquals(901_000L, NativeAuthRules.extendDeadline(0L, 5000, 1000L));
        assertEquals(1000L, NativeAuthRules.extendDeadline(0L, -60, 1000L));
        assertEquals(50_000L, NativeAuthRules.extendDeadline(50_000L, 10, 1000L));
        assertEquals(Long.MAX_VALUE, NativeAuthRules.extendDeadline(0L, 60, Long.MAX_VALUE - 10));
        // Remaining time rounds up: 1 ms left shows as 1 s. It never exceeds 900, even with a
        // negative clock.
        assertEquals(0, NativeAuthRules.remainingSeconds(500L, 1000L));
        assertEquals(1, NativeAuthRules.remainingSeconds(1001L, 1000L));
        assertEquals(900, NativeAuthRules.remainingSeconds(901_000L, 1000L));
        assertEquals(900, NativeAuthRules.remainingSeconds(Long.MAX_VALUE, 0L));
        assertEquals(900, NativeAuthRules.remainingSeconds(Long.MAX_VALUE, -10L));
    }
}
