package app.welsaro.control;

import android.webkit.WebResourceResponse;

import java.net.HttpURLConnection;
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
        active.removeIf(connection -> { connection.disconnect(); return true; });
    }

    static boolean allowed(String path) {
        return path != null && path.matches("/api/sports/streams/vesper/[a-zA-Z0-9%._~-]{1,300}");
    }

    static WebResourceResponse fetch(String path) {
        try {
            return LiveFeedsProxy.result(LiveFeedsProxy.download("https://vsports.example" + path, active), 200, "OK");
        } catch (Exception ignored) {
            return LiveFeedsProxy.result(new byte[0], 502, "Feed unavailable");
        }
    }
}
