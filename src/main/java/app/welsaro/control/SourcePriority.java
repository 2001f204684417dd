/*
 * Remembers the last source that worked as a SHA-256 hex digest and tells callers whether a given
 * source matches it. The feature is on by default. It applies only while SubscriberAccess reports
 * an active subscription or creator status.
 */
package app.welsaro.control;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class SourcePriority {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE)
            .getBoolean("source_priority", true);
    }

    static void setEnabled(Context context, boolean value) {
        context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE)
            .edit().putBoolean("source_priority", value).apply();
    }

    static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character string; any
            // failure yields "".
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (Exception error) {
            return "";
        }
    }

    static boolean preferred(Context context, String source) {
        // && binds tighter than ||, so this returns false when the feature is off or when neither
        // access check passes.
        if (!enabled(context) || !SubscriberAccess.active(context) && !SubscriberAccess.creator(context)) return false;
        return key(source).equals(context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE)
            .getString("last_working_source", ""));
    }

    static void remember(Context context, String source) {
        if (!enabled(context) || !SubscriberAccess.active(context) && !SubscriberAccess.creator(context)) return;
        String digest = key(source);
        // An empty digest is never stored, and the write is skipped when the same digest is
        // already saved.
        if (digest.isEmpty() || digest.equals(context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).getString("last_working_source", ""))) return;
        context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).edit().putString("last_working_source", digest).apply();
    }
}
