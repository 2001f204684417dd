/*
 * Serves a sports match catalog to a WebView as JSON, downloading it over HTTPS for one of four
 * allowed server names and keeping each result in memory for a minute. fetch checks the server
 * parameter and returns a fresh cached body if there is one. Otherwise it downloads the catalog,
 * stores the body and the time, and answers through ok; any failure becomes a 502 with an empty
 * JSON object. Open connections sit in a shared set, so cancel can disconnect them from another
 * thread.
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
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class SportsCatalogProxy {
    /**
     * Keyed by server name and written separately from fetched, so the cache check below requires
     * both entries before it trusts either.
     */
    private static final Map<String, byte[]> cached = new ConcurrentHashMap<>();
    private static final Map<String, Long> fetched = new ConcurrentHashMap<>();
    private static final Set<HttpURLConnection> active =
            Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());

    static void cancel() {
        // Disconnects and drops every tracked connection in one pass.
        active.removeIf(connection -> { connection.disconnect(); return true; });
    }

    static WebResourceResponse fetch(Uri request) {
        String server = request.getQueryParameter("server");
        // Only these exact strings reach the query string; a missing parameter is null and gets a
        // 400.
        if (!Arrays.asList("raptor", "falcon", "phoenix", "titan").contains(server)) return response("{}", 400, "Invalid catalog");
        byte[] cachedBody = cached.get(server);
        Long cachedTime = fetched.get(server);
        // Serve the cached catalog for up to a minute
        if (cachedBody != null && cachedTime != null
                && SystemClock.elapsedRealtime() - cachedTime < 60_000) return ok(cachedBody);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://sports-api.example/api/ntv/matches?server=" + server + "&limit=100&offset=0").openConnection();
            active.add(connection);
            // With redirects off, a 3xx answer fails the 200 check below and yields a 502.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            if (connection.getResponseCode() != 200) throw new IOException("Catalog unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16_384]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // The size is checked after each write, so up to one 16,384-byte buffer
                        // past 4,194,304 bytes is read before the throw.
                        if (output.size() > 4_194_304) throw new IOException("Catalog too large");
                    }
                }
            byte[] body = output.toByteArray();
            cached.put(server, body);
            // The time is taken after the download ends, so the minute counts from completion.
            fetched.put(server, SystemClock.elapsedRealtime());
            return ok(body);
        } catch (Exception ignored) {
            return response("{}", 502, "Catalog unavailable");
        } finally {
            // Runs on every path, including the error path.
            if (connection != null) { active.remove(connection); connection.disconnect(); }
        }
    }

    private static WebResourceResponse ok(byte[] body) {
        return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(body));
    }

    /**
     * Error responses are marked no-store, while ok responses use the plain constructor with no
     * headers.
     */
    private static WebResourceResponse response(String body, int status, String reason) {
        return new WebResourceResponse("application/json", "UTF-8", status, reason,
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }
}
