/*
 * Common contract for the banner wrapper and the banner it loads, to which the wrapper forwards
 * its calls.
 */
package app.welsaro.control;

import android.view.View;

public interface NativeBanner {
    void display(boolean wanted, double inset);
    /**
     * In DeferredBanner this is met by View's own hasFocus.
     */
    boolean hasFocus();
    boolean focusAd();
    void newCycle();
    void close();
    View asView();
}
