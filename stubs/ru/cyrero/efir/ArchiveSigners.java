/*
 * Stand-in for the APK signer check of a device's package manager, which Robolectric cannot run
 * (its jar reading is native): getPackageArchiveInfo parses the archive as before and takes the
 * signers from the JDK's verification of the APK's JAR (v1) signature. Registered as a shadow in
 * robolectric.properties; Platform.install gives the installed app the signers of the built app.apk.
 */
package ru.cyrero.efir;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int certificates = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~certificates);
        if (info != null && (flags & certificates) != 0) info.signingInfo = signers(path);
        return info;
    }

    /** The signers of a JAR-signed APK; null when an entry is unsigned, signed apart, or altered. */
    static SigningInfo signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Set<Certificate> signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                Certificate[] chain = entry.getCertificates();
                Set<Certificate> these = chain == null ? Set.of() : new LinkedHashSet<>(Arrays.asList(chain));
                if (these.isEmpty() || signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            Signature[] signatures = new Signature[signers.size()];
            int index = 0;
            for (Certificate certificate : signers) signatures[index++] = new Signature(certificate.getEncoded());
            SigningInfo info = new SigningInfo();
            Shadows.shadowOf(info).setSignatures(signatures);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
