/*
 * Joins the player-side parts to the host's player activity: the ad SDK's loader is handed back
 * while it plays, remote keys reach LiveTvRemote first, SourcePolicy is polled every second while
 * it is resumed, progress is saved on pause and playback stops with the activity.
 */
package app.welsaro.control;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Each callback first checks whether the activity is one it tracks (player() in create and stop,
 * the ticks or remotes maps elsewhere), so every other activity of the app passes through
 * untouched. The maps are plain HashMaps, used only from lifecycle callbacks and the main-looper
 * ticks.
 */
final class ControlLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Records which applications already carry a callback, so a second install for the same one
     * adds nothing; weak keys let a discarded Application be collected.
     */
    private static final Set<Application> installed = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Main-looper handler, so the one-second SourcePolicy ticks run on the UI thread like the
     * lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds an entry only for a live player activity: added in onActivityCreated and removed in
     * onActivityDestroyed, which also serves as the test for whether an activity is tracked.
     */
    private final Map<Activity, LiveTvRemote> remotes = new HashMap<>();
    private final Map<Activity, Runnable> ticks = new HashMap<>();

    /**
     * Synchronized because the set built on a WeakHashMap is not thread-safe by itself.
     */
    static synchronized void install(Application application) {
        if (installed.add(application)) application.registerActivityLifecycleCallbacks(new ControlLifecycle());
    }

    /**
     * Exact class-name match, so a subclass of the host player is not treated as one.
     */
    private static boolean player(Activity activity) {
        return activity.getClass().getName().equals("com.rmedia.rplayer.features.player.ReeznPlayer");
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {
        if (!player(activity)) return;
        // While playback is marked begun, SdkLoader.prepare throws IllegalStateException until
        // resumeBrowsing runs in onActivityDestroyed, as ControlLifecycleTest shows.
        SdkLoader.beginPlayback(activity);
        LiveTvRemote remote = new LiveTvRemote(activity);
        SourcePolicy policy = new SourcePolicy(activity);
        remotes.put(activity, remote);
        // The runnable reposts itself every 1000 ms; it is not started here but by
        // onActivityResumed, and runs until a pause or destroy removes it.
        ticks.put(activity, new Runnable() {
            @Override public void run() {
                policy.tick();
                handler.postDelayed(this, 1000);
            }
        });
        Window window = activity.getWindow();
        // Captured before replacement so every call the remote does not consume still reaches the
        // window's own callback.
        Window.Callback original = window.getCallback();
        // A dynamic proxy implements all of Window.Callback at once; only dispatchKeyEvent is
        // intercepted, and a key is swallowed (true returned) only when remote.handle accepts it.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent") && remote.handle((KeyEvent) args[0])) return true;
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException error) {
                        // Unwrapped so the caller sees the original callback's exception instead
                        // of the reflection wrapper.
                        throw error.getCause();
                    }
                }));
    }

    @Override public void onActivityResumed(Activity activity) {
        Runnable tick = ticks.get(activity);
        if (tick == null) return;
        // Removing first keeps two resumes without a pause from queuing two chains of ticks; the
        // post runs the first tick at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override public void onActivityPaused(Activity activity) {
        Runnable tick = ticks.get(activity);
        if (tick == null) return;
        handler.removeCallbacks(tick);
        // Progress is saved only for movie or tv items; live and match playback carry MediaType
        // instead and save nothing.
        String type = activity.getIntent().getStringExtra("ItemType");
        if (!"movie".equals(type) && !"tv".equals(type)) return;
        try {
            // Reached through reflection; any failure here, from a missing field to JSON, is
            // swallowed so pausing never fails on the save.
            Object player = SourcePolicy.call(SourcePolicy.field(activity, "playerController"), "getPlayer");
            long duration = PlayerProgress.duration(player);
            // A duration of zero or below means nothing measurable is loaded, so no entry
            // overwrites earlier progress.
            if (duration <= 0) return;
            // Written under SourcePolicy.key of the intent; Bridge.progress reads the same
            // preferences under type:id, which the tests read back for movie 101.
            activity.getSharedPreferences("welsaro_progress", Context.MODE_PRIVATE).edit()
                    .putString(SourcePolicy.key(activity.getIntent()), new JSONObject()
                            .put("position", PlayerProgress.position(player)).put("duration", duration).toString())
                    .apply();
        } catch (Exception ignored) {}
    }

    @Override public void onActivityStopped(Activity activity) {
        // A stop caused by a configuration change keeps playback going; only a real stop halts it.
        if (player(activity) && !activity.isChangingConfigurations()) PlaybackCleanup.stop(activity);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        LiveTvRemote remote = remotes.remove(activity);
        if (remote == null) return;
        // ticks.remove hands back the runnable, so the pending tick is cancelled and both map
        // entries go, leaving no reference to the destroyed activity.
        handler.removeCallbacks(ticks.remove(activity));
        remote.close();
        SdkLoader.resumeBrowsing();
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
