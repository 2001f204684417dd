package app.welsaro.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;

import app.welsaro.stubs.StandInServer;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Activity activity;

    @Before public void start() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a /feeds request as the page would, the path URL-encoded into the query, and returns
     * "status body".
     */
    static String feed(String path) throws Exception {
        WebResourceResponse response = LiveFeedsProxy.fetch(Uri.parse("https://welsaro.invalid/feeds?path=" + Uri.encode(path)));
        return response.getStatusCode() + " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void explicitWordsInTitlesOrOverviewsAndTheFlagsBlock() {
        assertTrue(ContentFilter.explicit("Velvet Nights: XXX Edition", ""));
        assertTrue(ContentFilter.explicit("Velvet Nights", "An EROTIC drama."));
        // Whole words only: "Essex" holds "sex" and "nudge" begins like "nude", yet neither
        // matches, and "sex tape" needs the pair.
        assertFalse(ContentFilter.explicit("Essex Tapestry", "A nudge toward home."));
        assertFalse(ContentFilter.blocked(false, false, "Paper Lanterns", "A festival night."));
        assertTrue(ContentFilter.blocked(true, false, "Paper Lanterns", ""));
        assertTrue(ContentFilter.blocked(false, true, "Paper Lanterns", ""));
    }

    @Test public void vesperStreamsGoToTheSecondFeedFirst() throws Exception {
        // Both proxies accept a vesper path; the fetched body shows which host answered, vsports
        // for vesper and livefeeds for alpha.
        assertTrue(VSportsProxy.allowed("/api/sports/streams/vesper/101"));
        assertTrue(LiveFeedsProxy.allowed("/api/sports/streams/vesper/101"));
        // A slash inside the id fails the pattern, and another source name is not vesper.
        assertFalse(VSportsProxy.allowed("/api/sports/streams/vesper/1/2"));
        assertFalse(VSportsProxy.allowed("/api/sports/streams/alpha/101"));
        assertTrue(feed("/api/sports/streams/vesper/101").contains("embed.vsports.example"));
        assertTrue(feed("/api/sports/streams/alpha/101").contains("embed.livefeeds.example"));
        assertEquals("502 ", feed("/api/sports/streams/vesper/999"));
    }

    @Test public void adsAreOffWithAnExpiryOrASubscriptionAndLoadTheBannerOtherwise() throws Exception {
        // An unpaid device without an expiry gets a DeferredBanner; display loads asynchronously,
        // so the loop polls up to 100 × 50 ms = 5 s, idling the main looper each time.
        NativeBanner banner = SdkLoader.banner(activity);
        activity.setContentView(banner.asView());
        assertTrue(banner instanceof DeferredBanner);
        banner.display(true, 16);
        for (int wait = 0; wait < 100 && ((DeferredBanner) banner).getChildCount() == 0; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(banner.asView().getVisibility() == View.VISIBLE && banner.focusAd());
        // An active subscription, or after clearing it an expiry a day ahead, each yields another
        // banner type; the expiry also disallows donations.
        activity.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit();
        assertFalse(SdkLoader.banner(activity) instanceof DeferredBanner);
        activity.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).edit().clear().commit();
        new ExpiryStore(activity).save(System.currentTimeMillis() + 86_400_000L, "2468");
        assertFalse(SdkLoader.banner(activity) instanceof DeferredBanner);
        assertFalse(DeviceAccessPolicy.donationsAllowed(activity));
    }

    @Test public void subscribersGetTheirLastWorkingSourceFirst() {
        // Ignored while unpaid; the creator flag makes remember stick, and turning priority off
        // hides it again.
        SourcePriority.remember(activity, "https://a.example/1");
        assertFalse("unpaid devices remember nothing", SourcePriority.preferred(activity, "https://a.example/1"));
        activity.getSharedPreferences("welsaro_subscriber", Context.MODE_PRIVATE).edit().putBoolean("creator", true).commit();
        SourcePriority.remember(activity, "https://a.example/1");
        assertTrue(SourcePriority.preferred(activity, "https://a.example/1"));
        SourcePriority.setEnabled(activity, false);
        assertFalse(SourcePriority.preferred(activity, "https://a.example/1"));
    }
}
