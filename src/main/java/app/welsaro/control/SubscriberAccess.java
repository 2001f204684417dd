/*
 * Subscription and creator status. Both come from a sign-in and billing service that stores them
 * as booleans in the "welsaro_subscriber" preferences; with nothing stored the device is unpaid.
 */
package app.welsaro.control;

import android.content.Context;

final class SubscriberAccess {
    static boolean active(Context context) {
        return context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).getBoolean("active", false);
    }

    static boolean creator(Context context) {
        return context.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).getBoolean("creator", false);
    }
}
