/*
 * The start: opens Welsaro TV under Robolectric as a TV's launcher would, with the stand-in
 * servers of stubs/ in place of the outside ones, then does what the page does first (cached(),
 * then home() through the bridge registered as "Welsaro") and prints each home row.
 * Run: mvn -B -Pstart test
 */
package app.welsaro.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.welsaro.stubs.StandInServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        System.out.println("Stand-in servers at " + StandInServer.start());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
        TvActivity activity = Robolectric.buildActivity(TvActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        TvActivity.Bridge bridge = (TvActivity.Bridge) shadowOf(web).getJavascriptInterface("Welsaro");
        System.out.println("cached(): " + bridge.cached());
        JSONObject home = new JSONObject(bridge.home());
        if (home.has("error")) throw new IllegalStateException(home.getString("error"));
        Map<String, List<String>> rows = new LinkedHashMap<>();
        JSONArray items = home.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray names = item.optJSONArray("rows");
            if (names == null || names.length() == 0) names = new JSONArray().put("kids");
            for (int row = 0; row < names.length(); row++) {
                List<String> titles = rows.computeIfAbsent(names.getString(row), name -> new ArrayList<>());
                if (!titles.contains(item.getString("title"))) titles.add(item.getString("title"));
            }
        }
        rows.forEach((row, titles) -> System.out.println(row + ": " + String.join(", ", titles)));
        System.out.println("partial: " + home.getBoolean("partial"));
    }
}
