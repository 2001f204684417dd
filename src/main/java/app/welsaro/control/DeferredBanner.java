/*
 * Wraps an ad banner that is created lazily. The first display call that wants a banner starts a
 * worker thread to prepare the SDK; the UI thread then builds the TvBanner by reflection and adds
 * it pinned bottom-right. Until then, calls only record the latest wanted flag and inset, which
 * the UI-thread step reads, so the newest request wins. A failure sets failed and stops further
 * attempts for this instance, and close is final: it also keeps a load that finishes later from
 * attaching anything.
 */
package app.welsaro.control;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public final class DeferredBanner extends FrameLayout implements NativeBanner {
    private final Activity activity;
    private NativeBanner delegate;
    /**
     * These flags are only touched on the UI thread, because the worker posts every change back
     * with runOnUiThread, so they need no locking.
     */
    private boolean wanted, loading, failed, closed;
    private double inset;

    public DeferredBanner(Activity activity) {
        super(activity);
        this.activity = activity;
        setVisibility(GONE);
    }

    @Override public void display(boolean wanted, double inset) {
        this.wanted = wanted;
        this.inset = inset;
        if (closed) return;
        if (delegate != null) {
            setVisibility(wanted ? VISIBLE : GONE);
            delegate.display(wanted, inset);
            return;
        }
        // Only one load may be in flight, and a failed load is never retried; a call with wanted
        // false before the delegate exists only stores the values.
        if (!wanted || loading || failed) return;
        loading = true;
        // The ad SDK is prepared off the UI thread and the banner is loaded through its own class loader.
        new Thread(() -> {
            try {
                SdkLoader.prepare(activity);
                SdkLoader.loader(SdkLoader.class.getClassLoader());
                activity.runOnUiThread(() -> {
                    loading = false;
                    // The activity may have finished, or close may have run, while the SDK was
                    // preparing; no view is attached in that case.
                    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        delegate = (NativeBanner) SdkLoader.loader(SdkLoader.class.getClassLoader())
                                .loadClass("app.welsaro.control.TvBanner")
                                .getConstructor(Activity.class)
                                .newInstance(activity);
                        addView(delegate.asView(), new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM | Gravity.RIGHT));
                        // Reads the fields rather than the captured arguments, so a display(false,
                        // ...) that arrived during loading keeps the banner hidden.
                        if (this.wanted) {
                            setVisibility(VISIBLE);
                            delegate.display(true, this.inset);
                        }
                    } catch (Exception | LinkageError e) {
                        failed = true;
                        Log.e("WelsaroAds", "Banner unavailable", e);
                    }
                });
            } catch (Exception | LinkageError e) {
                activity.runOnUiThread(() -> {
                    loading = false;
                    failed = true;
                    Log.e("WelsaroAds", "SDK preparation unavailable", e);
                });
            }
        }, "WelsaroAdLoader").start();
    }

    @Override public boolean focusAd() {
        return delegate != null && delegate.focusAd();
    }

    @Override public void newCycle() {
        if (delegate != null) delegate.newCycle();
        // Clearing wanted means a load that completes after this call stays hidden until display
        // asks for the banner again.
        wanted = false;
    }

    @Override public void close() {
        closed = true;
        wanted = false;
        if (delegate != null) delegate.close();
        removeAllViews();
        setVisibility(GONE);
    }

    @Override public View asView() { return this; }
}
