package com.dorrator.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Connections and bounded reads shared by the API client, the image store and local files. */
final class NativeHttp {
    /**
     * Reads the stream to its end. Exactly maxBytes is accepted; one byte more throws. The caller
     * closes the stream.
     */
    static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (read > maxBytes - out.size()) throw new IOException("Contenu trop volumineux.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Redirects are not followed, so the caller sees a 3xx status itself. A null or empty cookie
     * sends no Cookie header. Nothing is sent until the caller connects.
     */
    static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }
}
