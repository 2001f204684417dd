/*
 * Derives access from the stored expiry: any positive expiry, passed or not, disables ads and
 * donations, and an active subscription also disables ads.
 */
package app.welsaro.control;

import android.content.Context;

final class DeviceAccessPolicy {
    static boolean expirySet(Context context) { return new ExpiryStore(context).expiry() > 0L; }
    static boolean adsDisabled(Context context) {
        return SubscriberAccess.active(context) || expirySet(context);
    }
    static boolean donationsAllowed(Context context) { return !expirySet(context); }
}
