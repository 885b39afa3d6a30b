/*
 * Checks NativeImageData's validation of raw image bytes and its cache format, using PNG, WebP and
 * JPEG inputs built byte by byte. The join, int32, png, riff and webp helpers assemble valid or
 * deliberately broken files. The refused helpers assert that validate throws an IOException whose
 * message is exactly the expected refusal code. The last test round-trips an image through cache
 * and restore, then has restore refuse entries whose header, digest, length or image no longer
 * hold.
 */
package com.dorrator.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

public class NativeImageDataTest {
    /**
     * Smallest JPEG-shaped input the tests use: the ff d8 start marker, one data byte, then the ff
     * d9 end marker.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, (byte) 0xff, (byte) 0xd9};

    private static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Strings go in as ISO-8859-1, so each char becomes exactly one byte and tags like "IHDR"
        // or "\r\n" come out unchanged; any part that is neither String nor byte[] fails the cast.
        for (Object part : parts) out.writeBytes(part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part);
        return out.toByteArray();
    }

    private static byte[] int32(long value, ByteOrder order) {
        // The long is cut to its low 32 bits, so 0xffffffffL is written as four 0xff bytes and a
        // CRC32 value fits as is.
        return ByteBuffer.allocate(4).order(order).putInt((int) value).array();
    }

    /** A PNG chunk declaring size bytes, with its CRC over the type and the data given. */
    private static byte[] png(String type, long size, int bytes) {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the zero bytes actually written, not the declared size, so a
        // chunk with a false length still carries a matching checksum; a 13-byte IHDR takes 4 + 4
        // + 13 + 4 = 25 bytes and an empty IEND takes 12.
        crc.update(join(type, new byte[bytes]));
        return join(int32(size, ByteOrder.BIG_ENDIAN), type, new byte[bytes], int32(crc.getValue(), ByteOrder.BIG_ENDIAN));
    }

    /**
     * The signature is 8 bytes, so SIGNATURE, IHDR and IEND joined make the 45-byte minimal PNG
     * used below.
     */
    private static final byte[] SIGNATURE = join(new byte[]{(byte) 0x89}, "PNG\r\n\u001a\n"), IHDR = png("IHDR", 13, 13), IEND = png("IEND", 0, 0);

    private static byte[] riff(String type, long size, int bytes) {
        // No pad byte is added, so a caller wanting an odd-sized chunk padded passes one byte more
        // than it declares.
        return join(type, int32(size, ByteOrder.LITTLE_ENDIAN), new byte[bytes]);
    }

    private static byte[] webp(Object... chunks) {
        byte[] body = join(chunks);
        // The RIFF size counts the "WEBP" tag plus the body, e.g. one 12-byte chunk gives 16.
        return join("RIFF", int32(body.length + 4, ByteOrder.LITTLE_ENDIAN), "WEBP", body);
    }

    private static void refused(String code, byte[] data, String mime, long size) {
        // The code doubles as the assertion message, so a failure names the refusal that was
        // expected.
        assertEquals(code, assertThrows(code, IOException.class, () -> NativeImageData.validate(data, mime, size)).getMessage());
    }

    private static void refused(String code, Object... parts) {
        refused(code, join(parts), null, -1);
    }

