/*
 * Sends form requests to two allowed JSON endpoints on the site and turns each reply into a
 * Response or a Failure. request encodes the fields as a query string for GET, or as a url-encoded
 * or multipart body for POST. It then reads a bounded JSON envelope and checks its schema_version,
 * ok flag and data before collecting Set-Cookie values. The latest connection is kept in a
 * volatile field so that cancel, called from another thread, can disconnect it.
 */
package com.dorrator.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeApiClient {
    /**
     * 2 MiB cap used both for response bodies and for upload file sizes.
     */
    static final int MAX_RESPONSE = 2 * 1024 * 1024;
    /**
     * Only the most recent connection is kept; request clears it in its finally block only if no
     * later request has replaced it.
     */
    private volatile HttpURLConnection active;

    static final class Upload {
        final String field, mime, filename;
        final byte[] bytes;

        Upload(String field, String mime, String filename, byte[] bytes) {
            // Accepts only non-empty bytes up to 2 MiB, a field of lowercase letters and
            // underscores, a filename of lowercase letters with an extension that matches the
            // mime, e.g. "scan.pdf" as "application/pdf"; "Scan.pdf", or "scan.pdf" as
            // "image/png", throws. These patterns also keep quotes and line breaks out of the
            // multipart headers built from field and filename.
            if (field == null || mime == null || filename == null || bytes == null || bytes.length == 0
                    || bytes.length > MAX_RESPONSE || !field.matches("[a-z_]{1,40}")
                    || !filename.matches("[a-z]+\\.(jpg|png|webp|pdf)")
                    || (!(mime.equals("image/jpeg") && filename.endsWith(".jpg"))
                    && !(mime.equals("image/png") && filename.endsWith(".png"))
                    && !(mime.equals("image/webp") && filename.endsWith(".webp"))
                    && !(mime.equals("application/pdf") && filename.endsWith(".pdf"))))
                throw new IllegalArgumentException("Document refusé");
            this.field = field;
            this.mime = mime;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    static boolean endpoint(String value) {
        // Exact match only, so any other path, including a variant with a query, is refused.
        return "api/android_session.php".equals(value) || "api/android_commerce.php".equals(value);
    }

    static String encode(java.util.Map<String, String> fields) throws IOException {
        // At most 128 fields, keys of up to 80 letters, digits, underscores, brackets or hyphens,
        // values of up to 16,384 characters, and an encoded body of up to 131,072 characters; e.g.
        // {"a": "x y"} gives "a=x+y", in the map's iteration order.
        if (fields.size() > 128) throw new IOException("Formulaire trop volumineux");
        StringBuilder body = new StringBuilder();
        for (java.util.Map.Entry<String, String> entry : fields.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().matches("[A-Za-z0-9_\\[\\]-]{1,80}") || entry.getValue() == null
                    || entry.getValue().length() > 16_384) throw new IOException("Formulaire invalide");
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        if (body.length() > 131_072) throw new IOException("Formulaire trop volumineux");
        return body.toString();
    }

    static final class Response {
        final JSONObject data;
        final List<String> cookies;
        /**
         * request never sets this, so it starts false.
         */
        boolean credentialSaved;

        Response(JSONObject data, List<String> cookies) {
            this.data = data;
            this.cookies = cookies;
        }
    }

    static final class Failure extends IOException {
        /**
         * HTTP status of the reply; code is the server's error code or a local one such as
         * "redirect_refused", and data may be null.
         */
        final int status;
        final String code;
        final JSONObject data;

        Failure(int status, String code, String message) {
            this(status, code, message, null);
        }

        Failure(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    Response request(String path, boolean post,
                     java.util.Map<String, String> fields, String cookie, Upload upload) throws Exception {
        // An upload is only allowed with POST.
        if (!endpoint(path) || (upload != null && !post)) throw new IOException("Service refusé");
        // Encoding runs for every request, so the field limits hold even for multipart bodies,
        // where the encoded string itself goes unused.
        String body = encode(fields);
        String target = SitePolicy.url(path + (post ? "" : "?" + body));
        HttpURLConnection connection = NativeHttp.open(target, cookie);
        active = connection;
        try {
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            final byte[] encoded;
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (upload != null) {
                    String boundary = "Uplink" + UUID.randomUUID().toString().replace("-", "");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    ByteArrayOutputStream form = new ByteArrayOutputStream();
                    // Multipart values are written raw rather than URL-encoded; their keys already
                    // passed encode's pattern.
                    for (java.util.Map.Entry<String, String> field : fields.entrySet()) {
                        write(form, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
                    }
                    write(form, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + upload.field
                            + "\"; filename=\"" + upload.filename + "\"\r\nContent-Type: " + upload.mime + "\r\n\r\n");
                    form.write(upload.bytes);
                    write(form, "\r\n--" + boundary + "--\r\n");
                    encoded = form.toByteArray();
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    encoded = body.getBytes(StandardCharsets.UTF_8);
                }
                // A fixed length means the body is sent with Content-Length instead of in chunks.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(encoded);
                }
            }
            int status = connection.getResponseCode();
            // A 3xx status is reported as a Failure without reading the body.
            if (status >= 300 && status < 400) {
                throw new Failure(status, "redirect_refused", "Le service Android a répondu par une page Web inattendue.");
            }
            String contentType = connection.getContentType();
            // A missing or non-JSON content type fails with "service_unavailable" whatever the
            // status.
            if (contentType == null
                    || !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
                throw new Failure(status, "service_unavailable", "Le service Android est indisponible. Réessayez plus tard.");
            }

            String raw;
            // For status 400 and above the body comes from the error stream, which can be null.
            try (java.io.InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Réponse serveur vide");
                raw = new String(NativeHttp.readBounded(input, MAX_RESPONSE), StandardCharsets.UTF_8);
            }
            JSONObject envelope;
            try {
                JSONTokener tokener = new JSONTokener(raw);
                Object parsed = tokener.nextValue();
                // Exactly one JSON object with nothing after it is required; nextClean returns
                // '\0' at the end of input, so "{}" passes while "{} x" and "[1]" fail.
                if (!(parsed instanceof JSONObject) || tokener.nextClean() != '\0') {
                    throw new IOException("Réponse serveur invalide.");
                }
                envelope = (JSONObject) parsed;
            } catch (JSONException invalid) {
                throw new IOException("Réponse serveur invalide.");
            }
            // A missing schema_version counts as 0, so it also asks the user to update.
            if (envelope.optInt("schema_version") != 1) {
                throw new IOException("Une mise à jour de l’application est nécessaire.");
            }
            JSONObject data = envelope.optJSONObject("data");
            // ok must be a real boolean; the string "true" is rejected.
            if (!(envelope.opt("ok") instanceof Boolean)) {
                throw new IOException("Réponse serveur invalide.");
            }
            if (envelope.optBoolean("ok") && status >= 400) {
                throw new IOException("Réponse serveur incohérente.");
            }
            if (!envelope.optBoolean("ok")) {
                JSONObject error = envelope.optJSONObject("error");
                // Falls back to "request_failed" and a default message when the error object is
                // missing; data is attached even when it is null.
                throw new Failure(status, error == null ? "request_failed" : error.optString("code"),
                        error == null ? "Opération refusée." : error.optString("message", "Opération refusée."), data);
            }
            if (data == null) throw new IOException("Réponse serveur invalide.");
            List<String> cookies = new ArrayList<>();
            for (java.util.Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Header names match without regard to case; the null key that HttpURLConnection
                // uses for the status line never matches.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    // Values longer than 8192 characters or containing CR or LF are dropped.
                    if (value != null && value.length() <= 8192
                            && !value.contains("\r") && !value.contains("\n")) cookies.add(value);
                }
            }
            return new Response(data, cookies);
        } finally {
            // A newer request may already own the field, so it is cleared only when it still holds
            // this connection.
            if (active == connection) active = null;
            connection.disconnect();
        }
    }

    private static void write(ByteArrayOutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.UTF_8));
    }

    void cancel() {
        // Read once into a local so that a concurrent reset to null between the check and the call
        // has no effect.
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
