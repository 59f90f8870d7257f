/*
 * Stand-ins for two parts that Android gives the app on a device and Robolectric lacks: the
 * "AndroidKeyStore" security provider (AES keys made through KeyGenParameterSpec, kept in memory by
 * alias) and the default host name check, which accepts a TLS session only when its certificate
 * names the host. It also gives the installed app the signer of the APK that the build signed with
 * stubs/update-signer.p12, as a device's package manager would. The tests and the start call
 * install before they launch MainActivity.
 */
package ru.cyrero.efir;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

final class Platform {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Provider("AndroidKeyStore", "1", "Android Keystore stand-in") {
            {
                putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) { return new Store(); }
                });
                putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) { return new Generator(); }
                });
            }
        });
        HttpsURLConnection.setDefaultHostnameVerifier(Platform::names);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.cyrero.efir").signingInfo = ArchiveSigners.signers("target/robolectric/app.apk");
    }

    /** True when the peer certificate lists the host among its subject alternative names. */
    static boolean names(String host, SSLSession session) {
        // Matches host names only exactly, ignoring case; Android's default verifier also accepts
        // a single-label wildcard name such as *.example.org.
        try {
            for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames())
                if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
        } catch (Exception unnamed) {
        }
        return false;
    }

    /**
     * Unlike a device key store, the key is always a 256-bit SunJCE AES key whose bytes getEncoded
     * returns, and the spec's size, purposes and block modes are ignored.
     */
    static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                SecretKey key = aes.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Keys live only in this process's memory and are lost when it ends, whereas a device keeps
     * them across app restarts.
     */
    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

        @Override
        public int engineSize() { return KEYS.size(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override
        public Certificate engineGetCertificate(String alias) { return null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override
        public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
