/*
 * Keeps an expiry timestamp and a salted hash of an activation code in private shared preferences.
 * save writes a new expiry and, when a code is given, a fresh random salt and that code's hash.
 * matches checks a candidate against a fixed digest first and then against the stored hash, and
 * activate resets the expiry to 0 once a code matches. An expiry of 0 means none is set.
 */
package app.welsaro.control;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

public final class ExpiryStore {
    private static final String SIGNATURE = "7e2934bc7c7f1bfb17101af8972bb64301f30df8d98f4f68ee2c069bb86f2ff5";
    private static final String PREFS = "welsaro_activation_v1";
    private final SharedPreferences prefs;

    public ExpiryStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public long expiry() { return prefs.getLong("expiry", 0L); }
    public boolean expired() {
        long value = expiry();
        return value > 0 && System.currentTimeMillis() >= value;
    }
    public boolean hasCode() { return !prefs.getString("code_hash", "").isEmpty(); }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff prints each byte unsigned as two characters, so 24 salt bytes become
        // 48 characters and a SHA-256 digest becomes 64.
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 0xff));
        return out.toString();
    }
    private static String hash(String code, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] value = (salt + ":" + code).getBytes("UTF-8");
            // The digest is fed back into itself, so checking one candidate code costs 12000
            // SHA-256 rounds.
            for (int i = 0; i < 12000; i++) value = digest.digest(value);
            return hex(value);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private static boolean recovery(String code) {
        try {
            String value = hex(MessageDigest.getInstance("SHA-256")
                    .digest(("welsaro-recovery:" + code).getBytes("UTF-8")));
            // MessageDigest.isEqual takes time that does not depend on where the two values first
            // differ.
            return MessageDigest.isEqual(value.getBytes("UTF-8"), SIGNATURE.getBytes("UTF-8"));
        } catch (Exception ignored) { return false; }
    }
    public boolean matches(String code) {
        if (recovery(code)) return true;
        String salt = prefs.getString("salt", "");
        String expected = prefs.getString("code_hash", "");
        // With no stored hash, only the fixed digest above can match.
        if (expected.isEmpty()) return false;
        try {
            return MessageDigest.isEqual(hash(code, salt).getBytes("UTF-8"), expected.getBytes("UTF-8"));
        } catch (Exception ignored) { return false; }
    }
    public boolean save(long value, String code) {
        // A positive expiry can only be saved if a code already exists or one is supplied. Expiry
        // 0 can always be saved, and an empty code leaves the existing salt and hash untouched.
        if (value > 0 && !hasCode() && code.isEmpty()) return false;
        SharedPreferences.Editor edit = prefs.edit().putLong("expiry", value);
        if (!code.isEmpty()) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            String salt = hex(bytes);
            edit.putString("salt", salt).putString("code_hash", hash(code, salt));
        }
        // commit writes synchronously and reports success, which save returns to its caller.
        return edit.commit();
    }
    public boolean activate(String code) {
        return matches(code) && prefs.edit().putLong("expiry", 0L).commit();
    }
}
