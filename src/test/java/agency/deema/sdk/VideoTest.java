/*
 * Drives Video as Unity would, against AdServer or, for crafted replies, the MockWebServer odd.
 * Tests check the Unity messages, the cached video and model, the tracking hits and the player's
 * views. setUp clears Video's statics and starts both servers, and tearDown clears them again and
 * stops both. oddAd moves deema.base_url to odd only for the test that calls it, and the next
 * setUp sets it to a new AdServer. Helpers wait on Host.messages counts, so each wait names how
 * many messages of a kind must have arrived.
 */
package agency.deema.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.utils.tools.Tools;
import agency.deema.sdk.vast.DeemaPlayer;
import agency.deema.sdk.vast.DeemaPlayerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Video as Unity drives it: Video.Builder(activity)...build(), then play().
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private AdServer server;
    private MockWebServer odd;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared first as well as in tearDown, so statics left by a test that ended early are
        // gone.
        Host.resetVideo();
        server = Host.startServer();
        odd = new MockWebServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Host.resetVideo();
        server.stop();
        odd.shutdown();
    }

    private Video.Builder builder() {
        // The activity is both context and host, with the placement AdServer serves.
        return new Video.Builder(activity).setActivity(activity).setPlacementId(AdServer.PLACEMENT);
    }

    /// The ad server's reply comes from mockwebserver, with this VAST.
    private MockResponse oddAd(String vast) throws Exception {
        // Set when the reply is made, before build, so the next ad request goes to odd; odd
        // answers in the order replies were enqueued.
        System.setProperty("deema.base_url", odd.url("/").toString());
        return new MockResponse().setBody(new JSONObject().put("placementId", 100).put("adm", vast)
                .put("pricing-cpm", 1).put("skip", 0).toString());
    }

    /**
     * Impressions go to AdServer, so its hit counts stay usable when the ad comes from odd; the
     * media type lets a test fail validation.
     */
    private String inLine(String mediaType, String mediaURL) {
        return "<VAST version=\"3.0\"><Ad><InLine><Impression>" + server.url() + "track/impression</Impression>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile type=\"" + mediaType + "\">" + mediaURL
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * CDATA keeps a URI with & or < valid inside the XML.
     */
    private String wrapper(String uri) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><Impression>" + server.url() + "track/wrapper</Impression>"
                + "<VASTAdTagURI><![CDATA[" + uri + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    /// Builds, waits for the ad, plays it, and lets the device prepare the video.
    private ActivityController<DeemaPlayerActivity> playReadyAd(Video.Builder builder) throws Exception {
        // Counts the exact OnVideoReady messages first, so the wait is for this build's ready:
        // after one played ad the count is 1 and it waits for 2.
        int ready = Collections.frequency(Host.messages(), "OnVideoReady");
        Video video = builder.build();
        Host.awaitMessage("OnVideoReady", ready + 1);
        video.play();
        ActivityController<DeemaPlayerActivity> controller = Host.awaitPlayer();
        Host.prepare(controller.get());
        return controller;
    }

    private String last() {
        // Throws if nothing reached Unity yet.
        return Host.messages().get(Host.messages().size() - 1);
    }

    @Test
    public void buildLoadsAdIntoCacheThenFromIt() throws Exception {
        Video video = builder().build();
        Host.awaitMessage("OnVideoReady", 1);
        // The downloaded media lands in this fixed file in the cache directory.
        File media = new File(activity.getCacheDir(), "DimaCacheVideo.mp4");
        assertTrue(media.length() > 0);
        VastModel model = Tools.getObjFromFile(activity, Tools.vObj);
        assertEquals(media.getAbsolutePath(), model.getPickedMediaFileURL());
        assertEquals(server.url() + "track/start", model.getTrackingURLs("start").get(0));
        assertEquals(0, video.getDownloadProgress());

        // a cached ad that is not yet ready is loaded from the cache, without a new download
        Host.setFlag("readyFlag", false);
        Host.setFlag("clickFlag", false);
        builder().build();
        Host.awaitMessage("OnVideoReady", 2);
        assertEquals(1, server.hits("/placeholder.mp4"));
        assertEquals(1, server.hits("/"));

        // with its file gone, the cache reports an error
        assertTrue(media.delete());
        Host.setFlag("readyFlag", false);
        Host.setFlag("clickFlag", false);
        builder().build();
        Host.awaitMessage("OnError", 1);
        assertEquals("OnError No cached video", last());
    }

    @Test
    public void vastErrorsReachUnity() throws Exception {
        // Each case pairs an adm with the last message it must give: text that is not XML, an flv
        // media file, a wrapper to a path AdServer lacks, and a wrapper chain on odd.
        String[][] cases = {
                {"not a VAST document", "OnError XML PARSE ERROR"},
                {inLine("video/x-flv", server.url() + "placeholder.mp4"), "OnError POST VALIDATION ERROR"},
                {wrapper(server.url() + "nothing"), "OnError XML OPEN OR READ ERROR"},
                {wrapper(odd.url("/wrapper").toString()), "OnError ERROR: EXCEEDED WRAPPER LIMIT"}};
        for (int i = 0; i < cases.length; i++) {
            // oddAd also points the base URL at odd, so each build's ad request takes this reply.
            odd.enqueue(oddAd(cases[i][0]));
            if (i == 3) {
                // The last case adds MAX_WRAPPER_DEPTH more wrappers, each pointing back at
                // /wrapper, so no InLine ad is reached within the limit.
                for (int depth = 0; depth < DeemaPlayer.MAX_WRAPPER_DEPTH; depth++)
                    odd.enqueue(new MockResponse().setBody(wrapper(odd.url("/wrapper").toString())));
            }
            builder().build();
            // Errors accumulate across cases, so case i waits for the (i+1)th.
            Host.awaitMessage("OnError", i + 1);
            assertEquals(cases[i][1], last());
        }
        // No case gets as far as downloading the media.
        assertEquals(0, server.hits("/placeholder.mp4"));
    }

    @Test
    public void wrapperIsFollowedToItsInLineAd() throws Exception {
        // odd answers the ad request first, then the wrapper's fetch of /inline.
        odd.enqueue(oddAd(wrapper(odd.url("/inline").toString())));
        odd.enqueue(new MockResponse().setBody(inLine("video/mp4", server.url() + "placeholder.mp4")));
        builder().build();
        Host.awaitMessage("OnVideoReady", 1);
        VastModel model = Tools.getObjFromFile(activity, Tools.vObj);
        // The wrapper's impression comes before the InLine one.
        assertEquals(Arrays.asList(server.url() + "track/wrapper", server.url() + "track/impression"),
                model.getImpressionURLs());
    }

    @Test
    public void failedMediaDownloadGivesNoReady() throws Exception {
        odd.enqueue(oddAd(inLine("video/mp4", server.url() + "missing.mp4")));
        builder().build();
        Host.await("the failed download", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // No message marks a failed download, so the wait is on the media hit and on
                // isDownloading going false.
                return server.hits("/missing.mp4") == 1 && !Host.flag("isDownloading");
            }
        });
        // No message at all reaches Unity, and no partial file stays in the cache.
        assertTrue(Host.messages().isEmpty());
        assertFalse(new File(activity.getCacheDir(), "DimaCacheVideo.mp4").exists());
    }

    @Test
    public void playedToTheEnd() throws Exception {
        ActivityController<DeemaPlayerActivity> controller = playReadyAd(builder());
        DeemaPlayerActivity player = controller.get();

        // a tap opens the click-through page
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1,1) on the video view counts as the tap.
        Host.videoView(player).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The landing URL comes from AdServer's ad.
        assertEquals(server.url() + "landing", browser.getDataString());

        Host.complete(player);
        // Completion finishes the player; the controller then runs the rest of its lifecycle,
        // which sends OnVideoDismiss.
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // the next ad loads once the player closes
        Host.awaitMessage("OnVideoReady", 2);
        assertEquals(Arrays.asList("OnVideoReady", "OnCompleteVideo true", "OnVideoDismiss", "OnVideoReady"),
                Host.messages());
        // Tracking hits arrive from background requests, so they are awaited, not asserted at
        // once.
        Host.await("the tracking hits", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits("/track/impression") == 1 && server.hits("/track/start") == 1
                        && server.hits("/track/complete") == 1 && server.hits("/track/click") == 1;
            }
        });
    }

    @Test
    public void skippedThroughTheDialog() throws Exception {
        ActivityController<DeemaPlayerActivity> controller = playReadyAd(builder());
        DeemaPlayerActivity player = controller.get();
        // The skip button is the second child of the video view's parent and starts hidden.
        View skip = ((ViewGroup) Host.videoView(player).getParent()).getChildAt(1);
        assertEquals(View.GONE, skip.getVisibility());
        // Advancing the main looper's clock by SKIPMIN seconds runs the delayed post that shows
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdServer.SKIPMIN));
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Tools.getDialogConfigDefault(player).getTitle(), shadowOf(dialog).getTitle());
        // The positive button confirms the skip, so completion is reported false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        Host.awaitMessage("OnVideoReady", 2);
        assertEquals(Arrays.asList("OnVideoReady", "OnCompleteVideo false", "OnVideoDismiss", "OnVideoReady"),
                Host.messages());
    }

    @Test
    public void backDoesNothingWhenDisabled() throws Exception {
        DeemaPlayerActivity player = playReadyAd(builder().setBackDisabled(true)
                .setOrientation(VideoOrientation.LANDSCAPE)).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // With back disabled, back neither finishes the player nor opens the skip dialog.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playbackErrorsReachUnity() throws Exception {
        // the cached video is gone
        Video video = builder().build();
        Host.awaitMessage("OnVideoReady", 1);
        // The file goes after ready, so play finds nothing to show.
        assertTrue(new File(activity.getCacheDir(), "DimaCacheVideo.mp4").delete());
        video.play();
        Host.awaitMessage("OnError", 1);
        assertEquals("OnError VIDEO PLAYBACK ERROR", last());

        // the device can't play the video
        DeemaPlayerActivity player = playReadyAd(builder()).get();
        // The error listener is called by hand, as a device that can't decode the video would.
        shadowOf(Host.videoView(player)).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnError VIDEO PLAYBACK ERROR", last());
        assertTrue(player.isFinishing());
    }

    @Test
    public void playBeforeReadyWaitsForTheDownload() throws Exception {
        // With preload off, play comes before the ad is ready and shows a wait dialog with a
        // progress bar.
        Video video = builder().setPreloadDisabled(true).build();
        video.play();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog waitDialog = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar progressBar = waitDialog.findViewById(R.id.progressbar);
        DeemaPlayerActivity player = Host.awaitPlayer().get();
        // Once the download ends the bar reads 100, the player gets the model with the cached
        // path, and the dialog closes.
        assertEquals(100, progressBar.getProgress());
        assertEquals(new File(activity.getCacheDir(), "DimaCacheVideo.mp4").getAbsolutePath(),
                ((VastModel) player.getIntent().getSerializableExtra("vastModel")).getPickedMediaFileURL());
        assertFalse(waitDialog.isShowing());
    }

    @Test
    public void cancelOnTheWaitDialog() throws Exception {
        // the ad comes late enough for the tap
        odd.enqueue(oddAd(inLine("video/mp4", server.url() + "placeholder.mp4"))
                .setHeadersDelay(1, TimeUnit.SECONDS));
        Video video = builder().setPreloadDisabled(true).build();
        video.play();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button cancels the play request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnPlayRequestCanceled", Host.messages().get(0));
        // the download goes on, and the ad is ready for a later play()
        Host.awaitMessage("OnVideoReady", 1);
        // The canceled request does not open the player once the ad is ready.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
