/*
 * Adds a D-pad menu over the host player while it plays live HLS. Pressing up or down opens a
 * four-item dialog: the previous and next items call the player's channel methods by reflection,
 * and the last item returns to TvActivity's live TV view and finishes the player. Only one menu
 * shows at a time, and close dismisses it and drops the reference.
 */
package app.welsaro.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

final class LiveTvRemote {
    private final Activity activity;
    private AlertDialog menu;

    LiveTvRemote(Activity activity) { this.activity = activity; }

    boolean handle(KeyEvent event) {
        // The menu is offered only for that one player activity class, and only when its intent's
        // MediaType extra equals LiveHls ignoring case; anything else returns false, so the key is
        // handled normally.
        if (!activity.getClass().getName().equals("com.rmedia.rplayer.features.player.ReeznPlayer")
                || !"LiveHls".equalsIgnoreCase(activity.getIntent().getStringExtra("MediaType"))) return false;
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        // Up and down events are both consumed, so the player never sees the press, but only the
        // first down (repeat count 0) opens the menu, so holding the key does not stack dialogs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) show();
        return true;
    }

    private void show() {
        if (activity.isFinishing() || menu != null && menu.isShowing()) return;
        menu = new AlertDialog.Builder(activity)
                .setTitle("Live TV")
                .setItems(new String[] {
                        "Continue watching",
                        "Previous channel",
                        "Next channel",
                        "Browse channels"
                }, (dialog, which) -> {
                    // Index 0, continue watching, has no action; choosing it only lets the dialog
                    // dismiss.
                    if (which == 1 || which == 2) {
                        try {
                            activity.getClass().getMethod(
                                    which == 1 ? "playPreviousChannel" : "playNextChannel")
                                    .invoke(activity);
                        } catch (Exception error) {
                            Toast.makeText(activity, "This channel could not open.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == 3) {
                        // Clear-top with single-top hands the intent to an existing TvActivity
                        // instead of stacking a new one.
                        activity.startActivity(new Intent(activity, TvActivity.class)
                                .putExtra("liveTv", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        activity.finish();
                    }
                }).create();
        menu.setOnShowListener(dialog -> {
            // Focus moves to the first item so a TV remote can navigate the list at once.
            menu.getListView().setSelection(0);
            menu.getListView().requestFocus();
        });
        menu.show();
    }

    void close() {
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }
}
