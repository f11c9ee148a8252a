/*
 * Builds its views in code from the options that DeemaPlayer.play puts in the Intent: a black
 * frame with a full-size VideoView and a hidden skip button. The first prepare fires vastPlay and
 * the impression and start URLs, and schedules the skip button. Completion, an error or a skip
 * ends the activity with vastComplete(true), vastError or vastComplete(false). Each finish leads
 * to onDestroy, which reports vastDismiss then activityClosed.
 */
package agency.deema.sdk.vast;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.R;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.network.HttpTools;
import agency.deema.sdk.utils.tools.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.List;

/**
 * Plays a downloaded ad full screen, with its skip button, and reports to DeemaPlayer's listener.
 */
public class DeemaPlayerActivity extends Activity {

    /**
     * Keys shared with DeemaPlayer.play; a key changed on one side only leaves the extra at its
     * default here.
     */
    static final String EXTRA_MODEL = "vastModel";
    static final String EXTRA_SKIP = "isSkip";
    static final String EXTRA_SKIPMIN = "skipmin";
    static final String EXTRA_ORIENTATION = "orientation";
    static final String EXTRA_BACK_DISABLED = "backDisabled";
    static final String EXTRA_SHOW_DIALOG = "showDialog";
    static final String EXTRA_DIALOG_CONFIG = "dialogConfig";

    // Set by DeemaPlayer.play, since a listener can't travel in the intent
    static DeemaPlayer.VASTPlayerListener listener;

    private VastModel vastModel;
    private boolean backDisabled;
    private boolean showDialog;
    private DialogConfig dialogConfig;
    private VideoView videoView;
    private Button skipButton;
    /**
     * Guards the first-start work, since the VideoView may prepare more than once and impressions
     * must go out only once.
     */
    private boolean started = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        vastModel = (VastModel) intent.getSerializableExtra(EXTRA_MODEL);
        backDisabled = intent.getBooleanExtra(EXTRA_BACK_DISABLED, false);
        // The defaults of true here and false for back apply only when the extra is missing; play
        // always sets both.
        showDialog = intent.getBooleanExtra(EXTRA_SHOW_DIALOG, true);
        dialogConfig = (DialogConfig) intent.getSerializableExtra(EXTRA_DIALOG_CONFIG);
        if (dialogConfig == null)
            dialogConfig = Tools.getDialogConfigDefault(this);
        VideoOrientation orientation = (VideoOrientation) intent.getSerializableExtra(EXTRA_ORIENTATION);
        // DEFAULT, or a missing orientation, leaves the choice to the system.
        if (orientation == VideoOrientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == VideoOrientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        final boolean isSkip = intent.getBooleanExtra(EXTRA_SKIP, false);
        final int skipmin = intent.getIntExtra(EXTRA_SKIPMIN, 0);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        skipButton = new Button(this);
        skipButton.setText(R.string.video_skip_btn);
        // Hidden until the delay scheduled on first prepare ends. Without isSkip it never shows,
        // leaving the back key, unless disabled, as the only early exit.
        skipButton.setVisibility(View.GONE);
        layout.addView(skipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!started) {
                    started = true;
                    listener.vastPlay();
                    callURLs(vastModel.getImpressionURLs());
                    callURLs(vastModel.getTrackingURLs("start"));
                    if (isSkip) {
                        // skipmin is in seconds: 5 gives a 5000 ms delay, and 0 shows the button
                        // on the next pass of the main loop.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                skipButton.setVisibility(View.VISIBLE);
                            }
                        }, skipmin * 1000L);
                    }
                }
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After vastComplete(true), finish also leads to onDestroy's vastDismiss and
                // activityClosed.
                callURLs(vastModel.getTrackingURLs("complete"));
                listener.vastComplete(true);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.vastError(DeemaPlayer.ERROR_VIDEO_PLAYBACK);
                finish();
                // Returning true marks the error as handled, so MediaPlayer skips the completion
                // callback and vastComplete isn't also sent.
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts, so one tap reports one click; returning true consumes
                // every touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    callURLs(vastModel.getClickTrackingURLs());
                    // Without a ClickThrough, only the click tracking and vastClick happen.
                    if (vastModel.getClickThroughURL() != null)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vastModel.getClickThroughURL())));
                    listener.vastClick();
                }
                return true;
            }
        });
        videoView.setVideoPath(vastModel.getPickedMediaFileURL());
    }

    @Override
    public void onBackPressed() {
        // super isn't called, so back never closes the player directly; with backDisabled set, it
        // does nothing at all.
        if (!backDisabled)
            skip();
    }

    private void skip() {
        if (!showDialog) {
            end();
            return;
        }
        // Paused while the dialog shows. Because of setCancelable(false), only its buttons close
        // it, either ending the ad or resuming playback.
        videoView.pause();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(dialogConfig.getTitle())
                .setMessage(dialogConfig.getDescription())
                .setPositiveButton(dialogConfig.getOkButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        end();
                    }
                })
                .setNegativeButton(dialogConfig.getCancelButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.start();
                    }
                })
                .show();
    }

    // Ends the ad before the video's end
    private void end() {
        listener.vastComplete(false);
        finish();
    }

    private void callURLs(List<String> urls) {
        for (String url : urls) {
            // Each URL gets one GET request through HttpTools, and an empty list sends nothing.
            HttpTools.httpGetURLByOkhttp(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending skip-button reveal so it can't run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Sent on every destroy, whether the ad completed, failed or was skipped.
        listener.vastDismiss();
        listener.activityClosed();
    }
}
