/*
 * Loading and playback are two steps that the caller must order. loadVideoWithData parses the VAST
 * off the main thread, posts the outcome back to it, and then downloads the picked file through
 * VideoDownloader. loadVideoFromCache restores a saved model at once. Either path ends with
 * vastDownloaded then vastReady, or with downloadFailed. play checks that vastModel names an
 * existing file, then starts DeemaPlayerActivity with the model and options as Intent extras and
 * hands it the listener through a static field.
 */
package agency.deema.sdk.vast;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.network.HttpTools;
import agency.deema.sdk.network.VideoDownloader;
import agency.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import agency.deema.sdk.utils.tools.Tools;
import agency.deema.sdk.utils.tools.VastLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The library's VAST player: reads the ad's VAST, following its wrappers, downloads the picked
 * media file into the cache and plays it full screen in DeemaPlayerActivity.
 */
public class DeemaPlayer {

    /**
     * vastError comes in two forms: int codes from this class's constants, and a text message when
     * no cached video exists. vastComplete gets true at the video's end and false when the ad is
     * skipped.
     */
    public interface VASTPlayerListener {
        void vastReady();

        void vastPlay();

        void vastError(int error);

        void vastError(String error);

        void vastClick();

        void vastComplete(boolean completed);

        void vastDismiss();

        void vastDownloaded();

        void setDownloadProgress(int percentage);

        void activityClosed();

        void downloadFailed();
    }

    /// Error codes, as Video maps them to its messages.
    private static final int ERROR_XML_OPEN_OR_READ = 2;
    private static final int ERROR_XML_PARSE = 3;
    private static final int ERROR_POST_VALIDATION = 5;
    private static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
    static final int ERROR_VIDEO_PLAYBACK = 7;
    // How many wrappers are followed to reach the InLine ad
    public static final int MAX_WRAPPER_DEPTH = 5;
    // Media types that VideoView plays, in the order they are preferred
    private static final String[] PLAYABLE_TYPES = {"video/mp4", "video/3gpp", "video/webm"};

