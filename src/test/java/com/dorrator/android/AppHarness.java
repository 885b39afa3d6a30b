package com.dorrator.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrator.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs MainActivity as Android starts it, against the replacement server in stubs/site, which is
 * started once per JVM on the port of the site.url property and whose state folder is emptied
 * before each test. Replies arrive on worker threads, so waiting idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final File STATE = new File("target/stub-state");
    private static Process server;

    protected ActivityController<MainActivity> controller;

    @Before
    public void startFresh() throws Exception {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.forgetKeys();
        useAndroidHttp();
        startServer();
        clearState();
    }

    @After
    public void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * Hands http and https URLs to Android's own HTTP stack, as a device does, so that the body
     * of a refusal such as a 401 reaches the app. The factory can be set once per JVM and each
     * sandbox loads this class anew, so a system property guards it.
     */
    static synchronized void useAndroidHttp() {
        if (System.getProperty("dorrator.android.http") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        System.setProperty("dorrator.android.http", "installed");
    }

    /** Without site.url (the production-origin run) there is no server to start. */
    static synchronized void startServer() throws Exception {
        if (server != null && server.isAlive() || System.getProperty("site.url") == null) return;
        URI base = URI.create(System.getProperty("site.url"));
        STATE.mkdirs();
        ProcessBuilder builder = new ProcessBuilder("php", "-S", base.getHost() + ":" + base.getPort(),
                "-t", "stubs/site", "stubs/site/router.php");
        builder.environment().put("STUB_STATE_DIR", STATE.getAbsolutePath());
        builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log"));
        server = builder.start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(base.getHost(), base.getPort()), 200);
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        fail("The replacement server did not start");
    }

    /** Each test class leaves the port free, for tests that answer on it themselves. */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
        server = null;
    }

    static void clearState() throws IOException {
        if (!STATE.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(STATE.toPath())) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(STATE.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    /** Launches the app from the launcher, lets the first frame draw and waits for bootstrap. */
    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("the bootstrap", () -> app().session().has("authenticated"));
        idle();
        return app();
    }

    protected MainActivity app() {
        return controller.get();
    }

    /**
     * Opens a route with the values a link of the site would give it, such as "boutique"; links
     * themselves open only on the production origin.
     */
    protected void open(String route, String... values) {
        app().rememberDestination(route, NativeAppActivity.params(values));
        app().navigate(route);
        idle();
    }

    /** Idles the main looper until the condition holds, for up to 15 seconds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen: " + screenText());
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Lets queued work and replies settle: idles until nothing has run for a short while. */
    protected void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(30);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every window's root view, oldest first: the activity, then dialogs and sheets. */
    protected static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    protected static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    /** The visible texts of every window, newest window last. */
    protected static String screenText() {
        StringBuilder text = new StringBuilder();
        for (View root : roots()) {
            for (View view : views(root)) {
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    text.append(((TextView) view).getText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** The newest visible view whose text or description equals the text, or null. */
    protected static View find(String text) {
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            List<View> views = views(roots.get(r));
            for (View view : views) {
                CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
                if (shown != null && text.contentEquals(shown) || text.contentEquals(String.valueOf(view.getContentDescription()))) {
                    return view;
                }
            }
        }
        return null;
    }

    protected boolean shows(String text) {
        return screenText().contains(text);
    }

    protected void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> shows(text));
    }

    /**
     * Waits until the view with this text, or its nearest clickable parent, is enabled, then
     * clicks it.
     */
    protected void tap(String text) {
        waitFor("an enabled control \"" + text + "\"", () -> control(text) != null && control(text).isEnabled());
        control(text).performClick();
        idle();
    }

    private static View control(String text) {
        View view = find(text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** Clicks the row with this text in the newest list, as in the city and carrier pickers. */
    protected void pick(String text) {
        waitFor("a list row \"" + text + "\"", () -> row(text) >= 0);
        ListView list = newestList();
        int position = row(text);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static ListView newestList() {
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            for (View view : views(roots.get(r))) if (view instanceof ListView) return (ListView) view;
        }
        return null;
    }

    private static int row(String text) {
        ListView list = newestList();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    /** The newest visible field whose hint or description equals the text. */
    protected EditText field(String hint) {
        waitFor("a field \"" + hint + "\"", () -> findField(hint) != null);
        return findField(hint);
    }

    private static EditText findField(String hint) {
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            for (View view : views(roots.get(r))) {
                if (view instanceof EditText && (hint.contentEquals(String.valueOf(((EditText) view).getHint()))
                        || hint.contentEquals(String.valueOf(view.getContentDescription())))) return (EditText) view;
            }
        }
        return null;
    }

    protected void type(String hint, String value) {
        EditText field = field(hint);
        field.requestFocus();
        field.setText(value);
        idle();
    }

    /** Signs in through the login screen with a seed account of the replacement server. */
    protected void signIn(String identifier) {
        app().navigate("login");
        idle();
        type("E-mail ou téléphone", identifier);
        type("Mot de passe", "motdepasse");
        tap("Se connecter");
        waitFor("the sign-in", () -> app().canReadMember());
        idle();
    }

    /** The last code the replacement server "sent" to this recipient, from its messages file. */
    protected static String lastCode(String recipient) throws IOException {
        File messages = new File(STATE, "messages.log");
        String code = null;
        for (String line : Files.readAllLines(messages.toPath(), StandardCharsets.UTF_8)) {
            if (!line.contains(recipient)) continue;
            Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(line);
            if (m.find()) code = m.group(1);
        }
        assertNotNull("no code for " + recipient, code);
        return code;
    }
}
