/*
 * Helpers for a sign-in form: a submit step that scrubs secrets whatever happens, a password
 * length measured in UTF-8 bytes, and a wait deadline capped at 900 seconds.
 */
package com.dorrator.android;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class NativeAuthRules {
	interface Sender {
		void send(Map<String, String> form);
	}

	private NativeAuthRules() { }

	/**
	 * The finally block runs even when send throws, so the listed secret keys are removed from the
	 * map and the inputs are cleared on success or failure, while the exception still propagates.
	 */
	static void submit(Map<String, String> form,
		Runnable clearInputs,
		Sender sender,
		String... secretKeys) {
		try {
			sender.send(form);
		} finally {
			for (String key : secretKeys) form.remove(key);
			clearInputs.run();
		}
	}

	static int passwordBytes(String value) {
		return value == null
			? 0
			: value.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Clamps the wait to 0..900 seconds, stops nowMs + wait from overflowing, and never moves the
	 * deadline earlier; e.g. current 5000, wait 3, now 4000 gives 7000.
	 */
	static long extendDeadline(long current, int waitSeconds, long nowMs) {
		long wait = Math.max(0L, Math.min(
			waitSeconds,
			900))
			* 1_000L;
		long target = nowMs <= Long.MAX_VALUE - wait
			? nowMs + wait
			: Long.MAX_VALUE;
		return Math.max(current, target);
	}

	static int remainingSeconds(long deadline, long nowMs) {
		if (deadline <= nowMs) return 0;
		long remaining = deadline - nowMs;
		if (remaining < 0
			|| remaining > 900 * 1_000L) {
			return 900;
		}
		// Rounds up, so 1500 ms left reports 2 seconds; a gap over 900 s, or a difference that
		// wrapped negative, reports 900.
		return (int) ((remaining + 999L) / 1_000L);
	}
}
