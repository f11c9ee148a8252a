/*
 * Keeps one flag that each activity pause sets and each resume clears, and ignores every other
 * lifecycle callback. As an application-wide callback it sees every activity, so the flag follows
 * whichever activity paused or resumed last.
 */
package agency.deema.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app's activity is paused, from its pause to its resume.
 */
public class AdTraceActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts false, so isPaused reads false until the first pause arrives.
     */
    private boolean paused = false;

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
