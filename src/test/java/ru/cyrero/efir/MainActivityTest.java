package ru.cyrero.efir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static View content(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity launchWithUrl(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("family", Context.MODE_PRIVATE)
            .edit().putString("url", url).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchWithNothingSavedShowsSetupAndChecksForUpdates() throws Exception {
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
        String url = "https://tv.example.org/tv?key=12345678";
        View view = content(launchWithUrl(url));
        assertTrue(view instanceof WebView);
        assertEquals(url, shadowOf((WebView) view).getLastLoadedUrl());

        assertTrue(Start.texts(content(launchWithUrl("http://8.8.8.8/tv?key=12345678"))).contains("Вход по коду"));
    }

    @Test
    public void remoteKeysReachThePageAndBackOpensMenuWithoutPlayer() {
        MainActivity activity = launchWithUrl("https://tv.example.org/tv?key=12345678");
        WebView web = (WebView) content(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals("document.dispatchEvent(new KeyboardEvent('keydown',{key:'ArrowRight',bubbles:true,cancelable:true}))",
            shadowOf(web).getLastEvaluatedJavascript());

        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("!document.getElementById('player').hidden"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Забыть подключение", menu.getListView().getAdapter().getItem(3));
    }
}
