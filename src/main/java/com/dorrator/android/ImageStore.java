/*
 * Loads bitmaps for site image paths, first from a disk cache under the app cache directory and
 * otherwise, when the caller allows it, over HTTP, then decodes them to a requested edge. Each
 * load carries a generation token, and cancelDownloads bumps the generation and disconnects open
 * connections, so a load with an older token returns null at its next check. Disk reads, writes,
 * trims and purges run under one static lock. Downloads must pass status, media type, size and an
 * optional SHA-256 check before they are decoded and written to the cache, which is trimmed
 * oldest-modified first.
 */
package com.dorrator.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ImageStore {
    /**
     * Limit for a downloaded body, 2 MiB; both the declared Content-Length and the bytes actually
     * read are held to it.
     */
    static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
    /**
     * Cache size target, 32 MiB; trim deletes files until their summed length fits.
     */
    static final long MAX_CACHE_BYTES = 32L * 1024L * 1024L;
    /**
     * Static, so every instance serializes its disk work on the same monitor.
     */
    private static final Object DISK_LOCK = new Object();
    private final File dir;
    /**
     * A load captures this value through token() and is abandoned wherever it no longer matches.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Only changed inside DISK_LOCK; every eighth successful write runs trim.
     */
    private int writeCount;
    private final NativeImageWork<Bitmap> reads = new NativeImageWork<>();
    /**
     * Concurrent set so that cancelDownloads can disconnect entries from another thread while
     * loads add and remove them.
     */
    private final Set<HttpURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());

    ImageStore(Context context) {
        // A failure here is ignored because writeCache creates the directory again before each
        // write.
        dir = new File(context.getCacheDir(), "native_images");
        try {
            dir.mkdirs();
        } catch (SecurityException ignored) {
        }
    }

    private File file(String path) throws Exception {
        // The name is the 64-character lowercase hex SHA-256 of the site base plus the path, so
        // paths need no escaping and a different base gives different files.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((SitePolicy.BASE + path).getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : digest)
            name.append(String.format(Locale.ROOT, "%02x", value));
        return new File(dir, name + ".img");
    }

    /**
     * Callers pass this value back into load; a later cancelDownloads makes it stale.
     */
    int token() {
        return generation.get();
    }

    Bitmap load(String path, boolean network, String cookie, int token) throws Exception {
        return load(path, network, cookie, token, "");
    }

    Bitmap load(String path, boolean network, String cookie, int token, String sourceHash) throws Exception {
        return load(path, network, cookie, token, sourceHash, 512);
    }

    Bitmap load(String path, boolean network, String cookie, int token, String sourceHash, int requestedPx)
            throws Exception {
        // A null hash is treated as empty, meaning no integrity check; a non-empty hash must be
        // exactly 64 lowercase hex characters, or the load returns null before touching disk or
        // network.
        String expected = sourceHash == null ? "" : sourceHash;
        if (!expected.isEmpty() && !expected.matches("[a-f0-9]{64}")) return null;
        if (!SitePolicy.imagePath(path)) return null;
        if (token != generation.get()) return null;
        int edge = NativeImageSizing.edge(requestedPx);
        // The key holds every input that changes the result, so loads that differ in token,
        // network flag, path, hash or edge never share a key.
        return reads.load(token + "|" + network + "|" + path + "|" + expected + "|" + edge,
                () -> loadOne(path, network, cookie, token, expected, edge));
    }

    private Bitmap loadOne(String path, boolean network, String cookie, int token, String sourceHash, int edge)
            throws Exception {
        if (token != generation.get()) return null;

        File cache = file(path);
        byte[] cachedBytes = null;
        File cached = cache;
        // Reads the canonical file, and if that misses and a hash was given, the older name built
        // from path + "#" + hash; cached then points at whichever file supplied the bytes.
        synchronized (DISK_LOCK) {
            if (token != generation.get()) return null;
            try {
                cachedBytes = readCached(cached, sourceHash);
                if (cachedBytes == null && !sourceHash.isEmpty()) {
                    File legacy = file(path + "#" + sourceHash);
                    cachedBytes = readCached(legacy, sourceHash);
                    if (cachedBytes != null) cached = legacy;
                }
            } catch (SecurityException ignored) {
            }
        }
        if (cachedBytes != null) {
            if (token != generation.get()) return null;
            // Decoding runs outside the lock so a slow decode does not hold up other disk work.
            Bitmap cachedBitmap = decode(cachedBytes, edge);
            synchronized (DISK_LOCK) {
                if (token != generation.get()) return null;
                if (cachedBitmap != null) {
                    // A hit under the older name is copied to the canonical file, and the older
                    // file is deleted only when that write succeeded.
                    if (!cached.equals(cache) && writeCache(cachedBytes, cache, token)) remove(cached);
                    try {
                        // A fresh modification time marks the file as recently used, so trim,
                        // which deletes oldest-modified files first, keeps it.
                        cache.setLastModified(System.currentTimeMillis());
                    } catch (SecurityException ignored) {
                    }
                    NativeImageTrace.record("cache_hit");
                    return token == generation.get() ? cachedBitmap : null;
                }
                // The bytes read but would not decode: the file is deleted only if it still holds
                // those same bytes, so a file another writer replaced meanwhile survives, and
                // control falls through to the network path.
                byte[] latestBytes = readCached(cached, sourceHash);
                if (latestBytes != null && Arrays.equals(latestBytes, cachedBytes)) remove(cached);
            }
        }
        if (!network) return null;

        HttpURLConnection connection = NativeHttp.open(SitePolicy.url(path), cookie);
        // Registered before any I/O so that cancelDownloads can reach it; the finally block
        // unregisters it.
        active.add(connection);
        final byte[] data;
        try {
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
            // Checked before getResponseCode sends the request, so a cancelled load makes no
            // request.
            if (token != generation.get()) throw new IOException("image_cancelled");
            int code = connection.getResponseCode();
            NativeImageTrace.record("http_" + code);
            if (code != 200) throw new IOException("http_" + code);
            // getContentLength is -1 when the length is unknown, which passes here; readBounded
            // then caps the body actually read.
            if (connection.getContentLength() > MAX_IMAGE_BYTES) {
                throw new IOException("image_too_large");
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before comparing, e.g. "Image/PNG; q=1" becomes
            // "image/png".
            if (type != null) type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (type == null || (!type.equals("image/jpeg") && !type.equals("image/png")
                    && !type.equals("image/webp"))) {
                throw new IOException("mime_refused");
            }
            long declaredLength = connection.getContentLength();
            try (InputStream input = connection.getInputStream()) {
                data = NativeHttp.readBounded(input, MAX_IMAGE_BYTES);
            }
            NativeImageData.validate(data, type, declaredLength);
            NativeImageTrace.record("network_received");
        } finally {
            active.remove(connection);
            connection.disconnect();
        }
        // A mismatch throws rather than returning null, so callers can tell it apart from a
        // cancellation.
        if (!matchesHash(data, sourceHash)) throw new IOException("source_hash_mismatch");
        if (token != generation.get()) return null;

        Bitmap downloadedBitmap = decode(data, edge);
        if (downloadedBitmap == null) throw new IOException("decode_failed");
        NativeImageTrace.record("decoded");
        // Only a download that decoded is cached; a failed cache write does not fail the load.
        synchronized (DISK_LOCK) {
            if (token != generation.get()) return null;
            writeCache(data, cache, token);
            return token == generation.get() ? downloadedBitmap : null;
        }
    }

    /**
     * Returns null when the file is missing, unreadable, rejected by NativeImageData.restore or
     * fails the hash check; only the first failures delete the file, while a hash mismatch keeps
     * it.
     */
    private byte[] readCached(File file, String sourceHash) {
        if (!file.isFile()) return null;
        byte[] data;
        try (InputStream input = new FileInputStream(file)) {
            // The read limit leaves room for NativeImageData's header on top of its maximum
            // payload, matching what writeCache stores through NativeImageData.cache.
            data = NativeImageData.restore(NativeHttp.readBounded(input, NativeImageData.MAX_BYTES + NativeImageData.HEADER_BYTES));
        } catch (Exception failure) {
            remove(file);
            return null;
        }
        try {
            return matchesHash(data, sourceHash) ? data : null;
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Example: sourceHash "00ff…" gives the expected bytes 0x00, 0xff, …. The comparison uses
     * MessageDigest.isEqual against the SHA-256 of the data.
     */
    private static boolean matchesHash(byte[] data, String sourceHash) throws Exception {
        if (sourceHash.isEmpty()) return true;
        byte[] expected = new byte[32];
        for (int i = 0; i < expected.length; i++) {
            // Relies on load having required 64 hex characters; a shorter string throws here,
            // which readCached turns into a miss.
            expected[i] = (byte) Integer.parseInt(sourceHash.substring(i * 2, i * 2 + 2), 16);
        }
        return MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Writes a temp file in the cache directory and renames it over the target, so a reader never
     * sees a partly written image; returns false on a stale token or any failure.
     */
    private boolean writeCache(byte[] data, File target, int token) {
        File temp = null;
        try {
            if (token != generation.get()) return false;
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cache photo indisponible");
            }
            temp = File.createTempFile("photo-", ".tmp", dir);
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(NativeImageData.cache(data));
            }
            if (token != generation.get()) return false;
            Os.rename(temp.getAbsolutePath(), target.getAbsolutePath());
            // Cleared so the finally block does not delete the file that now sits at the target
            // name.
            temp = null;
            if (++writeCount % 8 == 0) trim();
            return true;
        } catch (Exception failure) {
            NativeImageTrace.record("cache_write_failed");
            return false;
        } finally {
            if (temp != null) remove(temp);
        }
    }

    private Bitmap decode(byte[] data, int requestedPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The first pass reads only the dimensions; a sample size of 0 from
        // NativeImageSizing.sample means the image is refused and null is returned.
        options.inSampleSize = NativeImageSizing.sample(options.outWidth, options.outHeight,
                requestedPx);
        if (options.inSampleSize == 0) return null;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static void remove(File file) {
        try {
            file.delete();
        } catch (SecurityException ignored) {
        }
    }

    void cancelDownloads() {
        // The generation is bumped before disconnecting, so a load woken by the disconnect already
        // sees its token as stale.
        generation.incrementAndGet();
        for (HttpURLConnection connection : active) connection.disconnect();
    }

    void purge() {
        // Holding the lock keeps any cache write from landing between the cancel and the
        // deletions; temp files are deleted too.
        synchronized (DISK_LOCK) {
            cancelDownloads();
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();
        }
    }

    /**
     * Runs with DISK_LOCK held from writeCache; e.g. 40 MiB in total whose two oldest files are 5
     * and 4 MiB deletes both, leaving 31 MiB, and a file that fails to delete does not lower the
     * total.
     */
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        long total = 0;
        for (File file : files)
            total += file.length();
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        for (File file : files) {
            if (total <= MAX_CACHE_BYTES) break;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }
}
