package com.dorrator.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request limits and the response envelope (api.md 1.3), answered on the site's port. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiClientTest {
    /**
     * The smallest envelope the client accepts: version 1, a boolean ok of true, and an object for
     * data. Other checks append to it or send it with a wrong status.
     */
    private static final String OK = "{\"schema_version\":1,\"ok\":true,\"data\":{\"page\":1}}";
    private static HttpServer server;
    /**
     * get writes these fields and the handler reads them on a server thread rather than the test
     * thread, which is why they are volatile. cookies stays empty except during the cookie check.
     */
    private static volatile int status;
    private static volatile String type, reply, query;
    private static volatile String[] cookies = {};

    @BeforeClass
    public static void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", SitePolicy.BASE.getPort()), 0);
        // The handler answers every path the same way. It keeps the raw query so the field
        // encoding can be checked afterwards.
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            byte[] bytes = reply.getBytes(UTF_8);
            // A null type sends no Content-Type header at all, as in the bare 503 case.
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
            // The length given is the UTF-8 byte count, not the character count. For the empty
            // body, a length of 0 makes the HttpServer send the reply chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Sends the read with a single field whose space, accent and ampersand exercise the query
     * encoding. The last two arguments are passed as null.
     */
    private static NativeApiClient.Response get(int code, String contentType, String body) throws Exception {
        status = code;
        type = contentType;
        reply = body;
        return new NativeApiClient().request("api/android_commerce.php", false, Map.of("q", "sac à main&x"), null, null);
    }

    /**
     * Requires an IOException that is not a Failure, meaning the client rejected the reply itself,
     * and returns its message. The body also serves as the assertion message.
     */
    private static String refused(int code, String body) {
        IOException error = assertThrows(body, IOException.class, () -> get(code, "application/json", body));
        assertFalse("not a server refusal: " + body, error instanceof NativeApiClient.Failure);
        return error.getMessage();
    }

    private static NativeApiClient.Failure failure(int code, String contentType, String body) {
        return assertThrows(body, NativeApiClient.Failure.class, () -> get(code, contentType, body));
    }

    @Test
    public void requestsAreLimitedBeforeAnythingIsSent() throws Exception {
        // Builds 128 fields: seven values of 16,384 characters and 121 empty ones, and this map
        // encodes. Turning k7 into an eighth long value then crosses a total bound that the first
        // map stays within.
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < 128; i++) fields.put("k" + i, "a".repeat(i < 7 ? 16_384 : 0));
        NativeApiClient.encode(fields);
        fields.put("k7", "a".repeat(16_384));
        Map<String, String> nullValue = new HashMap<>();
        nullValue.put("a", null);
        // Each of these is refused: the oversized map, a single value one character past the
        // 16,384 that is accepted, a key containing a space, and a null value.
        for (Map<String, String> invalid : Arrays.asList(fields, Map.of("a", "a".repeat(16_385)), Map.of("a b", "1"), nullValue)) {
            assertThrows(IOException.class, () -> NativeApiClient.encode(invalid));
        }
        fields.clear();
        // 129 empty fields, one more than the 128 accepted above, are refused on count alone.
        for (int i = 0; i < 129; i++) fields.put("k" + i, "");
        assertThrows(IOException.class, () -> NativeApiClient.encode(fields));
        assertThrows(IOException.class, () -> new NativeApiClient().request("api/other.php", false, Map.of(), null, null));
        // An Upload of exactly MAX_RESPONSE bytes is accepted by its constructor, since only
        // MAX_RESPONSE + 1 is refused below. The request that carries it is still refused before
        // anything is sent.
        NativeApiClient.Upload pdf = new NativeApiClient.Upload("justificatif", "application/pdf", "scan.pdf", new byte[NativeApiClient.MAX_RESPONSE]);
        assertThrows(IOException.class, () -> new NativeApiClient().request("api/android_session.php", false, Map.of(), null, pdf));
        // Each is refused at construction: image/png with a .pdf name under justificatif, a
        // capitalised field name, and photo1.jpg as the photo's file name.
        String[][] invalid = {{"justificatif", "image/png", "scan.pdf"}, {"Photo", "image/jpeg", "photo.jpg"}, {"photo", "image/jpeg", "photo1.jpg"}};
        for (String[] upload : invalid) {
            assertThrows(upload[2], IllegalArgumentException.class, () -> new NativeApiClient.Upload(upload[0], upload[1], upload[2], new byte[1]));
        }
        // An upload must hold between 1 and MAX_RESPONSE bytes.
        assertThrows(IllegalArgumentException.class, () -> new NativeApiClient.Upload("photo", "image/png", "a.png", new byte[0]));
        assertThrows(IllegalArgumentException.class,
                () -> new NativeApiClient.Upload("photo", "image/png", "a.png", new byte[NativeApiClient.MAX_RESPONSE + 1]));
    }

    @Test
    public void redirectsAndNonJsonRepliesAreRefusedWithTheirStatus() throws Exception {
        // A 302 is not followed. It becomes redirect_refused and keeps its status.
        NativeApiClient.Failure redirect = failure(302, "application/json", OK);
        assertEquals("redirect_refused 302", redirect.code + " " + redirect.status);
        // JSON under an HTML type, or a reply with no Content-Type at all, becomes
        // service_unavailable even when the status is 200.
        NativeApiClient.Failure html = failure(200, "text/html; charset=UTF-8", OK);
        assertEquals("service_unavailable 200", html.code + " " + html.status);
        NativeApiClient.Failure bare = failure(503, null, "{}");
        assertEquals("service_unavailable 503", bare.code + " " + bare.status);
        // Matching of the media type ignores case and the space before the parameter. The query
        // uses form encoding: a space becomes +, à becomes %C3%A0, and & becomes %26 so that it
        // stays inside the value.
        assertEquals(1, get(200, "Application/JSON ; charset=utf-8", OK).data.getInt("page"));
        assertEquals("fields of a read go in the query", "q=sac+%C3%A0+main%26x", query);
    }

    @Test
    public void envelopeMustBeOneVersionOneObjectWithBooleanOkAndData() {
        String update = "Une mise à jour de l’application est nécessaire.";
        // A missing or different schema_version asks for an app update instead of reporting an
        // invalid reply.
        assertEquals(update, refused(200, "{\"ok\":true,\"data\":{}}"));
        assertEquals(update, refused(200, "{\"schema_version\":2,\"ok\":true,\"data\":{}}"));
        // Any other broken envelope gives the generic message. The cases are: ok as a string, ok
        // or data missing, data as an array, trailing text, two envelopes, an array wrapper, HTML,
        // an empty body, and a truncated body.
        for (String invalid : new String[]{"{\"schema_version\":1,\"ok\":\"true\",\"data\":{}}", "{\"schema_version\":1,\"data\":{}}",
                "{\"schema_version\":1,\"ok\":true}", "{\"schema_version\":1,\"ok\":true,\"data\":[]}", OK + " x", OK + OK,
                "[" + OK + "]", "<html>", "", "{\"schema_version\":1,"}) {
            assertEquals(invalid, "Réponse serveur invalide.", refused(200, invalid));
        }
        // A valid ok:true envelope under status 400 contradicts itself and gets its own message.
        assertEquals("Réponse serveur incohérente.", refused(400, OK));
        // OK padded with MAX_RESPONSE spaces exceeds the response cap and is refused as too large.
        assertEquals("Contenu trop volumineux.", refused(200, OK + " ".repeat(NativeApiClient.MAX_RESPONSE)));
    }

    @Test
    public void okFalseBecomesAFailureWithTheServerCodeMessageAndData() {
        NativeApiClient.Failure refused = failure(422, "application/json", "{\"schema_version\":1,\"ok\":false,"
                + "\"error\":{\"code\":\"shipping_quote_required\",\"message\":\"Devis à refaire\"},\"data\":{\"quote\":{\"total\":\"5.00\"}}}");
        assertEquals("422 shipping_quote_required Devis à refaire", refused.status + " " + refused.code + " " + refused.getMessage());
        assertEquals("5.00", refused.data.optJSONObject("quote").optString("total"));
        // When there is no error object, the defaults request_failed and "Opération refusée." are
        // used, data stays null, and status 200 is kept. A code given without a message keeps the
        // code and takes the default message.
        NativeApiClient.Failure bare = failure(200, "application/json", "{\"schema_version\":1,\"ok\":false}");
        assertEquals("200 request_failed Opération refusée.", bare.status + " " + bare.code + " " + bare.getMessage());
        assertNull(bare.data);
        NativeApiClient.Failure codeOnly = failure(409, "application/json", "{\"schema_version\":1,\"ok\":false,\"error\":{\"code\":\"account_changed\"}}");
        assertEquals("account_changed Opération refusée.", codeOnly.code + " " + codeOnly.getMessage());
    }

    @Test
    public void cookiesAreTakenFromSuccessfulRepliesOnlyAndWithinBounds() throws Exception {
        // "c=" plus 8,190 characters makes 8,192 and is kept with its attributes. "d=" plus 8,191
        // makes 8,193 and is dropped.
        String longest = "c=" + "v".repeat(8190);
        cookies = new String[]{"PHPSESSID=abc; Path=/; HttpOnly", longest, "d=" + "v".repeat(8191)};
        try {
            NativeApiClient.Response response = get(200, "application/json", OK);
            // The cookies are compared as sets because the order of the headers is not asserted.
            assertEquals(new HashSet<>(Arrays.asList("PHPSESSID=abc; Path=/; HttpOnly", longest)), new HashSet<>(response.cookies));
            // The same cookies on a 403 still end in a Failure, so no Response exists to hand them
            // over.
            failure(403, "application/json", "{\"schema_version\":1,\"ok\":false,\"error\":{\"code\":\"authentication_required\"}}");
        } finally {
            // The field is static, so it is reset here to keep later checks from sending cookies.
            cookies = new String[0];
        }
    }
}
