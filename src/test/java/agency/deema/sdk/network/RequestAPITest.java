/*
 * Sends video, banner and native requests through RequestAPI, and plain fetches through HttpTools,
 * to AdServer. It checks what reaches the listeners and the query the server saw. Listeners add
 * what they get to results, and result() blocks up to 20 seconds for the next entry. setUp sets
 * both the ad and IP URLs to AdServer and fixes ANDROID_ID, so the query's values are known.
 * failedRequestsReachOnError moves them to a MockWebServer whose replies are taken in order.
 */
package agency.deema.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import agency.deema.sdk.models.SuccessBannerResponse;
import agency.deema.sdk.models.SuccessNativeResponse;
import agency.deema.sdk.models.SuccessVideoResponse;
import agency.deema.sdk.utils.listeners.onDeemaResponse;
import agency.deema.sdk.utils.listeners.onRequestBanner;
import agency.deema.sdk.utils.listeners.onRequestNative;
import agency.deema.sdk.utils.listeners.onRequestVideo;

import android.app.Activity;
import android.provider.Settings;

import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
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
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RequestAPITest {

    private AdServer server;
    private Activity activity;
    // What reached the listener: a model, or "error: " and the reason
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

    /**
     * Shared by the video tests; each answer becomes one queue entry. The queue holds 4, and add
     * throws once it is full.
     */
    private final onRequestVideo videoListener = new onRequestVideo() {
        @Override
        public void onSuccess(SuccessVideoResponse successVideoResponse) {
            results.add(successVideoResponse);
        }

        @Override
        public void onError(String errorReason) {
            results.add("error: " + errorReason);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        System.setProperty("deema.base_url", server.url());
        System.setProperty("deema.ip_url", server.url() + "ip");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixes the device ID that the query must carry as ifa.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object result() throws InterruptedException {
        // poll returns null after 20 seconds without an answer, which fails the test with "no
        // answer".
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertTrue("no answer", result != null);
        return result;
    }

    @Test
    public void videoRequestCarriesDeviceValuesAndReachesListener() throws Exception {
        ShadowBuild.setModel("Tab 7 & Pro=X");
        // The last argument is the kind of ad: it shows up as c=v in the query, as b and n do in
        // the banner and native tests.
        new RequestAPI(activity, activity, AdServer.PLACEMENT, "v").getResponseVideo(videoListener);

        SuccessVideoResponse video = (SuccessVideoResponse) result();
        assertEquals(100, video.getPlacementId());
        assertTrue(video.getAdm().startsWith("<VAST"));
        assertEquals("stand-in", video.getDeal());
        assertEquals(1.5, video.getPricing_cpm(), 0);
        assertTrue(video.getSkip());
        assertEquals(AdServer.SKIPMIN, video.getSkipmin());
        String query = server.lastQuery();
        // The query starts with these fixed fields in this order; ip is what AdServer's /ip
        // returned.
        assertTrue(query, query.startsWith("c=v&res=json&m=api&placementId=100&ip=127.0.0.1&"));
        assertTrue(query, query.contains("&bundle=" + activity.getPackageName() + "&os=android&"));
        assertTrue(query, query.contains("&ifa=device-1&"));
        // each value is encoded, so one holding a space, & or = stays one value
        assertTrue(query, query.contains("&models=Tab+7+%26+Pro%3DX&"));
        assertTrue(query, query.contains("&w=" + activity.getResources().getDisplayMetrics().widthPixels + "&"));
        // no location permission: the server places the device by its IP
        assertTrue(query, query.contains("&geo_type=2&"));
    }

    @Test
    public void bannerRequestReachesListener() throws Exception {
        new RequestAPI(activity, activity, AdServer.PLACEMENT, "b").getResponseBanner(new onRequestBanner() {
            @Override
            public void onSuccess(SuccessBannerResponse successBannerResponse) {
                results.add(successBannerResponse);
            }

            @Override
            public void onError(String errorReason) {
                results.add("error: " + errorReason);
            }
        });

        SuccessBannerResponse banner = (SuccessBannerResponse) result();
        assertEquals(100, banner.getPlacementId());
        assertEquals(320, banner.getWidth());
        assertEquals(50, banner.getHeight());
        assertTrue(banner.getAdm().contains("Banner ad"));
        assertTrue(server.lastQuery().startsWith("c=b&"));
    }

    @Test
    public void nativeRequestReachesListener() throws Exception {
        new RequestAPI(activity, activity, AdServer.PLACEMENT, "n").getResponseNative(new onRequestNative() {
            @Override
            public void onSuccess(SuccessNativeResponse successNativeResponse) {
                results.add(successNativeResponse);
            }

            @Override
            public void onError(String errorReason) {
                results.add("error: " + errorReason);
            }
        });

        SuccessNativeResponse nativeAd = (SuccessNativeResponse) result();
        assertEquals(100, nativeAd.getPlacementId());
        // The native adm is JSON whose title is read here.
        assertEquals("Native ad", new JSONObject(nativeAd.getAdm()).getString("title"));
        assertTrue(server.lastQuery().startsWith("c=n&"));
    }

    @Test
    public void failedRequestsReachOnError() throws Exception {
        // AdServer has no ad for placement 999, and the error text reaches onError.
        new RequestAPI(activity, activity, "999", "v").getResponseVideo(videoListener);
        assertEquals("error: No ad for placement 999", result());

        MockWebServer odd = new MockWebServer();
        // a reply without its required pricing-cpm
        odd.enqueue(new MockResponse().setBody("{\"placementId\": 100, \"adm\": \"<VAST/>\", \"skip\": 0}"));
        // no public IP address: the request is not sent
        odd.enqueue(new MockResponse().setResponseCode(500));
        System.setProperty("deema.base_url", odd.url("/").toString());
        // The IP still comes from AdServer, so odd's first reply answers the ad request and the
        // missing field is named in the error.
        new RequestAPI(activity, activity, AdServer.PLACEMENT, "v").getResponseVideo(videoListener);
        String missing = (String) result();
        assertTrue(missing, missing.contains("pricing-cpm"));

        // Only now does the IP lookup go to odd, where the 500 queued second answers it.
        System.setProperty("deema.ip_url", odd.url("/ip").toString());
        new RequestAPI(activity, activity, AdServer.PLACEMENT, "v").getResponseVideo(videoListener);
        assertEquals("error: Public IP address is not available", result());
        odd.shutdown();
    }

    @Test
    public void httpToolsFetches() throws Exception {
        // answers is the same queue result() reads.
        final BlockingQueue<Object> answers = results;
        onDeemaResponse response = new onDeemaResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                answers.add(jsonObject);
            }

            @Override
            public void onError(String error) {
                answers.add("error: " + error);
            }
        };
        HttpTools.httpGetURLDeemaByOkhttp("", response);
        // An empty URL fails before any request, so the error is already queued and poll needs no
        // wait.
        assertEquals("error: URL is null or empty", results.poll());

        HttpTools.httpGetURLDeemaByOkhttp(server.url() + "nothing", response);
        // A 404 reaches onError with its code, after a wait.
        assertEquals("error: Error: Server Response Code: 404", result());

        // the stream stays readable after it is returned
        assertEquals("127.0.0.1", new Scanner(HttpTools.getHttpConnection(server.url() + "ip")).nextLine());
        // The OkHttp variant returns null on a 404.
        assertNull(HttpTools.getHttpConnectionByOkhttp(server.url() + "nothing"));
    }
}
