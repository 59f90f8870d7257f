/*
 * Runs a TV screen that shows either a native setup screen or a WebView pointed at a stream page,
 * choosing between them from the family preferences at startup. Setup offers code pairing through
 * Pairing, whose callbacks call openCloud to start a CloudTvServer and load its URL into the
 * WebView; a saved direct URL is loaded only after valid accepts it. The fields web and cloud hold
 * the current player, and destroyPlayer tears them down together on every path through setup and
 * openCloud. Remote and media keys become DOM keyboard events for the page, and Back and Menu open
 * a dialog of actions.
 */
package ru.cyrero.efir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public final class MainActivity extends Activity {

    /**
     * Current player, null while the setup screen shows; deferred callbacks compare against it to
     * ignore events from a WebView that has since been replaced.
     */
    private WebView web;
    private SharedPreferences prefs;
    /**
     * Scheme and authority of the loaded URL, used by the client in open to keep navigation on the
     * same host's /tv page.
     */
    private String origin;
    /**
     * Local server behind cloud mode, non-null only between openCloud and destroyPlayer; open also
     * uses it to choose which error text to show.
     */
    private CloudTvServer cloud;
    private ApkUpdater updater;

    /**
     * Converts density-independent pixels to pixels, e.g. 24 at density 2.0 gives 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("family", MODE_PRIVATE);
        updater = new ApkUpdater(this);
        // The non-interactive update check runs on every launch, before any screen is chosen.
        updater.check(false);
        String savedUrl = prefs.getString("url", "");
        // Service mode also needs pairing data; if that was cleared, control skips the mail branch
        // and falls to the saved-URL check.
        if ("service".equals(prefs.getString("mode", "")) && Pairing.active(this)) {
            resumeService();
            return;
        }
        if ("mail".equals(prefs.getString("mode", ""))) {
            try {
                // A null result leads to a blank setup screen, while a thrown exception shows the
                // restore-failed message instead.
                MailCredentials mail = MailCredentials.read(prefs);
                if (mail != null) {
                    openCloud(mail);
                    return;
                }
            } catch (Exception ignored) {
                setup("Не удалось восстановить вход. Подключите телевизор по коду.");
                return;
            }
            setup("");
        } else if (valid(savedUrl)) open(savedUrl); else setup("");
    }

    private boolean valid(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            if (host == null || !host.matches("[a-zA-Z0-9.-]+") || uri.getUserInfo() != null ||
                    uri.getPort() > 65535 || uri.getPort() == 0 || uri.getFragment() != null ||
                    !"/tv".equals(uri.getPath()) || uri.getQuery() == null ||
                    !uri.getQuery().matches("key=[0-9]{8}")) return false;
            if ("https".equals(uri.getScheme())) return true;
            if (!"http".equals(uri.getScheme())) return false;
            // Plain HTTP is accepted only for private IPv4 addresses
            String[] parts = host.split("[.]", -1);
            if (parts.length != 4) return false;
            int[] octet = new int[4];
            for (int index = 0; index < 4; index++) {
                // Leading zeros are refused, so 010 fails, and each octet is capped at 255.
                if (!parts[index].matches("0|[1-9][0-9]{0,2}")) return false;
                octet[index] = Integer.parseInt(parts[index]);
                if (octet[index] > 255) return false;
            }
            return octet[0] == 10 || (octet[0] == 192 && octet[1] == 168) ||
                    (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31);
        } catch (RuntimeException error) {
            return false;
        }
    }

    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
        return view;
    }

    /**
     * Builds the setup screen in code; an empty error adds no message line. Destroying the player
     * first also closes any running cloud server.
     */
    private void setup(String error) {
        destroyPlayer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0b161d);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // Side padding is a ninth of screen width, e.g. 213 px on a 1920 px wide display.
        int pad = getResources().getDisplayMetrics().widthPixels / 9;
        root.setPadding(pad, dp(24), pad, dp(24));
        scroll.addView(root);
        label(root, "Семейный эфир", 30, 0xffd4fa8b);
        Button pair = new Button(this);
        pair.setText("Вход по коду");
        root.addView(pair);
        pair.setOnClickListener(v -> beginPairing());
        addUpdateButton(root);
        label(root, "Подключите облако в личном кабинете на компьютере. В разделе «Телевизоры» введите код с этого экрана.", 18, 0xffffffff);
        if (!error.isEmpty()) label(root, error, 16, 0xffffcf80);
        // Retry is offered only while pairing data exists.
        if (Pairing.active(this)) {
            Button resume = new Button(this);
            resume.setText("Повторить подключение");
            // Disabled at once so repeated presses do not start parallel resume requests.
            resume.setOnClickListener(v -> { resume.setEnabled(false); resumeService(); });
            root.addView(resume);
        }
        setContentView(scroll);
        pair.requestFocus();
    }

    /**
     * The cloud opens first, and the older keys in the family preferences are removed only if
     * openCloud did not throw.
     */
    private void beginPairing() {
        Pairing.start(this, mail -> {
            try {
                openCloud(mail);
                prefs.edit().remove("mail_blob").remove("mail_iv").remove("url")
                        .remove("address").remove("code").apply();
            } catch (Exception e) {
                setup("Ошибка подключения");
            }
        });
    }

    /**
     * Re-fetches storage credentials with the saved pairing token on a background thread; a failed
     * request or a throwing openCloud both return to setup with a message.
     */
    private void resumeService() {
        Pairing.resume(this, mail -> {
            try {
                openCloud(mail);
            } catch (Exception e) {
                setup("Ошибка подключения");
            }
        }, () -> setup("Подключите устройство заново или повторите позже"));
    }

    private void addUpdateButton(LinearLayout root) {
        Button button = new Button(this);
        button.setText("Проверить обновления");
        root.addView(button);
        button.setOnClickListener(v -> updater.check(true));
    }

    /**
     * Loads the page asset, starts a CloudTvServer on the saved mail_port (0 when none is saved),
     * then records the mode and the port the server reports before loading its URL. Mode becomes
     * service when pairing data exists, so the next launch takes the resume path. Exceptions
     * propagate to the caller, which shows setup.
     */
    private void openCloud(MailCredentials mail) throws Exception {
        destroyPlayer();
        byte[] html;
        try (InputStream in = getAssets().open("cloud.html")) {
            html = MailDav.readBounded(in, 512 * 1024);
        }
        cloud = new CloudTvServer(mail, html, prefs.getInt("mail_port", 0));
        prefs.edit().putString("mode", Pairing.active(this) ? "service" : "mail")
                .putInt("mail_port", cloud.port()).apply();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        open(cloud.url());
    }

    /**
     * Origin is fixed here from the given URL so the client below can compare later navigations
     * against it.
     */
    private void open(String value) {
        Uri uri = Uri.parse(value);
        origin = uri.getScheme() + "://" + uri.getAuthority();
        web = new WebView(this);
        web.setBackgroundColor(0xff0b161d);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the load, so only URLs starting with the same origin
                // followed by /tv? load inside the WebView and every other link is dropped.
                return !url.startsWith(origin + "/tv?");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed page load replaces the screen.
                if (!request.isForMainFrame()) return;
                view.post(() -> {
                    // The check runs later on the UI queue and skips errors from a WebView that
                    // destroyPlayer or a later open has already replaced.
                    if (web != view) return;
                    if (cloud != null)
                        setup("Не удалось открыть эфир. Проверьте подключение.");
                    else
                        setup("Сервер не отвечает. Проверьте сеть и адрес, затем повторите попытку.");
                });
            }
        });
        setContentView(web);
        web.requestFocus();
        web.loadUrl(value);
    }

    /**
     * Menu is consumed on both down and up and opens the menu once per press. While a WebView is
     * shown, mapped keys are always consumed, key-up included, and only the first key-down is
     * forwarded, except arrows, which repeat while held; unmapped keys get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) showMenu();
            return true;
        }
        if (web != null) {
            String key;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND: key = "ArrowLeft"; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "ArrowRight"; break;
                case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "Enter"; break;
                case KeyEvent.KEYCODE_MEDIA_PLAY: key = "MediaPlay"; break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "MediaPause"; break;
                case KeyEvent.KEYCODE_MEDIA_STOP: key = "MediaStop"; break;
                default: return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (event.getRepeatCount() == 0 || key.startsWith("Arrow"))) {
                String dispatch = "document.dispatchEvent(new KeyboardEvent('keydown',{key:'" +
                        key + "',bubbles:true,cancelable:true}))";
                // Enter clicks the focused element while the element with id player is hidden, and
                // otherwise goes to the document as a keydown.
                web.evaluateJavascript("Enter".equals(key) ?
                        "if(document.getElementById('player') && document.getElementById('player').hidden){document.activeElement.click()}else{" + dispatch + "}" :
                        dispatch, null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Asks the page whether the player is visible; evaluateJavascript returns the JSON result as
     * the string true or false. A visible player gets its back element clicked, otherwise the menu
     * opens, and the reply is ignored if the WebView changed meanwhile.
     */
    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        WebView current = web;
        web.evaluateJavascript(
                "!!(document.getElementById('player') && !document.getElementById('player').hidden)",
                value -> {
                    if (web != current) return;
                    if ("true".equals(value)) current.evaluateJavascript("document.getElementById('back').click()", null);
                    else showMenu();
                });
    }

    /**
     * Index 0 does nothing beyond closing the dialog. Forgetting clears the pairing store, stored
     * mail credentials and every family preference before showing setup.
     */
    private void showMenu() {
        new AlertDialog.Builder(this)
                .setTitle("Семейный эфир")
                .setItems(new String[]{"Вернуться", "Проверить обновления", "Настроить подключение", "Забыть подключение", "Выйти"}, (d, index) -> {
                    if (index == 1) updater.check(true);
                    if (index == 2) setup("");
                    if (index == 3) { Pairing.clear(this); MailCredentials.forget(prefs); prefs.edit().clear().apply(); setup(""); }
                    if (index == 4) finish();
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (updater != null) updater.afterPermission(requestCode);
    }

    /**
     * The field is cleared before destroy so pending callbacks comparing against web see the
     * change, and the view is detached from its parent before it is destroyed.
     */
    private void destroyPlayer() {
        if (web != null) {
            WebView old = web;
            web = null;
            if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
            old.destroy();
        }
        if (cloud != null) { cloud.close(); cloud = null; }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            // Pauses the first video element on the page before the WebView itself is paused.
            web.evaluateJavascript("var v=document.querySelector('video');if(v)v.pause()", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    @Override
    protected void onDestroy() {
        // The updater closes first, then the player and cloud server.
        if (updater != null) updater.close();
        destroyPlayer();
        super.onDestroy();
    }
}
