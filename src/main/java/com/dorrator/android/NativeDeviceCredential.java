/*
 * Immutable saved device sign-in: an account, an expiry in seconds, the current token and an
 * optional replacement token awaiting confirmation. stage records a rotation only while the
 * caller's snapshot still matches, and committed makes the used token current and drops the
 * pending one. encode and decode give a versioned binary form, and decoding reruns the
 * constructor's validation.
 */
package com.dorrator.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class NativeDeviceCredential {
	final int account;
	final long expiresAt;
	final String current;
	final String pending;

	NativeDeviceCredential(int account,
		long expiresAt,
		String current,
		String pending) {
		// Each token must be 64 lowercase hex characters; pending may be null.
		if (account <= 0 || expiresAt <= 0 || !token(current)
			|| (pending != null && !token(pending))) {
			throw new IllegalArgumentException("Invalid saved sign-in");
		}
		this.account = account;
		this.expiresAt = expiresAt;
		this.current = current;
		this.pending = pending;
	}

	static boolean token(String value) {
		return value != null && value.matches("[a-f0-9]{64}");
	}

	/**
	 * The pending token takes precedence when present.
	 */
	String preferred() {
		return pending == null ? current : pending;
	}

	boolean expired(long nowSeconds) {
		return expiresAt <= nowSeconds;
	}

	/**
	 * Throws if the account or expiry differ from the caller's snapshot, or if used is neither the
	 * current nor the preferred token; the result keeps used as current and replacement as
	 * pending, and the constructor checks the replacement's format.
	 */
	NativeDeviceCredential stage(String used,
		String replacement,
		long currentExpiry,
		int currentAccount) {
		if (account != currentAccount
			|| (!current.equals(used) && !preferred().equals(used))
			|| currentExpiry != expiresAt) {
			throw new IllegalArgumentException("Saved sign-in changed");
		}
		return new NativeDeviceCredential(currentAccount,
			currentExpiry,
			used,
			replacement);
	}

	/**
	 * Only the preferred token can be committed; it becomes current with no pending token.
	 */
	NativeDeviceCredential committed(String used) {
		if (!preferred().equals(used)) {
			throw new IllegalArgumentException("Saved sign-in changed");
		}
		return new NativeDeviceCredential(account,
			expiresAt,
			used,
			null);
	}

	byte[] encode() throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(raw);
		// Layout: int version 1, int account, long expiry, then two modified-UTF-8 strings, with
		// an empty string meaning no pending token.
		data.writeInt(1);
		data.writeInt(account);
		data.writeLong(expiresAt);
		data.writeUTF(current);
		data.writeUTF(pending == null ? "" : pending);
		data.flush();
		return raw.toByteArray();
	}

	static NativeDeviceCredential decode(byte[] encoded) throws IOException {
		// Input over 512 bytes is refused before parsing; truncated input ends in EOFException
		// from the readers, which is an IOException.
		if (encoded == null || encoded.length > 512) {
			throw new IOException("Invalid saved sign-in");
		}
		DataInputStream data = new DataInputStream(
			new ByteArrayInputStream(encoded));
		if (data.readInt() != 1) {
			throw new IOException("Unsupported saved sign-in");
		}
		int account = data.readInt();
		long expiresAt = data.readLong();
		String current = data.readUTF();
		String pending = data.readUTF();
		// Trailing bytes are rejected, and constructor validation errors are rethrown as
		// IOException, so callers handle one failure type.
		if (data.available() != 0) {
			throw new IOException("Invalid saved sign-in");
		}
		try {
			return new NativeDeviceCredential(account,
				expiresAt,
				current,
				pending.isEmpty() ? null : pending);
		} catch (IllegalArgumentException error) {
			throw new IOException("Invalid saved sign-in");
		}
	}
}
