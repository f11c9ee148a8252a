/*
 * Plays the Unity host and the device for tests. startServer sets the deema.base_url and
 * deema.ip_url properties to an AdServer, and resetVideo, setFlag and flag reach Video's statics
 * by reflection. await pumps the main looper until a condition holds, and messages reads back the
 * Unity log. awaitPlayer, prepare and complete open the player activity from the intent the
 * library started, then fire the VideoView listeners that real playback would.
 */
package agency.deema.sdk;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import agency.deema.sdk.vast.DeemaPlayerActivity;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity host's part for the tests and the example: the stand-in ad server, the Unity
 * messages, and the device's part in playing a video.
 */
class Host {

    /**
     * Both properties are process-wide and stay set until overwritten, as VideoTest.oddAd does for
     * the base URL.
     */
    static AdServer startServer() throws Exception {
        AdServer server = new AdServer();
        System.setProperty("deema.base_url", server.url());
        System.setProperty("deema.ip_url", server.url() + "ip");
        return server;
    }

    /// Video keeps one instance and its flags in statics, as in one Unity process: each test starts anew.
    static void resetVideo() throws Exception {
        Field instance = Video.class.getDeclaredField("videoInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            // The running instance's retry timer is stopped first, so a retry from an earlier test
            // does not fire after its fields are cleared.
            Method stopRetryTimer = Video.class.getDeclaredMethod("stopRetryTimer");
            stopRetryTimer.setAccessible(true);
            stopRetryTimer.invoke(instance.get(null));
        }
        // Each static non-final field goes back to false if boolean, else null; a static of
        // another primitive type would make set throw, and finals keep their values.
        for (Field field : Video.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    static void setFlag(String name, boolean value) throws Exception {
        Field field = Video.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static boolean flag(String name) throws Exception {
        Field field = Video.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /// Runs the main looper until the condition holds, for 30 seconds at most.
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each round, so one already true returns at once; each
        // round runs the posted main-thread work, then sleeps 10 ms so background threads can move
        // on.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; Unity got " + messages());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the step that made the condition true posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /// What reached Unity, in order, each as "method param".
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Everything up to the first space is dropped: a log message "X OnError No cached
            // video" gives "OnError No cached video"; with no space, indexOf gives -1 and the
            // whole message is kept.
            messages.add(item.msg.substring(item.msg.indexOf(' ') + 1).trim());
        }
        return messages;
    }

    static void awaitMessage(final String message, final int count) throws Exception {
        await(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int seen = 0;
                for (String m : messages()) {
                    // A prefix match, so "OnError" counts every error message; the count covers
                    // all messages so far, which is why callers pass the earlier count plus one.
                    if (m.startsWith(message))
                        seen++;
                }
                return seen >= count;
            }
        });
    }

    /// Opens the player activity that the library started, as Android would.
    static ActivityController<DeemaPlayerActivity> awaitPlayer() throws Exception {
        final Intent[] started = new Intent[1];
        await("the player activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so each started activity
                // is opened once.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(DeemaPlayerActivity.class, started[0]).setup();
    }

    static VideoView videoView(DeemaPlayerActivity player) {
        ViewGroup content = player.findViewById(android.R.id.content);
        // Assumes the player's layout: a ViewGroup under the content view whose first child is the
        // VideoView.
        return (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /// The device prepares the video, and the player starts it.
    static void prepare(DeemaPlayerActivity player) {
        // Robolectric prepares no media, so the listener the player registered is called by hand,
        // with no MediaPlayer, and the idle runs what it posted.
        shadowOf(videoView(player)).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void complete(DeemaPlayerActivity player) {
        shadowOf(videoView(player)).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
