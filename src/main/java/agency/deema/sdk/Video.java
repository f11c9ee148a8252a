/*
 * Manages one shared video ad for a Unity game. The builder configures a single reused instance.
 * Loading either requests ad data on a background thread or replays a response saved to a file.
 * The player then reports through listener callbacks, which update static flags and forward events
 * to Unity as messages. Most state lives in static volatile flags (downloading, downloaded,
 * request lock, playing, ready, play requested) that the network thread, main thread and timer
 * thread all read and write. Calling play before the download finishes shows a modal wait dialog,
 * and vastDownloaded later starts playback unless the tracked activity is paused.
 */
package agency.deema.sdk;

import agency.deema.sdk.models.SuccessVideoResponse;
import agency.deema.sdk.network.RequestAPI;
import agency.deema.sdk.utils.listeners.onRequestVideo;
import agency.deema.sdk.utils.tools.Tools;
import agency.deema.sdk.utils.tools.VastLog;
import agency.deema.sdk.vast.DeemaPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Video class provides capabilities to add ads initiated by user interaction.
 */
public class Video implements DeemaPlayer.VASTPlayerListener {

    /// Variables
    private String TAG = "DeemaSDKLog:Video";
    /**
     * Sent with every ad request. It stays null until the builder sets it.
     */
    private String placementId = null ;
    /**
     * Passed to RequestAPI as its fourth argument on each request.
     */
    private String TAG_CTYPE = "v" ;
    /**
     * True from the start of a network load until vastDownloaded or downloadFailed. It stops
     * loadVideo from starting a second request and makes play wait.
     */
    private static volatile boolean isDownloading;
    /**
     * Set by vastDownloaded and cleared once playback is posted or a download fails. While it is
     * true and nothing is downloading, loadVideo replays the cached response instead of requesting
     * a new ad.
     */
    private static volatile boolean downloaded;
    /**
     * Request lock read through canRequest. It is set whenever a load starts and cleared only by
     * clearFlags, on error, dismiss or activity close.
     */
    private static volatile boolean clickFlag;
    /**
     * Set when playback is posted or the player reports vastPlay. It blocks both play and
     * loadVideo until clearFlags runs.
     */
    private static volatile boolean playFlag;
    /**
     * Set by vastReady, so repeated loadVideo calls do nothing until clearFlags runs.
     */
    private static volatile boolean readyFlag;
    /**
     * Records that the user asked to play while the ad was not yet downloaded. vastDownloaded
     * reads it to decide whether to start playback.
     */
    private static volatile boolean playRequested;
    private boolean backDisabled = false;
    private boolean showDialog = true;
    private boolean preloadDisabled = false;
    /**
     * Shared by every Builder, so each builder configures and returns the same object.
     */
    private static Video videoInstance;
    private DeemaPlayer vastPlayer;
    private ProgressBar progressBar = null;
    private FrameLayout layout ;
    /**
     * Pending delayed reload after a failed download. It is null when no retry is scheduled.
     */
    private Timer mRetryTimer = null;
    /**
     * Used only for network-loaded ads; loadVideoFromCache does not receive it.
     */
    private VideoOrientation videoOrientation = VideoOrientation.DEFAULT;

    ///Activity Params
    private Activity activity ;
    private Context context;

    /// dialog.
    private static AlertDialog waitDialog;
    /**
     * Handed to the player's play call; stays null unless a builder sets it.
     */
    private DialogConfig dialogConfig;

    /**
     * Package-private, so outside code obtains instances through Builder.
     */
    Video(){
    }

    ///Track activity life cycle.
    private AdTraceActivityLifeCycle adTraceActivityLifeCycle;

