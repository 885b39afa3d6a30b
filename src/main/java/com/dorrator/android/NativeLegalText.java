/*
 * Loads a bundled legal text by version from the assets. It accepts the text only when its bytes
 * match the SHA-256 pinned for that version and the JSON has exactly the expected shape; any
 * mismatch or error yields null.
 */
package com.dorrator.android;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeLegalText {
  static final String CURRENT = "2026-10-16.2";
  private static final int MAX_BYTES = 128 * 1024;

  static JSONObject load(Context context, String version) {
    String expected;
    // Only the two listed versions have pinned hashes; any other version returns null without
    // reading assets.
    if ("2026-10-16".equals(version)) {
      expected = "fdbe34f6c9237d1186499401b1a51e3eee8f6fbc9a11873a6c9652f31e45294d";
    } else if (CURRENT.equals(version)) {
      expected = "e19f15e3f68ec7a4feee778b3b770c83e3e03df04894c1ed370b584fc7a67eb1";
    } else {
      return null;
    }
    try (InputStream input = context.getAssets().open("legal/" + version + ".json")) {
      byte[] data = NativeHttp.readBounded(input, MAX_BYTES);
      StringBuilder hash = new StringBuilder(64);
      // The digest is hex-encoded in lowercase to compare with the pinned string.
      for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) {
        hash.append(String.format(Locale.ROOT, "%02x", item));
      }
      if (!expected.equals(hash.toString())) return null;
      JSONTokener tokens = new JSONTokener(new String(data, StandardCharsets.UTF_8));
      Object value = tokens.nextValue();
      // Rejects anything but a single object, including trailing content after it.
      if (!(value instanceof JSONObject) || tokens.nextClean() != 0) return null;
      JSONObject document = (JSONObject) value;
      // Requires exactly four keys: version matching the request, current_version equal to CURRENT
      // even in older files, and non-blank string title and text.
      if (document.length() != 4
          || !version.equals(document.opt("version"))
          || !CURRENT.equals(document.opt("current_version"))
          || !(document.opt("title") instanceof String)
          || !(document.opt("text") instanceof String)
          || document.getString("title").trim().isEmpty()
          || document.getString("text").trim().isEmpty()) {
        return null;
      }
      return document;
    } catch (Exception ignored) {
      return null;
    }
  }
}
