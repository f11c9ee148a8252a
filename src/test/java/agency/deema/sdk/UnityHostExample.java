/*
 * Runs the Unity flow once and prints it. It builds a Video for the placement and waits for the
 * first Unity message. If that message is OnVideoReady, it plays the ad, lets the device prepare
 * and finish the video, closes the player, and prints the messages and tracking hit counts. Any
 * other first message is printed alone.
 */
package agency.deema.sdk;

import adserver.AdServer;
import agency.deema.sdk.vast.DeemaPlayerActivity;

import android.app.Activity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Unity host's part against the stand-in ad server, under Robolectric as the
 * Android host. Run it with: mvn -B -q test -Dtest=UnityHostExample -Dplacement=100
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Without -Dplacement the placement AdServer serves is used.
        String placement = System.getProperty("placement", AdServer.PLACEMENT);
        AdServer server = Host.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Unity: new Video.Builder(activity).setActivity(activity).setPlacementId(\"" + placement + "\").build()");
        Video video = new Video.Builder(activity).setActivity(activity).setPlacementId(placement).build();
        Host.await("OnVideoReady", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any message ends the wait, so an error ends it too and goes to the else branch.
                return !Host.messages().isEmpty();
            }
        });
        if (Host.messages().get(0).startsWith("OnVideoReady")) {
            System.out.println("Unity <- " + Host.messages().get(0));
            System.out.println("Unity: play()");
            video.play();
            ActivityController<DeemaPlayerActivity> player = Host.awaitPlayer();
            // Robolectric plays no media: the device's part
            Host.prepare(player.get());
            Host.complete(player.get());
            // Closing the player is what brings OnVideoDismiss.
            player.pause().stop().destroy();
            Host.awaitMessage("OnVideoDismiss", 1);
            // From index 1, since OnVideoReady is printed already, up to OnVideoDismiss inclusive:
            // with [OnVideoReady, OnCompleteVideo true, OnVideoDismiss, OnVideoReady] it prints
            // the middle two.
            for (String message : Host.messages().subList(1, Host.messages().indexOf("OnVideoDismiss") + 1)) {
                System.out.println("Unity <- " + message);
            }
            // Gives the tracking requests time to reach the server; the counts are read once, not
            // awaited.
            Thread.sleep(500);
            System.out.println("Tracking hits: impression " + server.hits("/track/impression") + ", start "
                    + server.hits("/track/start") + ", complete " + server.hits("/track/complete"));
        } else {
            System.out.println("Unity <- " + Host.messages().get(0));
        }
        Host.resetVideo();
        server.stop();
    }
}
