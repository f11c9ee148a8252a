package agency.deema.sdk.network;

import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import agency.deema.sdk.utils.tools.Tools;
import agency.deema.sdk.utils.tools.VastLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the ad's picked media file into the cache directory, reporting progress as (bytes so
 * far, total length). On success it points the model at the local file and persists it.
 */
public class VideoDownloader extends AsyncTask<Void, Long, Boolean> {

    private String TAG = "DeemaSDKLog:VideoDownloader";
    private File mediaFile = null;
    // Used for the cache directory the video is written to
    @SuppressLint("StaticFieldLeak")
    public Activity activity = null;
    // Ad whose picked media file is downloaded and then cached
    public VastModel vastModel = null;
    // Receives progress, completion and error callbacks
    public VideoDownloaderAsyncResponse delegate = null;
    /**
     * Held weakly so a finished or leaked task does not keep the context alive; the context may be
     * gone by the time it is used to save the model.
     */
    private WeakReference<Context> contextRef;

    public VideoDownloader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Each run builds its own client with 100-second timeouts, so a slow video can stall the
        // task for minutes before failing.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .build();
        Request downloadVideoRequest = new Request.Builder().url(vastModel.getPickedMediaFileURL()).get().build();
        Call call = client.newCall(downloadVideoRequest);
        try (Response response = call.execute()) {
            // Only 200 and 201 count as success; every other status is logged as a 404 whatever
            // the real code was.
            if (response.code() == 200 || response.code() == 201) {
                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    VastLog.i(TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
            } else {
                VastLog.e(TAG, "Error while downloading video _ 404 Not Found");
                return false;
            }
            try {
                inputStream = response.body().byteStream();

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // This is -1 when the server sends no length.
                long fileLength = response.body().contentLength();

                // Every download writes to the same file name, so a new download overwrites the
                // previous cached video.
                mediaFile = new File(activity.getCacheDir(), "DimaCacheVideo.mp4");
                outputStream = new FileOutputStream(mediaFile);
                // Sends an initial 0 progress before any bytes arrive.
                publishProgress(0L, fileLength);
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                    total += count;
                    // Publishing the progress
                    publishProgress(total, fileLength);
                    // Stop when the task is cancelled
                    if (isCancelled()) {
                        VastLog.e(TAG, "Error while downloading video");
                        delegate.onError("Error while downloading video");
                        return false;
                    }
                }
                // Flush output
                outputStream.flush();
                // Close the file
                outputStream.close();
                // Success requires the byte count to match the declared length exactly, or the
                // whole body when no length (-1) is declared; a short body returns false.
                return fileLength == -1 || total == fileLength;
            } catch (IOException e) {
                VastLog.e(TAG, e.getMessage());
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, e.getMessage());
            return false;
        }

    }

    /**
     * Report download progress as a percentage
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Float division avoids integer truncation, for example 1,500,000 of 3,000,000 bytes gives
        // 50. A zero total yields NaN, which casts to 0, and an unknown total (-1) gives 0.
        int pro = (int) Math.max(0, ((float) values[0] / values[1]) * 100);
        //update progress
        delegate.updateProgress(pro);
        VastLog.i(TAG, "Downloading video for cache progress: " + Arrays.toString(values));
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(Boolean resultStatus) {
        super.onPostExecute(resultStatus);
        // The file must exist and the byte count must have matched; a partial file left by a
        // failed run still exists, so the result flag is what decides.
        if (mediaFile != null && mediaFile.exists() && resultStatus) {
            VastLog.d(TAG, "Downloading video for cache completed");
            // After this the model's media URL is a local absolute path, not the remote URL.
            vastModel.setPickedMediaFileURL(mediaFile.getAbsolutePath());
            // Persisted under the vObj file name so it can be restored later with getObjFromFile.
            Tools.saveObjToFile(contextRef.get(), vastModel, Tools.vObj);
            delegate.onFinish();
        } else {
            delegate.onError("Downloading video failed");
        }
    }
}
