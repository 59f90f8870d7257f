/*
 * Drives MainActivity's update check under Robolectric from launch to install intent. Each test
 * copies a built APK into a temporary folder that it hands to ServiceStandIn, builds the activity,
 * and follows the dialogs and toasts that appear. The first test goes through the unknown-sources
 * settings screen before it checks the install intent. The second alters the file once the offer
 * is showing and expects a refusal. The third checks the messages for an equal version and for a
 * service that is gone. The helpers imported from MainActivityTest idle the main looper while they
 * wait.
 */
package ru.cyrero.efir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyrero.efir.MainActivityTest.click;
import static ru.cyrero.efir.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * Each test gets a fresh folder, and its root goes to ServiceStandIn, so an APK published by
     * one test is never seen by another.
     */
    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    @Before
    public void platform() {
        Platform.install();
    }

    /** Puts an APK built by the build (app.apk is version 1, updates/efir-2.apk version 2) in the service's folder. */
    private File publish(String built) throws Exception {
        // Keeps only the built file's own name, so updates/efir-2.apk lands as efir-2.apk directly
        // in the folder root; REPLACE_EXISTING lets the same name be published twice.
        File apk = new File(updates.getRoot(), new File(built).getName());
        Files.copy(new File("target/robolectric", built).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        // Matching the title matters because the previous dialog stays ShadowAlertDialog's latest
        // until a new one is shown; without it the offer and the permission prompt could be
        // confused.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstallerAfterPermission() throws Exception {
        publish("updates/efir-2.apk");
        // Unknown-source installs start out disallowed, so accepting the offer must lead to the
        // permission prompt rather than straight to the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            dialogTitled("Доступна версия 1.2").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            dialogTitled("Разрешите установку обновления").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs posted main-thread work so that the settings activity has been started before
            // the test reads it.
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

            // Allowing installs and then returning RESULT_OK for the settings intent plays the
            // user granting permission; the next started activity must then be the installer.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The package is handed over under a 64-hex-digit name ending in .apk on the
            // provider's authority, not as efir-2.apk; the regex pins only the shape of that name.
            assertTrue(install.getData().toString().matches("content://ru\\.cyrero\\.efir\\.updates/[0-9a-f]{64}\\.apk"));
            // The installer reads the APK through that content URI, so the intent has to carry the
            // read grant.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void alteredDownloadIsRefusedAndNothingIsInstalled() throws Exception {
        File apk = publish("updates/efir-2.apk");
        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog offer = dialogTitled("Доступна версия 1.2");
            // Overwrites the published APK with two bytes while the offer is already on screen, so
            // the bytes downloaded after the click are no longer the signed version 2.
            Files.write(apk.toPath(), new byte[]{'P', 'K'});
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "Обновление не прошло проверку подписи, версии или контрольной суммы.".equals(ShadowToast.getTextOfLatestToast()));
            // A refused download must never reach the installer, so no activity may have been
            // started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void sameVersionAndNoAnswerShowTheirMessages() throws Exception {
        // Publishes the version 1 APK; the test expects the check to report that the latest
        // version is installed.
        publish("app.apk");
        MainActivity activity;
        try (ServiceStandIn service = new ServiceStandIn(updates.getRoot())) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(activity, "Проверить обновления");
            waitFor(() -> "Установлена последняя версия".equals(ShadowToast.getTextOfLatestToast()));
        }
        // This click comes after the try block has closed ServiceStandIn, so the check has nothing
        // to reach and must show the connection error.
        click(activity, "Проверить обновления");
        waitFor(() -> "Не удалось проверить обновления. Проверьте подключение и повторите попытку.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
