/*
 * Pairs the TV with a service account by short code and later swaps the saved token for mail
 * storage credentials. start requests a code, shows it in a dialog and polls status every three
 * seconds on a worker thread until paired, expired or cancelled; on success it stores the token in
 * the paired_tv preferences. resume reads that token back and requests credentials again. Network
 * work runs off the UI thread, and results reach the UI thread only while the activity is still
 * alive.
 */
package ru.cyrero.efir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Pairing {
    /**
     * Receives the storage credentials on the UI thread.
     */
    interface Ready {
        void accept(MailCredentials mail);
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("paired_tv", Activity.MODE_PRIVATE);
    }

    /**
     * Paired means a saved token blob exists in the paired_tv store, separate from the activity's
     * family preferences.
     */
    static boolean active(Activity activity) {
        return prefs(activity).contains("mail_blob");
    }

    static void clear(Activity activity) {
        prefs(activity).edit().clear().apply();
    }

    /**
     * Sends body as a UTF-8 JSON POST, adding a Bearer header only when a token is given. 401 or
     * 403 becomes SecurityException so callers can tell a rejected token from other failures; any
     * other non-200 becomes IOException. The reply is read with a 16384 bound, and the connection
     * is disconnected in every case.
     */
    static JSONObject call(Activity activity, String path, JSONObject body, String bearer) throws Exception {
        HttpsURLConnection http = ServiceConnection.open(activity, path);
        try {
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) http.setRequestProperty("Authorization", "Bearer " + bearer);
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = http.getResponseCode();
            if (status == 401 || status == 403) throw new SecurityException();
            if (status != 200) throw new IOException("Service " + status);
            try (InputStream in = http.getInputStream()) {
                return new JSONObject(new String(MailDav.readBounded(in, 16384), "UTF-8"));
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Exchanges a bearer token for the storage login and password.
     */
    static MailCredentials cloud(Activity activity, String bearer) throws Exception {
        JSONObject reply = call(activity, "/api/device/storage", new JSONObject(), bearer);
        return new MailCredentials(reply.getString("login"), reply.getString("password"));
    }

    static void resume(Activity activity, Ready ready, Runnable failed) {
        new Thread(() -> {
            try {
                MailCredentials stored = MailCredentials.read(prefs(activity));
                // start saves the token as the password of a credential whose login is service, so
                // that password is the bearer here.
                MailCredentials mail = cloud(activity, stored.password);
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) ready.accept(mail);
                });
            } catch (Exception e) {
                // A rejected token erases the pairing, so active turns false and setup stops
                // offering retry.
                if (e instanceof SecurityException) clear(activity);
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) failed.run();
                });
            }
        }, "cyrero-session").start();
    }

    /**
     * Cancel is set by any dismissal, including the Cancel button, and is checked after each sleep
     * and request so a closed dialog stops polling and never reaches ready.
     */
    static void start(Activity activity, Ready ready) {
        AtomicBoolean cancel = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Вход в Семейный эфир")
                .setMessage("Получаем код…")
                .setNegativeButton("Отмена", null)
                .show();
        dialog.setOnDismissListener(ignored -> cancel.set(true));
        new Thread(() -> {
            try {
                JSONObject start = call(activity, "/api/pair/start", new JSONObject(), null);
                String code = start.getString("code");
                // expiresIn is in seconds; 300 gives a deadline 300000 ms ahead on the
                // elapsed-time clock, which wall-clock changes do not affect.
                long deadline = SystemClock.elapsedRealtime() + start.getInt("expiresIn") * 1000L;
                // The code is shown split after its third character, e.g. 123456 as 123   456.
                activity.runOnUiThread(() -> dialog.setMessage(
                        "Откройте «Телевизоры» в личном кабинете и введите код\n\n" +
                        code.substring(0, 3) + "   " + code.substring(3) +
                        "\n\nКод действует 5 минут."));
                while (!cancel.get() && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(3000);
                    if (cancel.get()) return;
                    JSONObject status = call(activity, "/api/pair/status",
                            new JSONObject().put("secret", start.getString("secret")), null);
                    // An unpaired reply just waits for the next round.
                    if (!status.optBoolean("paired")) continue;
                    String token = status.getString("token");
                    MailCredentials mail = cloud(activity, token);
                    if (cancel.get()) return;
                    // The token is saved only after it has yielded credentials, and before the UI
                    // callback runs.
                    new MailCredentials("service", token).save(prefs(activity));
                    activity.runOnUiThread(() -> {
                        // Checked again on the UI thread because the dialog may have closed while
                        // this was queued.
                        if (cancel.get() || activity.isDestroyed() || activity.isFinishing()) return;
                        dialog.dismiss();
                        ready.accept(mail);
                    });
                    return;
                }
                if (!cancel.get()) activity.runOnUiThread(() -> dialog.setMessage("Код истёк. Закройте окно и получите новый."));
            } catch (Exception e) {
                if (!cancel.get()) activity.runOnUiThread(() -> dialog.setMessage(
                        "Не удалось войти. Проверьте интернет и подключение Mail в кабинете."));
            }
        }, "cyrero-pair").start();
    }
}
