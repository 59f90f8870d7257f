/*
 * Serves a loopback-only HTTP/1.1 endpoint through which a local page browses and plays MP4 videos
 * held in a cloud store reached through MailDav. A background thread accepts connections and hands
 * each one to a fixed pool of five workers. Each worker's handle call parses one request and
 * checks the method, the Host header and the random key. It then routes to the HTML asset, the
 * JSON catalog, proxied video bytes or cached cover images. getCatalog must run before any /media/
 * request can succeed, because it replaces the volatile key-to-item map that media lookups read.
 * close stops the listener, the open sockets, the pool and the image cache.
 */
package ru.cyrero.efir;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudTvServer implements Closeable {
    /**
     * Holds one parsed Range request: first is the start offset, or negative for a suffix range,
     * and lastOrSuffix is the end offset, the suffix length, or negative for an open end.
     */
    static final class ByteRange {
        final long first;
        final long lastOrSuffix;

        private ByteRange(long first, long lastOrSuffix) {
            this.first = first;
            this.lastOrSuffix = lastOrSuffix;
        }

        /**
         * Accepts only a single range of the form bytes=a-b, with up to 19 digits per side and
         * either side possibly empty, and returns null otherwise. Examples: "bytes=500-" gives
         * start 500 with an open end, "bytes=-200" gives a 200-byte suffix, and "bytes=-" and
         * "bytes=9-3" give null.
         */
        static ByteRange parse(String value) {
            Matcher matcher = REQUEST_RANGE.matcher(value.trim());
            if (!matcher.matches())
                return null;
            String rawFirst = matcher.group(1), rawLast = matcher.group(2);
            long first = MailDav.positiveLong(rawFirst), last = MailDav.positiveLong(rawLast);
            // A non-empty side that MailDav.positiveLong does not turn into a non-negative number
            // is refused. A missing start with a missing or zero suffix is refused, and so is an
            // explicit end that lies before the start.
            if ((!rawFirst.isEmpty() && first < 0) || (!rawLast.isEmpty() && last < 0)
                    || (first < 0 && last <= 0) || (first >= 0 && last >= 0 && last < first))
                return null;
            return new ByteRange(first, last);
        }

        /**
         * Checks the upstream Content-Range of a 206 reply against what this request must yield,
         * and returns null on any mismatch so that the caller answers 502. Example: bytes=-200 on
         * a 1000-byte file expects 800-999, and bytes=100-5000 expects 100-999 because the end is
         * clamped to total-1.
         */
        ContentRange validate(String value) {
            if (value == null)
                return null;
            Matcher matcher = RESPONSE_RANGE.matcher(value.trim());
            if (!matcher.matches())
                return null;
            long first = MailDav.positiveLong(matcher.group(1));
            long last = MailDav.positiveLong(matcher.group(2));
            long total = MailDav.positiveLong(matcher.group(3));
            // Rejects a reversed range or one that reaches the total size or beyond, before the
            // range is compared with the request.
            if (first < 0 || last < first || last >= total)
                return null;
            long expectedFirst = this.first >= 0 ? this.first
                    : Math.max(0, total - lastOrSuffix);
            long expectedLast = this.first >= 0 && lastOrSuffix >= 0
                    ? Math.min(lastOrSuffix, total - 1) : total - 1;
            if (first != expectedFirst || last != expectedLast)
                return null;
            return new ContentRange(first, last, total);
        }
    }

    private static final class ContentRange {
        final long first, last, total;

        ContentRange(long first, long last, long total) {
            this.first = first;
            this.last = last;
            this.total = total;
        }

        /**
         * The range is inclusive, so 100-999 is 900 bytes.
         */
        long length() {
            return last - first + 1;
        }

        String header() {
            return "bytes " + first + "-" + last + "/" + total;
        }
    }

    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Sent on every response; it allows only inline script and style plus same-origin fetches,
     * media and images, with data: images also allowed.
     */
    private static final String CSP = "default-src 'none'; script-src 'unsafe-inline'; " +
            "style-src 'unsafe-inline'; connect-src 'self'; media-src 'self'; "
            + "img-src 'self' data:; base-uri 'none'; frame-ancestors 'none'";
    private static final Pattern REQUEST_RANGE = Pattern.compile
            ("bytes=([0-9]{0,19})-([0-9]{0,19})", Pattern.CASE_INSENSITIVE);
    private static final Pattern RESPONSE_RANGE = Pattern.compile
            ("bytes[ =]([0-9]{1,19})-([0-9]{1,19})/([0-9]{1,19})",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSATISFIED_RANGE = Pattern.compile
            ("bytes[ =]\\*/([0-9]{1,19})", Pattern.CASE_INSENSITIVE);
    private final MailDav dav;
    /**
     * Random key that every request must present as the entire query string "key=<token>"; it is
     * also embedded in the catalog's media and cover URLs.
     */
    private final String token;
    private final byte[] asset;
    private final ServerSocket listener = new ServerSocket();
    /**
     * Tracks open client sockets so that close can shut connections still being served; it is
     * concurrent because the accept thread, the workers and close all modify it.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Five workers and a queue of twelve tasks; once both are full, execute throws and the accept
     * loop closes the new socket without answering.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor
            (5, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(12));
    /**
     * An access-ordered map, so iteration starts at the least recently used cover; it is guarded
     * by locking on itself, with imageBytes as the running byte total.
     */
    private final Map<String, byte[]> images = new LinkedHashMap<>(32, .75f, true);
    private int imageBytes;
    /**
     * Replaced whole by getCatalog and read without locking by media requests; volatile makes the
     * new map visible to worker threads. Until the first catalog fetch it is empty, so every
     * /media/ path gets 404.
     */
    private volatile Map<String, MailDav.Item> catalog = Collections.emptyMap();

    CloudTvServer(MailCredentials credentials, byte[] asset, int preferredPort)
            throws IOException {
        // 24 random bytes encode to exactly 32 URL-safe characters with no padding, so the key
        // fits in a query string without escaping.
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING
                | Base64.NO_WRAP);
        dav = new MailDav(credentials);
        this.asset = asset;
        InetAddress address = InetAddress.getByName(LOOPBACK);
        // Tries the preferred port with a backlog of 16, then any free port. If both binds fail,
        // the socket is closed and the preferred-port error is rethrown.
        try {
            listener.bind(new InetSocketAddress(address, preferredPort), 16);
        } catch (IOException preferredFailure) {
            try {
                listener.bind(new InetSocketAddress(address, 0), 16);
            } catch (IOException randomFailure) {
                listener.close();
                throw preferredFailure;
            }
        }
        // The accept thread starts only after a successful bind, so port() and url() are valid
        // once the constructor returns.
        new Thread(this::accept, "cyrero-cloud-tv").start();
    }

    int port() {
        return listener.getLocalPort();
    }

    String url() {
        return "http://" + LOOPBACK + ":" + port() + "/tv?key=" + token;
    }

    /**
     * Loops until the listener closes. Any IOException from accept calls close, including the one
     * raised when close itself shuts the listener, and that ends the loop.
     */
    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                sockets.add(socket);
                try {
                    executor.execute(() -> handle(socket));
                } catch (RejectedExecutionException overload) {
                    remove(socket);
                }
            } catch (IOException ignored) {
                close();
            }
        }
    }

    private void remove(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets)
            remove(socket);
        executor.shutdownNow();
        synchronized (images) {
            images.clear();
            imageBytes = 0;
        }
    }

    private void handle(Socket socket) {
        try {
            // Each read waits at most 8 seconds. The finally block always closes the socket, so
            // each connection carries exactly one request.
            socket.setSoTimeout(8_000);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            String request = MailDav.line(input);
            if (request == null)
                return;
            // The limit of -1 keeps empty pieces, so a request line with a doubled space splits
            // into more than three parts and is dropped without any reply.
            String[] parts = request.split(" ", -1);
            if (parts.length != 3)
                return;
            Map<String, String> headers = MailDav.headers(input);
            String[] target = parts[1].split("\\?", 2);
            boolean head = "HEAD".equals(parts[0]);
            if ((!head && !"GET".equals(parts[0]))
                    || !(LOOPBACK + ":" + port()).equals(headers.get("host"))
                    || target.length != 2 || !MessageDigest.isEqual
                    (target[1].getBytes(StandardCharsets.UTF_8),
                            ("key=" + token).getBytes(StandardCharsets.UTF_8))) {
                small(output, 403, "text/plain", new byte[0], head);
                return;
            }
            String path = target[0];
            if ("/tv".equals(path)) {
                small(output, 200, "text/html; charset=utf-8", asset, head);
                return;
            }
            if ("/api/videos".equals(path)) {
                try {
                    small(output, 200, "application/json; charset=utf-8",
                            getCatalog().toString().getBytes(StandardCharsets.UTF_8), head);
                } catch (MailDav.HttpError error) {
                    // Upstream 401, 403 and 404 pass through unchanged; every other failure, HTTP
                    // or not, becomes 502.
                    small(output, error.status == 401 || error.status == 403
                                    || error.status == 404 ? error.status : 502,
                            "text/plain", new byte[0], head);
                } catch (Exception error) {
                    small(output, 502, "text/plain", new byte[0], head);
                }
                return;
            }
            if (path.startsWith("/media/")) {
                // Keys missing from the last catalog, and cover names that validCover rejects,
                // fall through to the final 404.
                MailDav.Item item = catalog.get(path.substring("/media/".length()));
                if (item != null) {
                    stream(output, head, item, headers.get("range"));
                    return;
                }
            }
            if (path.startsWith("/cover/")) {
                String name = path.substring("/cover/".length());
                if (MailDav.validCover(name)) {
                    cover(output, head, name);
                    return;
                }
            }
            small(output, 404, "text/plain", new byte[0], head);
        } catch (IOException ignored) {
        } finally {
            remove(socket);
        }
    }

    /**
     * Synchronized so that concurrent catalog requests rescan one at a time. It keeps the first
     * 300 listed items and builds both the JSON list and the key map that media requests use.
     */
    private synchronized JSONArray getCatalog() throws Exception {
        List<MailDav.Item> scanned = dav.list();
        JSONObject metadata;
        // Метаданные необязательны: без них название берётся из имени файла.
        try {
            metadata = dav.metadata();
        } catch (Exception ignored) {
            metadata = new JSONObject();
        }
        JSONArray json = new JSONArray();
        Map<String, MailDav.Item> index = new HashMap<>();
        for (MailDav.Item item : scanned) {
            if (index.size() >= 300)
                break;
            index.put(item.key, item);
            // Assumes each filename ends in ".mp4" and drops those four characters. When the item
            // has a video id, it also drops the first 15 characters and a trailing dash plus six
            // hex digits; for example, a stem of 15 prefix characters followed by "Title-a1b2c3"
            // falls back to "Title".
            String id = item.videoId(), fallback = item.filename.substring
                    (0, item.filename.length() - ".mp4".length());
            if (!id.isEmpty())
                fallback = fallback.substring(15).replaceFirst("-[0-9a-f]{6}$", "");
            JSONObject value = metadata.optJSONObject(id);
            if (value == null)
                value = new JSONObject();
            int duration = Math.max(value.optInt("duration"), 0);
            String cover = value.optString("cover", "");
            // A cover is kept only if it is valid and exactly the video id plus ".jpg", so
            // metadata cannot point a video at another file.
            if (!MailDav.validCover(cover) || !cover.equals(id + ".jpg"))
                cover = "";
            // Both URLs carry the key, because handle rejects every request without it.
            json.put(new JSONObject().put("id", item.key)
                    .put("title", value.optString("title", fallback))
                    .put("channel", value.optString("channel", "Облако Mail"))
                    .put("published", item.date).put("duration", duration)
                    .put("cover", cover.isEmpty() ? "" : "/cover/" + cover + "?key=" + token)
                    .put("url", "/media/" + item.key + "?key=" + token));
        }
        // Published only after the loop finishes, so readers see either the old map or the
        // complete new one.
        catalog = index;
        return json;
    }

    /**
     * Serves a cover from the cache, or fetches it, reading at most 3 MiB. It caches and returns
     * the data only when it starts like a JPEG; any other upstream status or content gets 404.
     */
    private void cover(OutputStream output, boolean head, String name) throws IOException {
        byte[] cached;
        synchronized (images) {
            cached = images.get(name);
        }
        if (cached != null) {
            small(output, 200, "image/jpeg", cached, head);
            return;
        }
        HttpsURLConnection image = dav.open("GET", name, null);
        try {
            if (image.getResponseCode() != 200) {
                small(output, 404, "text/plain", new byte[0], head);
                return;
            }
            try (InputStream body = image.getInputStream()) {
                byte[] data = MailDav.readBounded(body, 3 * 1024 * 1024);
                // Отдаём только данные с сигнатурой JPEG (FF D8).
                if (data.length > 2 && data[0] == -1 && data[1] == -40) {
                    rememberImage(name, data);
                    small(output, 200, "image/jpeg", data, head);
                } else {
                    small(output, 404, "text/plain", new byte[0], head);
                }
            }
        } finally {
            image.disconnect();
        }
    }

    /**
     * Skips images over 512 KiB and any image arriving after close, so a late fetch cannot refill
     * the cleared cache. Example: at 3.9 MiB, adding 300 KiB reaches 4.2 MiB, and the least
     * recently used covers are removed until the total is 4 MiB or less and there are at most 96
     * entries.
     */
    private void rememberImage(String name, byte[] data) {
        synchronized (images) {
            if (data.length > 512 * 1024 || listener.isClosed())
                return;
            byte[] old = images.put(name, data);
            // Replacing an entry adds only the size difference, so the total stays exact.
            imageBytes += data.length - (old == null ? 0 : old.length);
            while (imageBytes > 4 * 1024 * 1024 || images.size() > 96)
                imageBytes -= images.remove(images.keySet().iterator().next()).length;
        }
    }

    private void stream(OutputStream output, boolean head, MailDav.Item item, String range)
            throws IOException {
        // A Range header that parse rejects gets 416 without contacting the server; an accepted
        // one is forwarded verbatim, and forwardVideo checks the reply.
        ByteRange parsed = range == null ? null : ByteRange.parse(range);
        if (range != null && parsed == null) {
            unavailable(output, item.length);
            return;
        }
        HttpsURLConnection remote = dav.open(head ? "HEAD" : "GET", item.filename, range);
        try {
            forwardVideo(output, head, item.length, parsed, remote);
        } finally {
            remote.disconnect();
        }
    }

    /**
     * Maps the upstream reply onto the client response. A 416 is passed on with the upstream
     * total, falling back to the catalog length. A 206 is passed on only when its range validates,
     * and a plain 200 uses the reported or fallback length. Any other status is sent as 401, 403
     * or 404 where it matches, and otherwise as 502.
     */
    static void forwardVideo(OutputStream output, boolean head, long fallbackTotal,
            ByteRange requested, HttpsURLConnection remote) throws IOException {
        int status = remote.getResponseCode();
        String remoteLength = remote.getHeaderField("Content-Length");
        long reportedLength = MailDav.positiveLong(remoteLength);
        String contentRange = remote.getHeaderField("Content-Range");
        if (status == 416) {
            Matcher range = UNSATISFIED_RANGE.matcher(contentRange == null ? ""
                    : contentRange.trim());
            long total = range.matches() ? MailDav.positiveLong(range.group(1)) : -1;
            unavailable(output, total < 0 ? fallbackTotal : total);
            return;
        }
        // A suffix range has a negative first, so a 200 reply to it also gets 416, while a 200 to
        // a range starting at 0 is sent as the full body.
        if (status == 200 && requested != null && requested.first != 0) {
            // Сервер проигнорировал Range со смещением: полный ответ не соответствует запросу.
            unavailable(output, reportedLength < 0 ? fallbackTotal : reportedLength);
            return;
        }
        long length;
        String sendRange;
        if (status == 206) {
            ContentRange validated = requested == null ? null : requested.validate(contentRange);
            // A missing Content-Length is tolerated, but one that disagrees with the validated
            // range length is not.
            if (validated == null || remoteLength != null && reportedLength != validated.length()) {
                small(output, 502, "text/plain", new byte[0], head);
                return;
            }
            length = validated.length();
            sendRange = validated.header();
        } else if (status == 200) {
            // When neither length is known, length is negative, no Content-Length is sent, and
            // copying runs until the stream ends.
            length = reportedLength >= 0 ? reportedLength : fallbackTotal;
            sendRange = null;
        } else {
            small(output, status == 403 || status == 401 || status == 404 ? status : 502,
                    "text/plain", new byte[0], head);
            return;
        }
        // The source is opened before any header is written, so an error from getInputStream
        // leaves the client with no status line. A null resource is allowed here and is simply not
        // closed.
        try (InputStream source = head ? null : remote.getInputStream()) {
            sendHeaders(output, status, "video/mp4", length, sendRange,
                    status == 206 || requested == null && "bytes".equalsIgnoreCase
                            (remote.getHeaderField("Accept-Ranges")));
            if (head)
                return;
            byte[] buffer = new byte[64 * 1024];
            // Reads never exceed the bytes still owed; a negative length copies until the end of
            // the stream, and an early end of stream stops the copy at once.
            while (length != 0) {
                int read = source.read(buffer, 0, length < 0 ? buffer.length
                        : (int) Math.min(length, buffer.length));
                if (read < 0)
                    return;
                output.write(buffer, 0, read);
                if (length > 0)
                    length -= read;
            }
        }
    }

    private static void unavailable(OutputStream output, long total) throws IOException {
        sendHeaders(output, 416, "video/mp4", 0, total >= 0 ? "bytes */" + total : null, false);
    }

    private static void small(OutputStream output, int status, String type, byte[] body,
            boolean head) throws IOException {
        sendHeaders(output, status, type, body.length, null, false);
        if (!head)
            output.write(body);
    }

    private static void sendHeaders(OutputStream output, int status, String type, long length,
            String contentRange, boolean ranges) throws IOException {
        // Any status not listed here is labelled Bad Gateway.
        String text = status == 200 ? "OK" : status == 206 ? "Partial Content"
                : status == 403 ? "Forbidden" : status == 401 ? "Unauthorized"
                : status == 404 ? "Not Found" : status == 416 ? "Range Not Satisfiable"
                : "Bad Gateway";
        StringBuilder headers = new StringBuilder("HTTP/1.1 " + status + " " + text + "\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Security-Policy: ").append(CSP).append("\r\n")
                .append("Referrer-Policy: no-referrer\r\n")
                .append("X-Content-Type-Options: nosniff\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Connection: close\r\n");
        // A negative length omits Content-Length, which leaves the body length to the connection
        // close.
        if (length >= 0)
            headers.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null)
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        if (ranges)
            headers.append("Accept-Ranges: bytes\r\n");
        headers.append("\r\n");
        output.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
