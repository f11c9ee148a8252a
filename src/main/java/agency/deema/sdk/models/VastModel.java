package agency.deema.sdk.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A VAST ad as DeemaPlayer reads it: the picked media file (its remote URL, then its local path
 * once VideoDownloader has cached it), the impression, tracking and click URLs, wrappers' ones
 * included.
 */
public class VastModel implements Serializable {
    /**
     * After readVast this holds the remote URL. Once the download finishes it holds the local
     * path, and play() and loadVideoFromCache test that path with File.exists().
     */
    private String pickedMediaFileURL;
    private String clickThroughURL;
    /**
     * The lists build up across the wrapper chain: the outer document's URLs come first and the
     * wrapped ones are appended.
     */
    private ArrayList<String> impressionURLs = new ArrayList<>();
    private ArrayList<String> clickTrackingURLs = new ArrayList<>();
    // Tracking URLs by their event, such as "start" or "complete"
    private HashMap<String, List<String>> trackingURLs = new HashMap<>();

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public void setPickedMediaFileURL(String pickedMediaFileURL) {
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    /**
     * readVast sets this from the outer document first, and a wrapped document's ClickThrough then
     * replaces it. It stays null if none appears.
     */
    public String getClickThroughURL() {
        return clickThroughURL;
    }

    public void setClickThroughURL(String clickThroughURL) {
        this.clickThroughURL = clickThroughURL;
    }

    public List<String> getImpressionURLs() {
        return impressionURLs;
    }

    public List<String> getClickTrackingURLs() {
        return clickTrackingURLs;
    }

    /**
     * An unknown event gets an empty list stored and returned, so even a lookup leaves an entry.
     * Adding to the returned list records the URL.
     */
    public List<String> getTrackingURLs(String event) {
        if (!trackingURLs.containsKey(event))
            trackingURLs.put(event, new ArrayList<String>());
        return trackingURLs.get(event);
    }
}
