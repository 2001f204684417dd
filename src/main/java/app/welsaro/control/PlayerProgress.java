/*
 * Reads playback position and duration from any player object by calling no-argument getters
 * through reflection. The resolved Method is cached per runtime class and getter name, so repeated
 * polling skips the lookup.
 */
package app.welsaro.control;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerProgress {
    private static final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<>();
    static long read(Object player, String... names) {
        if (player == null) return -1;
        // Tries each name in order. A missing method, a failed call or a non-Number result falls
        // through to the next name, and -1 comes back when none of them yields a number.
        for (String name : names) {String key = player.getClass().getName() + "#" + name;try {Method method = methods.get(key);if (method == null) {method = player.getClass().getMethod(name);method.setAccessible(true);methods.put(key, method);}Object value = method.invoke(player);if (value instanceof Number) return ((Number) value).longValue();} catch (Exception ignored) {}}
        return -1;
    }
    static long position(Object player) {return read(player, "getCurrentPosition");}
    /**
     * Clamping turns the -1 for "no usable getter", and any negative value, into 0.
     */
    static long duration(Object player) {return Math.max(0, read(player, "getDuration", "j0"));}
}
