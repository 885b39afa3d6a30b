/*
 * Keeps one NativeDeviceCredential on disk and mirrors it in memory. It is encrypted through
 * NativeDeviceCipher with an AES-GCM key from the Android Keystore and a binding string built from
 * the package name and SitePolicy.BASE. Every non-private method is synchronized on the store.
 * epoch counts clears: save takes an epoch the caller read earlier and writes nothing if a clear
 * happened since.
 */
package com.dorrator.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class NativeDeviceCredentialStore {
	private static final String ALIAS =
		"uplink_device_session_v1";

	private final AtomicFile file;
	private final String binding;

	private NativeDeviceCredential credential;
	private long epoch;

	NativeDeviceCredentialStore(Context context) {
		file = new AtomicFile(new File(context.getNoBackupFilesDir(),
			"uplink-device-session.bin"));
		binding = context.getPackageName() + "|" + SitePolicy.BASE;
	}

	synchronized long epoch() {
		return epoch;
	}

	synchronized NativeDeviceCredential current() {
		return credential;
	}

	synchronized void load() throws Exception {
		// AtomicFile can recover from a backup file with the .bak suffix, so both paths are
		// checked before treating the store as empty.
		if (!file.getBaseFile().isFile()
			&& !new File(file.getBaseFile().getPath() + ".bak").isFile()) {
			return;
		}
		try (FileInputStream input = file.openRead()) {
			// The envelope is read with a 1024-byte bound; key(false) never creates a key, so a
			// missing key surfaces as UnrecoverableKeyException.
			byte[] envelope = NativeHttp.readBounded(input, 1024);
			credential = NativeDeviceCredential.decode(NativeDeviceCipher.decrypt(
				envelope, key(false), binding));
			if (credential.expired(System.currentTimeMillis() / 1000L)) {
				clear();
			}
		} catch (BadPaddingException
				| UnrecoverableKeyException
				| IOException error) {
			// Unreadable, tampered or keyless data is discarded through clear, which also bumps
			// epoch; other exceptions propagate.
			clear();
		}
	}

	synchronized boolean save(NativeDeviceCredential value, long expectedEpoch)
		throws Exception {
		// A stale epoch means clear ran after the caller's read, so nothing is written.
		if (expectedEpoch != epoch) return false;
		byte[] encoded = NativeDeviceCipher.encrypt(value.encode(),
			key(true),
			binding);
		FileOutputStream output = file.startWrite();
		boolean finished = false;
		try {
			output.write(encoded);
			file.finishWrite(output);
			finished = true;
			credential = value;
			return true;
		} finally {
			// failWrite rolls the file back if writing or finishing throws, and the in-memory
			// credential stays unchanged.
			if (!finished) file.failWrite(output);
		}
	}

	synchronized void clear() {
		// Incrementing epoch makes every save that started before this clear return false.
		epoch++;
		credential = null;
		file.delete();
	}

	private SecretKey key(boolean create) throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		Key existing = store.getKey(ALIAS, null);
		// Reuses the key under ALIAS if present; otherwise it creates a 256-bit GCM key with
		// randomized encryption, but only when create is true.
		if (existing instanceof SecretKey) return (SecretKey) existing;
		if (!create) {
			throw new UnrecoverableKeyException("Saved sign-in key unavailable");
		}
		KeyGenerator generator = KeyGenerator.getInstance(
			KeyProperties.KEY_ALGORITHM_AES,
			"AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(
			ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.setRandomizedEncryptionRequired(true)
			.build());
		return generator.generateKey();
	}
}
