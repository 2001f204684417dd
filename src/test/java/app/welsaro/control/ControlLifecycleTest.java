package app.welsaro.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.welsaro.stubs.StandInServer;

import com.rmedia.rplayer.features.player.ReeznPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlLifecycleTest {
    TvActivity activity;
    TvActivity.Bridge bridge;

    @Before public void start() throws Exception {
        // Servers first so the activity's requests reach them.
        StandInServer.start();
        activity = TvActivityTest.launch();
        bridge = (TvActivity.Bridge) shadowOf(TvActivityTest.web(activity)).getJavascriptInterface("Welsaro");
    }

    /** Starts the host player with the intent that the last bridge call built. */
    ActivityController<ReeznPlayer> player() {
        // getNextStartedActivity consumes the recorded intent, so each call pairs with the latest
        // bridge call.
        return Robolectric.buildActivity(ReeznPlayer.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * The status line is the first child of the player's content frame.
     */
    static String line(ReeznPlayer player) {
        return ((TextView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    static void idle(int seconds) {
        // Advances the paused main looper's clock, running the one-second SourcePolicy ticks that
        // ControlLifecycle posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test public void installingAgainRegistersNothingMore() throws Exception {
        // The callback list is read reflectively; launching EntryActivity again, which installs,
        // must leave its size unchanged.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        int registered = ((List<?>) callbacks.get(RuntimeEnvironment.getApplication())).size();
        Robolectric.buildActivity(EntryActivity.class).setup();
        assertEquals(registered, ((List<?>) callbacks.get(RuntimeEnvironment.getApplication())).size());
    }

    @Test public void remoteUpOpensTheLiveMenuAndNextChannelReachesThePlayer() {
        bridge.playLive("[{\"name\":\"Harbor News\",\"url\":\"https://a.example/1.m3u8\"},{\"name\":\"Cooking Room\",\"url\":\"https://a.example/2.m3u8\"}]", 0);
        ActivityController<ReeznPlayer> controller = player();
        ReeznPlayer player = controller.get();
        assertEquals("Live: Harbor News", line(player));
        // Up is consumed by LiveTvRemote through the proxied window callback and opens the channel
        // menu; clicking item 2 lands on Cooking Room.
        assertTrue(player.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        shadowOf(menu).clickOnItem(2);
        assertEquals("Live: Cooking Room", line(player));
        // Unhandled keys return the original callback's result, false here.
        assertFalse("other keys pass on", player.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        // Running through destroy lets ControlLifecycle drop its tick and close the remote.
        controller.pause().stop().destroy();
    }

    @Test public void aSourceThatNeverStartsIsSkippedAndTheOneThatPlaysWinsAndSavesProgress() throws Exception {
        bridge.play("movie", "101", "Paper Lanterns");
        ActivityController<ReeznPlayer> controller = player();
        assertTrue(line(controller.get()).contains("Server 1"));
        // Twenty simulated seconds of ticks is long enough for SourcePolicy to give up on a source
        // that never starts; the third one plays, shown by its audio track label.
        idle(20);
        assertTrue(line(controller.get()).contains("Server 2"));
        idle(20);
        assertTrue(line(controller.get()).contains("Server 3"));
        idle(20);
        assertTrue(line(controller.get()), line(controller.get()).endsWith("Auto · English 5.1"));
        // While the player lives SdkLoader.prepare throws; after destroy it succeeds.
        assertThrows(IllegalStateException.class, () -> SdkLoader.prepare(activity));
        controller.pause();
        JSONObject progress = new JSONObject(bridge.progress("movie", "101"));
        assertEquals(7_200_000, progress.getLong("duration"));
        assertTrue(progress.getLong("position") >= 15_000);
        // A real stop goes through PlaybackCleanup, so the line reads "Stopped".
        controller.stop();
        assertEquals("Stopped", line(controller.get()));
        controller.destroy();
        SdkLoader.prepare(activity);
        bridge.play("movie", "102", "The Quiet Orbit");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next movie starts on the server that won last time.
        assertEquals("charlie", next.getStringExtra("TargetServerName"));
    }

    @Test public void aPlayerWithoutStopPlayerIsStoppedThroughItsController() {
        // Local classes imitate a host whose playerController holds a player with no stopPlayer;
        // PlaybackCleanup finds it reflectively and stops it, while a plain Object yields false.
        class Player {
            boolean playing = true;
            public void setPlayWhenReady(boolean value) { playing = value; }
            public void stop() { playing = false; }
        }
        class Controller {
            final Player player = new Player();
            public Player getPlayer() { return player; }
        }
        class Host {
            final Controller playerController = new Controller();
        }
        Host host = new Host();
        assertTrue(PlaybackCleanup.stop(host));
        assertFalse(host.playerController.player.playing);
        assertFalse(PlaybackCleanup.stop(new Object()));
    }
}
