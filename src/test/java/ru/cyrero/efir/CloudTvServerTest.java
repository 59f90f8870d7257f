/*
 * Tests the local HTTP server that MainActivity starts for a saved Mail login. The cloud helper
 * saves the login, launches the activity and splits its loaded URL into an origin and a key query,
 * and each request puts its path between the two. WebDavStandIn serves the sample folder for one
 * account: the matching password exercises the catalogue, byte ranges and covers, while a stale
 * one exercises the upstream refusal.
 */
package ru.cyrero.efir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.cyrero.efir.MainActivityTest.cloudUrl;
import static ru.cyrero.efir.MainActivityTest.family;
import static ru.cyrero.efir.MainActivityTest.get;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cloud catalogue, videos and covers, through the server MainActivity starts, from the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTvServerTest {
    /**
     * ROOT is built once per class by WebDavStandIn.sample; FOLDER is its CyreroTV subfolder,
     * whose files are read directly to compare the served bytes.
     */
    private static final File ROOT = WebDavStandIn.sample(), FOLDER = new File(ROOT, "CyreroTV");

    @Before
    public void platform() {
        Platform.install();
    }

    /** The origin of the activity's cloud server and its key query ("?key=…"), for a saved Mail login. */
    private static String[] cloud(String password) throws Exception {
        // Both the login and mode=mail are written before the activity is built, because cloudUrl
        // asserts that the cloud page is already loaded.
        new MailCredentials("family@mail.ru", password).save(family());
        family().edit().putString("mode", "mail").commit();
        String url = cloudUrl(Robolectric.buildActivity(MainActivity.class).setup().get());
        return url.split("/tv", 2);
    }

    private static HttpURLConnection fetch(String url, String range) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("Range", range);
        return http;
    }

    @Test
    public void catalogueListsTheFolderNewestFirstAndServesRangesAndCovers() throws Exception {
        try (WebDavStandIn dav = new WebDavStandIn(ROOT, "family@mail.ru", "storage-pass")) {
            String[] server = cloud("storage-pass");
            // get puts the status and CSP header on the first line and the body after it;
            // splitting only once keeps the JSON whole.
            String[] reply = get(server[0] + "/api/videos" + server[1]).split("\n", 2);
            assertTrue(reply[0], reply[0].startsWith("200 "));
            JSONArray videos = new JSONArray(reply[1]);
            assertEquals(3, videos.length());
            // The expected order is newest first: index 0 is the newest file, 1 the one with
            // metadata and a cover, 2 the plain file.
            JSONObject newest = videos.getJSONObject(0), metadata = videos.getJSONObject(1), plain = videos.getJSONObject(2);
            assertEquals("Второй", newest.getString("title"));
            assertEquals("Облако Mail", newest.getString("channel"));
            assertEquals("2025-12-17T19:33:20Z", newest.getString("published"));
            assertEquals("", newest.getString("cover"));
            assertEquals("Первый шаг", metadata.getString("title"));
            assertEquals("Бабушка", metadata.getString("channel"));
            assertEquals(4, metadata.getInt("duration"));
            // The cover path is relative and already carries the key query, so it is appended to
            // the origin alone.
            assertEquals("/cover/abcdefghijk.jpg" + server[1], metadata.getString("cover"));
            assertEquals("Семейное видео", plain.getString("title"));

            byte[] video = Files.readAllBytes(new File(FOLDER, "YT_abcdefghijk_Первый.mp4").toPath());
            // Both ends of bytes=2-5 are inclusive, giving four bytes; these equal
            // copyOfRange(video, 2, 6), whose end is exclusive, and Content-Range gives the total
            // length after the slash.
            HttpURLConnection part = fetch(server[0] + metadata.getString("url"), "bytes=2-5");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 2-5/" + video.length, part.getHeaderField("Content-Range"));
            try (InputStream in = part.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(video, 2, 6), in.readAllBytes());
            }
            HttpURLConnection beyond = fetch(server[0] + metadata.getString("url"), "bytes=999999-");
            assertEquals(416, beyond.getResponseCode());
            assertEquals("bytes */" + video.length, beyond.getHeaderField("Content-Range"));

            // No Range header is sent here, so the whole cover is expected, typed image/jpeg.
            HttpURLConnection cover = (HttpURLConnection) new URL(server[0] + metadata.getString("cover")).openConnection();
            assertEquals("image/jpeg", cover.getContentType());
            try (InputStream in = cover.getInputStream()) {
                assertArrayEquals(Files.readAllBytes(new File(FOLDER, "abcdefghijk.jpg").toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void wrongLoginUpstreamReachesThePageAs401() throws Exception {
        try (WebDavStandIn dav = new WebDavStandIn(ROOT, "family@mail.ru", "storage-pass")) {
            // The saved password differs from the one WebDavStandIn accepts, so the upstream
            // refuses the login; the local server must pass that on as 401.
            String[] server = cloud("old-pass");
            assertTrue(get(server[0] + "/api/videos" + server[1]).startsWith("401 "));
        }
    }
}
