/*
 * Accepts only release-download URLs under two fixed repositories, matching the prefix without
 * regard to case.
 */
package app.welsaro.control;

final class ReleaseUrls {
    static boolean accepted(String value) {
        if (value == null) return false;
        // The length check rejects the bare prefix, so a file name must follow it.
        for (String repository : new String[]{"Welsaro", "reform"}) {String prefix = "https://github.com/sample-maker/" + repository + "/releases/download/";if (value.regionMatches(true, 0, prefix, 0, prefix.length()) && value.length() > prefix.length()) return true;}
        return false;
    }
}
