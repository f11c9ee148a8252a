/*
 * DeemaPlayer forwards these to its listener: progress, then finish or error.
 */
package agency.deema.sdk.utils.listeners;

public interface VideoDownloaderAsyncResponse {
    void updateProgress(int percentage);

    void onFinish();

    void onError(String message);
}
