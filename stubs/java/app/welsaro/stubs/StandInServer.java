/*
 * Stand-in for the outside servers that the code reaches (api.themoviedb.org, livefeeds.example,
 * sports-api.example and vsports.example): one HTTP server on 127.0.0.1 at a free port, answering
 * each host from the data under stubs/data/<host>. The https URLs of those hosts reach it through
 * a URLStreamHandlerFactory installed once per JVM; the server's address is the system property
 * welsaro.stubs.address, and the metadata API key that it checks is welsaro.tmdb.key.
 */
package app.welsaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final List<String> HOSTS = Arrays.asList(
            "api.themoviedb.org", "livefeeds.example", "sports-api.example", "vsports.example");
    private static final List<String> CERTIFICATIONS = Arrays.asList("G", "PG", "PG-13", "R", "NC-17");

    /**
     * Starts the server once per JVM and returns its address.
     */
    public static synchronized String start() throws IOException {
        String address = System.getProperty("welsaro.stubs.address");
        if (address != null) return address;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        address = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("welsaro.stubs.address", address);
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Https() : null);
        return address;
    }

    private static final class Https extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) throw new UnknownHostException(url.getHost() + " is not reachable here");
            return new URL("http://" + System.getProperty("welsaro.stubs.address") + "/" + url.getHost() + url.getFile())
                    .openConnection();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = path.substring(1, Math.max(1, path.indexOf('/', 1)));
        String rest = path.substring(host.length() + 1);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            if (host.equals("api.themoviedb.org")) {
                if (!query.getOrDefault("api_key", "").equals(System.getProperty("welsaro.tmdb.key"))) {
                    status = 401;
                    // The 401 body carries only status_message, while TMDB also sends success
                    // false and a numeric status_code with its error messages.
                    body = "{\"status_message\":\"Invalid API key\"}";
                } else body = tmdb(rest.substring("/3/".length()).split("/"), query).toString();
            } else if (host.equals("sports-api.example") && rest.equals("/api/ntv/matches")) {
                JSONArray matches = new JSONArray(read(DATA.resolve(host).resolve(query.get("server") + ".json")));
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(matches.length(), offset + limit); i++) page.put(matches.get(i));
                body = page.toString();
            } else if (HOSTS.contains(host)) body = read(DATA.resolve(host + rest));
            else throw new IOException("Unknown host");
        } catch (Exception missing) {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * The metadata endpoints, computed from the titles in api.themoviedb.org/titles.json.
     */
    private static JSONObject tmdb(String[] parts, Map<String, String> query) throws Exception {
        JSONArray all = new JSONArray(read(DATA.resolve("api.themoviedb.org").resolve("titles.json")));
        List<JSONObject> titles = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) titles.add(all.getJSONObject(i));
        Predicate<JSONObject> keep = title -> !title.optBoolean("adult") || "true".equals(query.get("include_adult"));
        Comparator<JSONObject> order = Comparator.comparingDouble(title -> -title.optDouble("popularity"));
        String type = parts[0].equals("trending") || parts[0].equals("discover") ? parts[1] : parts[0];
        if (parts.length == 3 && parts[1].matches("[0-9]+")) {
            JSONObject title = null;
            for (JSONObject candidate : titles) {
                if (candidate.getString("type").equals(type) && candidate.getInt("id") == Integer.parseInt(parts[1])) title = candidate;
            }
            // A title id that is not listed throws here, and the catch then sends 404 with an
            // empty body, while TMDB answers a missing resource with a JSON error body.
            if (title == null) throw new IOException("No such title");
            if (parts[2].equals("recommendations")) {
                JSONObject source = title;
                keep = keep.and(candidate -> candidate != source && shares(candidate.optJSONArray("genre_ids"), source.optJSONArray("genre_ids")));
            } else {
                JSONArray results = new JSONArray();
                JSONObject ratings = title.getJSONObject("ratings");
                for (Iterator<String> countries = ratings.keys(); countries.hasNext(); ) {
                    String country = countries.next();
                    JSONObject row = new JSONObject().put("iso_3166_1", country);
                    // Each country gets a single release of type 3 that carries only a
                    // certification, where TMDB lists every release for that country with its
                    // date, note and language.
                    if (type.equals("movie")) row.put("release_dates", new JSONArray().put(new JSONObject()
                            .put("certification", ratings.getString(country)).put("type", 3)));
                    else row.put("rating", ratings.getString(country));
                    results.put(row);
                }
                return new JSONObject().put("id", title.getInt("id")).put("results", results);
            }
        } else if (parts[0].equals("search")) {
            String words = normal(query.getOrDefault("query", ""));
            // Clearing the type makes search/movie and search/tv, like any other search path,
            // return movies and series together, each tagged with media_type, while TMDB keeps
            // those two endpoints to their own type and tags only multi-search results.
            type = "";
            keep = keep.and(title -> !words.isEmpty() && normal(title.optString("title")).contains(words));
        } else if (parts[1].equals("top_rated")) {
            order = Comparator.comparingDouble(title -> -title.optDouble("vote_average"));
        } else if (Arrays.asList("now_playing", "airing_today", "on_the_air").contains(parts[1])) {
            order = Comparator.comparing(title -> title.optString("date"), Comparator.reverseOrder());
        } else if (parts[0].equals("discover")) {
            String genres = query.getOrDefault("with_genres", "");
            String limit = query.get("certification.lte");
            String provider = query.get("with_watch_providers");
            String since = query.getOrDefault("primary_release_date.gte", query.getOrDefault("first_air_date.gte", ""));
            keep = keep.and(title -> genres.isEmpty() || Arrays.stream(genres.split("\\|")).anyMatch(genre ->
                            Arrays.stream(genre.split(",")).allMatch(one -> shares(title.optJSONArray("genre_ids"), new JSONArray().put(Integer.parseInt(one))))))
                    .and(title -> {
                        int rank = CERTIFICATIONS.indexOf(title.optJSONObject("ratings").optString(query.get("certification_country")));
                        return limit == null || rank >= 0 && rank <= CERTIFICATIONS.indexOf(limit);
                    })
                    .and(title -> provider == null || shares(title.optJSONArray("providers"), new JSONArray().put(Integer.parseInt(provider))))
                    .and(title -> title.optString("date").compareTo(since) >= 0);
        }
        String wanted = type;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : titles) {
            if ((wanted.isEmpty() || title.optString("type").equals(wanted)) && keep.test(title)) found.add(title);
        }
        found.sort(order);
        // A page past the last one gives an empty results list here, and no upper bound is
        // checked, while TMDB answers pages above 500 with an error.
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(found.size(), page * 20); i++) results.put(shape(found.get(i), wanted.isEmpty()));
        return new JSONObject().put("page", page).put("results", results)
                .put("total_results", found.size()).put("total_pages", Math.max(1, (found.size() + 19) / 20));
    }

    private static boolean shares(JSONArray left, JSONArray right) {
        for (int i = 0; i < left.length(); i++) for (int j = 0; j < right.length(); j++) {
            if (left.optInt(i) == right.optInt(j)) return true;
        }
        return false;
    }

    private static String normal(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * A title as the API lists it: movies by title and release date, series by name and first air
     * date, with its media type in mixed search results.
     */
    private static JSONObject shape(JSONObject title, boolean media) throws Exception {
        boolean movie = title.getString("type").equals("movie");
        JSONObject result = new JSONObject(title.toString());
        for (String extra : new String[] {"type", "title", "date", "ratings", "providers"}) result.remove(extra);
        result.put(movie ? "title" : "name", title.optString("title"))
                .put(movie ? "original_title" : "original_name", title.optString("title"))
                .put(movie ? "release_date" : "first_air_date", title.optString("date"));
        if (media) result.put("media_type", title.getString("type"));
        return result;
    }
}
