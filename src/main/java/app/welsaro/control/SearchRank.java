/*
 * Scores search titles against a query and suggests corrections, using folded ASCII forms and edit
 * distance. normal strips accents and keeps only lowercase letters and digits. score ranks exact,
 * prefix, substring and typo matches and adds a capped popularity bonus. correction picks the
 * best-scoring near title to offer as a suggestion.
 */
package app.welsaro.control;

import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

/**
 * NFD splits accented letters so their marks can be removed, e.g. "Café-Noir" becomes "cafenoir".
 * Any character still outside a-z and 0-9 is dropped.
 */
final class SearchRank {static String normal(String value) {String folded = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");return folded.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");}
    // Levenshtein edit distance using a single row.
    static int distance(String left, String right) {int[] row = new int[right.length() + 1];for (int index = 0; index < row.length; index++) row[index] = index;for (int line = 1; line <= left.length(); line++) {int diagonal = row[0]; row[0] = line;for (int column = 1; column <= right.length(); column++) {int above = row[column]; row[column] = Math.min(Math.min(row[column] + 1, row[column - 1] + 1), diagonal + (left.charAt(line - 1) == right.charAt(column - 1) ? 0 : 1)); diagonal = above;}}return row[right.length()];}
    /**
     * An empty query ranks by log1p of popularity alone. Otherwise 140 means exact, 110 prefix and
     * 85 substring. Failing those, a query of 3 or more characters within 1 edit of the whole
     * title (2 edits if the query has 6 or more characters) scores 75 minus 5 per edit. Failing
     * that too, a title word starting with the query scores 90 and a word within one edit scores
     * 60. Popularity adds at most 8, e.g. 100 adds about 4.62.
     */
    static double score(String query, String title, double popularity) {String normalizedQuery = normal(query), normalizedTitle = normal(title);if (normalizedQuery.isEmpty()) return Math.log1p(Math.max(0, popularity));double matched = normalizedTitle.equals(normalizedQuery) ? 140 : normalizedTitle.startsWith(normalizedQuery) ? 110 : normalizedTitle.contains(normalizedQuery) ? 85 : 0;if (matched == 0 && normalizedQuery.length() >= 3) {int typo = distance(normalizedQuery, normalizedTitle);if (typo <= (normalizedQuery.length() < 6 ? 1 : 2)) matched = 75 - typo * 5;else for (String word : lookupQuery(title).toLowerCase(Locale.US).split("[^a-z0-9]+")) {int wordTypo = distance(normalizedQuery, word);if (word.startsWith(normalizedQuery)) matched = Math.max(matched, 90);else if (wordTypo <= 1) matched = Math.max(matched, 60);}}return matched + Math.min(8, Math.log1p(Math.max(0, popularity)));}
    /**
     * Returns 0 for non-English, 2 for English with a country containing US or GB, and 1
     * otherwise. A null country with language en throws.
     */
    static int audience(String language, String country) {return !"en".equals(language) ? 0 : country.contains("US") || country.contains("GB") ? 2 : 1;}
    /**
     * Unlike normal, this keeps case and non-Latin letters and collapses each run of other
     * characters into one space, so "Amélie: Part 2" becomes "Amelie Part 2".
     */
    static String lookupQuery(String value) {return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replaceAll(" +", " ");}
    /**
     * Returns "" when the normalized query is under 3 characters. A title equal after
     * normalization is returned at once if its raw text differs beyond case; otherwise it is
     * skipped. Other titles must start with the query or fall within the typo limit. The highest
     * zero-popularity score wins, and the first one seen wins a tie.
     */
    static String correction(String query, Collection<String> titles) {String normalizedQuery = normal(query);if (normalizedQuery.length() < 3) return "";String best = "";double bestScore = 0;for (String title : titles) {String normalizedTitle = normal(title);if (normalizedQuery.equals(normalizedTitle)) {if (!query.equalsIgnoreCase(title)) return title;continue;}int typo = distance(normalizedQuery, normalizedTitle);if (normalizedTitle.startsWith(normalizedQuery) || typo <= (normalizedQuery.length() < 6 ? 1 : 2)) {double candidate = score(query, title, 0);if (candidate > bestScore) {best = title;bestScore = candidate;}}}return best;}
}
