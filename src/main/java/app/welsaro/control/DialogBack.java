/*
 * Gives dialogs one back-handling path. install routes both the key listener and, on API 33 and
 * later, the back-invoked callback into back. back drops repeats within 250 ms per dialog, hides
 * the soft keyboard if it is open, and otherwise runs the close action. The timestamp map is
 * weak-keyed, so its entries do not keep dialogs reachable.
 */
package app.welsaro.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedDispatcher;

import java.util.WeakHashMap;

final class DialogBack {
    static final WeakHashMap<Dialog, Long> handled = new WeakHashMap<>();

    static boolean keyboard(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return false;
        View root = dialog.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) return Ime30.visible(root);
        Rect area = new Rect();
        root.getWindowVisibleDisplayFrame(area);
        // Before API 30 an open keyboard is inferred from how much shorter the visible frame is
        // than the root view. The gap must exceed 100 dp and at least 100 px; at density 2.0, for
        // example, the threshold is 200 px.
        return root.getRootView().getHeight() - area.height()
                > Math.max(100, (int) (100 * root.getResources().getDisplayMetrics().density));
    }

    static void back(Dialog dialog, Runnable close) {
        if (dialog == null || !dialog.isShowing()) return;
        long now = SystemClock.elapsedRealtime();
        // Back can arrive both as a key event and as a back callback; handle it once.
        Long last = handled.get(dialog);
        if (last != null && now - last < 250L) return;
        handled.put(dialog, now);
        // A back press with the keyboard open only hides it; the dialog closes on a later press
        // once the keyboard is gone.
        if (keyboard(dialog)) {
            View focused = dialog.getCurrentFocus();
            if (focused == null) focused = dialog.getWindow().getDecorView();
            InputMethodManager manager =
                    (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            return;
        }
        close.run();
    }

    static void install(Dialog dialog, Runnable close) {
        dialog.setOnKeyListener((target, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK) return false;
            // Only an uncanceled key-up calls back, but the down event is consumed too, so the
            // dialog's default back handling never runs.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) back(dialog, close);
            return true;
        });
        if (Build.VERSION.SDK_INT >= 33) Back33.install(dialog, close);
    }

    private static final class Ime30 {
        static boolean visible(View root) {
            WindowInsets insets = root.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
    }

    private static final class Back33 {
        static void install(Dialog dialog, Runnable close) {
            dialog.getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                            () -> back(dialog, close));
        }
    }
}
