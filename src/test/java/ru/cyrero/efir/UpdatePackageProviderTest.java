/*
 * Works through the ContentResolver to check that UpdatePackageProvider serves a file in its
 * folder under the URI it builds, with the APK type, and refuses paths reaching outside that
 * folder as well as any mode other than "r".
 */
package ru.cyrero.efir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatePackageProviderTest {
    @Test
    public void servesOnlyReadsOfFilesInItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(UpdatePackageProvider.cacheDirectory(context), "efir-2.apk");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(apk.toPath(), bytes);
        // The same bytes placed beside the updates folder, directly in the cache dir, are the
        // target that the traversal URIs below try to reach.
        Files.write(new File(context.getCacheDir(), "secret").toPath(), bytes);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdatePackageProvider.uri(context, apk);

        assertEquals("ru.cyrero.efir.updates", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // path("..") followed by secret gives two path segments, which the one-segment rule
        // refuses.
        refused(resolver, uri.buildUpon().path("..").appendPath("secret").build(), "r");
        // %2F keeps this as one segment that decodes to ../secret, so it is the slash check that
        // refuses it.
        refused(resolver, Uri.parse("content://ru.cyrero.efir.updates/..%2Fsecret"), "r");
        // An existing file is still refused when asked for with mode "w".
        refused(resolver, uri, "w");
    }

    private static void refused(ContentResolver resolver, Uri uri, String mode) {
        // Either refusal counts: FileNotFoundException from the provider or SecurityException from
        // the resolver; any other exception fails the test.
        try {
            resolver.openFileDescriptor(uri, mode).close();
            fail(uri + " " + mode);
        } catch (FileNotFoundException | SecurityException expected) {
        } catch (Exception other) {
            fail(other.toString());
        }
    }
}
