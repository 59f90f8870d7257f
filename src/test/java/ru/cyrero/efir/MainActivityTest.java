/*
 * Tests MainActivity's launch paths and provides helpers that the other test classes import:
 * preferences access, a GET that reports status and CSP, a waitFor that idles the main looper, and
 * ways to click, open the menu and read the current screen. The launch tests cover nothing saved,
 * saved URLs (public HTTPS, private plain HTTP, public plain HTTP), remote keys sent to the page
 * as JavaScript, a saved Mail login served locally, and an unreadable Mail record. Each test
 * writes the family preferences before it builds the activity.
 */
package ru.cyrero.efir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void platform() {
        // Platform.install runs before every test so the activity is built with the key store
        // provider and the installed app's signers already in place.
        Platform.install();
    }

    static SharedPreferences family() {
        // The family file holds the url, mode and Mail fields that the tests write before a
        // launch; the forget test expects it to end up empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences("family", Context.MODE_PRIVATE);
    }

    /** Status and body of a GET from the activity's local cloud server, e.g. its page. */
    static String get(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection throws from getInputStream for codes of 400 and up, so error replies
        // are read from getErrorStream, which can be null when there is no body.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            // The first line is the status, a space and the CSP header, which reads "null" when
            // the header is absent; callers match on prefixes such as "200 " or "403 ".
            return http.getResponseCode() + " " + http.getHeaderField("Content-Security-Policy") + "\n" +
                (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 100 ms give the 15 s cap. The condition is checked before the first sleep,
        // so one that already holds returns at once; otherwise each round idles the main looper so
        // work posted from background threads runs.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The test fails if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the query, ignoring case, and the first match
        // is clicked. An empty list throws on get(0), and performClick returns false when no click
        // listener ran.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, found.get(0).performClick());
    }

    static AlertDialog menu(MainActivity activity) {
        // Only the MENU key-down is sent; the returned menu is whatever dialog ShadowAlertDialog
        // recorded last.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String cloudUrl(MainActivity activity) {
        String url = shadowOf((WebView) content(activity)).getLastLoadedUrl();
        // Pins the local server's address: loopback, any port, path /tv and a 32-character
        // URL-safe key.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:[0-9]+/tv\\?key=[A-Za-z0-9_-]{32}"));
        return url;
    }
    static View content(MainActivity activity) {
        // The tests treat child 0 of the content frame as the current screen, either a WebView or
        // the setup views.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity launchWithUrl(String url) {
        family().edit().putString("url", url).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchWithNothingSavedShowsSetupAndChecksForUpdates() throws Exception {
        // Holds port 8443 on loopback so the test can see the launch connect there; accept gives
        // up with a timeout after 10 s.
        try (ServerSocket service = new ServerSocket(8443, 5, InetAddress.getLoopbackAddress())) {
            service.setSoTimeout(10000);
            List<String> shown = Start.texts(content(Robolectric.buildActivity(MainActivity.class).setup().get()));
            assertTrue(shown.toString(), shown.contains("Семейный эфир"));
            assertTrue(shown.contains("Вход по коду"));
            assertTrue(shown.contains("Проверить обновления"));
            assertTrue(shown.toString(), shown.contains("Подключите облако в личном кабинете на компьютере. В разделе «Телевизоры» введите код с этого экрана."));
            try (Socket check = service.accept()) {
                assertTrue(check.isConnected());
            }
        }
    }

    @Test
    public void savedValidUrlOpensWebViewAndInvalidOneShowsSetup() {
        // A public HTTPS URL must be loaded exactly as saved.
        String url = "https://tv.example.org/tv?key=12345678";
        View view = content(launchWithUrl(url));
        assertTrue(view instanceof WebView);
        assertEquals(url, shadowOf((WebView) view).getLastLoadedUrl());

        // Plain HTTP on a private address opens, and the platform lets the WebView load it.
        MainActivity lan = launchWithUrl("http://192.168.1.20:8080/tv?key=12345678");
        assertTrue(content(lan) instanceof WebView);
        assertTrue((lan.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);

        // Plain HTTP to a public address is not opened; the setup screen with code login appears
        // instead.
        assertTrue(Start.texts(content(launchWithUrl("http://8.8.8.8/tv?key=12345678"))).contains("Вход по коду"));
    }

    @Test
    public void remoteKeysReachThePageAndBackOpensMenuWithoutPlayer() {
        MainActivity activity = launchWithUrl("https://tv.example.org/tv?key=12345678");
        WebView web = (WebView) content(activity);
        // Fast-forward is not handed to the WebView as a key press; the expected script dispatches
        // a cancelable, bubbling ArrowRight keydown on the document.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals("document.dispatchEvent(new KeyboardEvent('keydown',{key:'ArrowRight',bubbles:true,cancelable:true}))",
            shadowOf(web).getLastEvaluatedJavascript());

        activity.onBackPressed();
        // Back first asks the page whether the player is open. Answering "false" through the
        // captured callback and then idling the looper lets the activity show its menu.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("!document.getElementById('player').hidden"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the menu is the forget entry, which the later tests click by index.
        assertEquals("Забыть подключение", menu.getListView().getAdapter().getItem(3));
    }

    @Test
    public void savedMailLoginOpensTheCloudPageAndTheMenuForgetsIt() throws Exception {
        new MailCredentials("family@mail.ru", "storage-pass").save(family());
        family().edit().putString("mode", "mail").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = cloudUrl(activity);
        String page = get(url);
        // The page's CSP must begin with default-src 'none' and allow only inline scripts, and the
        // body must contain the hidden player element.
        assertTrue(page, page.startsWith("200 default-src 'none'; script-src 'unsafe-inline';") && page.contains("<div id=\"player\" hidden>"));
        // replaceAll swaps everything after key=, and any wrong key must get 403.
        assertTrue(get(url.replaceAll("key=.*", "key=wrong")).startsWith("403 "));

        AlertDialog dialog = menu(activity);
        // Item 0 only closes the menu and leaves the WebView in place.
        shadowOf(dialog).clickOnItem(0);
        assertFalse(dialog.isShowing());
        assertTrue(content(activity) instanceof WebView);

        // Item 3 must clear the whole family file, so MailCredentials.read finds nothing and the
        // setup screen comes back.
        shadowOf(menu(activity)).clickOnItem(3);
        assertTrue(Start.texts(content(activity)).contains("Вход по коду"));
        assertTrue(family().getAll().isEmpty());
        assertEquals(null, MailCredentials.read(family()));
    }

    @Test
    public void unreadableMailRecordShowsSetupWithItsMessageAndMenuSetupReturnsThere() {
        // These mode, IV and blob fields cannot be read back as a login; the expected result is
        // the setup screen with the restore-failed message.
        family().edit().putString("mode", "mail").putString("mail_iv", "AAAAAAAAAAAAAAAA")
            .putString("mail_blob", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Start.texts(content(activity)).contains("Не удалось восстановить вход. Подключите телевизор по коду."));

        // Item 2 returns to setup, and the rebuilt screen no longer shows the restore message.
        shadowOf(menu(activity)).clickOnItem(2);
        List<String> shown = Start.texts(content(activity));
        assertTrue(shown.contains("Вход по коду"));
        assertFalse(shown.contains("Не удалось восстановить вход. Подключите телевизор по коду."));
    }
}
