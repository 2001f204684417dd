/*
 * Shows a full-screen dialog that plays sports streams from a list of sources, falling back from
 * one source to the next when a source fails. `parse` turns a JSON array into `Choice` entries,
 * and a `Session` owns the dialog, its buttons and whichever player is current. A source can be
 * launched through the activity, played directly in a `VideoView`, or opened in a `WebView`. A
 * resolver page is hidden, and the first HLS playlist it requests is handed to the `VideoView`.
 * Each load bumps `generation`, and every delayed or asynchronous callback compares its captured
 * ticket against it, so work from an earlier source is ignored. `fail` picks an unattempted
 * source, then a resolver not yet refreshed, and otherwise waits for the user or for `append` to
 * supply more sources.
 */
package app.welsaro.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SportsStreamDialog {
    /**
     * Wraps each plain URL as a non-HD choice with no language, under the fixed request id
     * "legacy", so only `append` calls with that id can add to this session.
     */
    static Session show(TvActivity owner, String title, List<String> urls) {
        List<Choice> choices = new ArrayList<>();
        for (String url : urls) choices.add(new Choice(url, "", false));
        Session session = new Session(owner, title, "legacy", choices);
        session.show();
        return session;
    }

    /**
     * Returns an empty list for null or input over 256 KiB and reads at most the first 128 items.
     * A `JSONException` ends parsing but keeps the choices already collected. Items may be bare
     * strings or objects. Duplicates are dropped by exact URL, or by prefixed native key.
     */
    static List<Choice> parse(String json) {
        List<Choice> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (json == null || json.length() > 256 * 1024) return out;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < Math.min(array.length(), 128); i++) {
                Object item = array.get(i);
                JSONObject object = item instanceof JSONObject ? (JSONObject) item : null;
                String nativeKey = object == null ? "" : object.optString("nativeKey");
                // A key such as "match-42" becomes a choice with URL "native:match-42" and source
                // 3, and skips all URL checks below.
                if (nativeKey.matches("match-[0-9]+") && seen.add("native:" + nativeKey)) {
                    out.add(new Choice("native:" + nativeKey, "", false, nativeKey, 3));
                    continue;
                }
                // Objects use "url" and fall back to "embedUrl". Bare items are converted with
                // `String.valueOf`, so a JSON null becomes the text "null" and then fails the
                // https check.
                String url = object == null ? String.valueOf(item) : object.optString("url", object.optString("embedUrl"));
                Uri uri = Uri.parse(url);
                // Only https URLs with a host and no user-info part are kept. The URL is marked
                // seen only once it has passed the other checks.
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || uri.getHost() == null || uri.getUserInfo() != null || !seen.add(url)) continue;
                String language = object == null ? "" : object.optString("language")
                        .replaceAll("(?i)parky|reezn|cinehq", "Welsaro");
                Choice choice = new Choice(url, language, object != null && object.optBoolean("hd"));
                choice.direct = object != null && object.optBoolean("direct");
                choice.resolver = object != null && object.optBoolean("resolver");
                JSONObject headers = object == null ? null : object.optJSONObject("headers");
                if (headers != null) {
                    // Only these five header names are copied. Values that are empty, 4096
                    // characters or longer, or contain CR or LF are dropped, so a value cannot
                    // spill into additional header lines.
                    for (String name : new String[] {
                            "User-Agent", "Referer", "Origin", "Cookie", "Authorization"}) {
                        String value = headers.optString(name);
                        if (!value.isEmpty() && value.length() < 4096
                                && !value.contains("\r") && !value.contains("\n")) {
                            choice.headers.put(name, value);
                        }
                    }
                }
                out.add(choice);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * One playable source. `direct` sends the URL straight to the native player, and `resolver`
     * opens a hidden page whose HLS request is captured. A non-empty `nativeKey` hands playback
     * back to the activity instead.
     */
    static final class Choice {
        final String url;
        final String language;
        final boolean hd;
        final String nativeKey;
        final int source;
        boolean direct;
        boolean resolver;
        final Map<String, String> headers = new HashMap<>();

        Choice(String url, String language, boolean hd) {
            this(url, language, hd, "", 0);
        }

        Choice(String url, String language, boolean hd, String nativeKey, int source) {
            this.url = url;
            this.language = language;
            this.hd = hd;
            this.nativeKey = nativeKey;
            this.source = source;
        }

        /**
         * The label is 1-based and depends only on position, e.g. index 0 shows "Welsaro stream 1".
         */
        String label(int position) {
            return "Welsaro stream " + (position + 1);
        }
    }

    /**
     * Every method runs on the main thread. `handler` is bound to the main looper, and background
     * WebView callbacks post to it before touching any state.
     */
    static final class Session {
        final TvActivity activity;
        final String requestId;
        final Dialog dialog;
        final LinearLayout root;
        final LinearLayout controls;
        final Button back;
        final Button choose;
        final Button next;
        final TextView status;
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<Choice> choices = new ArrayList<>();
        /**
         * URLs already loaded in this session, used by `fail` and `append` to find sources that
         * have not been tried yet.
         */
        final Set<String> attempted = new HashSet<>();
        /**
         * Resolver URLs already reloaded once by `fail`, so each resolver gets at most one
         * refresh.
         */
        final Set<String> refreshed = new HashSet<>();
        WebView player;
        VideoView video;
        View fullscreen;
        WebChromeClient.CustomViewCallback fullscreenCallback;
        AlertDialog picker;
        int index;
        /**
         * Incremented by every load, failure and dismissal. Callbacks carrying an older ticket do
         * nothing.
         */
        int generation;
        boolean pageLoaded;
        boolean nativePrepared;
        boolean buffering;
        /**
         * Set when `fail` has run out of sources, so that `append` automatically starts the first
         * unattempted new source.
         */
        boolean awaitingBackup;
        boolean closed;
        /**
         * Elapsed-realtime moment the current source began loading, used by `probe` to stop
         * polling after 30 seconds.
         */
        long started;

        Session(TvActivity owner, String title, String id, List<Choice> values) {
            activity = owner;
            requestId = id;
            // Copies the given list. For subscribers, the first source `SourcePriority` prefers is
            // moved to the front so `load(0)` starts with it.
            choices.addAll(values);
            if (SubscriberAccess.active(owner)) {
                for (int i = 0; i < choices.size(); i++) {
                    if (SourcePriority.preferred(owner, choices.get(i).url)) {
                        choices.add(0, choices.remove(i));
                        break;
                    }
                }
            }
            dialog = new Dialog(owner, android.R.style.Theme_Material_NoActionBar);
            root = new LinearLayout(owner);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.BLACK);
            controls = new LinearLayout(owner);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            controls.setBackgroundColor(0xff171c24);
            back = new Button(owner);
            back.setText("Back to Welsaro");
            back.setOnClickListener(v -> dialog.dismiss());
            controls.addView(back);
            TextView heading = new TextView(owner);
            heading.setText(title);
            heading.setTextColor(Color.WHITE);
            heading.setTextSize(15);
            heading.setSingleLine(true);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            heading.setPadding(12, 0, 12, 0);
            controls.addView(heading, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            choose = new Button(owner);
            choose.setOnClickListener(v -> chooser());
            controls.addView(choose);
            next = new Button(owner);
            next.setText("Try next");
            // Steps cyclically through the list, for example from index 2 of 3 back to 0, even
            // when that source was already attempted.
            next.setOnClickListener(v -> { if (!choices.isEmpty()) load((index + 1) % choices.size()); });
            controls.addView(next);
            root.addView(controls, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            status = new TextView(owner);
            status.setTextColor(0xffc6cbd2);
            status.setTextSize(12);
            status.setPadding(16, 4, 16, 4);
            root.addView(status, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(root);
            // Back leaves web fullscreen first instead of closing the dialog
            dialog.setOnKeyListener((d, code, event) -> {
                if (code != KeyEvent.KEYCODE_BACK || fullscreen == null) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) hideFullscreen();
                return true;
            });
            // Dismissal marks the session closed, invalidates all tickets and drops pending
            // timeouts and probes before the players are torn down, then tells the activity the
            // window has gone.
            dialog.setOnDismissListener(d -> {
                closed = true;
                generation++;
                handler.removeCallbacksAndMessages(null);
                if (picker != null) picker.dismiss();
                destroyPlayer();
                activity.streamWindowClosed(Session.this);
            });
        }

        /**
         * The window is sized to fill the screen only after `show`, then the first source is
         * loaded and focus is placed on the Sources button for remote navigation.
         */
        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            load(0);
            choose.requestFocus();
        }

        /**
         * Ignored once closed or for another request id. New sources are added unless their URL
         * already exists, up to 128 in total.
         */
        void append(String id, List<Choice> values) {
            if (closed || !requestId.equals(id)) return;
            for (Choice value : values) {
                boolean exists = false;
                for (Choice old : choices) if (old.url.equals(value.url)) exists = true;
                if (!exists && choices.size() < 128) choices.add(value);
            }
            buttons();
            if (awaitingBackup) {
                for (int i = 0; i < choices.size(); i++) {
                    if (!attempted.contains(choices.get(i).url)) {
                        load(i);
                        break;
                    }
                }
            }
        }

        /**
         * Shows a 1-based position, e.g. "Sources (2/5)" for index 1 of five, and disables "Try
         * next" when there is nothing to switch to.
         */
        void buttons() {
            choose.setText("Sources (" + (index + 1) + "/" + choices.size() + ")");
            next.setEnabled(choices.size() > 1);
        }

        void chooser() {
            // Does nothing while a picker is already open. `picker` is cleared on dismissal, so
            // the picker can be opened again later.
            if (closed || picker != null && picker.isShowing()) return;
            String[] labels = new String[choices.size()];
            for (int i = 0; i < labels.length; i++) {
                Choice choice = choices.get(i);
                labels[i] = choice.label(i) + (choice.language.isEmpty() ? "" : " · " + choice.language)
                        + (choice.hd ? " · HD" : "");
            }
            picker = new AlertDialog.Builder(activity).setTitle("Choose a source")
                    .setSingleChoiceItems(labels, index, (d, sourceIndex) -> {
                        d.dismiss();
                        load(sourceIndex);
                    }).setNegativeButton("Back", null).create();
            picker.setOnDismissListener(d -> picker = null);
            picker.show();
        }

        /**
         * `fullscreen` and the callback are cleared before `onCustomViewHidden` is called, so any
         * re-entrant call back into this method returns at once.
         */
        void hideFullscreen() {
            View view = fullscreen;
            if (view == null) return;
            root.removeView(view);
            fullscreen = null;
            if (player != null) player.setVisibility(View.VISIBLE);
            controls.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            WebChromeClient.CustomViewCallback callback = fullscreenCallback;
            fullscreenCallback = null;
            if (callback != null) callback.onCustomViewHidden();
        }

        /**
         * The player fields are nulled before teardown, so callbacks that compare against `player`
         * or `video` treat the dying view as stale. Native listeners are removed before playback
         * stops.
         */
        void destroyPlayer() {
            hideFullscreen();
            VideoView nativePlayer = video;
            if (nativePlayer != null) {
                video = null;
                nativePlayer.setOnErrorListener(null);
                nativePlayer.setOnPreparedListener(null);
                nativePlayer.setOnCompletionListener(null);
                nativePlayer.setOnInfoListener(null);
                nativePlayer.stopPlayback();
                root.removeView(nativePlayer);
            }
            WebView web = player;
            if (web != null) {
                player = null;
                try {
                    web.onPause();
                    web.stopLoading();
                    web.loadUrl("about:blank");
                } catch (RuntimeException ignored) {
                } finally {
                    root.removeView(web);
                    web.destroy();
                }
            }
        }

        /**
         * Adds a `VideoView` with the choice's headers. Errors, the end of the stream, and no
         * prepare within 20 seconds all count as failures of this ticket.
         */
        void playDirect(final Choice choice, final int ticket) {
            VideoView nativePlayer = new VideoView(activity);
            video = nativePlayer;
            root.addView(nativePlayer, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            MediaController mediaController = new MediaController(activity);
            mediaController.setAnchorView(nativePlayer);
            nativePlayer.setMediaController(mediaController);
            nativePlayer.setOnErrorListener((media, what, extra) -> {
                if (ticket == generation && !closed) fail(ticket, "Stream could not play");
                // Returning true marks the error as handled, so `VideoView` shows no error dialog
                // of its own.
                return true;
            });
            nativePlayer.setOnCompletionListener(media -> {
                if (ticket == generation && !closed) fail(ticket, "Stream ended");
            });
            // Tracks buffering start and end for `monitor`, which counts buffering time as stalls.
            // Returning false leaves default handling in place.
            nativePlayer.setOnInfoListener((media, what, extra) -> {
                if (ticket == generation) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering = true;
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false;
                }
                return false;
            });
            nativePlayer.setOnPreparedListener(media -> {
                if (ticket != generation || closed) return;
                nativePrepared = true;
                status.setText(choice.label(index) + " · Playing");
                nativePlayer.start();
                // Monitoring starts with last position -1, so the first check never counts as a
                // stall, even at position 0.
                monitor(ticket, nativePlayer, -1, 0);
            });
            nativePlayer.setVideoURI(Uri.parse(choice.url), choice.headers);
            nativePlayer.requestFocus();
            handler.postDelayed(() -> {
                if (ticket == generation && !closed && !nativePrepared) {
                    fail(ticket, "Stream did not start");
                }
            }, 20000L);
        }

        // Hands an HLS playlist requested by a resolver page over to the native player
        void captureMedia(final WebView web, final Choice choice, final String rawUrl,
                final Map<String, String> requestHeaders, final int ticket) {
            // Runs on whatever thread WebView uses for the callback, so only cheap URL checks
            // happen here. Only https `.m3u8` paths of at most 8192 characters from resolver
            // choices pass.
            if (!choice.resolver) return;
            Uri uri = Uri.parse(rawUrl);
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || path == null
                    || !path.toLowerCase(Locale.ROOT).endsWith(".m3u8") || rawUrl.length() > 8192) return;
            handler.post(() -> {
                // Once the first capture has switched players, `player` is null, so later requests
                // from the same page, including the duplicates reported by both WebView callbacks,
                // stop here.
                if (closed || ticket != generation || player != web) return;
                // Headers start from the choice's headers. The page's own request headers then
                // overwrite them, but only under the five allowed names, with the same length and
                // line-break limits as `parse`.
                Choice direct = new Choice(rawUrl, choice.language, choice.hd);
                direct.direct = true;
                direct.headers.putAll(choice.headers);
                if (requestHeaders != null) {
                    for (String name : requestHeaders.keySet()) {
                        for (String allowed : new String[] {
                                "User-Agent", "Referer", "Origin", "Cookie", "Authorization"}) {
                            if (allowed.equalsIgnoreCase(name)) {
                                String value = requestHeaders.get(name);
                                if (value != null && value.length() < 4096
                                        && !value.contains("\r") && !value.contains("\n")) {
                                    direct.headers.put(allowed, value);
                                }
                            }
                        }
                    }
                }
                // Missing headers default to the resolver page as Referer and the WebView's user
                // agent. A cookie stored for the playlist URL replaces any Cookie header.
                if (!direct.headers.containsKey("Referer")) {
                    direct.headers.put("Referer", choice.url);
                }
                if (!direct.headers.containsKey("User-Agent")) {
                    direct.headers.put("User-Agent", web.getSettings().getUserAgentString());
                }
                String cookie = CookieManager.getInstance().getCookie(rawUrl);
                if (cookie != null && !cookie.isEmpty() && cookie.length() < 4096
                        && !cookie.contains("\r") && !cookie.contains("\n")) {
                    direct.headers.put("Cookie", cookie);
                }
                // The ticket stays the same, so the resolver's pending timeout is cancelled
                // explicitly. The direct player then keeps running under the current generation.
                handler.removeCallbacksAndMessages(null);
                destroyPlayer();
                pageLoaded = false;
                nativePrepared = false;
                buffering = false;
                started = SystemClock.elapsedRealtime();
                status.setText("Opening Welsaro stream…");
                playDirect(direct, ticket);
            });
        }

        /**
         * Starts source `newIndex` under a fresh ticket. Pending callbacks are dropped, the
         * previous player is destroyed, per-source flags are reset, and the source is marked as
         * attempted.
         */
        void load(int newIndex) {
            if (closed || choices.isEmpty()) return;
            index = newIndex;
            final int ticket = ++generation;
            handler.removeCallbacksAndMessages(null);
            destroyPlayer();
            pageLoaded = false;
            nativePrepared = false;
            buffering = false;
            awaitingBackup = false;
            started = SystemClock.elapsedRealtime();
            final Choice choice = choices.get(index);
            attempted.add(choice.url);
            buttons();
            status.setText("Opening " + choice.label(index)
                    + (choice.language.isEmpty() ? "" : " · " + choice.language)
                    + (choice.hd ? " · HD" : ""));
            if (!choice.nativeKey.isEmpty()) {
                status.setText("Welsaro player · Use Streams to switch after returning");
                // A native choice is handed to the activity. On success the dialog closes, and on
                // failure `fail` moves on to another source.
                if (activity.launchOriginalMatch(choice.nativeKey)) {
                    dialog.dismiss();
                } else {
                    fail(ticket, "Stream could not open");
                }
                return;
            }
            if (choice.direct) {
                playDirect(choice, ticket);
                return;
            }

            final WebView web = new WebView(activity);
            player = web;
            web.setBackgroundColor(Color.BLACK);
            // Resolver pages load out of sight. Only the playlist they request is shown, through
            // the native player.
            if (choice.resolver) web.setVisibility(View.INVISIBLE);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Multiple windows are enabled, but `onCreateWindow` returns false, so pages get no
            // popup windows.
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Stale pages, and requests made while another view is already fullscreen, are
                    // refused immediately through the callback.
                    if (closed || ticket != generation || fullscreen != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    fullscreen = view;
                    fullscreenCallback = callback;
                    web.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                    root.addView(view, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                }

                @Override
                public void onHideCustomView() {
                    hideFullscreen();
                }

                @Override
                public boolean onCreateWindow(WebView source, boolean dialog, boolean user,
                        Message result) {
                    return false;
                }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView source, WebResourceRequest request) {
                    // Inspects every subresource request. Returning null lets WebView load it
                    // normally.
                    captureMedia(source, choice, request.getUrl().toString(), request.getRequestHeaders(), ticket);
                    return null;
                }

                @Override
                public void onLoadResource(WebView source, String rawUrl) {
                    captureMedia(source, choice, rawUrl, null, ticket);
                }

                // Top-level navigations stay on the hosts of the known sources
                @Override
                public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                    // Non-https navigations are blocked. Subframe loads and redirects pass. A new
                    // main-frame URL is allowed only if its host matches the host of some source
                    // in the list.
                    if (!"https".equalsIgnoreCase(request.getUrl().getScheme())) return true;
                    if (!request.isForMainFrame() || request.isRedirect()) return false;
                    for (Choice old : choices) {
                        if (request.getUrl().getHost() != null &&
                                request.getUrl().getHost().equalsIgnoreCase(Uri.parse(old.url).getHost())) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public boolean onRenderProcessGone(WebView source, RenderProcessGoneDetail detail) {
                    // Returning true keeps the app process alive after the renderer dies. Only the
                    // current player triggers a fallback.
                    if (source == player) {
                        destroyPlayer();
                        fail(ticket, "Source player closed unexpectedly");
                    }
                    return true;
                }

                @Override
                public void onReceivedError(WebView source, WebResourceRequest request,
                                            WebResourceError error) {
                    if (source == player && request.isForMainFrame()) {
                        fail(ticket, "Source could not connect");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView source, WebResourceRequest request,
                                                WebResourceResponse error) {
                    // Only main-frame responses with status 400 or higher count as failures, so
                    // broken subresources do not abort the source.
                    if (source == player && request.isForMainFrame() &&
                            error.getStatusCode() >= 400) {
                        fail(ticket, "Source returned an error");
                    }
                }

                @Override
                public void onPageFinished(WebView source, String url) {
                    // A finished page cancels the ordinary 25-second timeout through `pageLoaded`
                    // and starts polling the page for playback.
                    if (ticket != generation || closed || player != source) return;
                    pageLoaded = true;
                    status.setText("Source " + (index + 1) + " · Use Sources or Try next if playback does not start.");
                    probe(ticket);
                }
            });
            root.addView(web, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            web.loadUrl(choice.url, choice.headers);
            // A resolver fails if it has captured no playlist within 18 seconds, even when the
            // page has loaded. An ordinary page fails only if it has not finished loading within
            // 25 seconds.
            handler.postDelayed(() -> {
                if (ticket == generation && !closed &&
                        (choice.resolver ? player == web : !pageLoaded)) {
                    fail(ticket, "Source timed out");
                }
            }, choice.resolver ? 18000L : 25000L);
        }

        /**
         * Runs a script that reports a video error, known error text in the first 12000 characters
         * of the page, or a playing video. The result arrives JSON-encoded, hence the quoted
         * comparisons.
         */
        void probe(final int ticket) {
            if (closed || ticket != generation || player == null) return;
            player.evaluateJavascript("(function(){var v=document.querySelector('video');" +
                    "if(v&&v.error)return 'video-error';" +
                    "var t=(document.body&&document.body.innerText||'').slice(0,12000);" +
                    "if(/remove.{0,50}sandbox|stream (?:is )?(?:offline|unavailable)|source (?:is )?unavailable/i.test(t))return 'player-error';" +
                    "return v&&!v.paused&&v.currentTime>0?'playing':'unknown';})()", result -> {
                if (closed || ticket != generation) return;
                if ("\"video-error\"".equals(result) || "\"player-error\"".equals(result)) {
                    fail(ticket, "Source reported a playback error");
                } else if ("\"playing\"".equals(result)) {
                    SourcePriority.remember(activity, choices.get(index).url);
                    status.setText("Source " + (index + 1) + " · Playing");
                } else if (SystemClock.elapsedRealtime() - started < 30000L) {
                    handler.postDelayed(() -> probe(ticket), 3000L);
                }
            });
        }

        /**
         * Polls every 3 seconds. A tick counts as a stall while buffering, or while playing with
         * an unchanged position. Any tick that moves forward, or a pause without buffering, resets
         * the count.
         */
        void monitor(final int ticket, final VideoView current,
                             final int lastPosition, final int stalls) {
            if (closed || ticket != generation || video != current) return;
            int position = current.getCurrentPosition();
            int nextStalls = buffering || current.isPlaying() && lastPosition == position ?
                    stalls + 1 : 0;
            if (current.isPlaying() && position > 0) {
                SourcePriority.remember(activity, choices.get(index).url);
            }
            // Six consecutive stalled ticks, roughly 18 seconds, end the source.
            if (nextStalls >= 6) {
                fail(ticket, "Stream stalled");
                return;
            }
            handler.postDelayed(() -> monitor(ticket, current, position, nextStalls), 3000L);
        }

        /**
         * Ignores stale tickets. Bumping `generation` before posting the load makes remaining
         * callbacks of the failed source inert, and `load` then bumps it again for the new source.
         */
        void fail(int ticket, String reason) {
            if (closed || ticket != generation) return;
            // Searches forward from the next index and wraps around. For example, with three
            // sources, index 1 and sources 0 and 1 attempted, source 2 is loaded next.
            for (int offset = 1; offset <= choices.size(); offset++) {
                int next = (index + offset) % choices.size();
                Choice choice = choices.get(next);
                if (!attempted.contains(choice.url)) {
                    status.setText(reason + ". Trying another source…");
                    generation++;
                    handler.post(() -> load(next));
                    return;
                }
            }
            // Once every source has been attempted, a resolver is reloaded once to renew its
            // access, starting the search at the current index.
            for (int offset = 0; offset < choices.size(); offset++) {
                int next = (index + offset) % choices.size();
                Choice choice = choices.get(next);
                if (choice.resolver && refreshed.add(choice.url)) {
                    status.setText("Refreshing Welsaro stream access…");
                    generation++;
                    handler.post(() -> load(next));
                    return;
                }
            }
            // With nothing left to try, the session waits. A new source from `append`, or a choice
            // made through the focused Sources button, restarts playback.
            generation++;
            awaitingBackup = true;
            status.setText(reason + ". Choose a source to retry.");
            choose.requestFocus();
        }
    }
}
