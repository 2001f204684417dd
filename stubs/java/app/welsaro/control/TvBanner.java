/*
 * Stand-in for the ad SDK's banner, which DeferredBanner loads by name: a plain "Ad" box raised
 * by the page's inset.
 */
package app.welsaro.control;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public final class TvBanner extends TextView implements NativeBanner {
    public TvBanner(Activity activity) {
        super(activity);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xff3a4458);
        setPadding(32, 16, 32, 16);
        setFocusable(true);
        setVisibility(GONE);
    }

    @Override public void display(boolean wanted, double inset) {
        setVisibility(wanted ? VISIBLE : GONE);
        setTranslationY((float) -inset);
    }

    @Override public boolean focusAd() { return getVisibility() == VISIBLE && requestFocus(); }

    @Override public void newCycle() { setVisibility(GONE); }

    @Override public void close() { setVisibility(GONE); }

    @Override public View asView() { return this; }
}
