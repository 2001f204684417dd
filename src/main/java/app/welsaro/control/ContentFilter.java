/*
 * Recognises explicit adult content by whole words in a title or overview, ignoring case.
 */
package app.welsaro.control;

import java.util.regex.Pattern;

final class ContentFilter {
    private static final Pattern EXPLICIT = Pattern.compile(
            "\\b(porn\\w*|xxx|hentai|erotic\\w*|erotica|nude|nudity|nsfw|sex tape|softcore|hardcore)\\b",
            Pattern.CASE_INSENSITIVE);

    static boolean explicit(String titles, String overview) {
        return EXPLICIT.matcher(titles + " " + overview).find();
    }

    static boolean blocked(boolean adult, boolean sensitive, String title, String description) {
        return adult || sensitive || explicit(title, description);
    }
}
