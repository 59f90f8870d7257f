/*
 * Tests pairing by code against ServiceStandIn. The dialog shows a six-digit code as two groups of
 * three; the test confirms it on the service with Mail login data and expects the cloud page, a
 * token stored in paired_tv with email "service", mode "service" in family, and a resumed session
 * on relaunch. Other tests cover a stored token the service refuses, no service at all, an expired
 * code, and a code confirmed after the user cancelled.
 */
package ru.cyrero.efir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyrero.efir.MainActivityTest.click;
import static ru.cyrero.efir.MainActivityTest.cloudUrl;
import static ru.cyrero.efir.MainActivityTest.content;
import static ru.cyrero.efir.MainActivityTest.family;
import static ru.cyrero.efir.MainActivityTest.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /** An empty update folder, so the launch check offers nothing. */
    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    @Before
    public void platform() {
        Platform.install();
    }

    private static SharedPreferences paired() {
        // paired_tv is a separate preferences file from family; the token is read from it through
        // MailCredentials under the email "service".
        return RuntimeEnvironment.getApplication().getSharedPreferences("paired_tv", Context.MODE_PRIVATE);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so the checks on the text simply
        // fail until a message is set.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void confirmedCodeStoresTheTokenOpensTheCloudAndRelaunchResumes() throws Exception {
        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            MainActivity activity = launch();
            click(activity, "Вход по коду");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Waits until the message contains the three-space gap between the two halves of the
            // code.
            waitFor(() -> message(dialog).contains("   "));
            // The surrounding newlines keep the match on the code line; for example "\n123
            // 456\n" yields 123456 to confirm.
            Matcher code = Pattern.compile("\n([0-9]{3})   ([0-9]{3})\n").matcher(message(dialog));
            assertTrue(message(dialog), code.find());
            assertTrue(service.confirm(code.group(1) + code.group(2), "family@mail.ru", "storage-pass"));

            // After confirmation the test expects the activity to switch to the local cloud page
            // and close the dialog.
            waitFor(() -> content(activity) instanceof WebView);
            cloudUrl(activity);
            assertFalse(dialog.isShowing());
            assertEquals("service", MailCredentials.read(paired()).email);
            assertEquals("service", family().getString("mode", ""));

            // A fresh activity using the same preferences must reach the cloud page from the
            // stored token, with no new code.
            MainActivity relaunched = launch();
            waitFor(() -> content(relaunched) instanceof WebView);
            cloudUrl(relaunched);
        }
    }

    @Test
    public void failedResumeOffersRetryAndARefusedTokenErasesThePairing() throws Exception {
        // A saved token and service mode with no service listening: the resume fails and the
        // screen offers a retry.
        new MailCredentials("service", "revoked-token").save(paired());
        family().edit().putString("mode", "service").commit();
        MainActivity activity = launch();
        waitFor(() -> Start.texts(content(activity)).contains("Подключите устройство заново или повторите позже"));
        assertTrue(Start.texts(content(activity)).contains("Повторить подключение"));

        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            // With the service up, the retry runs; the test then expects pairing to stop, the
            // retry button to disappear and the reconnect message to stay.
            click(activity, "Повторить подключение");
            waitFor(() -> !Pairing.active(activity));
            waitFor(() -> !Start.texts(content(activity)).contains("Повторить подключение"));
            assertTrue(Start.texts(content(activity)).contains("Подключите устройство заново или повторите позже"));
        }
    }

    @Test
    public void failureAndExpiryShowTheirMessagesAndCancelStopsPolling() throws Exception {
        // No service is open yet, so the first request for a code must end in the
        // connection-failure message.
        MainActivity activity = launch();
        click(activity, "Вход по коду");
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> message(failed).equals("Не удалось войти. Проверьте интернет и подключение Mail в кабинете."));
        failed.dismiss();

        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            // With lifetime 0 the test expects the expiry message instead of a usable code; 300
            // then gives a code that stays valid.
            service.lifetime = 0;
            click(activity, "Вход по коду");
            AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
            waitFor(() -> message(expired).equals("Код истёк. Закройте окно и получите новый."));
            expired.dismiss();

            service.lifetime = 300;
            click(activity, "Вход по коду");
            AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
            waitFor(() -> message(cancelled).contains("   "));
            // Cancel is pressed before the code is confirmed, so the later confirmation must not
            // log the activity in.
            cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> !cancelled.isShowing());
            Matcher code = Pattern.compile("([0-9]{3})   ([0-9]{3})").matcher(message(cancelled));
            assertTrue(code.find());
            assertTrue(service.confirm(code.group(1) + code.group(2), "family@mail.ru", "storage-pass"));
            // Allows 3.5 s for any polling still running to notice the confirmed code before the
            // test checks that none did.
            Thread.sleep(3500);
            waitFor(() -> true);
            assertFalse(Pairing.active(activity));
            assertTrue(Start.texts(content(activity)).contains("Вход по коду"));
        }
    }
}
