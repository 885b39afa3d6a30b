/*
 * Persists photo-source lookups as files under cacheRoot/public_product_photos, one file per key,
 * named by the SHA-256 hex of the serialized key. Each file holds a marker, the payload length and
 * the payload's SHA-256, then a payload of the full key bytes, the write time and the source
 * records. get checks every layer and deletes any file that fails, put writes a temporary file and
 * renames it over the target, and trim keeps at most 24 entries and 1 MiB, oldest modification
 * time first. All work runs under one static lock shared by every instance.
 */
package com.dorrator.android;

import android.system.Os;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NativePhotoSourcesDiskCache {
    static final long TTL_MILLIS = NativePhotoSourcesCache.TTL_MILLIS;
    /**
     * Upper bound for a whole packed file, header included.
     */
    static final int MAX_ENTRY_BYTES = 64 * 1024;
    static final long MAX_BYTES = 1024L * 1024L;
    static final int MAX_ENTRIES = NativePhotoSourcesCache.MAX_PRODUCTS;

    private static final byte[] MAGIC = {'U', 'D', '3', '6', '0', 'P', '1', '\n'};
    /**
     * Marker, 4-byte payload length and 32-byte digest: 8 + 4 + 32 = 44 bytes.
     */
    private static final int HEADER_BYTES = MAGIC.length + 4 + 32;
    /**
     * Static, so instances with different roots still serialize against each other within the
     * process.
     */
    private static final Object DISK_LOCK = new Object();

    private final File cacheRoot;
    /**
     * Per-instance clock memory, unlike the lock; -1 means no call yet.
     */
    private long lastNow = -1;

    NativePhotoSourcesDiskCache(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    Map<String, NativePhotoSourcesCache.Source> get(
            int product, List<String> previews, String coverSha, long now) {
        synchronized (DISK_LOCK) {
            if (!advance(now)) return null;
            Key key = key(product, previews, coverSha);
            if (key == null) return null;
            File file = null;
            try {
                // Passing false means a missing directory is not created, so a read never creates
                // anything.
                File directory = directory(false);
                if (directory == null) return null;
                // Trims before reading, so size limits are enforced even when no put happens.
                trim(directory);
                file = new File(directory, key.name + ".meta");
                // The file must be a plain file whose canonical path equals directory/name, so a
                // link resolving elsewhere is not read.
                if (!regular(file, directory)) return null;
                long size = file.length();
                if (size < HEADER_BYTES || size > MAX_ENTRY_BYTES) {
                    remove(file);
                    return null;
                }
                byte[] packed;
                try (FileInputStream stream = new FileInputStream(file)) {
                    // Bounded again while reading, since the file may grow after the length check.
                    packed = readBounded(stream);
                }
                DataInputStream data = new DataInputStream(
                        new ByteArrayInputStream(unpack(packed)));
                try {
                    int keyLength = data.readInt();
                    if (keyLength < 1 || keyLength > MAX_ENTRY_BYTES
                            || keyLength > data.available()) {
                        throw new IOException("photo_key");
                    }
                    byte[] storedKey = new byte[keyLength];
                    data.readFully(storedKey);
                    // The full key bytes are compared, not only the file name, so a file holding
                    // another key's data is rejected and deleted.
                    if (!MessageDigest.isEqual(key.bytes, storedKey)) {
                        throw new IOException("photo_key");
                    }
                    long received = data.readLong();
                    // Rejects negative times, times in the future of now, and ages of 30 minutes
                    // or more.
                    if (received < 0 || now < received
                            || now - received >= TTL_MILLIS) {
                        throw new IOException("photo_expired");
                    }
                    int count = data.readInt();
                    if (count < 0 || count > NativePhotoSourcesCache.MAX_PHOTOS) {
                        throw new IOException("photo_count");
                    }
                    LinkedHashMap<String, NativePhotoSourcesCache.Source> result =
                            new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        String url = data.readUTF();
                        NativePhotoSourcesCache.Source source =
                                NativePhotoSourcesCache.Source.create(
                                        data.readUTF(),
                                        data.readUTF(),
                                        data.readInt(),
                                        data.readInt());
                        // Each URL must be one of the requested previews and may appear only once;
                        // put(...) returning non-null means a duplicate.
                        if (!key.previews.contains(url)
                                || source == null
                                || result.put(url, source) != null) {
                            throw new IOException("photo_source");
                        }
                    }
                    // Extra bytes after the last record mean the layout does not match, so the
                    // file is discarded.
                    if (data.available() != 0) throw new IOException("photo_trailing");
                    // Refreshes the modification time, so trim treats a recently read entry as
                    // newest.
                    touch(file, now);
                    return Collections.unmodifiableMap(result);
                } finally {
                    data.close();
                }
            } catch (Exception ignored) {
                if (file != null) remove(file);
                return null;
            }
        }
    }

    void put(
            int product,
            List<String> previews,
            String coverSha,
            Map<String, NativePhotoSourcesCache.Source> sources,
            long now) {
        synchronized (DISK_LOCK) {
            if (!advance(now)) return;
            Key key = key(product, previews, coverSha);
            if (key == null || sources == null
                    || sources.size() > NativePhotoSourcesCache.MAX_PHOTOS) return;
            File temporary = null;
            try {
                LinkedHashMap<String, NativePhotoSourcesCache.Source> snapshot =
                        new LinkedHashMap<>(sources);
                // Only previews are checked here, because key() already admitted each preview URL
                // through SitePolicy.imagePath.
                for (Map.Entry<String, NativePhotoSourcesCache.Source> item :
                        snapshot.entrySet()) {
                    NativePhotoSourcesCache.Source source = item.getValue();
                    if (!key.previews.contains(item.getKey())
                            || source == null
                            || NativePhotoSourcesCache.Source.create(
                                    source.path, source.sha256,
                                    source.width, source.height) == null) {
                        return;
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(body);
                try {
                    data.writeInt(key.bytes.length);
                    data.write(key.bytes);
                    data.writeLong(now);
                    // This count matches the records written below, because every snapshot key is
                    // a preview and key() rejects duplicate previews.
                    data.writeInt(snapshot.size());
                    for (String url : key.previews) {
                        if (snapshot.containsKey(url)) {
                            NativePhotoSourcesCache.Source source = snapshot.get(url);
                            data.writeUTF(url);
                            data.writeUTF(source.path);
                            data.writeUTF(source.sha256);
                            data.writeInt(source.width);
                            data.writeInt(source.height);
                        }
                    }
                } finally {
                    data.close();
                }
                byte[] packed = pack(body.toByteArray());
                // Unreachable in practice, since pack throws first for an oversized payload; the
                // catch then skips the write.
                if (packed.length > MAX_ENTRY_BYTES) return;
                File directory = directory(true);
                if (directory == null) return;
                File target = new File(directory, key.name + ".meta");
                // An existing target that is not a plain file in the directory is left alone and
                // nothing is written.
                if (target.exists() && !regular(target, directory)) return;
                // Created in the same directory, so the rename stays on one filesystem and
                // replaces the target in a single step.
                temporary = File.createTempFile("sources-", ".tmp", directory);
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(packed);
                }
                // After a successful rename the temporary path no longer exists, so the cleanup in
                // finally only matters on failure.
                Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
                touch(target, now);
                trim(directory);
            } catch (Exception ignored) {
                // Best effort; write failures are ignored.
            } finally {
                if (temporary != null) remove(temporary);
            }
        }
    }

    void clear() {
        synchronized (DISK_LOCK) {
            clearFiles();
            lastNow = -1;
        }
    }

    private boolean advance(long now) {
        if (now < 0) {
            clearFiles();
            lastNow = -1;
            return false;
        }
        // Unlike the memory cache, a backwards clock here also cancels the current call after
        // deleting the files.
        if (lastNow >= 0 && now < lastNow) {
            clearFiles();
            lastNow = now;
            return false;
        }
        lastNow = now;
        return true;
    }

    private void clearFiles() {
        try {
            File directory = directory(false);
            if (directory == null) return;
            File[] files = directory.listFiles();
            if (files == null) return;
            for (File file : files) {
                // Only files matching the cache's own name patterns are deleted; other files in
                // the directory are kept.
                if (owned(file) && regular(file, directory)) remove(file);
            }
        } catch (Exception ignored) {
        }
    }

    private File directory(boolean create) throws IOException {
        if (cacheRoot == null || !cacheRoot.isDirectory()) return null;
        File cache = cacheRoot.getCanonicalFile();
        File directory = new File(cache, "public_product_photos");
        // The canonical form of the subdirectory must equal its plain path, so a link in its place
        // disables the cache.
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            return null;
        }
        if (!directory.isDirectory() && !(create && directory.mkdir())) return null;
        return directory;
    }

    private static boolean regular(File file, File directory) throws IOException {
        return file.isFile()
                && file.getCanonicalFile().equals(
                        new File(directory, file.getName()).getAbsoluteFile());
    }

    private static boolean owned(File file) {
        // Key names are lowercase hex from %02x, so every stored entry matches the first pattern.
        return file.getName().matches("[a-f0-9]{64}\\.meta")
                || file.getName().matches("sources-[a-zA-Z0-9-]+\\.tmp");
    }

    private static void touch(File file, long now) {
        try {
            file.setLastModified(now);
        } catch (SecurityException ignored) {
        }
    }

    private static void remove(File file) {
        try {
            file.delete();
        } catch (SecurityException ignored) {
        }
    }

    private static void trim(File directory) throws IOException {
        File[] files = directory.listFiles(NativePhotoSourcesDiskCache::owned);
        if (files == null) return;
        ArrayList<File> entries = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            if (!regular(file, directory)) continue;
            // Any temporary file is deleted here; within this process, puts hold the same lock, so
            // none is mid-write during a trim.
            if (file.getName().endsWith(".tmp")
                    || file.length() < HEADER_BYTES
                    || file.length() > MAX_ENTRY_BYTES) {
                remove(file);
                continue;
            }
            entries.add(file);
            total += file.length();
        }
        // Oldest entries go first until both limits hold.
        Collections.sort(entries,
                (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        int count = entries.size();
        for (File file : entries) {
            // Example: 26 entries totaling 100 KB lose their 2 oldest, then the loop stops at 24.
            if (count <= MAX_ENTRIES && total <= MAX_BYTES) break;
            long size = file.length();
            // A failed delete leaves count and total unchanged, so the loop goes on to the next
            // oldest file.
            if (file.delete()) {
                total -= size;
                count--;
            }
        }
    }

    private static byte[] readBounded(FileInputStream input) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > MAX_ENTRY_BYTES) throw new IOException("photo_bound");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // Layout: magic, payload length, SHA-256 of the payload, payload.
    private static byte[] pack(byte[] payload) throws Exception {
        // The payload may be at most 65536 - 44 = 65492 bytes, so the packed result fits
        // MAX_ENTRY_BYTES.
        if (payload.length > MAX_ENTRY_BYTES - HEADER_BYTES) {
            throw new IOException("photo_bound");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.write(MAGIC);
            output.writeInt(payload.length);
            output.write(MessageDigest.getInstance("SHA-256").digest(payload));
            output.write(payload);
        }
        return bytes.toByteArray();
    }

    private static byte[] unpack(byte[] packed) throws Exception {
        if (packed.length < HEADER_BYTES || packed.length > MAX_ENTRY_BYTES) {
            throw new IOException("photo_bound");
        }
        try (DataInputStream input =
                new DataInputStream(new ByteArrayInputStream(packed))) {
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            if (!Arrays.equals(MAGIC, magic)
                    || input.readInt() != packed.length - HEADER_BYTES) {
                throw new IOException("photo_format");
            }
            byte[] digest = new byte[32];
            input.readFully(digest);
            byte[] payload = new byte[packed.length - HEADER_BYTES];
            input.readFully(payload);
            if (!MessageDigest.isEqual(
                    digest, MessageDigest.getInstance("SHA-256").digest(payload))) {
                throw new IOException("photo_hash");
            }
            return payload;
        }
    }

    private static Key key(int product, List<String> previews, String coverSha) {
        if (product <= 0 || previews == null || previews.isEmpty()
                || previews.size() > NativePhotoSourcesCache.MAX_PHOTOS || coverSha == null
                || !coverSha.matches("[a-fA-F0-9]{64}")) return null;
        try {
            ArrayList<String> snapshot = new ArrayList<>(previews);
            for (String url : snapshot) {
                if (!SitePolicy.imagePath(url)) return null;
            }
            // Duplicate previews are rejected, which keeps URLs unique in the payload.
            if (new HashSet<>(snapshot).size() != snapshot.size()) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                // Including SitePolicy.BASE means another base value yields different key bytes
                // and a different file name.
                output.writeUTF(SitePolicy.BASE.toString());
                output.writeInt(product);
                output.writeInt(snapshot.size());
                for (String url : snapshot) output.writeUTF(url);
                // The cover hash is written as given, so case differences produce different files.
                output.writeUTF(coverSha);
            }
            byte[] encoded = bytes.toByteArray();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return new Key(encoded, name.toString(), snapshot);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final class Key {
        /**
         * The exact serialized key, stored in the file and compared on read.
         */
        final byte[] bytes;
        final String name;
        final List<String> previews;
        Key(byte[] bytes, String name, List<String> previews) {
            this.bytes = bytes;
            this.name = name;
            this.previews = previews;
        }
    }
}
