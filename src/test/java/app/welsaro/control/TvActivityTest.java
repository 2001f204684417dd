package app.welsaro.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.welsaro.stubs.StandInServer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    TvActivity activity;
    WebView web;
    TvActivity.Bridge bridge;

    @Before public void start() throws Exception {
        StandInServer.start();
        // A fresh activity per test, so dialogs and started intents from one test do not leak into
        // the next.
        activity = launch();
        web = web(activity);
        bridge = (TvActivity.Bridge) shadowOf(web).getJavascriptInterface("Welsaro");
    }

    /** Opens the app as the launcher does: EntryActivity, then the intent it starts. */
    static TvActivity launch() {
        // EntryActivity starts TvActivity; building from its recorded intent gives TvActivity the
        // same extras as a launcher start.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        return Robolectric.buildActivity(TvActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
    }

    /** The page's WebView, first in the activity's layout. */
    static WebView web(TvActivity activity) {
        // Position-based: content frame, then TvActivity's root FrameLayout, then its first child,
        // the WebView added before the banner; changing that order in onCreate breaks this.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Every text shown under a view, in order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Depth-first, a view's own text before its children's.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    static List<String> ids(JSONArray items) throws Exception {
        List<String> found = new ArrayList<>();
        // get rather than getString keeps numeric ids as written, giving e.g. "movie:101".
        for (int i = 0; i < items.length(); i++) found.add(items.getJSONObject(i).getString("type") + ":" + items.getJSONObject(i).get("id"));
        return found;
    }

    String body(String url) throws Exception {
        // A proxy request answers only getUrl and returns null for everything else, so answer()
        // runs exactly as for a page request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        // Result as "status body", e.g. "200 " followed by the bytes.
        return response.getStatusCode() + " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void homeMergesFeedsAndBundledKidsItemsAndCachesThem() throws Exception {
        assertEquals("https://welsaro.invalid/", shadowOf(web).getLastLoadedUrl());
        // Nothing is cached before the first home(); afterwards the cache holds the same ids in
        // order.
        assertEquals("null", bridge.cached());
        JSONObject home = new JSONObject(bridge.home());
        assertFalse(home.getBoolean("partial"));
        List<String> items = ids(home.getJSONArray("items"));
        assertTrue(items.contains("movie:102") && items.contains("tv:202"));
        // Adult movie 106 is filtered out, while bundled movie 901 arrives flagged kids, and the
        // feed callback has pushed welsaroFeed to the page.
        assertFalse("adult titles stay out", items.contains("movie:106"));
        JSONObject bundled = home.getJSONArray("items").getJSONObject(items.indexOf("movie:901"));
        assertTrue(bundled.getBoolean("kids"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("welsaroFeed({"));
        assertEquals(items, ids(new JSONObject(bridge.cached()).getJSONArray("items")));
    }

    @Test public void browseSearchRatingsRecommendationsAndProvider() throws Exception {
        JSONObject rated = new JSONObject(bridge.browse("movie", 1, "rated"));
        assertEquals("movie:105", ids(rated.getJSONArray("items")).get(0));
        // An unknown type such as music comes back as an error object, not an exception.
        assertTrue(new JSONObject(bridge.browse("music", 1, "popular")).has("error"));
        // A misspelled query returns the corrected title alongside results led by the intended
        // movie.
        JSONObject search = new JSONObject(bridge.search("Papr Lanterns", 1));
        assertEquals("Paper Lanterns", search.getString("correction"));
        assertEquals("movie:101", ids(search.getJSONArray("items")).get(0));
        assertEquals("TV-14", new JSONObject(bridge.ratings("tv", "202")).getString("label"));
        assertEquals(List.of("movie:104", "movie:108"), ids(new JSONArray(bridge.recommendations("movie", "101"))));
        assertEquals(List.of("movie:102", "movie:104", "tv:202"), ids(new JSONArray(bridge.provider("Netflix"))));
    }

    @Test public void kidsModeKeepsOnlyCertifiedTitles() throws Exception {
        // Before kids mode the popular list includes movie 102; afterwards only 101, 104 and 108
        // remain.
        assertTrue(ids(new JSONObject(bridge.browse("movie", 1, "popular")).getJSONArray("items")).contains("movie:102"));
        bridge.setting("kids", true);
        assertTrue(new JSONObject(bridge.settings()).getBoolean("kids"));
        List<String> kids = ids(new JSONObject(bridge.browse("movie", 1, "popular")).getJSONArray("items"));
        assertEquals(List.of("movie:101", "movie:104", "movie:108"), kids);
    }

    @Test public void settingsAreWrittenAndReadBack() throws Exception {
        JSONObject before = new JSONObject(bridge.settings());
        // A fresh device has source priority on and donations allowed; version 3.2 comes from the
        // test package.
        assertTrue(before.getBoolean("source_priority") && before.getBoolean("donations_allowed"));
        assertEquals("3.2", before.getString("version"));
        bridge.setting("source_priority", false);
        bridge.setting("smart_sources", false);
        JSONObject after = new JSONObject(bridge.settings());
        assertFalse(after.getBoolean("source_priority") || after.getBoolean("smart_sources"));
    }

    @Test public void pageFeedsAndCatalogAreAnsweredOnItsOwnOrigin() throws Exception {
        assertTrue(body("https://welsaro.invalid/").contains("<!DOCTYPE html>"));
        assertTrue(body("https://welsaro.invalid/feeds?path=/api/livetv/plex.m3u").contains("Harbor News"));
        assertTrue(body("https://welsaro.invalid/feeds?path=/api/livetv/tubi.m3u").startsWith("502"));
        assertTrue(body("https://welsaro.invalid/feeds?path=/etc/passwd").startsWith("400"));
        assertTrue(body("https://welsaro.invalid/catalog?server=raptor").contains("Northwind vs Lisbon Athletic"));
        assertTrue(body("https://welsaro.invalid/catalog?server=osprey").startsWith("400"));
    }

    @Test public void streamsOpenASessionAndAppendToIt() throws Exception {
        // substring(4) drops the "200 " prefix, leaving the JSON body.
        bridge.streams("101", "Harbor FC vs Calder United", body("https://welsaro.invalid/feeds?path=/api/sports/streams/alpha/101").substring(4));
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertTrue(texts(window.getWindow().getDecorView()).contains("Sources (1/2)"));
        bridge.streams("101", "Harbor FC vs Calder United", body("https://welsaro.invalid/feeds?path=/api/sports/streams/vesper/101").substring(4));
        // Same request id appends: the count goes from 1/2 to 1/3; a new id opens a new dialog.
        assertTrue(texts(window.getWindow().getDecorView()).contains("Sources (1/3)"));
        bridge.streams("102", "Northwind vs Lisbon Athletic", body("https://welsaro.invalid/feeds?path=/api/sports/streams/alpha/102").substring(4));
        assertNotEquals(window, ShadowDialog.getLatestDialog());
        bridge.streams("103", "Saltmarsh vs Calder United", "[]");
        ArrayList<View> next = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(next, "Try next", View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
        // With an empty choice list, "Try next" leaves the session open.
        assertTrue("an empty session stays open", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void playIntentsStartTheHostPlayer() throws Exception {
        assertTrue(bridge.play("movie", "101", "Paper Lanterns"));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.rmedia.rplayer.features.player.ReeznPlayer", play.getComponent().getClassName());
        assertEquals("movie:101:Paper Lanterns", play.getStringExtra("ItemType") + ":" + play.getStringExtra("ItemId") + ":" + play.getStringExtra("Title"));
        assertTrue(bridge.playLive("[{\"name\":\"Harbor News\",\"url\":\"https://a.example/1.m3u8\"}]", 0));
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals("LiveHls", live.getStringExtra("MediaType"));
        assertEquals(0, live.getIntExtra("ChannelIndex", -1));
        // A choice carrying a nativeKey launches the match player directly and closes the window.
        bridge.streams("7", "Final", "[{\"nativeKey\":\"match-7\"}]");
        Intent match = shadowOf(activity).getNextStartedActivity();
        assertEquals("Match:match-7", match.getStringExtra("MediaType") + ":" + match.getStringExtra("MatchKey"));
        assertFalse("the match window closes once the player starts", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void sevenVersionPressesOpenTheAccessDialogThatSetsTheExpiry() {
        // Six presses open nothing; the seventh posts access() through runOnUiThread, hence the
        // looper idle.
        for (int press = 0; press < 6; press++) bridge.tab("version");
        assertEquals(null, ShadowDialog.getLatestDialog());
        bridge.tab("version");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The form is the LinearLayout inside android.R.id.custom, code first and days second.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("2468");
        ((EditText) form.getChildAt(1)).setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        ExpiryStore store = new ExpiryStore(activity);
        // No toast means every check passed; 30 days must land past now + 29 days, which leaves
        // room for time elapsed since saving.
        assertTrue(store.expiry() > System.currentTimeMillis() + 29L * 86_400_000L && store.matches("2468"));
    }

    @Test public void anExpiredDeviceStaysLockedUntilTheRightCode() {
        Context context = RuntimeEnvironment.getApplication();
        // An expiry 1 s in the past makes onResume lock the new activity at once.
        new ExpiryStore(context).save(System.currentTimeMillis() - 1000, "2468");
        TvActivity locked = launch();
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        EditText code = (EditText) ((ViewGroup) lock.findViewById(android.R.id.custom)).getChildAt(0);
        code.setText("1357");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong code toasts and keeps the lock up; the stored code unlocks and clears the
        // expired state.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        code.setText("2468");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isShowing());
        assertFalse(new ExpiryStore(locked).expired());
    }

    @Test public void updateOpensOnlyReleaseLinks() {
        assertFalse(bridge.update("https://downloads.example/Welsaro.apk"));
        // A rejected link starts nothing at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        String release = "https://github.com/sample-maker/Welsaro/releases/download/v3.3/welsaro.apk";
        assertTrue(bridge.update(release));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // An accepted link opens as ACTION_VIEW with the URL unchanged.
        assertEquals(Intent.ACTION_VIEW + " " + release, view.getAction() + " " + view.getDataString());
    }
}
