package app.welsaro.control;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The second sports feed: stream lookups of the vesper source, fetched uncached from their own
 * host with the same rules as LiveFeedsProxy.
 */
final class VSportsProxy {
    private static final Set<HttpURLConnection> active =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    static void cancel() {
        for (HttpURLConnection connection : active) connection.disconnect();
        active.clear();
    }

    static boolean allowed(String path) {
        return path != null && path.matches("/api/sports/streams/vesper/[a-zA-Z0-9%._~-]{1,300}");
    }

    static WebResourceResponse fetch(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://vsports.example" + path).openConnection();
            active.add(connection);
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
                    if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Feed too large");
                    output.write(buffer, 0, read);
                }
            }
            return LiveFeedsProxy.result(output.toByteArray(), 200, "OK");
        } catch (Exception ignored) {
            return LiveFeedsProxy.result(new byte[0], 502, "Feed unavailable");
        } finally {
            if (connection != null) {
                active.remove(connection);
                connection.disconnect();
            }
        }
    }
}
