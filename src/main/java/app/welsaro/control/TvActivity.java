/*
 * The home screen: a full-screen WebView page served from the bundled assets under one origin
 * that never leaves the device, with the ad banner over it. The page reaches the catalog, the
 * feeds, the player and the settings through the bridge registered as "Welsaro".
 */
package app.welsaro.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Shared with NativeCatalog; a concurrent set because bridge calls arrive on the WebView's
     * bridge thread, not the UI thread.
     */
    private final Set<String> kids = ConcurrentHashMap.newKeySet();
    /**
     * Fed by the page's tab() calls; a completed sequence opens the access dialog, after seven
     * "version" presses in TvActivityTest.
     */
    private final SecretSequence secret = new SecretSequence();
    private NativeCatalog catalog;
    private WebView web;
    private NativeBanner banner;
    /**
     * The open sports-stream window or null; streams() appends to it while the page keeps sending
     * the same request id.
     */
    private SportsStreamDialog.Session session;
    /**
     * Kept so onResume does not stack a second lock dialog over one already showing.
     */
    private AlertDialog lock;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before the WebView because every bridge method uses it.
        catalog = new NativeCatalog(this, kids);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        // The bundled page needs script and its local storage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Every request the page makes, sub-resources included, passes through answer; a null
            // answer lets the WebView fetch it normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return answer(request.getUrl());
            }
        });
        // Registered before loadUrl so the interface exists when the first page loads.
        web.addJavascriptInterface(new Bridge(), "Welsaro");
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The banner is overlaid at the bottom end of the full-screen page; RulesTest shows
        // SdkLoader returns a DeferredBanner only for an unpaid device without an expiry.
        banner = SdkLoader.banner(this);
        root.addView(banner.asView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        // The .invalid top-level name is reserved and never resolves, so this load succeeds only
        // because answer serves it.
        web.loadUrl("https://welsaro.invalid/");
    }

    /**
     * Other hosts go to the network as usual; the page's own origin is answered here.
     */
    private WebResourceResponse answer(Uri url) {
        if (!"welsaro.invalid".equals(url.getHost())) return null;
        String path = url.getPath() == null || url.getPath().equals("/") ? "/index.html" : url.getPath();
        // Exact path matches, so "/feeds/x" falls through to the asset lookup.
        if (path.equals("/feeds")) return LiveFeedsProxy.fetch(url);
        if (path.equals("/catalog")) return SportsCatalogProxy.fetch(url);
        try {
            // The path is appended to "welsaro", so "/index.html" opens asset
            // "welsaro/index.html"; anything other than .js or .html is sent as octet-stream.
            return new WebResourceResponse(path.endsWith(".js") ? "text/javascript" : path.endsWith(".html") ? "text/html" : "application/octet-stream",
                    "UTF-8", getAssets().open("welsaro" + path));
        } catch (IOException missing) {
            // A missing asset becomes an empty 404 rather than a network fetch.
            return LiveFeedsProxy.result(new byte[0], 404, "Not found");
        }
    }

    private SharedPreferences preferences() {
        return getSharedPreferences("welsaro_preferences", MODE_PRIVATE);
    }

    private boolean certified() {
        // False until the page turns it on through setting("kids", ...); read fresh for each
        // catalog call.
        return preferences().getBoolean("kids", false);
    }

    private Intent player() {
        // Explicit component by class name; launch turns a missing player into false instead of an
        // exception.
        return new Intent().setClassName(getPackageName(), "com.rmedia.rplayer.features.player.ReeznPlayer");
    }

    private boolean launch(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException missing) {
            return false;
        }
    }

    boolean launchOriginalMatch(String key) {
        // A choice carrying a nativeKey arrives here; TvActivityTest shows nativeKey "match-7"
        // reaching the player as MatchKey.
        return launch(player().putExtra("MediaType", "Match").putExtra("MatchKey", key));
    }

    void streamWindowClosed(SportsStreamDialog.Session closed) {
        // Only clears the current window, so a late close of an older session does not drop a
        // newer one; focus returns to the page for remote navigation.
        if (session == closed) session = null;
        web.requestFocus();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent flagged liveTv switches the already-open page to its live view instead of
        // reloading it.
        if (intent.getBooleanExtra("liveTv", false)) web.evaluateJavascript("welsaroShow('live')", null);
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        return field;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Once the expiry has passed, only the stored code or the recovery code lets the user back in.
     */
    @Override protected void onResume() {
        super.onResume();
        ExpiryStore store = new ExpiryStore(this);
        // Runs on every resume, so coming back from the player also locks; && binds tighter than
        // ||, so this reads: not expired, or a lock is already showing.
        if (!store.expired() || lock != null && lock.isShowing()) return;
        EditText code = field("Access code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The positive listener is null here and replaced after show, so a wrong code keeps the
        // dialog open instead of dismissing it.
        lock = new AlertDialog.Builder(this).setTitle("Access expired").setMessage("Enter the access code to continue.")
                .setView(code).setCancelable(false).setPositiveButton("Unlock", null).create();
        // Not cancelable, and back finishes the activity, so without the code the only way out is
        // leaving the screen.
        DialogBack.install(lock, this::finish);
        lock.setOnShowListener(shown -> lock.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (store.activate(code.getText().toString())) lock.dismiss();
            else toast("Wrong code");
        }));
        lock.show();
    }

    /**
     * Sets the expiry that many days from now, or clears it with 0 days.
     */
    void access() {
        ExpiryStore store = new ExpiryStore(this);
        EditText code = field("Code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText days = field("Days (0 clears)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(code);
        fields.addView(days);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Device access").setView(fields)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        DialogBack.install(dialog, dialog::dismiss);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String entered = code.getText().toString();
            // A blank or non-numeric entry fails parsing and becomes -1, which asks for the number
            // of days.
            long count;
            try {
                count = Long.parseLong(days.getText().toString());
            } catch (NumberFormatException error) {
                count = -1;
            }
            // Checked in order: days, then a stored code must match, then save must accept the
            // entry. Example: 30 days stores now + 30 × 86,400,000 = now + 2,592,000,000 ms; 0
            // stores 0, which clears the expiry.
            if (count < 0) toast("Enter the number of days");
            else if (store.hasCode() && !store.matches(entered)) toast("Wrong code");
            else if (!store.save(count == 0 ? 0 : System.currentTimeMillis() + count * 86_400_000L, entered)) toast("Enter a code");
            else dialog.dismiss();
        }));
        dialog.show();
    }

    @Override protected void onDestroy() {
        // In-flight proxy connections are cancelled and the stream window dismissed so neither
        // outlives the activity.
        catalog.close();
        LiveFeedsProxy.cancel();
        SportsCatalogProxy.cancel();
        banner.close();
        if (session != null) session.dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Called by the page on the WebView's bridge thread, so these may block on the network; view
     * work is posted to the UI thread.
     */
    final class Bridge {
        private String json(Callable<Object> job) {
            try {
                // String.valueOf renders a null result as "null".
                return String.valueOf(job.call());
            } catch (Exception error) {
                // Every failure becomes {"error": message}, with "null" when the exception has no
                // message; the page tells failure apart by the error key.
                return new JSONObject(Collections.singletonMap("error", String.valueOf(error.getMessage()))).toString();
            }
        }

        @JavascriptInterface public String cached() {
            JSONObject value = catalog.cached();
            // The literal "null" parses as JSON null on the page; TvActivityTest expects it before
            // the first home().
            return value == null ? "null" : value.toString();
        }

        @JavascriptInterface public String home() {
            // Later payloads arrive through the callback and are pushed to the page as
            // welsaroFeed(payload) on the UI thread, where evaluateJavascript must run; the
            // payload is spliced into the script text as is.
            return json(() -> catalog.home(payload ->
                    runOnUiThread(() -> web.evaluateJavascript("welsaroFeed(" + payload + ")", null))));
        }

        @JavascriptInterface public String browse(String type, int page, String filter) {
            // certified() is read per call, so switching kids mode affects the very next request.
            return json(() -> catalog.browse(type, page, filter, certified()));
        }

        @JavascriptInterface public String search(String query, int page) {
            return json(() -> catalog.smartSearch(query, page, certified()));
        }

        @JavascriptInterface public String ratings(String type, String id) {
            return json(() -> catalog.certifications(type, id));
        }

        @JavascriptInterface public String recommendations(String type, String id) {
            return json(() -> catalog.recommendations(type, id, certified()));
        }

        @JavascriptInterface public String provider(String name) {
            return json(() -> catalog.provider(name, certified()));
        }

        @JavascriptInterface public String progress(String type, String id) {
            // Returns "{}" when nothing was saved for this item.
            return getSharedPreferences("welsaro_progress", MODE_PRIVATE).getString(type + ":" + id, "{}");
        }

        @JavascriptInterface public boolean play(String type, String id, String title) {
            Intent intent = player().putExtra("ItemType", type).putExtra("ItemId", id).putExtra("Title", title);
            // Fills the intent before start; ControlLifecycleTest shows a later play carrying
            // TargetServerName from the source that last worked.
            SourcePolicy.prepare(TvActivity.this, intent);
            return launch(intent);
        }

        @JavascriptInterface public boolean playLive(String channels, int index) {
            // The channel list goes through as the page's raw JSON string; index picks the
            // starting channel.
            return launch(player().putExtra("MediaType", "LiveHls").putExtra("Channels", channels)
                    .putExtra("ChannelIndex", index));
        }

        @JavascriptInterface public void streams(String id, String title, String json) {
            // Parsed on the bridge thread; the UI-thread block then appends to the open window
            // when the id matches (Sources 1/2 becomes 1/3) or opens a new session for another id.
            List<SportsStreamDialog.Choice> choices = SportsStreamDialog.parse(json);
            runOnUiThread(() -> {
                if (session != null && session.requestId.equals(id)) session.append(id, choices);
                else {
                    session = new SportsStreamDialog.Session(TvActivity.this, title, id, choices);
                    session.show();
                }
            });
        }

        @JavascriptInterface public void tab(String tag) {
            // elapsedRealtime keeps the sequence timing immune to wall-clock changes.
            if (secret.press(tag, SystemClock.elapsedRealtime())) runOnUiThread(TvActivity.this::access);
        }

        @JavascriptInterface public String settings() {
            // block_adult_content and smart_sources default to true when never set; a package
            // lookup failure surfaces as an error object through json.
            return json(() -> new JSONObject()
                    .put("kids", certified())
                    .put("block_adult_content", preferences().getBoolean("block_adult_content", true))
                    .put("smart_sources", preferences().getBoolean("smart_sources", true))
                    .put("source_priority", SourcePriority.enabled(TvActivity.this))
                    .put("subscriber", SubscriberAccess.active(TvActivity.this))
                    .put("ads_disabled", DeviceAccessPolicy.adsDisabled(TvActivity.this))
                    .put("donations_allowed", DeviceAccessPolicy.donationsAllowed(TvActivity.this))
                    .put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        }

        @JavascriptInterface public void setting(String name, boolean value) {
            // Only these four names are written and any other is ignored; source_priority is kept
            // by SourcePriority, not in welsaro_preferences.
            if (name.equals("source_priority")) SourcePriority.setEnabled(TvActivity.this, value);
            else if (Arrays.asList("kids", "block_adult_content", "smart_sources").contains(name)) {
                preferences().edit().putBoolean(name, value).apply();
            }
        }

        @JavascriptInterface public boolean update(String url) {
            // The && short-circuits, so a rejected URL starts nothing.
            return ReleaseUrls.accepted(url) && launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @JavascriptInterface public void banner(boolean wanted, double inset) {
            // Posted because the bridge thread must not touch views.
            runOnUiThread(() -> banner.display(wanted, inset));
        }

        @JavascriptInterface public void newCycle() {
            runOnUiThread(() -> banner.newCycle());
        }

        @JavascriptInterface public boolean focusAd() {
            // Unlike the other banner calls this needs an answer, so it runs on the UI thread and
            // the bridge thread blocks on the result; interruption or failure answers false.
            FutureTask<Boolean> task = new FutureTask<>(() -> banner.focusAd());
            runOnUiThread(task);
            try {
                return task.get();
            } catch (Exception error) {
                return false;
            }
        }
    }
}
