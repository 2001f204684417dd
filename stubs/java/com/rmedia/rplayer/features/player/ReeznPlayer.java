/*
 * Stand-in for the host app's player activity: it decodes nothing and shows one line of text for
 * what it plays, with the members that the control layer reaches by reflection. Its sources, with
 * their extractor names and whether they play, and its audio tracks come from
 * stubs/data/player/sources.json. The position advances with SystemClock only while a source that
 * plays is current.
 */
package com.rmedia.rplayer.features.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReeznPlayer extends Activity {
    private JSONObject data;
    private ServerHelper serverHelper;
    private PlayerController playerController;
    private TrackSelectionHelper trackSelectionHelper;
    private SubtitleViewModel subtitleViewModel;
    private TextView line;
    private int channel;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "player", "sources.json")), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        serverHelper = new ServerHelper();
        playerController = new PlayerController();
        trackSelectionHelper = new TrackSelectionHelper();
        subtitleViewModel = new SubtitleViewModel();
        channel = getIntent().getIntExtra("ChannelIndex", 0);
        line = new TextView(this);
        setContentView(line);
        show();
    }

    private void show() {
        String media = getIntent().getStringExtra("MediaType");
        try {
            if ("LiveHls".equals(media)) {
                line.setText("Live: " + new JSONArray(getIntent().getStringExtra("Channels")).optJSONObject(channel).optString("name"));
            } else if ("Match".equals(media)) {
                line.setText("Match: " + getIntent().getStringExtra("MatchKey"));
            } else {
                line.setText(getIntent().getStringExtra("Title") + " · " + serverHelper.source().optString("name")
                        + " · " + serverHelper.getCurrentStreamSource().getState());
            }
        } catch (Exception error) {
            line.setText("Nothing to play");
        }
    }

    public void stopPlayer() {
        playerController.player.stop();
    }

    public void playPreviousChannel() throws Exception {
        switchChannel(-1);
    }

    public void playNextChannel() throws Exception {
        switchChannel(1);
    }

    private void switchChannel(int step) throws Exception {
        int count = new JSONArray(getIntent().getStringExtra("Channels")).length();
        channel = (channel + step + count) % count;
        show();
    }

    public ServerHelper getServerHelper() {
        return serverHelper;
    }

    public final class ServerHelper {
        private int current;
        private final ExtractionCoordinator extractionCoordinator = new ExtractionCoordinator();

        ServerHelper() {
            JSONArray sources = data.optJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) {
                if (sources.optJSONObject(i).optString("extractor").equals(getIntent().getStringExtra("TargetServerName"))) current = i;
            }
        }

        JSONObject source() {
            return data.optJSONArray("sources").optJSONObject(current);
        }

        public List<String> getAvailableServerNames() {
            List<String> names = new ArrayList<>();
            JSONArray sources = data.optJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) names.add(sources.optJSONObject(i).optString("name"));
            return names;
        }

        public int getCurrentSourceIndex() {
            return current;
        }

        public StreamSource getCurrentStreamSource() {
            return new StreamSource(source().optBoolean("plays") ? "SUCCESS" : "LOADING");
        }

        private String getVodExtractorName(int index) {
            return data.optJSONArray("sources").optJSONObject(index).optString("extractor");
        }

        public void switchServer(int index) {
            playerController.player.settle();
            current = index;
            show();
        }
    }

    public static final class StreamSource {
        private final String state;

        StreamSource(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    public final class ExtractionCoordinator {
        public boolean hasActiveExtraction() {
            return !serverHelper.source().optBoolean("plays");
        }
    }

    public final class PlayerController {
        private final Player player = new Player();

        public Player getPlayer() {
            return player;
        }
    }

    public final class Player {
        private long position;
        private long since = SystemClock.elapsedRealtime();
        private boolean playWhenReady = true;
        private boolean stopped;

        private boolean running() {
            return playWhenReady && !stopped && serverHelper.source().optBoolean("plays");
        }

        /**
         * Folds the time played so far into the position, before anything that changes running().
         */
        void settle() {
            position = getCurrentPosition();
            since = SystemClock.elapsedRealtime();
        }

        public long getCurrentPosition() {
            return position + (running() ? SystemClock.elapsedRealtime() - since : 0);
        }

        public long getDuration() {
            return getIntent().hasExtra("ItemType") ? data.optLong("duration") : 0;
        }

        public void setPlayWhenReady(boolean value) {
            settle();
            playWhenReady = value;
        }

        public void stop() {
            settle();
            stopped = true;
            line.setText("Stopped");
        }
    }

    public final class TrackSelectionHelper {
        public void onQualitySelected(int index, String label) {
            line.append(" · " + label);
        }

        public void prepareAudioAndSubtitleData() {}

        public void onAudioTrackSelected(int index, String label) {
            line.append(" · " + label);
        }
    }

    public final class SubtitleViewModel {
        public Tracks getAvailableAudioTracks() {
            return new Tracks();
        }
    }

    public final class Tracks {
        public List<String> getValue() {
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < data.optJSONArray("audio").length(); i++) labels.add(data.optJSONArray("audio").optString(i));
            return labels;
        }
    }
}