    @Test
    public void formatComesFromTheBytesAndMustMatchTheDeclaredTypeAndLength() throws IOException {
        byte[] png = join(SIGNATURE, IHDR, IEND);
        // Declares 5 bytes but holds 6, the even padding RIFF puts after an odd-sized chunk.
        byte[] webp = webp(riff("VP8L", 5, 6));
        NativeImageData.validate(png, "image/png", png.length);
        NativeImageData.validate(webp, "image/webp", webp.length);
        // Zero-padded to exactly MAX_BYTES and closed again with ff d9; the copy one byte longer
        // is expected to report image_too_large even though it no longer ends on the end marker.
        byte[] largest = Arrays.copyOf(JPEG, NativeImageData.MAX_BYTES);
        largest[largest.length - 2] = (byte) 0xff;
        largest[largest.length - 1] = (byte) 0xd9;
        NativeImageData.validate(largest, "image/jpeg", largest.length);
        refused("image_too_large", Arrays.copyOf(largest, largest.length + 1), null, -1);
        // The format is read from the bytes, so PNG data declared as image/jpeg is refused.
        refused("mime_mismatch", png, "image/jpeg", png.length);
        refused("image_length_mismatch", JPEG, "image/jpeg", JPEG.length + 1);
        refused("image_empty", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xd9}, null, -1);
        refused("format_invalid", Arrays.copyOf(JPEG, JPEG.length - 1));
        refused("format_invalid", "GIF89a;;");
    }

    @Test
    public void pngNeedsIhdrFirstGoodChecksumsAndAnEmptyFinalIend() {
        byte[] corrupt = join(SIGNATURE, IHDR, IEND);
        // Index 20 lies in the IHDR data (signature 0–7, length 8–11, type 12–15, data 16–28), so
        // only the CRC comparison can notice the flip.
        corrupt[20] ^= 1;
        refused("png_integrity", corrupt);
        refused("png_invalid", SIGNATURE, png("IDAT", 13, 13), IEND);
        refused("png_invalid", SIGNATURE, png("IHDR", 12, 12), IEND);
        refused("png_invalid", SIGNATURE, IHDR, IEND, new byte[1]);
        refused("png_invalid", SIGNATURE, IHDR, png("IEND", 1, 1));
        refused("png_incomplete", SIGNATURE, IHDR);
        // The IDAT declares 100 bytes but only 20 follow its type (4 data, 4 CRC, 12 of IEND), so
        // the chunk runs past the end.
        refused("png_incomplete", SIGNATURE, IHDR, png("IDAT", 100, 4), IEND);
        // Eleven trailing bytes are fewer than the 12 that a chunk's length, type and CRC take.
        refused("png_incomplete", SIGNATURE, IHDR, new byte[11]);
    }

    @Test
    public void webpSizesMustAddUpAndAnImageChunkMustBePresent() throws IOException {
        NativeImageData.validate(webp(riff("ICCP", 2, 2), riff("ANMF", 4, 4)), "image/webp", -1);
        byte[] shortRiff = webp(riff("VP8 ", 4, 4));
        // Lowers the low byte of the little-endian RIFF size from 16 to 15, one short of what
        // follows.
        shortRiff[4]--;
        refused("webp_incomplete", shortRiff);
        refused("webp_incomplete", webp(riff("VP8 ", 0xffffffffL, 4)));
        refused("webp_incomplete", webp(riff("VP8 ", 5, 5)));
        // Seven trailing bytes cannot hold an 8-byte chunk header.
        refused("webp_incomplete", webp(riff("VP8 ", 4, 4), new byte[7]));
        refused("webp_missing_image", webp(riff("EXIF", 4, 4)));
    }

    @Test
    public void cachedImagesRestoreOnlyWhenIntactAndStillValid() throws Exception {
        byte[] png = join(SIGNATURE, IHDR, IEND);
        byte[] cached = NativeImageData.cache(png);
        assertArrayEquals(png, NativeImageData.restore(cached));
        assertThrows(IOException.class, () -> NativeImageData.cache(new byte[]{1, 2, 3, 4}));
        byte[] tampered = cached.clone();
        tampered[tampered.length - 5] ^= 1;
        byte[] oldMagic = cached.clone();
        oldMagic[6] = '0';
        byte[] junk = join("GIF89a;;");
        // Built in the layout of a cache entry: 8 header bytes, the SHA-256 of the data, its
        // 4-byte big-endian length, then the data; digest and length agree, so only a fresh check
        // of the image can refuse these GIF bytes.
        byte[] digestOfInvalid = join(Arrays.copyOf(cached, 8), MessageDigest.getInstance("SHA-256").digest(junk), int32(8, ByteOrder.BIG_ENDIAN), junk);
        // Copying 43 bytes leaves the entry one byte short of its 44-byte header, while the
        // shorter and longer copies break the stored length.
        for (byte[] invalid : new byte[][]{null, Arrays.copyOf(cached, 43), tampered, oldMagic, Arrays.copyOf(cached, cached.length - 1),
                Arrays.copyOf(cached, cached.length + 1), digestOfInvalid}) {
            assertThrows(IOException.class, () -> NativeImageData.restore(invalid));
        }
    }
}
