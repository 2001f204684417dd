/*
 * Launch entry point: it installs the control lifecycle hooks on the application, starts
 * TvActivity by class name with new-task and clear-top flags, and then finishes itself, so it
 * never stays in the back stack.
 */
package app.welsaro.control;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public final class EntryActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ControlLifecycle.install(getApplication());
        if (getApplicationContext() instanceof Application) {
            ControlLifecycle.install((Application) getApplicationContext());
        }
        Intent home = new Intent();
        home.setClassName(getPackageName(), "app.welsaro.control.TvActivity");
        home.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }
}
