/*
 * Serves feed requests from a WebView through an allow-list of paths. VSportsProxy handles its own
 * paths first; any other path that is not allowed gets a 400, and allowed paths are downloaded
 * from a fixed host and cached in memory. Freshness depends on the kind of path, stale copies
 * cover failed downloads, and cancel disconnects every download in flight. cache and times share
 * keys and are changed together under the cache lock.
 */
package app.welsaro.control;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class LiveFeedsProxy {
    /**
     * Access order makes iteration start at the least recently used entry, because each get or put
     * moves that entry to the end; eviction relies on this.
     */
    private static final Map<String, byte[]> cache = new LinkedHashMap<>(16, .75f, true);
    private static final Map<String, Long> times = new HashMap<>();
    private static final Set<HttpURLConnection> active =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    static void cancel() {
        active.removeIf(connection -> { connection.disconnect(); return true; });
        VSportsProxy.cancel();
    }

    static boolean allowed(String path) {
        return path != null && (
                path.equals("/api/sports/catalog")
                        || path.matches("/api/sports/streams/[a-zA-Z0-9_-]{1,32}/[a-zA-Z0-9%._~-]{1,300}")
                        || path.matches("/api/livetv/(plex|tubi|samsung|pluto|nova|talon|fern)\\.m3u")
                        || path.matches("/api/livetv/lark/list/[12]\\.m3u")
                        || path.equals("/api/livetv/vesper.json")
                        || path.equals("/api/livetv/epg.json"));
    }

    static WebResourceResponse fetch(Uri uri) {
        String path = uri.getQueryParameter("path");
        if (VSportsProxy.allowed(path)) return VSportsProxy.fetch(path);
        if (!allowed(path)) return result(new byte[0], 400, "Invalid feed");
        boolean sport = path.startsWith("/api/sports/streams/");
        // Stream lookups stay fresh for 15 s, the catalog for 60 s and every other feed for 5 min.
        // For example, a playlist cached at t=0 is fetched again on the first request at or after
        // 300000 ms.
        long fresh = sport ? 15_000L : path.endsWith("catalog") ? 60_000L : 300_000L;
        long now = SystemClock.elapsedRealtime();
        synchronized (cache) {
            if (cache.containsKey(path) && now - times.get(path) < fresh) {
                return result(cache.get(path), 200, "OK");
            }
        }
        try {
            // The download runs outside the lock, so a slow feed does not hold up cached answers
            // for other paths.
            byte[] value = download("https://livefeeds.example" + path, active);
            synchronized (cache) {
                cache.put(path, value);
                // The timestamp is taken before the download started, so freshness is counted from
                // the time of the request.
                times.put(path, now);
                // Evict least recently used feeds beyond 12 entries or 12 MiB.
                while (cache.size() > 12 || size() > 12 * 1024 * 1024) {
                    String key = cache.keySet().iterator().next();
                    cache.remove(key);
                    times.remove(key);
                }
            }
            return result(value, 200, "OK");
        } catch (Exception ignored) {
            // Fall back to a stale copy up to a day old, except for stream lookups.
            synchronized (cache) {
                if (!sport && cache.containsKey(path)
                        && now - times.get(path) < 86_400_000L) {
                    return result(cache.get(path), 200, "OK");
                }
            }
            return result(new byte[0], 502, "Feed unavailable");
        }
    }

    /**
     * Downloads one feed with the connection tracked in active, so cancel() can disconnect it.
     */
    static byte[] download(String url, Set<HttpURLConnection> active) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        active.add(connection);
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check instead of
            // reaching another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", "Welsaro/3.2");
            if (connection.getResponseCode() != 200) throw new IOException("Feed unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before each write, so no more than 4 MiB is ever
                    // buffered; a larger feed fails like any other download error and may fall
                    // back to a stale copy.
                    if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Feed too large");
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        } finally {
            active.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Sums every cached array on each call; it is only called under the cache lock.
     */
    private static int size() {
        int total = 0;
        for (byte[] value : cache.values()) total += value.length;
        return total;
    }

    /**
     * Every response, errors included, is plain text marked no-store, with the given status and
     * reason passed through.
     */
    static WebResourceResponse result(byte[] value, int status, String text) {
        return new WebResourceResponse("text/plain", "UTF-8", status, text,
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(value));
    }
}
