/*
 * Builds the app's movie and TV catalog as JSON from the metadata API at api.themoviedb.org,
 * combining live feeds with a bundled asset list and a file cache. All network traffic goes
 * through get, which checks the request text, adds the API key and keeps recent raw responses;
 * item turns each raw result into the app's flat item shape and drops adult or flagged titles when
 * blocking is on. home runs many feed requests on a two-thread pool, merges them by "type:id",
 * reports each finished feed through Progress and saves the merged result. The shared kids set
 * gathers "type:id" keys judged child-appropriate: ensureBundled, item and eligible fill it, and
 * childAllowed reads it.
 */
package app.welsaro.control;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns a two-thread pool, so close must be called once the instance is no longer
 * used.
 */
final class NativeCatalog {
    /**
     * Called once per successfully loaded feed during home. The payload holds only that feed's
     * items plus a loading flag, which is false only on the last take.
     */
    interface Progress { void loaded(JSONObject payload); }

    private final Context context;
    /**
     * Shared with the caller and updated in place. Entries use the "type:id" form, for example
     * "movie:603".
     */
    private final Set<String> kids;
    private final OriginalNetwork network = new OriginalNetwork();
    /**
     * Used both by home's feed requests and by eligible's rating checks. close stops it with
     * shutdownNow.
     */
    private final ExecutorService feeds = Executors.newFixedThreadPool(2);
    /**
     * The true access-order flag makes each get refresh an entry, and removeEldestEntry drops the
     * least recently used entry once there are more than 24. Keys are the request text before the
     * language and key are appended. The map is wrapped as synchronized because home calls get
     * from pool threads.
     */
    private final Map<String, String> responses = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 24; }
    });
    /**
     * Volatile so a key loaded on one pool thread is visible to the others. It stays null until
     * the first get.
     */
    private volatile String key;
    /**
     * Written once by ensureBundled. If loading fails it is an empty array, never null.
     */
    private JSONArray bundled;

    NativeCatalog(Context context, Set<String> kids) { this.context = context; this.kids = kids; }
    void close() { feeds.shutdownNow(); }

    /**
     * Returns the payload last saved by home. Returns null when the file is missing or cannot be
     * parsed.
     */
    JSONObject cached() {
        try {
            return new JSONObject(read(context.openFileInput("welsaro_catalog.json")));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Synchronized with a null check, so the asset is parsed at most once per instance. Failures
     * are swallowed: if parsing fails early, bundled becomes empty and is not retried. If the loop
     * fails partway, the parsed array is kept.
     */
    private synchronized void ensureBundled() {
        if (bundled != null) return;
        JSONArray result = new JSONArray();
        try {
            String script = read(context.getAssets().open("welsaro/catalog-data.js"));
            // The asset is a script, so the text from the first '{' to the last '}' is cut out and
            // parsed as a JSON object. If there is no brace, substring throws and the catch leaves
            // an empty array.
            result = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1)).getJSONArray("items");
            for (int i = 0; i < result.length(); i++) {
                JSONObject item = result.getJSONObject(i);
                // Uses the same "type:id" key form as item and home, so bundled child titles are
                // recognised later by childAllowed.
                if (item.optBoolean("kids")) kids.add(item.optString("type") + ":" + item.optString("id"));
            }
        } catch (Exception ignored) {}
        bundled = result;
    }

    /**
     * try-with-resources closes the given stream even on error. The running total is checked
     * before each write, so a body over 8 × 1024 × 1024 = 8,388,608 bytes throws instead of
     * returning truncated text.
     */
    static String read(InputStream stream) throws IOException {
        try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > 8 * 1024 * 1024) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    boolean blockAdults() {
        SharedPreferences preferences = context.getSharedPreferences("welsaro_preferences", Context.MODE_PRIVATE);
        // Child mode ("kids") always blocks. Otherwise "block_adult_content" defaults to true, so
        // blocking is off only when that key is explicitly false and child mode is off.
        return preferences.getBoolean("kids", false) || preferences.getBoolean("block_adult_content", true);
    }

    JSONObject get(String request) throws Exception {
        // Only requests that already carry include_adult=false are changed, and only when blocking
        // is off.
        if (!blockAdults()) request = request.replace("include_adult=false", "include_adult=true");
        // Only path and query characters from this set pass. Free text must already be
        // URL-encoded: search uses URLEncoder, whose "%xx" and "+" output fits the set. Raw spaces
        // or quotes are rejected with an IOException.
        if (!request.matches("[A-Za-z0-9/_?=&.%|,+*-]+")) throw new IOException("Invalid request");
        // The key is read by reflection from a static apiKey method. This is retried on every call
        // while it is still empty.
        if (key == null || key.isEmpty()) key = (String) Class.forName("com.rmedia.rplayer.models.Keys").getMethod("apiKey").invoke(null);
        if (key == null || key.isEmpty()) throw new IOException("Metadata not ready");
        // The separator depends on whether the request already has a query. For example,
        // "movie/popular?page=1" becomes "movie/popular?page=1&language=en-US&api_key=…".
        URL url = new URL("https://api.themoviedb.org/3/" + request + (request.contains("?") ? "&" : "?") + "language=en-US&api_key=" + URLEncoder.encode(key, "UTF-8"));
        // The cache is checked only after the key check, so a missing key fails even for cached
        // requests. The cached text is parsed again each time, so callers get a new object they
        // can change without touching the cache.
        String cached = responses.get(request);
        if (cached != null) return new JSONObject(cached);
        JSONObject response = network.get(url.toString());
        responses.put(request, response.toString());
        return response;
    }

    /**
     * Returns null for titles that are filtered out or have no title. forceKids both applies the
     * content filter and marks the result as a kids item.
     */
    private JSONObject item(JSONObject source, String type, String row, boolean forceKids, String provider) throws JSONException {
        boolean adult = source.optBoolean("adult");
        // Movies carry title/original_title and TV carries name/original_name, so each falls back
        // to the other. Both titles and the overview go to ContentFilter.explicit.
        boolean sensitive = ContentFilter.explicit(
                source.optString("title", source.optString("name", "")) + " " + source.optString("original_title", source.optString("original_name", "")),
                source.optString("overview", ""));
        // Adult or sensitive items are dropped only when the caller forces kids mode or blocking
        // is on. Otherwise they are kept, with both flags recorded.
        if ((forceKids || blockAdults()) && (adult || sensitive)) return null;
        String title = source.optString("title", source.optString("name", ""));
        if (title.isEmpty()) return null;
        String date = source.optString("release_date", source.optString("first_air_date", ""));
        String poster = source.optString("poster_path", "");
        String backdrop = source.optString("backdrop_path", "");
        // Empty poster or backdrop paths stay empty strings instead of becoming bare image-base
        // URLs.
        JSONObject result = new JSONObject()
                .put("id", source.optInt("id"))
                .put("type", type)
                .put("title", title)
                .put("poster", poster.isEmpty() ? "" : "https://image.tmdb.org/t/p/w500" + poster)
                .put("backdrop", backdrop.isEmpty() ? "" : "https://image.tmdb.org/t/p/w1280" + backdrop)
                .put("adult", adult)
                .put("sensitive", sensitive)
                .put("description", source.optString("overview", ""))
                .put("year", date.length() >= 4 ? date.substring(0, 4) : "")
                .put("original_language", source.optString("original_language"))
                .put("origin_country", source.optJSONArray("origin_country") == null ? new JSONArray() : source.optJSONArray("origin_country"))
                .put("popularity", source.optDouble("popularity", 0))
                .put("vote_average", source.optDouble("vote_average", 0))
                .put("genre", type.equals("movie") ? "Movie" : "Series")
                .put("genres", source.optJSONArray("genre_ids") == null ? new JSONArray() : source.optJSONArray("genre_ids"))
                .put("kids", forceKids)
                .put("rows", row.isEmpty() ? new JSONArray() : new JSONArray().put(row))
                .put("brands", provider.isEmpty() ? new JSONArray() : new JSONArray().put(provider))
                .put("art", "#202027");
        // A key is added only after the item has passed the filter and title checks.
        if (forceKids) kids.add(type + ":" + source.optInt("id"));
        return result;
    }

    /**
     * Merges one feed page into target by "type:id". A repeat does not replace the existing item;
     * it adds the new row tag and, for certified feeds, sets kids to true.
     */
    private void append(Map<String, JSONObject> target, String request, String type, String row, boolean certified) throws Exception {
        JSONArray results = get(request).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = item(results.getJSONObject(i), type, row, certified, "");
            if (item == null) continue;
            String identifier = type + ":" + item.optString("id");
            JSONObject existing = target.get(identifier);
            if (existing == null) target.put(identifier, item);
            else {
                if (!row.isEmpty()) existing.getJSONArray("rows").put(row);
                if (certified) existing.put("kids", true);
            }
        }
    }

    JSONObject home(Progress callback) throws Exception {
        ensureBundled();
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        // There are 18 feeds in total; the third column is the row tag stored on each item.
        String[][] requests = {
                {"trending/movie/week", "movie", "trending"},
                {"trending/tv/week", "tv", "trending"},
                {"trending/movie/week?page=2", "movie", "trending"},
                {"trending/tv/week?page=2", "tv", "trending"},
                {"movie/popular?page=1", "movie", "popular"},
                {"tv/popular?page=1", "tv", "popular"},
                {"movie/popular?page=2", "movie", "popular"},
                {"tv/popular?page=2", "tv", "popular"},
                {"movie/top_rated", "movie", "classics"},
                {"tv/top_rated", "tv", "classics"},
                {"movie/now_playing", "movie", "newMovies"},
                {"tv/airing_today", "tv", "newEpisodes"},
                {"discover/movie?with_genres=16%7C10751&certification_country=US&certification.lte=PG&include_adult=false&sort_by=popularity.desc", "movie", "kidsPopular"},
                {"discover/movie?with_genres=16%7C10751&certification_country=US&certification.lte=PG&include_adult=false&sort_by=popularity.desc&page=2", "movie", "kidsPopular"},
                {"discover/movie?with_genres=16%7C10751&certification_country=US&certification.lte=PG&include_adult=false&sort_by=popularity.desc&primary_release_date.gte=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 180L * 86_400_000L)), "movie", "kidsRecent"},
                {"discover/tv?with_genres=10762&include_adult=false&sort_by=popularity.desc", "tv", "kidsPopular"},
                {"discover/tv?with_genres=10762&include_adult=false&sort_by=popularity.desc&page=2", "tv", "kidsPopular"},
                {"discover/tv?with_genres=10762&include_adult=false&sort_by=popularity.desc&first_air_date.gte=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 365L * 86_400_000L)), "tv", "kidsRecent"}
        };
        // Results come back in the order feeds finish, not the order they were submitted, so merge
        // order and callbacks follow whichever feed finishes first.
        CompletionService<Map<String, JSONObject>> completion = new ExecutorCompletionService<>(feeds);
        for (String[] request : requests) completion.submit(() -> {
            Map<String, JSONObject> local = new LinkedHashMap<>();
            // Feeds whose row tag starts with "kids" are treated as certified, so their items are
            // forced through the filter and marked kids.
            append(local, request[0], request[1], request[2], request[2].startsWith("kids"));
            return local;
        });
        int loaded = 0;
        for (int index = 0; index < requests.length; index++) {
            try {
                // get throws ExecutionException for a failed feed. That feed is skipped without
                // counting toward loaded. An interrupt while waiting leaves the method.
                Map<String, JSONObject> local = completion.take().get();
                loaded++;
                for (Map.Entry<String, JSONObject> entry : local.entrySet()) {
                    JSONObject incoming = entry.getValue();
                    JSONObject existing = merged.get(entry.getKey());
                    if (existing == null) merged.put(entry.getKey(), incoming);
                    else {
                        JSONArray rows = incoming.optJSONArray("rows");
                        // A title found by several feeds collects every row tag. For example, a
                        // movie in both trending feeds gets "trending" twice.
                        if (rows != null) for (int row = 0; row < rows.length(); row++) existing.getJSONArray("rows").put(rows.optString(row));
                        if (incoming.optBoolean("kids")) existing.put("kids", true);
                    }
                }
                // The callback gets only this feed's items, not the merged set.
                if (callback != null) callback.loaded(new JSONObject().put("items", new JSONArray(local.values())).put("loading", index < requests.length - 1));
            } catch (ExecutionException ignored) {
            }
        }
        // The method fails only when every feed failed; otherwise the result is marked partial.
        if (loaded == 0) throw new IOException("No feeds available");
        // Bundled items are used only when flagged as kids. They are added after the live feeds,
        // so a live copy keeps its data and only gains the kids flag.
        for (int i = 0; i < bundled.length(); i++) {
            JSONObject item = bundled.getJSONObject(i);
            String identifier = item.optString("type") + ":" + item.optString("id");
            if (item.optBoolean("kids")) {
                JSONObject existing = merged.get(identifier);
                if (existing != null) existing.put("kids", true); else merged.put(identifier, item);
            }
        }
        // partial is true when at least one feed failed.
        JSONObject payload = new JSONObject().put("items", new JSONArray(merged.values())).put("updated", System.currentTimeMillis()).put("partial", loaded < requests.length);
        // A failed write is ignored, so the fresh payload is still returned; cached and
        // smartSearch read this file later.
        try (FileOutputStream output = context.openFileOutput("welsaro_catalog.json", Context.MODE_PRIVATE)) { output.write(payload.toString().getBytes("UTF-8")); } catch (IOException ignored) {}
        return payload;
    }

    /**
     * Serves one page of a movie or TV listing. filter picks the endpoint, and certified overrides
     * it with a child-oriented discover query.
     */
    JSONObject browse(String type, int page, String filter, boolean certified) throws Exception {
        if (!type.equals("movie") && !type.equals("tv")) throw new IOException("Invalid collection");
        // The page is clamped to 1–500, for example 0 gives 1 and 900 gives 500.
        page = Math.max(1, Math.min(500, page));
        String request = type + "/popular";
        if (filter.equals("new")) request = type.equals("movie") ? "movie/now_playing" : "tv/on_the_air";
        if (filter.equals("rated")) request = type + "/top_rated";
        if (filter.equals("trending")) request = "trending/" + type + "/week";
        if (certified) request = "discover/" + type + "?include_adult=false&sort_by=popularity.desc" + (type.equals("movie") ? "&with_genres=16%7C10751&certification_country=US&certification.lte=PG" : "&with_genres=10762");
        // A "?" is used for the page when the request has no query yet; certified requests already
        // have one, so "&" is used.
        JSONObject source = get(request + (request.contains("?") ? "&" : "?") + "page=" + page);
        JSONArray items = new JSONArray();
        JSONArray raw = source.optJSONArray("results");
        if (raw != null) for (int i = 0; i < raw.length(); i++) {
            // certified is passed as forceKids, so child listings are filtered and marked kids
            // even when blocking is off.
            JSONObject entry = item(raw.getJSONObject(i), type, "", certified, "");
            if (entry != null) items.put(entry);
        }
        // pages falls back to the requested page when the response has no total, and is capped at
        // 500.
        return new JSONObject().put("items", items).put("page", page).put("pages", Math.min(500, source.optInt("total_pages", page))).put("type", type).put("sort", filter);
    }

    JSONObject search(String query, int page) throws Exception {
        // Queries shorter than 2 or longer than 100 characters return an empty single page without
        // any request.
        if (query.length() < 2 || query.length() > 100) return new JSONObject().put("items", new JSONArray()).put("page", 1).put("pages", 1);
        JSONObject source = get("search/multi?include_adult=false&page=" + Math.max(1, Math.min(500, page)) + "&query=" + URLEncoder.encode(query, "UTF-8"));
        JSONArray raw = source.getJSONArray("results");
        JSONArray items = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject value = raw.getJSONObject(i);
            String type = value.optString("media_type");
            // Multi-search results include other media types; only "tv" and "movie" entries are
            // turned into items.
            if (type.equals("tv") || type.equals("movie")) {
                JSONObject result = item(value, type, "", false, "");
                if (result != null) items.put(result);
            }
        }
        return new JSONObject().put("items", items).put("page", page).put("pages", Math.min(500, source.optInt("total_pages", 1)));
    }

    /**
     * Returns rating labels per country, read from a three-day SharedPreferences cache when
     * possible.
     */
    JSONObject certifications(String type, String id) throws Exception {
        if (!id.matches("[0-9]{1,12}") || (!type.equals("movie") && !type.equals("tv"))) throw new IllegalArgumentException();
        String cacheKey = type + ":" + id;
        SharedPreferences cache = context.getSharedPreferences("welsaro_certifications", Context.MODE_PRIVATE);
        // 259,200,000 ms is 3 × 86,400,000, that is three days. A missing timestamp reads as 0, so
        // it always counts as expired. An unreadable cached value falls through to a fresh
        // request.
        if (System.currentTimeMillis() - cache.getLong(cacheKey + ":time", 0L) < 259_200_000L) {
            try { return new JSONObject(cache.getString(cacheKey, "{}")); } catch (Exception ignored) {}
        }
        JSONObject source = get(type + "/" + id + (type.equals("movie") ? "/release_dates" : "/content_ratings"));
        JSONArray rows = source.optJSONArray("results");
        JSONArray ratings = new JSONArray();
        // LinkedHashSet keeps insertion order and ignores repeats, so these five countries come
        // first and every other country follows in response order.
        Set<String> preferred = new LinkedHashSet<>(Arrays.asList("US", "GB", "AU", "CA", "NZ"));
        if (rows != null) for (int i = 0; i < rows.length(); i++) preferred.add(rows.getJSONObject(i).optString("iso_3166_1"));
        String best = "";
        String bestCountry = "";
        for (String country : preferred) {
            if (rows == null) break;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!country.equals(row.optString("iso_3166_1"))) continue;
                String label = "";
                if (type.equals("movie")) {
                    JSONArray dates = row.optJSONArray("release_dates");
                    int rank = -1;
                    // Prefer theatrical (3), then limited digital (4), then any other release type
                    if (dates != null) for (int j = 0; j < dates.length(); j++) {
                        JSONObject release = dates.getJSONObject(j);
                        String certification = release.optString("certification").trim();
                        // The comparison is strict, so among releases of equal priority the first
                        // non-empty certification wins.
                        int priority = release.optInt("type") == 3 ? 3 : release.optInt("type") == 4 ? 2 : 1;
                        if (!certification.isEmpty() && priority > rank) {
                            label = certification;
                            rank = priority;
                        }
                    }
                } else label = row.optString("rating").trim();
                if (!label.isEmpty()) {
                    ratings.put(new JSONObject().put("country", country).put("label", label));
                    // The headline label comes from the first country, in preferred order, that
                    // has a non-empty label. For example, if US has none but GB has one, GB's
                    // label is used.
                    if (best.isEmpty()) {
                        best = label;
                        bestCountry = country;
                    }
                }
            }
        }
        JSONObject result = new JSONObject().put("label", best).put("country", bestCountry).put("ratings", ratings).put("source", "TMDB");
        // Even an empty result is cached, so titles without ratings are not requested again for
        // three days.
        cache.edit().putString(cacheKey, result.toString()).putLong(cacheKey + ":time", System.currentTimeMillis()).apply();
        return result;
    }

    /**
     * Decides whether a title may be shown to children. A known kids key passes at once; otherwise
     * the decision is based on US ratings and cached for three days.
     */
    private boolean childAllowed(JSONObject item) {
        String type = item.optString("type");
        String id = item.optString("id");
        String identifier = type + ":" + id;
        if (kids.contains(identifier)) return true;
        SharedPreferences cache = context.getSharedPreferences("welsaro_kids_ratings", Context.MODE_PRIVATE);
        long stored = cache.getLong(identifier + ":time", 0L);
        // A cached false is also returned within the window, so a blocked title is not checked
        // again until it expires.
        if (System.currentTimeMillis() - stored < 259_200_000L) return cache.getBoolean(identifier, false);
        try {
            JSONObject source = get(type + "/" + id + (type.equals("movie") ? "/release_dates" : "/content_ratings"));
            JSONArray results = source.optJSONArray("results");
            boolean allowed = false;
            boolean blocked = false;
            if (results != null) for (int i = 0; i < results.length(); i++) {
                JSONObject country = results.getJSONObject(i);
                if (!"US".equals(country.optString("iso_3166_1"))) continue;
                if (type.equals("movie")) {
                    JSONArray dates = country.optJSONArray("release_dates");
                    if (dates != null) for (int j = 0; j < dates.length(); j++) {
                        String rating = dates.getJSONObject(j).optString("certification");
                        // For movies, at least one G or PG US release is needed and any PG-13, R
                        // or NC-17 release blocks. For example, PG plus PG-13 gives false.
                        if (rating.equals("G") || rating.equals("PG")) allowed = true;
                        if (Arrays.asList("PG-13", "R", "NC-17").contains(rating)) blocked = true;
                    }
                } else {
                    String rating = country.optString("rating");
                    // For TV, each US row overwrites allowed, so the last US row decides.
                    allowed = Arrays.asList("TV-Y", "TV-Y7", "TV-Y7-FV", "TV-G", "TV-PG").contains(rating);
                }
            }
            boolean result = allowed && !blocked;
            cache.edit().putBoolean(identifier, result).putLong(identifier + ":time", System.currentTimeMillis()).apply();
            return result;
        } catch (Exception error) {
            // Errors return false without caching, so the next call tries again.
            return false;
        }
    }

    /**
     * When certified, only the first 32 items are checked, in parallel on the feed pool; the rest
     * are dropped. Items that pass are changed in place.
     */
    private JSONArray eligible(JSONArray items, boolean certified) throws Exception {
        if (!certified) return items;
        List<Future<JSONObject>> checks = new ArrayList<>();
        for (int i = 0; i < Math.min(32, items.length()); i++) {
            JSONObject item = items.getJSONObject(i);
            checks.add(feeds.submit(() -> {
                if (!childAllowed(item)) return null;
                item.put("kids", true);
                kids.add(item.optString("type") + ":" + item.optString("id"));
                return item;
            }));
        }
        JSONArray result = new JSONArray();
        // Futures are read in the order they were submitted, so the input order is kept. Checks
        // that fail or throw are left out.
        for (Future<JSONObject> check : checks) {
            try {
                JSONObject item = check.get();
                if (item != null) result.put(item);
            } catch (Exception ignored) {}
        }
        return result;
    }

    JSONObject smartSearch(String query, int page, boolean certified) throws Exception {
        ensureBundled();
        // The query is rewritten by SearchRank.lookupQuery before the first search, while ranking
        // below still uses the raw query.
        String generated = SearchRank.lookupQuery(query);
        JSONObject response = search(generated, page);
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        JSONArray results = response.optJSONArray("items");
        if (results != null) for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            merged.put(item.optString("type") + ":" + item.optString("id"), item);
        }
        List<String> titles = new ArrayList<>(Arrays.asList(
                "I, Robot", "Iron Man", "Finding Nemo", "Finding Dory", "The Incredibles", "WALL-E", "Zootopia",
                "Toy Story", "Moana", "The Lion King", "Interstellar", "Jurassic Park", "Spider-Man",
                "Harry Potter", "How to Train Your Dragon", "Despicable Me", "Inside Out", "Frozen", "Bluey"));
        // Correction candidates are the fixed titles, every bundled title and, further down, the
        // saved catalog's titles.
        for (int i = 0; i < bundled.length(); i++) titles.add(bundled.getJSONObject(i).optString("title"));
        JSONObject catalog = cached();
        if (catalog != null) {
            JSONArray cachedItems = catalog.optJSONArray("items");
            if (cachedItems != null) for (int i = 0; i < cachedItems.length(); i++) {
                JSONObject item = cachedItems.getJSONObject(i);
                // With blocking on, saved titles that ContentFilter.blocked rejects are kept out
                // of the candidates.
                if (!blockAdults() || !ContentFilter.blocked(item.optBoolean("adult"), item.optBoolean("sensitive"), item.optString("title"), item.optString("description"))) {
                    titles.add(item.optString("title"));
                }
            }
        }
        // A correction is tried only on the first page. An empty string means there is none, and
        // later pages skip it.
        String correction = page == 1 ? SearchRank.correction(query, titles) : "";
        if (!correction.isEmpty()) try {
            JSONArray corrected = search(correction, 1).getJSONArray("items");
            for (int i = 0; i < corrected.length(); i++) {
                JSONObject item = corrected.getJSONObject(i);
                // Corrected results are added only if they score at least 50 against the original
                // query; a matching key replaces the earlier entry.
                if (SearchRank.score(query, item.optString("title"), 0) >= 50) merged.put(item.optString("type") + ":" + item.optString("id"), item);
            }
        } catch (Exception ignored) {}
        List<JSONObject> values = new ArrayList<>(merged.values());
        // The comparison puts other before item, so the sort is descending: highest score first,
        // then audience, then popularity.
        values.sort((item, other) -> {
            int byScore = Double.compare(SearchRank.score(query, other.optString("title"), 0), SearchRank.score(query, item.optString("title"), 0));
            if (byScore != 0) return byScore;
            int byAudience = Integer.compare(SearchRank.audience(other.optString("original_language"), other.optString("origin_country")), SearchRank.audience(item.optString("original_language"), item.optString("origin_country")));
            return byAudience == 0 ? Double.compare(other.optDouble("popularity"), item.optDouble("popularity")) : byAudience;
        });
        JSONArray filtered = eligible(new JSONArray(values), certified);
        // page and pages come from the first search, not from the correction search.
        return new JSONObject().put("items", filtered).put("page", response.optInt("page", 1)).put("pages", response.optInt("pages", 1)).put("correction", correction);
    }

    JSONArray recommendations(String type, String id, boolean certified) throws Exception {
        // Bad input returns an empty array instead of throwing, unlike certifications.
        if (!id.matches("[0-9]{1,12}") || (!type.equals("movie") && !type.equals("tv"))) return new JSONArray();
        JSONObject source = get(type + "/" + id + "/recommendations");
        JSONArray results = source.optJSONArray("results");
        JSONArray items = new JSONArray();
        // At most the first 20 results are used, each tagged with the "recommended" row.
        if (results != null) for (int i = 0; i < Math.min(20, results.length()); i++) {
            JSONObject item = item(results.getJSONObject(i), type, "recommended", false, "");
            if (item != null) items.put(item);
        }
        return eligible(items, certified);
    }

    /**
     * The two arrays are parallel by index. The name must match an entry exactly (case-sensitive);
     * otherwise an empty array is returned without a request.
     */
    JSONArray provider(String name, boolean certified) throws Exception {
        String[] names = {"Netflix", "Disney+", "Prime Video", "Apple TV+", "HBO Max", "Hulu", "Paramount+", "Peacock"};
        int[] identifiers = {8, 337, 9, 350, 1899, 15, 531, 386};
        int identifier = 0;
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) identifier = identifiers[i];
        if (identifier == 0) return new JSONArray();
        JSONArray result = new JSONArray();
        for (String type : new String[] {"movie", "tv"}) {
            // One request per media type, movies first. certified adds the same child filters as
            // browse, and the matched name is stored in each item's brands.
            JSONObject source = get("discover/" + type + "?include_adult=false&watch_region=US&with_watch_providers=" + identifier + "&sort_by=popularity.desc" + (certified ? (type.equals("movie") ? "&certification_country=US&certification.lte=PG&with_genres=16%7C10751" : "&with_genres=10762") : ""));
            JSONArray items = source.getJSONArray("results");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = item(items.getJSONObject(i), type, "", certified, name);
                if (item != null) result.put(item);
            }
        }
        return result;
    }
}
