package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * What the member tests share: the replacement server's state as it stands, texts compared with
 * French number spacing made plain, and answers to the app's document picker.
 */
abstract class MemberHarness extends AppHarness {
    private static final String FILES = "com.dorrator.test.files";

    /** The server's state file, read between requests. */
    static JSONObject serverState() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(STATE, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Changes the server's state between requests, as another device or time passing would. */
    interface ServerChange {
        void apply(JSONObject state) throws Exception;
    }

    static void changeServer(ServerChange change) throws Exception {
        JSONObject state = serverState();
        change.apply(state);
        Files.write(new File(STATE, "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject account(int id) throws Exception {
        return serverState().getJSONObject("accounts").getJSONObject(String.valueOf(id));
    }

    /** The tokens of the server's remembered devices, one array per device. */
    static JSONArray devices() throws Exception {
        JSONArray tokens = new JSONArray();
        JSONArray devices = serverState().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) tokens.put(devices.getJSONObject(i).getJSONArray("tokens"));
        return tokens;
    }

    /** Whether a session on the server is signed in to this account. */
    static boolean serverSession(int account) throws Exception {
        return serverState().get("sessions").toString().matches(".*\"account\":" + account + "[,}].*");
    }

    /** A check of the server's state, which may be read while a request writes it. */
    interface ServerCheck {
        boolean holds() throws Exception;
    }

    protected void waitForServer(String what, ServerCheck check) {
        waitFor(what, () -> {
            try {
                return check.holds();
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    /** The device credential the app keeps in its no-backup storage. */
    File deviceFile() {
        return new File(app().getNoBackupFilesDir(), "uplink-device-session.bin");
    }

    /** Types the last code sent to the recipient once the code step is on screen. */
    protected void enterCode(String recipient) throws IOException {
        field("Code à 6 chiffres");
        type("Code à 6 chiffres", lastCode(recipient));
    }

    /** A six-digit code other than the one sent. */
    static String wrong(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    /** The screen's texts with the no-break spaces of French numbers as plain spaces. */
    static String plainText() {
        return screenText().replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    protected void waitForPlain(String text) {
        waitFor("\"" + text + "\"", () -> plainText().contains(text));
    }

    /** The newest visible view whose text starts with the prefix, or null. */
    protected static TextView startingWith(String prefix) {
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            for (View view : views(roots.get(r))) {
                if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
            }
        }
        return null;
    }

    /** The local refusal shown on a field. */
    protected String error(String hint) {
        EditText field = field(hint);
        return field.getError() == null ? null : field.getError().toString();
    }

    /**
     * Answers the document picker the app has just opened with a content Uri of this type and
     * these bytes, as a real picker would.
     */
    protected void pick(String type, byte[] data) {
        Picked.type = type;
        Robolectric.setupContentProvider(Picked.class, FILES);
        Uri document = Uri.parse("content://" + FILES + "/document");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(data));
        Intent request = shadowOf(app()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(app()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    /** Gives the type of the picked document. */
    public static final class Picked extends ContentProvider {
        static String type;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