    /**
     * Proceeds only when nothing is downloading, the request lock is clear, and no ad is playing
     * or ready. It creates the player before the thread starts, so the callbacks that follow
     * already have a non-null vastPlayer.
     */
    private void loadVideo(){
        if(!isDownloading && canRequest() && !playFlag && !readyFlag) {
            if (!downloaded) {
                isDownloading = true;
                initPlayer();
                clickFlag = true;//lock requests until the flags are cleared
                // The request runs off the main thread. Anything that touches the player or UI
                // later is posted back to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest();
                    }
                }).start();
            } else {
                showFromCache();
            }
        }
    }

    /**
     * Rebuilds the player and reads the response saved by sendRequest. On the main thread it loads
     * the cached video with that response's skip settings, or as skippable after 5 when nothing is
     * stored.
     */
    private void showFromCache(){
        clickFlag =true;
        initPlayer();
        final SuccessVideoResponse successVideoResponse = (SuccessVideoResponse)Tools.getObjFromFile(context,Tools.rObj);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(successVideoResponse!=null){
                    vastPlayer.loadVideoFromCache(successVideoResponse.getSkip() , successVideoResponse.getSkipmin());
                }else{
                    vastPlayer.loadVideoFromCache( true , 5);
                }
            }
        };
        mainHandler.post(runnable);
    }


    /**
     * Does nothing while an ad is playing. Example: the ad is not downloaded and no download is
     * running, so it shows the wait dialog, marks playRequested and starts loadVideo.
     * vastDownloaded later calls play again, which takes the second branch.
     */
    public void play(){
        if (!playFlag) {
            if (!downloaded || isDownloading){
                showWaitDialog();
                playRequested = true;
                if (!isDownloading)
                    loadVideo();
            }else if(vastPlayer != null) {
                    playFlag = true;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            vastPlayer.play(backDisabled, showDialog, dialogConfig);
                            // Cleared so the next load fetches a new ad instead of replaying the
                            // cache.
                            downloaded = false;
                            playRequested = false;
                        }
                    };
                    mainHandler.post(runnable);
            }
        }
    }

    private  boolean canRequest(){
        return !clickFlag ;
    }


    private void initPlayer(){
        vastPlayer = new DeemaPlayer(context ,Video.this,activity);
    }

    /**
     * Cancels any pending retry first, so the timer cannot start a second load on top of this
     * request, and resets the reported progress.
     */
    private void sendRequest(){
        stopRetryTimer();
        resetPercentage();
        new RequestAPI(activity, context, placementId, TAG_CTYPE).getResponseVideo(new onRequestVideo() {
            @Override
            public void onSuccess(SuccessVideoResponse successVideoResponse) {
                // Persisted so showFromCache can reuse the skip settings later.
                Tools.saveObjToFile(context,successVideoResponse,Tools.rObj);
                loadVideo(successVideoResponse.getAdm() ,successVideoResponse.getSkip() , successVideoResponse.getSkipmin());

            }

            @Override
            public void onError(String errorReason) {
                // Resets the download state and retry, reports the reason to Unity, then releases
                // the flags so a later load can proceed.
                VastLog.e(TAG , "Error:"+errorReason);
                downloadFailed();
                sendOnError(errorReason) ;
                clearFlags();
                // The toast and dialog dismissal run only when a user is waiting, and they are
                // posted because this callback may arrive off the main thread.
                if (playRequested){
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            playRequested = false;
                            dismissWaitDialog();
                            Toast.makeText(context,context.getString(R.string.video_toast_notavailable),Toast.LENGTH_SHORT).show();
                        }
                    };

                    mainHandler.post(runnable);
                }
            }
        });
    }

    /**
     * Last reported download percentage. It returns to 0 when a request starts, finishes or fails.
     */
    private int mPercentage = 0 ;

    private void resetPercentage(){
        mPercentage = 0 ;
    }

    /**
     * Hands the ad markup and skip settings to the player on the main thread, together with the
     * configured orientation.
     */
    private void loadVideo(final String VAST, final Boolean isSkip, final int skip){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                vastPlayer.loadVideoWithData(VAST, isSkip, skip  , videoOrientation );
            }
        };
        mainHandler.post(runnable);
    }


    /**
     * Marks the ad as ready, which blocks further loads, and tells Unity.
     */
    @Override
    public void vastReady() {
        readyFlag = true;
        sendUnityMsg("OnVideoReady","");
        VastLog.d(TAG , "videoReady callback invoked");
    }

    /**
     * Blocks play and load while the ad runs; only the log line is posted to the main thread.
     */
    @Override
    public void vastPlay() {
        playFlag = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                VastLog.d(TAG , "Video file is ready to be played");
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Clears the flags and dialog at once, then sends Unity a text for the numeric code on the
     * main thread. Codes 0 to 7 have fixed texts and anything else is reported as unknown.
     * Example: 3 sends "XML PARSE ERROR" as OnError.
     */
    @Override
    public void vastError(final int error) {
        clearFlags();
        dismissWaitDialog();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch(error){
                    case 0: sendOnError("NO ERROR");
                        break;
                    case 1: sendOnError("ERROR: NO NETWORK");
                        break;
                    case 2: sendOnError("XML OPEN OR READ ERROR");
                        break;
                    case 3: sendOnError("XML PARSE ERROR");
                        break;
                    case 4: sendOnError("SCHEMA VALIDATION ERROR");
                        break;
                    case 5: sendOnError("POST VALIDATION ERROR");
                        break;
                    case 6: sendOnError("ERROR: EXCEEDED WRAPPER LIMIT");
                        break;
                    case 7: sendOnError("VIDEO PLAYBACK ERROR");
                        break;
                    default: sendOnError("UNKNOWN VIDEO ERROR");
                        break;
                }
                VastLog.d(TAG , "videoError callback invoked");
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Same cleanup as the numeric variant, but the player's text is forwarded unchanged. The log
     * line runs before the posted message.
     */
    @Override
    public void vastError(final String error) {
        clearFlags();
        dismissWaitDialog();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendOnError(error);
            }
        };
        mainHandler.post(runnable);
        VastLog.d(TAG , "videoError callback invoked");
    }

    @Override
    public void vastClick() {
        VastLog.d(TAG , "videoClick callback invoked");
    }

    /**
     * Sends Unity the completion result as the string "true" or "false".
     */
    @Override
    public void vastComplete(final boolean completed) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendUnityMsg("OnCompleteVideo" , String.valueOf(completed));
                VastLog.d(TAG , "videoComplete callback invoked");
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Releases the flags so the next load can start; the reload itself comes from activityClosed.
     */
    @Override
    public void vastDismiss() {
        sendUnityMsg("OnVideoDismiss","");
        clearFlags();
        VastLog.d(TAG , "videoDismiss callback invoked");
    }

    /**
     * Updates the download flags before calling play, because play checks them. Example:
     * playRequested is true and the activity is not paused, so play sees downloaded true and not
     * downloading, and posts playback. In every other case the waiting request is dropped.
     */
    @Override
    public void vastDownloaded() {
        downloaded = true;
        isDownloading = false;
        mPercentage = 0 ;
        // check activity is paused or not.
        if (adTraceActivityLifeCycle != null) {
            if (playRequested && !adTraceActivityLifeCycle.isPaused()) {
                play();
                dismissWaitDialog();
            }else{
                playRequested = false;
                dismissWaitDialog();
            }
        }else{
            playRequested = false;
            dismissWaitDialog();
        }
    }

    /**
     * Always stores the percentage. The bar is updated only while the wait dialog is open for a
     * play request. If the tracked activity pauses mid-wait, the request is cancelled and Unity is
     * told.
     */
    @Override
    public void setDownloadProgress(int percentage) {
        mPercentage = percentage;
        if (waitDialog==null || !playRequested)
            return;
        if(progressBar != null){
            progressBar.setProgress(percentage);
        }
        if (adTraceActivityLifeCycle != null && adTraceActivityLifeCycle.isPaused()){
            playRequested=false;
            dismissWaitDialog();
            playRequestCanceled();
        }
    }

    /**
     * Releases the flags and, when preloading is on, starts loading the next ad.
     */
    @Override
    public void activityClosed() {
        clearFlags();
        if (!isDownloading && !preloadDisabled)
            loadVideo();
    }

    /**
     * Resets the download state. When preloading is on, it replaces any pending retry with a fresh
     * one. The dismissal is posted because this also runs from the network error callback.
     */
    @Override
    public void downloadFailed() {
        isDownloading = false ;
        mPercentage = 0 ;
        downloaded = false ;
        if(!preloadDisabled){
            stopRetryTimer();
            startRetryTimer();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog();
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Leaves isDownloading, downloaded and playRequested untouched; those follow the download
     * itself.
     */
    private void clearFlags(){
        readyFlag = false;
        clickFlag = false;
        playFlag = false;
    }

    /**
     * Builds the dialog only if none is showing, so repeated calls reuse it. It cannot be
     * dismissed by back or outside touches, only by its neutral button, which cancels the play
     * request.
     */
    private void showWaitDialog(){
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(waitDialog==null){
                    LayoutInflater inflater = activity.getLayoutInflater();
                    waitDialog = new AlertDialog.Builder(activity , AlertDialog.THEME_HOLO_DARK)
                            .setCancelable(false)
                            .setView(inflater.inflate(R.layout.layout_progressdialog,null))
                            .setNeutralButton("لغو", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playRequested = false;
                                    playRequestCanceled();
                                    dismissWaitDialog();
                                }
                            }).create();
                    waitDialog.show();
                    // The button and the progress bar are looked up after show, once the dialog's
                    // view has been created.
                    waitDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.WHITE);
                    progressBar = waitDialog.findViewById(R.id.progressbar);
                }
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Runs on the calling thread. Nulling the field lets the next showWaitDialog build a new
     * dialog.
     */
    private void dismissWaitDialog(){
        if(waitDialog!=null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Sends the event name and a string parameter to a fixed Unity object. Any exception is logged
     * instead of propagated.
     */
    private void sendUnityMsg(String message,String param){
        try {
            UnityPlayer.UnitySendMessage("DeemaMessage",message,param);
        }catch(Exception ex){
            VastLog.e(TAG , ex.getMessage());
        }
    }

    private void sendOnError(String error){
        sendUnityMsg("OnError",error);
    }

    private void playRequestCanceled(){
        sendUnityMsg("OnPlayRequestCanceled","");
    }

    /**
     * Both cancel and purge drop the scheduled reload, and nulling the field marks that no retry
     * is pending.
     */
    private void stopRetryTimer() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer.purge();
            mRetryTimer = null;
        }
    }

    /**
     * The Timer delay is in milliseconds, so the reload runs after three minutes on the timer's
     * own thread.
     */
    private void startRetryTimer() {
        mRetryTimer = new Timer();
        mRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadVideo();
            }
        }, 180000L);
    }

    /**
     * Returns 0 while idle, because the value is reset on every request, completion and failure.
     */
    public int getDownloadProgress(){
        return mPercentage ;
    }


    ///Video builder.
    public static class Builder{

        /**
         * The shared instance that every setter writes into.
         */
        private Video video;

        /**
         * Reuses the shared instance when one exists and replaces its context on each
         * construction.
         */
        public Builder(Context context){
            if(videoInstance==null)
                this.video = new Video();
            else
                this.video = videoInstance;

            videoInstance = this.video ;
            video.context = context;
        }

        /// set activity.
        public Builder setActivity(Activity activity){
            // Replaces any earlier lifecycle tracker. It unregisters the old tracker through this
            // activity's application, then registers a new one, so pause checks follow the latest
            // activity.
            video.activity = activity;
            /// set screen state lifecycle.
            if (video.adTraceActivityLifeCycle != null)
                activity.getApplication().unregisterActivityLifecycleCallbacks(video.adTraceActivityLifeCycle);
            video.adTraceActivityLifeCycle = new AdTraceActivityLifeCycle();
            activity.getApplication().registerActivityLifecycleCallbacks(video.adTraceActivityLifeCycle);
            return this;
        }

        /// set PlacementId.
        public Builder setPlacementId(String placementId){
            video.placementId = placementId;
            return this ;
        }

        /// set if backButton disabled.
        public Builder setBackDisabled(boolean backDisabled){
            video.backDisabled = backDisabled;
            return this ;
        }

        /// set if preload disabled.
        public Builder setPreloadDisabled(boolean preloadDisable){
            // When true, build, activityClosed and failed downloads do not load ahead, and ads
            // load only when play is called.
            video.preloadDisabled = preloadDisable;
            return this ;
        }

        public Builder setShowDialog(boolean showDialog){
            video.showDialog = showDialog;
            return this ;
        }

        /**
         * Wraps the four texts in a new DialogConfig, replacing any earlier config.
         */
        public Builder setDialogConfig(String title,String description,String okButtonText,String cancelButtonText){
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.setTitle(title);
            dialogConfig.setDescription(description);
            dialogConfig.setOkButtonText(okButtonText);
            dialogConfig.setCancelButtonText(cancelButtonText);
            video.dialogConfig =dialogConfig;
            return this ;
        }

        public Builder setDialogConfig(DialogConfig dialogConfig){
            video.dialogConfig =dialogConfig;
            return this ;
        }

        /**
         * Affects only ads loaded from the network, not cache replays.
         */
        public Builder setOrientation(VideoOrientation orientation){
            video.videoOrientation =orientation;
            return this ;
        }


        /// make video and return ref.
        public Video build(){
            // Starts preloading unless disabled. Since the builder returns the shared instance,
            // later builds act on the same state.
            if(!video.preloadDisabled)
                video.loadVideo();
            return video ;
        }

        /**
         * Accepts a listener; results are delivered through Unity messages instead.
         */
        public Builder setCallBack (DeemaVideoListener listener){
            return this ;
        }

    }
}
