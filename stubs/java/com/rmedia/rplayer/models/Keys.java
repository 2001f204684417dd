/*
 * Stand-in for the host app's key holder: the metadata API key is the system property
 * welsaro.tmdb.key, which the stand-in server checks too.
 */
package com.rmedia.rplayer.models;

public final class Keys {
    public static String apiKey() {
        return System.getProperty("welsaro.tmdb.key", "");
    }
}
