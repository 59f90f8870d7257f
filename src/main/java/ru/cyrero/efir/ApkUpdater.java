/*
 * Checks an update server for a newer build of this same app, downloads it, verifies it and hands
 * it to the Android installer. check reads the server origin from an asset, fetches
 * /updates/latest.json, compares its versionCode with the installed one and offers a dialog.
 * download streams the APK into the cache directory while hashing it, then checks the SHA-256,
 * package name, version and signing certificates before renaming it into place. The network work
 * runs on one single-thread executor; results return through runOnUiThread, where the flags,
 * dialog and pendingInstall are updated. afterPermission resumes an install after the settings
 * screen, and close stops everything.
 */
package ru.cyrero.efir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ApkUpdater {
    /**
     * Upper bound of 32 KiB for the manifest body; readSmall throws once more than this arrives.
     */
    private static final int MAX_MANIFEST = 32 * 1024;
    /**
     * 64 MiB, that is 67,108,864 bytes, checked against Content-Length and again while streaming.
     */
    private static final int MAX_APK = 64 * 1024 * 1024;
    /**
     * Seven days, 604,800,000 ms; pruneCache deletes cached files older than this.
     */
    private static final long CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Request code for the unknown-sources settings screen, matched again in afterPermission.
     */
    static final int INSTALL_SETTINGS_REQUEST = 8470;

    private final Activity activity;
    /**
     * One thread, so a check and a download never run at the same time; shutdownNow in close
     * interrupts the running task.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a dialog is open; the dismiss listener from trackDialog clears it, and check
     * refuses to start while it is set.
     */
    private AlertDialog dialog;
    /**
     * Verified APK kept while the user visits the install-permission settings.
     */
    private File pendingInstall;
    private boolean checking;
    private boolean downloading;
    private boolean closed;
    /**
     * Accumulates user requests, so a manual check that arrives during an automatic one still gets
     * the result toast.
     */
    private boolean announceCheck;

    ApkUpdater(Activity activity) {
        this.activity = activity;
    }

    void check(boolean userInitiated) {
        // Nothing is checked while a download, a pending install or a dialog is in progress.
        if (closed || downloading || pendingInstall != null || dialog != null) return;
        announceCheck |= userInitiated;
        // A second call during a running check only shows the toast; the running task reports once
        // for both.
        if (checking) {
            if (userInitiated) toast("Проверяем обновления…");
            return;
        }
        checking = true;
        if (userInitiated) toast("Проверяем обновления…");
        io.execute(() -> {
            Release release = null;
            String failure = "Не удалось проверить обновления. Проверьте подключение и повторите попытку.";
            try {
                // Old cached APKs are removed before each check, on the worker thread.
                pruneCache();
                URI base;
                try (InputStream in = activity.getAssets().open("update-base.txt")) {
                    // The origin comes from a bundled asset of at most 1024 bytes and must pass
                    // trustedBase.
                    base = trustedBase(new String(readSmall(in, 1024), StandardCharsets.UTF_8).trim());
                }
                // trustedBase allows only an empty or "/" path, so this always yields the origin
                // plus /updates/latest.json.
                HttpURLConnection connection = connect(base.resolve("/updates/latest.json"));
                JSONObject json;
                try {
                    // Redirects are disabled in connect, so a 3xx also ends here as a failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Manifest status");
                    }
                    try (InputStream in = connection.getInputStream()) {
                        json = new JSONObject(new String(readSmall(in, MAX_MANIFEST), StandardCharsets.UTF_8));
                    }
                } finally {
                    connection.disconnect();
                }
                // getLong throws when the key is missing or not numeric, which leaves the generic
                // failure message.
                long remote = json.getLong("versionCode");
                if (remote <= 0) {
                    throw new IOException("Invalid version");
                }
                long installed = installedVersion();
                // Only a strictly newer build becomes a Release; if parse rejects the manifest,
                // the exception keeps the generic message and release stays null.
                if (remote > installed) {
                    release = Release.parse(base, json, remote);
                }
                // Reached only without an exception; the text is shown only when no release was
                // found, e.g. remote 5 and installed 7 gives the newer-version message, and equal
                // codes give the up-to-date one.
                failure = remote < installed
                    ? "У вас уже установлена более новая версия"
                    : "Установлена последняя версия";
            } catch (Exception ignored) {
                // При любой ошибке остаётся общее сообщение о неудачной проверке.
            }
            final Release found = release;
            final String result = failure;
            activity.runOnUiThread(() -> finishCheck(found, result));
        });
    }

    private void finishCheck(Release release, String failure) {
        boolean visibleCheck = announceCheck;
        announceCheck = false;
        // Flags are reset before the active() test, so a finished activity never leaves checking
        // stuck.
        checking = false;
        if (!active()) return;
        // An available release is offered even for automatic checks; the toast is reserved for
        // user-requested ones.
        if (release != null) {
            dialog = new AlertDialog.Builder(activity)
                .setTitle("Доступна версия " + release.name)
                .setMessage(release.notes.isEmpty() ? "Скачать обновление?" : release.notes)
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать", (dialogInterface, which) -> download(release))
                .create();
            trackDialog();
        } else if (visibleCheck) {
            toast(failure);
        }
    }

    private void trackDialog() {
        // Clearing the field on dismiss lets check and offerInstall open new dialogs later.
        dialog.setOnDismissListener(dismissed -> dialog = null);
        dialog.show();
    }

    private void download(Release release) {
        // Guards against a second tap starting a parallel download.
        if (!active() || downloading) return;
        downloading = true;
        toast("Скачиваем и проверяем обновление…");
        io.execute(() -> {
            File apk = null;
            String failure = "Не удалось скачать обновление. Повторите попытку из меню.";
            try {
                apk = downloadVerified(release);
                // A null message marks success for the UI callback.
                failure = null;
            } catch (InvalidPackage ignored) {
                failure = "Обновление не прошло проверку подписи, версии или контрольной суммы.";
            } catch (Exception ignored) {
                // Независимо от причины пользователь получает нейтральное сообщение.
            }
            final File downloaded = apk;
            final String message = failure;
            activity.runOnUiThread(() -> {
                // Cleared before the active() test so the flag cannot stay set after the activity
                // ends.
                downloading = false;
                if (!active()) return;
                if (downloaded != null) offerInstall(downloaded);
                else toast(message);
            });
        });
    }

    private File downloadVerified(Release release) throws Exception {
        File directory = UpdatePackageProvider.cacheDirectory(activity);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cache directory");
        }
        // A unique temporary name keeps a partial download apart from the final file.
        File temporary = File.createTempFile("download-", ".apk", directory);
        // The final file is named after the expected hash, so the same release always maps to the
        // same cache entry.
        File ready = new File(directory, release.sha256 + ".apk");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = connect(release.apk);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("APK status");
                }
                String contentLength = connection.getHeaderField("Content-Length");
                // A non-numeric header makes parseLong throw, which counts as an ordinary download
                // failure.
                if (contentLength != null && Long.parseLong(contentLength) > MAX_APK) {
                    throw new IOException("APK too large");
                }
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // The byte count is checked before writing, so nothing past the limit
                        // reaches disk; the interrupt test lets close stop a download.
                        if (total > MAX_APK || Thread.currentThread().isInterrupted()) {
                            throw new IOException("Download interrupted or exceeds limit");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // hex yields lowercase and Release.parse lowercases sha256, so the comparison is
            // case-consistent.
            if (!hex(digest.digest()).equals(release.sha256)) {
                throw new InvalidPackage();
            }
            verifyPackage(temporary, release.code);
            // An existing file with the same name is replaced by the newly verified one.
            if (ready.exists() && !ready.delete()) throw new IOException("Cache replacement");
            if (!temporary.renameTo(ready)) throw new IOException("Cache rename");
            return ready;
        } finally {
            // After a successful rename the temporary file no longer exists; on any failure the
            // partial file is removed here.
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * The archive must have the installed package name, exactly the manifest versionCode, a code
     * above the installed one, and the same signer set; the installed app must report at least one
     * signer.
     */
    private void verifyPackage(File apk, long expectedVersion) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // API 28 and later uses signing certificates; older releases use the legacy signatures
        // field.
        int sigFlag = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), sigFlag);
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), sigFlag);
        if (archive == null
            || !current.packageName.equals(archive.packageName)
            || version(archive) != expectedVersion
            || version(archive) <= version(current)) {
            throw new InvalidPackage();
        }
        Signature[] currentSignatures = signers(current);
        Signature[] archiveSignatures = signers(archive);
        if (currentSignatures == null || currentSignatures.length == 0
            || archiveSignatures == null
            || !sameCertificates(currentSignatures, archiveSignatures)) {
            throw new InvalidPackage();
        }
    }

    private long installedVersion() throws PackageManager.NameNotFoundException {
        return version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
        return info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Set equality ignores order and duplicates: signers {A, B} and {B, A} match, {A} and {A, B}
     * do not.
     */
    static boolean sameCertificates(Signature[] first, Signature[] second) {
        return new HashSet<>(Arrays.asList(first)).equals(new HashSet<>(Arrays.asList(second)));
    }

    private void offerInstall(File apk) {
        // From Android O the app needs the install-unknown-apps grant; below O it goes straight to
        // the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity)
                .setTitle("Разрешите установку обновления")
                .setMessage("В настройках Android разрешите установку из этого источника для «Семейного эфира».")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть настройки", (dialogInterface, which) -> requestPermission(apk))
                .create();
            trackDialog();
            return;
        }
        launchInstaller(apk);
    }

    private void requestPermission(File apk) {
        try {
            // Stored before launching the settings screen so afterPermission can continue; cleared
            // again if the screen cannot be opened.
            pendingInstall = apk;
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, INSTALL_SETTINGS_REQUEST);
        } catch (ActivityNotFoundException | SecurityException e) {
            pendingInstall = null;
            toast("Откройте настройки установки приложений Android и разрешите установку для «Семейного эфира».");
        }
    }

    void afterPermission(int requestCode) {
        // Other request codes, or a result with nothing pending, are ignored.
        if (requestCode != INSTALL_SETTINGS_REQUEST || pendingInstall == null || !active()) return;
        File apk = pendingInstall;
        // Cleared first, so one settings result starts at most one install.
        pendingInstall = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && activity.getPackageManager().canRequestPackageInstalls()) {
            launchInstaller(apk);
        } else {
            toast("Android не разрешил установку обновления");
        }
    }

    private void launchInstaller(File apk) {
        // The file may have been pruned or removed since it was verified.
        if (!apk.isFile()) {
            toast("Файл обновления недоступен. Скачайте его снова из меню.");
            return;
        }
        Uri uri = UpdatePackageProvider.uri(activity, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // ClipData together with the read-grant flag lets the installer open the content URI.
        intent.setClipData(ClipData.newRawUri("Семейный эфир", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            toast("Системный установщик Android недоступен.");
        }
    }

    private HttpURLConnection connect(URI uri) throws Exception {
        // For https only the raw path is passed to ServiceConnection.open, not the URI's host or
        // port; plain http opens directly without a proxy.
        HttpURLConnection connection = "https".equals(uri.getScheme())
            ? ServiceConnection.open(activity, uri.getRawPath())
            : (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        // With redirects off, the manifest and APK come only from the validated origin; identity
        // encoding makes the counted and hashed bytes the raw body.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private void pruneCache() {
        File[] files = UpdatePackageProvider.cacheDirectory(activity).listFiles();
        // listFiles returns null when the directory does not exist yet.
        if (files == null) return;
        long expired = System.currentTimeMillis() - CACHE_TTL_MS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < expired) file.delete();
        }
    }

    static URI trustedBase(String value) throws Exception {
        URI uri = new URI(value);
        if (uri.getHost() == null || uri.getPort() == 0 || uri.getPort() > 65535
            || uri.getUserInfo() != null || uri.getRawQuery() != null
            || uri.getRawFragment() != null
            || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))) {
            throw new IOException("Invalid update origin");
        }
        if ("https".equals(uri.getScheme())) return uri;
        if ("http".equals(uri.getScheme()) && privateIpv4(uri.getHost())) return uri;
        throw new IOException("Invalid update origin");
    }

    private static boolean privateIpv4(String value) {
        if (!value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) {
            return false;
        }
        String[] parts = value.split("\\.");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        for (String part : parts) {
            if (Integer.parseInt(part) > 255) return false;
        }
        return first == 10
            || (first == 172 && second >= 16 && second <= 31)
            || (first == 192 && second == 168);
    }

    static boolean validApkUri(URI base, URI apk) {
        return base.getScheme().equals(apk.getScheme())
            && base.getHost().equalsIgnoreCase(apk.getHost())
            && port(base) == port(apk)
            && apk.getUserInfo() == null
            && apk.getRawQuery() == null
            && apk.getFragment() == null
            && apk.getRawPath().matches("/updates/[A-Za-z0-9._-]{1,120}\\.apk");
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    private static byte[] readSmall(InputStream in, int max) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Checked before writing; a body of exactly max bytes is still accepted.
            if (result.size() + read > max) throw new IOException("Response too large");
            result.write(buffer, 0, read);
        }
        return result.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte 0xAF gives 10, then 15, so "af"
            // in lowercase.
            value.append(Character.forDigit((b >> 4) & 15, 16));
            value.append(Character.forDigit(b & 15, 16));
        }
        return value.toString();
    }

    private boolean active() {
        // Every UI callback tests this, since results can arrive after close or after the activity
        // is destroyed.
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void toast(String value) {
        // Toasts are silently dropped once the updater is inactive.
        if (active()) Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }

    void close() {
        // Set first so callbacks posted by still-running tasks fail active() and do nothing.
        closed = true;
        if (dialog != null) dialog.dismiss();
        io.shutdownNow();
    }

    /**
     * Holds only manifest values that passed the checks in parse.
     */
    private static final class Release {
        final long code;
        final String name;
        final String notes;
        final String sha256;
        final URI apk;

        private Release(long code, String name, String notes, String sha256, URI apk) {
            this.code = code;
            this.name = name;
            this.notes = notes;
            this.sha256 = sha256;
            this.apk = apk;
        }

        /**
         * The version code comes in already checked to be positive and newer. The name must be 1
         * to 40 letters, digits, spaces or ._+- after trimming; the hash must be 64 lowercase hex
         * digits; the URL must pass validApkUri.
         */
        static Release parse(URI base, JSONObject json, long code) throws Exception {
            String name = json.getString("versionName").trim();
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            URI apk = new URI(json.getString("url"));
            if (!name.matches("[\\p{L}0-9 ._+\\-]{1,40}")
                || !sha256.matches("[0-9a-f]{64}")
                || !validApkUri(base, apk)) {
                throw new IOException("Invalid update manifest");
            }
            String notes = json.optString("notes", "").trim();
            // Optional notes are trimmed and cut to at most 1600 characters for the dialog.
            notes = notes.substring(0, Math.min(1600, notes.length()));
            return new Release(code, name, notes, sha256, apk);
        }
    }

    /**
     * Marks a failed hash, version, package or signer check, as distinct from a network error.
     */
    private static final class InvalidPackage extends IOException {
    }
}
