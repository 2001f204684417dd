/*
 * Stops the host player by reflection and reports whether it did. It first tries a public
 * stopPlayer method on the activity; otherwise it reads the activity's playerController field,
 * gets the player from it, and turns off play-when-ready before stopping it. A null controller or
 * player, or any failure in that fallback, yields false.
 */
package app.welsaro.control;

import java.lang.reflect.Field;

final class PlaybackCleanup {
    static boolean stop(Object activity) {
        try {
            activity.getClass().getMethod("stopPlayer").invoke(activity);
            return true;
        } catch (Exception first) {
            try {
                // getDeclaredField looks only at the activity's own class, not its superclasses.
                Field field =
                        activity.getClass().getDeclaredField("playerController");
                field.setAccessible(true);
                Object controller = field.get(activity);
                if (controller == null) return false;
                Object player = controller.getClass().getMethod("getPlayer").invoke(controller);
                if (player == null) return false;
                // A failure here is ignored so that stop is still attempted.
                try {
                    player.getClass().getMethod("setPlayWhenReady", boolean.class)
                            .invoke(player, false);
                } catch (Exception ignored) {}
                player.getClass().getMethod("stop").invoke(player);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
