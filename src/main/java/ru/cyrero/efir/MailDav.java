/*
 * Lists the MP4 files in one WebDAV folder and fetches a JSON metadata document from it, using
 * Basic credentials built once in the constructor. The listing goes through propfind, which sends
 * a hand-written HTTP/1.1 request over a TLS socket. It reads the status line, the headers and
 * then a chunked, length-delimited or read-to-close body, with every read capped in size.
 * parseList walks the multistatus XML into Item records, and list sorts them newest first. Other
 * requests go through open, which metadata uses for a GET that treats 404 as an empty object.
 */
package ru.cyrero.efir;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class MailDav {
    private static final String DAV = "DAV:";
    static final String HOST = "webdav.cloud.mail.ru";
    static final String FOLDER = "/CyreroTV/";
    private static final int TIMEOUT = 15000;

    /**
     * The name must start with "YT_", then eleven id characters, then an underscore;
     * "YT_abcdefghijk_clip.mp4" yields "abcdefghijk".
     */
    private static final Pattern YOUTUBE_FILE = Pattern.compile("^YT_([A-Za-z0-9_-]{11})_");
    /**
     * Used with matches(), so the whole cover string must be exactly eleven such characters
     * followed by ".jpg".
     */
    private static final Pattern LOCAL_IMAGE = Pattern.compile("[A-Za-z0-9_-]{11}\\.jpg");

    // 2 MiB.
    private static final int MAX_DOCUMENT = 2 * 1024 * 1024;
    /**
     * Complete header value, reused unchanged by open and propfind.
     */
    private final String authorization;

    MailDav(MailCredentials credentials) {
        String raw = credentials.email + ":" + credentials.password;
        // NO_WRAP keeps the Base64 text on one line, so it fits in a single header.
        authorization = "Basic " + Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static final class Item {
        final String filename;
        final String etag;
        final String date;
        final long length;
        final String key;
        /**
         * key is the SHA-256 of filename, etag and date joined by newlines, as URL-safe unpadded
         * Base64 (43 characters). It changes whenever any of the three changes.
         */
        Item(String filename, String etag, String date, long length) throws Exception {
            this.filename = filename;
            this.etag = etag;
            this.date = date;
            this.length = length;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((filename + "\n" + etag + "\n" + date).getBytes(StandardCharsets.UTF_8));
            key = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        /**
         * Returns an empty string when the name lacks the "YT_" prefix pattern.
         */
        String videoId() {
            Matcher matcher = YOUTUBE_FILE.matcher(filename);
            return matcher.find() ? matcher.group(1) : "";
        }
    }

    List<Item> list() throws Exception {
        List<Item> items = parseList(propfind());
        // Descending text comparison gives newest first because isoDate emits fixed-width UTC
        // strings; empty dates sort last.
        Collections.sort(items, (a, b) -> b.date.compareTo(a.date));
        return items;
    }

    private static List<Item> parseList(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        // A body containing a DOCTYPE in any letter case is refused before parsing; with
        // declaration processing turned off below, no document type declaration reaches the
        // parser.
        if (text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) throw new IOException("Invalid Mail catalog");
        List<Item> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new ByteArrayInputStream(body), "UTF-8");

        // responseDepth stays -1 while outside a response element, so properties are only
        // collected inside one.
        int responseDepth = -1;
        String href = "";
        String etag = "";
        String modified = "";
        long length = -1;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Text events and elements outside the DAV: namespace are skipped.
            if (!DAV.equals(parser.getNamespace())) {
                event = parser.next();
                continue;
            }
            String name = parser.getName();
            // Starting a response clears the previous entry's values, so an entry missing a
            // property gets the empty default, not a neighbour's value.
            if (event == XmlPullParser.START_TAG && "response".equals(name)) {
                responseDepth = parser.getDepth();
                href = "";
                etag = "";
                modified = "";
                length = -1;
            } else if (responseDepth > 0 && event == XmlPullParser.START_TAG) {
                switch (name) {
                    case "href" -> {
                        // Only an href directly under response names the entry; deeper hrefs are
                        // ignored.
                        if (parser.getDepth() == responseDepth + 1) href = parser.nextText();
                    }
                    // These properties are taken at any depth inside the response; if one repeats,
                    // the last occurrence wins.
                    case "getetag" -> etag = parser.nextText();
                    case "getlastmodified" -> modified = parser.nextText();
                    // A non-numeric or missing length stays -1.
                    case "getcontentlength" -> length = positiveLong(parser.nextText());
                }
            } else if (responseDepth == parser.getDepth() && event == XmlPullParser.END_TAG && "response".equals(name)) {
                // getPath returns the decoded path. The folder's own entry yields an empty
                // filename, which fails the .mp4 test.
                String path = Uri.parse(href).getPath();
                if (path != null && path.startsWith(FOLDER)) {
                    String filename = path.substring(FOLDER.length());
                    // Keeps only names ending in .mp4 (any case), at most 255 characters, with no
                    // slash, backslash or NUL. A name therefore cannot leave the folder when
                    // reused in open.
                    if (filename.toLowerCase(Locale.ROOT).endsWith(".mp4")
                            && filename.length() <= 255
                            && filename.indexOf('/') < 0
                            && filename.indexOf('\\') < 0
                            && filename.indexOf('\0') < 0) {
                        items.add(new Item(filename, etag, isoDate(modified), length));
                    }
                }
                // Resetting the depth stops later properties from landing in a finished entry.
                responseDepth = -1;
            }
            event = parser.next();
        }
        return items;
    }

    private static String isoDate(String value) {
        // Parses the HTTP date form (weekday, day, month, year, time, zone); the ParsePosition
        // overload returns null on failure rather than throwing.
        Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value, new ParsePosition(0));
        // An unparseable value is kept as-is when it starts with "20", otherwise it becomes empty.
        if (date == null) return value.startsWith("20") ? value : "";
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        return out.format(date);
    }

    /**
     * Uri.encode also escapes '/', so the filename stays one path segment under FOLDER. The
     * connection is returned unconnected, and the caller must disconnect it.
     */
    HttpsURLConnection open(String method, String filename, String range) throws IOException {
        URL url = new URL("https://" + HOST + FOLDER + Uri.encode(filename));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Redirects surface as their own status codes instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    JSONObject metadata() throws Exception {
        HttpsURLConnection connection = open("GET", "cyrero.json", null);
        try {
            // getResponseCode sends the request; a missing document means no metadata, not an
            // error.
            if (connection.getResponseCode() == 404) return new JSONObject();
            if (connection.getResponseCode() != 200) throw new IOException("Mail catalog metadata failed");
            try (InputStream stream = connection.getInputStream()) {
                return new JSONObject(new String(readBounded(stream, MAX_DOCUMENT), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the early 404 return and thrown errors.
            connection.disconnect();
        }
    }

    static boolean validCover(String cover) {
        return LOCAL_IMAGE.matcher(cover).matches();
    }

    private byte[] propfind() throws IOException {
        // TLS is layered on a plain socket so the connect timeout and the direct, proxy-free route
        // apply. autoClose is false, so each socket is closed by its own try.
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            socket.connect(new InetSocketAddress(HOST, 443), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            SSLSocket tls = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, HOST, 443, false);
            try (tls) {
                tls.setSoTimeout(TIMEOUT);
                tls.startHandshake();
                // A socket from the factory does not check the host name itself, so it is verified
                // before credentials are sent.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, tls.getSession())) throw new IOException("Mail TLS hostname mismatch");
                // Depth: 1 requests the folder plus its direct children. Connection: close lets a
                // body without a length be read until end of stream.
                String request = "PROPFIND " + FOLDER + " HTTP/1.1\r\nHost: " + HOST + "\r\nDepth: 1\r\nAuthorization: " + authorization + "\r\nAccept-Encoding: identity\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                tls.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                tls.getOutputStream().flush();
                BufferedInputStream input = new BufferedInputStream(tls.getInputStream());
                String status = line(input);
                // The pattern guarantees characters 9 to 11 are the three-digit code, since
                // "HTTP/1.x " is nine characters.
                if (status == null || !status.matches("HTTP/1\\.[01] [0-9]{3}( .*)?")) throw new IOException("Invalid Mail response");
                int code = Integer.parseInt(status.substring(9, 12));
                // Only 207 Multi-Status is accepted; any other code is thrown as HttpError
                // carrying the code.
                if (code != 207) throw new HttpError(code);
                Map<String, String> headers = headers(input);
                String transferEncoding = headers.get("transfer-encoding");
                if ("chunked".equalsIgnoreCase(transferEncoding)) return readChunked(input);
                // Any transfer encoding other than chunked cannot be decoded here.
                if (transferEncoding != null) throw new IOException("Invalid Mail transfer encoding");
                long declared = positiveLong(headers.get("content-length"));
                // A missing or malformed length falls back to reading until the server closes the
                // connection, still capped.
                if (declared < 0) return readBounded(input, MAX_DOCUMENT);
                if (declared > MAX_DOCUMENT) throw new IOException("Mail catalog is too large");
                // The int casts are in range because declared was just checked against
                // MAX_DOCUMENT.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) declared);
                copyExact(input, output, (int) declared);
                return output.toByteArray();
            }
        }
    }

    /**
     * Reads byte by byte so nothing past the line is taken from the stream that the body is read
     * from next. CR bytes are dropped wherever they appear, and each byte maps to one ISO-8859-1
     * char. Returns null only at end of stream with nothing read; a final unterminated line is
     * still returned.
     */
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < 8192; i++) {
            int value = input.read();
            if (value < 0) return output.size() == 0 ? null : output.toString("ISO-8859-1");
            if (value == '\n') return output.toString("ISO-8859-1");
            if (value != '\r') output.write(value);
        }
        throw new IOException("HTTP header too long");
    }

    /**
     * Reads up to 70 lines, ending at the blank line. Names are lowercased, a repeated name keeps
     * its last value, and lines without a colon after the first character are ignored. End of
     * stream before the blank line raises EOFException.
     */
    static Map<String, String> headers(InputStream input) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < 70; i++) {
            String row = line(input);
            if (row == null) throw new EOFException();
            if (row.isEmpty()) return result;
            int separator = row.indexOf(':');
            if (separator > 0) result.put(row.substring(0, separator).toLowerCase(Locale.ROOT), row.substring(separator + 1).trim());
        }
        throw new IOException("Too many HTTP headers");
    }

    /**
     * Accepts one to nineteen digits, so "0" gives 0. Null, signs, spaces and values above
     * Long.MAX_VALUE (for example nineteen nines) give -1.
     */
    static long positiveLong(String value) {
        if (value == null || !value.matches("[0-9]{1,19}")) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException unused) {
            return -1;
        }
    }

    /**
     * Fails as soon as the next read would push the total past maximum; exactly maximum bytes is
     * allowed.
     */
    static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            if (count > maximum - output.size()) throw new IOException("Mail response too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Each chunk header is a hex size, optionally followed by ";" and extensions, which are
     * ignored; "1a;x=y" means 26 bytes. At most eight hex digits, so the size fits a long. A
     * zero-size chunk ends the body without reading trailers.
     */
    private static byte[] readChunked(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            String header = line(input);
            if (header == null) throw new EOFException();
            String token = header.split(";", 2)[0].trim();
            if (!token.matches("[0-9A-Fa-f]{1,8}")) throw new IOException("Invalid chunk size");
            long size = Long.parseLong(token, 16);
            if (size == 0) return output.toByteArray();
            // The remaining-room check comes before the int cast, keeping the cast in range.
            if (size > MAX_DOCUMENT - output.size()) throw new IOException("Mail catalog is too large");
            copyExact(input, output, (int) size);
            // Each chunk's data must be followed by exactly CR LF.
            if (input.read() != '\r' || input.read() != '\n') throw new IOException("Invalid chunk boundary");
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; end of stream before length bytes
     * raises EOFException.
     */
    private static void copyExact(InputStream input, ByteArrayOutputStream output, int length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int count = input.read(buffer, 0, Math.min(buffer.length, length));
            if (count < 0) throw new EOFException();
            output.write(buffer, 0, count);
            length -= count;
        }
    }

    /**
     * Lets callers tell a non-207 status apart from transport or format failures and read its
     * code.
     */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status) { super("Mail HTTP " + status); this.status = status; }
    }
}
