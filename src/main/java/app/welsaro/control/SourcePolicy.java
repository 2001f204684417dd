/*
 * Learns which stream source tends to work and steers the player toward it. tick is polled on the
 * player activity and reads the current source through reflection. It penalises a source left
 * before it earned a reward, and skips to the best unvisited source when one has not succeeded
 * within 15 seconds. It applies Auto quality and an English audio track once per source, and
 * rewards a source whose position kept advancing for 15 seconds. Scores are kept per extractor
 * name in shared preferences and expire after a week.
 */
package app.welsaro.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SourcePolicy {
    /**
     * Source indexes already tried; next never switches back to them.
     */
    final Set<Integer> visited = new HashSet<>();
    Object server;
    /**
     * -1 means no source has been seen yet, so the first tick records one without penalising
     * anything.
     */
    int index = -1;
    /**
     * Elapsed-realtime of the source change or the last skip; the 15 s failure timeout counts from
     * here.
     */
    long started;
    /**
     * Elapsed-realtime when continuous forward progress began; 0 while the position is not
     * advancing.
     */
    long playingSince;
    /**
     * Reset to -1 on every source change, so the first reading never counts as progress.
     */
    long lastPosition = -1;
    String name = "";
    /**
     * True once the current source has been rewarded; this also spares it the penalty for being
     * left.
     */
    boolean remembered;
    boolean audioApplied;
    boolean qualityApplied;
    final Activity activity;
    final SharedPreferences prefs;

    /**
     * Reads a field declared on the runtime class itself; inherited fields are not found.
     */
    static Object field(Object value, String name) throws Exception {Field field = value.getClass().getDeclaredField(name);field.setAccessible(true);return field.get(value);}
    static Object call(Object value, String name) throws Exception {return value.getClass().getMethod(name).invoke(value);}
    /**
     * Per-title preference key; a missing extra becomes the text null.
     */
    static String key(Intent intent) {return intent.getStringExtra("ItemType") + ":" + intent.getStringExtra("ItemId");}

    SourcePolicy(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("welsaro_source_health", Activity.MODE_PRIVATE);
    }

    // Asks the player to start with the last source that played this title, or any title, within a week.
    static void prepare(Context context, Intent intent) {
        if (!context.getSharedPreferences("welsaro_preferences", Activity.MODE_PRIVATE).getBoolean("smart_sources", true)) return;
        SharedPreferences saved = context.getSharedPreferences("welsaro_source_health", Activity.MODE_PRIVATE);
        String itemWinner = saved.getString("title:" + key(intent), "");
        long winnerTime = saved.getLong("title_time:" + key(intent), 0);
        // A per-title winner older than seven days (604800000 ms) falls back to the global winner,
        // which must be fresh too or nothing is set.
        if (itemWinner.isEmpty() || System.currentTimeMillis() - winnerTime >= 604800000L) {
            itemWinner = saved.getString("global_winner", "");
            winnerTime = saved.getLong("global_time", 0);
        }
        if (itemWinner.isEmpty() || System.currentTimeMillis() - winnerTime >= 604800000L) return;
        intent.putExtra("TargetServerName", itemWinner);
    }

    /**
     * The extractor name, not the source index, keys the learned scores.
     */
    String extractor(int position) throws Exception {
        Method method = server.getClass().getDeclaredMethod("getVodExtractorName", int.class);
        method.setAccessible(true);
        return String.valueOf(method.invoke(server, position));
    }

    float score(String extractor, int fallback) {
        long updated = prefs.getLong("time:" + extractor, 0);
        // A score untouched for a week counts as 0. The index penalty breaks ties toward earlier
        // sources: two unscored sources at indexes 0 and 3 score 0 and -0.03.
        float learned = System.currentTimeMillis() - updated < 604800000L ? prefs.getFloat("score:" + extractor, 0) : 0;
        return learned - fallback * .01f;
    }

    /**
     * Picks the highest-scoring unvisited source and does nothing once every source has been
     * visited.
     */
    void next() throws Exception {
        List<?> sources = (List<?>) call(server, "getAvailableServerNames");
        int best = -1;
        float bestScore = -Float.MAX_VALUE;
        for (int candidate = 0; candidate < sources.size(); candidate++) {
            if (visited.contains(candidate)) continue;
            float value = score(extractor(candidate), candidate);
            if (value > bestScore) { best = candidate; bestScore = value; }
        }
        if (best >= 0) server.getClass().getMethod("switchServer", int.class).invoke(server, best);
    }

    void tick() {
        if (!activity.getClass().getName().endsWith(".ReeznPlayer") || !activity.getSharedPreferences("welsaro_preferences", Activity.MODE_PRIVATE).getBoolean("smart_sources", true)) return;
        Intent intent = activity.getIntent();
        String type = intent.getStringExtra("ItemType");
        if (!"movie".equals(type) && !"tv".equals(type)) return;
        // Any reflection failure below silently ends this tick and leaves the fields as they are
        // for the next poll.
        try {
            server = call(activity, "getServerHelper");
            if (server == null) return;
            int current = (Integer) call(server, "getCurrentSourceIndex");
            Object source = call(server, "getCurrentStreamSource");
            if (source == null) return;
            long now = SystemClock.elapsedRealtime();
            if (current != index) {
                // Leaving a source that never earned its reward costs it 1 point, with a floor of
                // -10.
                if (index >= 0 && !remembered) prefs.edit().putFloat("score:" + name, Math.max(-10, score(name, 0) - 1)).putLong("time:" + name, System.currentTimeMillis()).apply();
                index = current;
                name = extractor(current);
                visited.add(current);
                started = now;
                playingSince = 0;
                remembered = audioApplied = qualityApplied = false;
                lastPosition = -1;
            }
            // Without SUCCESS within 15 s, a skip happens only while the coordinator reports an
            // active extraction. Resetting started gives the next source its own 15 s.
            if (now - started > 15000 && !String.valueOf(call(source, "getState")).equals("SUCCESS")) {
                Object coordinator = field(server, "extractionCoordinator");
                if (Boolean.TRUE.equals(call(coordinator, "hasActiveExtraction"))) {
                    started = now;
                    next();
                }
            }
            Object controller = field(activity, "playerController");
            Object player = controller == null ? null : call(controller, "getPlayer");
            if (player != null) {
                long position = ((Number) call(player, "getCurrentPosition")).longValue();
                // Progress needs two rising readings in a row; a stalled or rewound position ends
                // the streak.
                if (position > lastPosition && lastPosition >= 0) {
                    if (playingSince == 0) playingSince = now;
                } else playingSince = 0;
                lastPosition = position;
                Object tracks = field(activity, "trackSelectionHelper");
                // Track setup errors are caught here so they never block the reward check below.
                if (tracks != null) try {
                    if (!qualityApplied) { tracks.getClass().getMethod("onQualitySelected", int.class, String.class).invoke(tracks, 0, "Auto"); qualityApplied = true; }
                    if (!audioApplied) {
                        call(tracks, "prepareAudioAndSubtitleData");
                        Object value = call(call(field(activity, "subtitleViewModel"), "getAvailableAudioTracks"), "getValue");
                        if (value instanceof List) for (int track = 0; track < ((List<?>) value).size(); track++) {
                            String option = String.valueOf(((List<?>) value).get(track));
                            // The first track whose label contains english, eng or en as a whole
                            // word is chosen. With no match, audioApplied stays false and the
                            // search repeats next tick.
                            if (option.toLowerCase(Locale.US).matches(".*\\b(english|eng|en)\\b.*")) {
                                tracks.getClass().getMethod("onAudioTrackSelected", int.class, String.class).invoke(tracks, track, option);
                                audioApplied = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // A source that kept playing for 15 seconds is remembered as working.
                if (!remembered && playingSince > 0 && now - playingSince >= 15000) {
                    remembered = true;
                    // The reward is +2, capped at 10, and the source becomes both this title's
                    // winner and the global winner that prepare reads.
                    prefs.edit().putFloat("score:" + name, Math.min(10, score(name, 0) + 2)).putLong("time:" + name, System.currentTimeMillis()).putString("title:" + key(intent), name).putLong("title_time:" + key(intent), System.currentTimeMillis()).putString("global_winner", name).putLong("global_time", System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception ignored) {}
    }

}