    private String TAG = "DeemaSDKLog:DeemaPlayer";
    private Context context;
    private Activity activity;
    private VASTPlayerListener listener;
    private VastModel vastModel;
    private boolean isSkip;
    private int skipmin;
    /**
     * Set only by loadVideoWithData, so a play after loadVideoFromCache uses the orientation of an
     * earlier load, or DEFAULT.
     */
    private VideoOrientation orientation = VideoOrientation.DEFAULT;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeemaPlayer(Context context, VASTPlayerListener listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    public void loadVideoWithData(final String vast, boolean isSkip, int skipmin, VideoOrientation orientation) {
        this.isSkip = isSkip;
        this.skipmin = skipmin;
        this.orientation = orientation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final VastModel model = new VastModel();
                final int error = readVast(vast, model, 0);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On any parse error the listener hears downloadFailed before vastError
                        // with the code, and nothing is downloaded.
                        if (error != 0) {
                            listener.downloadFailed();
                            listener.vastError(error);
                        } else {
                            download(model);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the calling thread and leaves orientation alone. A saved model counts only if its
     * media file still exists; once the file is gone, it reports downloadFailed and the No cached
     * video message.
     */
    public void loadVideoFromCache(boolean isSkip, int skipmin) {
        this.isSkip = isSkip;
        this.skipmin = skipmin;
        VastModel model = Tools.getObjFromFile(context, Tools.vObj);
        if (model != null && new File(model.getPickedMediaFileURL()).exists()) {
            vastModel = model;
            listener.vastDownloaded();
            listener.vastReady();
        } else {
            listener.downloadFailed();
            listener.vastError("No cached video");
        }
    }

    public void play(boolean backDisabled, boolean showDialog, DialogConfig dialogConfig) {
        // The path must be an existing file, so a model whose media URL is still remote fails this
        // check just like a missing model.
        if (vastModel == null || !new File(vastModel.getPickedMediaFileURL()).exists()) {
            listener.vastError(ERROR_VIDEO_PLAYBACK);
            return;
        }
        // Set before the activity starts, since every activity callback reads it; a later play
        // replaces it for any player still open.
        DeemaPlayerActivity.listener = listener;
        Context starter = activity != null ? activity : context;
        Intent intent = new Intent(starter, DeemaPlayerActivity.class)
                .putExtra(DeemaPlayerActivity.EXTRA_MODEL, vastModel)
                .putExtra(DeemaPlayerActivity.EXTRA_SKIP, isSkip)
                .putExtra(DeemaPlayerActivity.EXTRA_SKIPMIN, skipmin)
                .putExtra(DeemaPlayerActivity.EXTRA_ORIENTATION, orientation)
                .putExtra(DeemaPlayerActivity.EXTRA_BACK_DISABLED, backDisabled)
                .putExtra(DeemaPlayerActivity.EXTRA_SHOW_DIALOG, showDialog)
                .putExtra(DeemaPlayerActivity.EXTRA_DIALOG_CONFIG, dialogConfig);
        if (!(starter instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.startActivity(intent);
    }

    private void download(VastModel model) {
        // Stored before the download ends, so a play called meanwhile finds the model but fails
        // its file check while the URL is still remote.
        vastModel = model;
        VideoDownloader videoDownloader = new VideoDownloader(context);
        videoDownloader.activity = activity;
        videoDownloader.vastModel = model;
        videoDownloader.delegate = new VideoDownloaderAsyncResponse() {
            @Override
            public void updateProgress(int percentage) {
                listener.setDownloadProgress(percentage);
            }

            @Override
            public void onFinish() {
                listener.vastDownloaded();
                listener.vastReady();
            }

            @Override
            public void onError(String message) {
                // A failed download only logs and reports downloadFailed; unlike a parse failure,
                // no vastError follows.
                VastLog.e(TAG, message);
                listener.downloadFailed();
            }
        };
        videoDownloader.execute();
    }

    /**
     * Reads one VAST document into the model and follows its wrapper, if it is one. Returns 0, or
     * the error code.
     */
    private int readVast(String vast, VastModel model, int depth) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(vast)));
        } catch (Exception e) {
            VastLog.e(TAG, "VAST parse error: " + e.getMessage());
            // Any failure ends here with code 3, including a null or empty string.
            return ERROR_XML_PARSE;
        }
        // Every document in a wrapper chain adds to the same lists, so impressions from the
        // wrappers and from the final ad are all kept.
        addTexts(document.getElementsByTagName("Impression"), model.getImpressionURLs());
        addTexts(document.getElementsByTagName("ClickTracking"), model.getClickTrackingURLs());
        NodeList trackings = document.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            // A Tracking element without an event attribute is filed under the empty key, since
            // getAttribute returns an empty string.
            model.getTrackingURLs(tracking.getAttribute("event")).add(text(tracking));
        }
        NodeList clickThroughs = document.getElementsByTagName("ClickThrough");
        // Only the first ClickThrough in a document counts, and a deeper document overwrites it,
        // so the innermost one that has a ClickThrough wins.
        if (clickThroughs.getLength() > 0)
            model.setClickThroughURL(text(clickThroughs.item(0)));

        NodeList adTagURIs = document.getElementsByTagName("VASTAdTagURI");
        if (adTagURIs.getLength() > 0) {
            // With a limit of 5, wrappers at depths 0 to 4 are followed, and a document at depth 5
            // that is still a wrapper fails with code 6.
            if (depth >= MAX_WRAPPER_DEPTH)
                return ERROR_EXCEEDED_WRAPPER_LIMIT;
            String wrapped;
            try {
                // The \A delimiter makes the whole response one token; an empty response throws in
                // next and ends as code 2.
                wrapped = new Scanner(HttpTools.getHttpConnectionByOkhttp(text(adTagURIs.item(0))), "UTF-8")
                        .useDelimiter("\\A").next();
            } catch (Exception e) {
                VastLog.e(TAG, "Wrapped VAST not read: " + e);
                return ERROR_XML_OPEN_OR_READ;
            }
            return readVast(wrapped, model, depth + 1);
        }

        NodeList mediaFiles = document.getElementsByTagName("MediaFile");
        // Types drive the outer loop, so a video/mp4 file anywhere beats an earlier video/3gpp
        // one: for files webm then mp4, the mp4 is picked.
        for (String type : PLAYABLE_TYPES) {
            for (int i = 0; i < mediaFiles.getLength(); i++) {
                Element mediaFile = (Element) mediaFiles.item(i);
                if (type.equalsIgnoreCase(mediaFile.getAttribute("type").trim())) {
                    model.setPickedMediaFileURL(text(mediaFile));
                    return 0;
                }
            }
        }
        // Code 5 comes when no MediaFile has a playable type, or there are none at all; a
        // wrapper's MediaFiles are never considered.
        return ERROR_POST_VALIDATION;
    }

    private static void addTexts(NodeList nodes, List<String> texts) {
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(text(nodes.item(i)));
        }
    }

    private static String text(Node node) {
        return node.getTextContent().trim();
    }
}
