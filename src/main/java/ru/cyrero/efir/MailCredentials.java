/*
 * Keeps the cloud login encrypted in SharedPreferences under an AES-GCM key held in the Android
 * Keystore under a fixed alias. save creates the key on first use, encrypts "email\npassword", and
 * stores the IV and the ciphertext as Base64. read reverses this and needs both values, written
 * with the same key. forget removes both stored entries and the key.
 */
package ru.cyrero.efir;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class MailCredentials {
    /**
     * A different alias would not find the key that encrypted existing records, so read would fail
     * on them.
     */
    private static final String ALIAS = "cyrero.mail.v1";
    final String email;
    final String password;

    MailCredentials(String email, String password) {
        this.email = Objects.requireNonNull(email);
        this.password = Objects.requireNonNull(password);
    }

    private static KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    /**
     * Creates the key only when the alias is missing and reuses it afterwards. The cipher picks a
     * fresh IV at init; getIV returns it, and it is stored beside the ciphertext because
     * decryption cannot work without it. apply writes asynchronously.
     */
    void save(SharedPreferences preferences) throws Exception {
        KeyStore keys = store();
        if (!keys.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance
                    (KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getKey(ALIAS, null));
        // read splits at the first newline, so the password may itself contain newlines.
        byte[] blob = cipher.doFinal((email + "\n" + password)
                .getBytes(StandardCharsets.UTF_8));
        preferences.edit()
                .putString("mail_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("mail_blob", Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
    }

    /**
     * Returns null when nothing is stored. It throws when the key is gone, when the IV or data
     * were altered (the 128-bit GCM tag check fails), or when the plaintext has no newline.
     */
    static MailCredentials read(SharedPreferences preferences) throws Exception {
        String encodedBlob = preferences.getString("mail_blob", "");
        if (encodedBlob.isEmpty())
            return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, store().getKey(ALIAS, null),
                new GCMParameterSpec(128, Base64.decode(preferences.getString("mail_iv", ""),
                        Base64.NO_WRAP)));
        String[] values = new String(cipher.doFinal(Base64.decode(encodedBlob, Base64.NO_WRAP)),
                StandardCharsets.UTF_8).split("\n", 2);
        if (values.length != 2)
            throw new IllegalArgumentException("Invalid credential record");
        return new MailCredentials(values[0], values[1]);
    }

    /**
     * The stored entries are removed even when deleting the keystore entry fails, because that
     * error is ignored.
     */
    static void forget(SharedPreferences preferences) {
        preferences.edit().remove("mail_iv").remove("mail_blob").apply();
        try {
            store().deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
    }
}
