/*
 * Static helpers that send HTTP GET requests, each in two forms: one on HttpURLConnection, marked
 * deprecated, and one on OkHttp. The fire-and-forget and JSON-fetching methods start a new thread
 * per call and return at once. They report only to the log, or to an onDeemaResponse callback that
 * runs on that thread. The public-IP methods also use a new thread but block the caller until the
 * reply arrives, and the stream methods run on the calling thread. Beyond the log tag, the only
 * state reaching past one call is the process-wide redirect setting that httpGetURL changes.
 */
package agency.deema.sdk.network;

import agency.deema.sdk.utils.listeners.onDeemaResponse;
import agency.deema.sdk.utils.tools.VastLog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpTools {
    private static String TAG = "DeemaSDKLog:HttpTools";

    @Deprecated
    public static void httpGetURL(final String url) {
        // A null or empty URL is rejected with a warning, and no thread is started.
        if (!TextUtils.isEmpty(url)) {
            // The request runs on a fresh thread so the caller never waits on the network; the
            // outcome reaches only the log, never the caller.
            Thread thread = new Thread() {
                public void run() {
                    HttpURLConnection c = null;
                    try {
                        VastLog.v(TAG, "connection to URL:" + url);
                        URL u = new URL(url);
                        // This setter is static, so it turns on redirect following for every
                        // HttpURLConnection in the process, not just this one.
                        HttpURLConnection.setFollowRedirects(true);
                        c = (HttpURLConnection)u.openConnection();
                        // Only connecting is bounded, to 5000 ms; getResponseCode below is what
                        // sends the request, and the body is never read.
                        c.setConnectTimeout(5000);
                        // Asks the server to close the connection after replying instead of
                        // keeping it for reuse.
                        c.setRequestProperty("Connection", "close");
                        c.setRequestMethod("GET");
                        int rc = c.getResponseCode();
                        VastLog.v(TAG, "response code:" + rc + ", for URL:" + url);
                    } catch (Exception e) {
                        // Any failure, such as a malformed URL or a connect timeout, is only
                        // logged, and the thread then ends.
                        VastLog.w(TAG, url + ": " + e.getMessage() + ":" + e.toString());
                    } finally {
                        // c is still null if new URL or openConnection threw, so disconnect is
                        // attempted only on a connection that was opened.
                        if (c != null) {
                            try {
                                c.disconnect();
                            } catch (Exception closeException) {
                                VastLog.w(TAG, "Error in close Connection");
                            }
                        }

                    }

                }
            };
            thread.start();
        } else {
            VastLog.w(TAG, "url is null or empty");
        }

    }

    /**
     * Same fire-and-forget GET as httpGetURL but through OkHttp, so redirects and timeouts follow
     * the OkHttp client defaults.
     */
    public static void httpGetURLByOkhttp(final String url) {
        if (!TextUtils.isEmpty(url)) {
            Thread thread = new Thread() {
                public void run() {
                    Response response;
                    try {
                        VastLog.v(TAG, "connection to URL:" + url);
                        // A new client is built per call, so no connection pool is shared between
                        // calls.
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        response = client.newCall(request).execute();
                        int rc = response.code();
                        // The response is closed right after the code is read, which releases the
                        // connection; the body is discarded unread.
                        response.close();
                        VastLog.v(TAG, "response code:" + rc + ", for URL:" + url);
                    } catch (Exception e) {
                        VastLog.w(TAG, url + ": " + e.getMessage() + ":" + e.toString());
                    }
                }
            };
            thread.start();
        } else {
            VastLog.w(TAG, "url is null or empty");
        }
    }

    /**
     * Fetches a URL over HTTPS and hands the parsed JSON object to deemaResponse on the worker
     * thread; each failure path calls onError instead.
     */
    @Deprecated
    public static void httpGetURLDeema(final String url, final onDeemaResponse deemaResponse) {
        if (!TextUtils.isEmpty(url)) {
            Thread thread = new Thread() {
                public void run() {
                    HttpsURLConnection c = null;
                    try {
                        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        VastLog.v(TAG, "connection to URL:" + url);
                        URL u = new URL(url);
                        // The cast accepts only HTTPS connections; a plain http URL throws
                        // ClassCastException here, which the catch below reports through onError.
                        c = (HttpsURLConnection) u.openConnection();
                        VastLog.v(TAG, "before response log:" + url);
                        // getResponseCode sends the request and blocks this worker thread until
                        // the status line arrives.
                        int rc = c.getResponseCode();

                        VastLog.v(TAG, "response code:" + rc + ", for URL:" + url);
                        // Only 200 counts as success; any other code, such as 204 or 301, goes to
                        // onError with the code in the message.
                        if (rc == 200) {
                            VastLog.d(TAG, "Server response code: " + rc);
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(c.getInputStream()));
                            String line = null;
                            StringBuffer sb = new StringBuffer();
                            // Lines are joined with no separator, which leaves a JSON object
                            // intact because line breaks between its tokens are only whitespace.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            // A body that is not a JSON object throws JSONException, which the
                            // catch below reports through onError.
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            deemaResponse.onSuccess(jsonObject);
                        } else {
                            VastLog.d(TAG, "Server response code: " + rc);
                            deemaResponse.onError("Error: Server response code: " + rc);
                        }
                    } catch (Exception e) {
                        VastLog.w(TAG, url + ": " + e.getMessage() + ":" + e.toString());
                        // onSuccess runs inside the try, so an exception thrown by the callback
                        // itself also ends up here as onError.
                        deemaResponse.onError(e.getMessage());
                    } finally {
                        if (c != null) {
                            try {
                                c.disconnect();
                            } catch (Exception closeException) {
                                deemaResponse.onError(closeException.getMessage());
                            }
                        }
                    }
                }
            };
            thread.start();
        } else {
            // With an empty URL, onError runs synchronously on the caller's thread, unlike every
            // other path, where it runs on the worker thread.
            VastLog.w(TAG, "URL is null or empty");
            deemaResponse.onError("URL is null or empty");
        }
    }

    /**
     * OkHttp form of httpGetURLDeema, used by RequestAPI to fetch ads; it accepts http as well as
     * https URLs.
     */
    public static void httpGetURLDeemaByOkhttp(final String url, final onDeemaResponse deemaResponse) {
        if (!TextUtils.isEmpty(url)) {
            Thread thread = new Thread() {
                public void run() {
                    Response response;
                    try {
                        VastLog.v(TAG, "connection to URL:" + url);
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        response = client.newCall(request).execute();
                        int rc = response.code();
                        VastLog.v(TAG, "response code:" + rc + ", for URL:" + url);
                        if (rc == 200) {
                            VastLog.d(TAG, "Server response code: " + rc);
                            // string() reads the whole body and closes it, so the success path
                            // needs no explicit close.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // onSuccess runs inside the try, so any exception it throws comes back
                            // as onError on the same listener.
                            deemaResponse.onSuccess(jsonObject);
                        } else {
                            VastLog.d(TAG, "Server response code: " + rc);
                            // An error response is closed before reporting, since its body is
                            // never read.
                            response.close();
                            deemaResponse.onError("Error: Server Response Code: " + rc);
                        }

                    } catch (Exception e) {
                        VastLog.w(TAG, url + ": " + e.getMessage() + ":" + e.toString());
                        // Network, parse and callback failures all land here; the message can be
                        // null, so listeners must accept a null error.
                        deemaResponse.onError(e.getMessage());
                    }

                }
            };
            thread.start();
        } else {
            VastLog.w(TAG, "URL is null or empty");
            deemaResponse.onError("URL is null or empty");
        }

    }

    /**
     * Returns the device's public IP as text from a lookup service, blocking the calling thread
     * until the lookup ends.
     */
    @Deprecated
    public static String getPublicIPAddress(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is read on the calling thread; if there is none, or it is not
        // connected, the lookup is skipped and the result is null.
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (info != null && info.isAvailable() && info.isConnected()) {
                    StringBuilder result = new StringBuilder();
                    URL url;
                    HttpURLConnection urlConnection = null;
                    try {
                        // The system property deema.ip_url replaces the lookup address; the
                        // default replies with the caller's public address as plain text.
                        url = new URL(System.getProperty("deema.ip_url", "https://checkip.amazonaws.com/"));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", "Android-device");
                        // Reading and connecting each wait at most 15000 ms, which bounds how long
                        // the blocked caller can wait.
                        urlConnection.setReadTimeout(15000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Content-type", "application/json");
                        urlConnection.connect();
                        int status = urlConnection.getResponseCode();
                        // On a status other than 200 nothing is appended, so the method returns an
                        // empty string rather than null.
                        if (status == 200) {
                            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            // readLine drops line terminators, so a one-line reply ending in a
                            // newline comes back without it.
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                        }
                        // The finally block still runs after this return, so the connection is
                        // disconnected before the value leaves.
                        return result.toString();
                    } catch (Exception e) {
                        // A failure is printed, and execution falls through to the null return.
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } else {
                    VastLog.d(TAG, "No internet connection");
                }
                return null;
            }
        };

        FutureTask<String> futureTask = new FutureTask<>(callable);
        // The request runs on another thread, which keeps network I/O off the calling thread as
        // Android requires for the main thread, yet get() still blocks the caller for the whole
        // lookup.
        new Thread(futureTask).start();
        try {
            // Gives the address text on 200, an empty string on any other status, and null with no
            // network, on failure or on interruption.
            return futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * OkHttp form of getPublicIPAddress, with the same blocking behaviour and result cases but
     * OkHttp's default timeouts.
     */
    public static String getPublicIPAddressByOkhttp(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() {
                if (info != null && info.isAvailable() && info.isConnected()) {
                    StringBuilder result = new StringBuilder();
                    Response response;
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(System.getProperty("deema.ip_url", "https://checkip.amazonaws.com/"))
                                .build();
                        response = client.newCall(request).execute();
                        String line;
                        if (response.code() == 200) {
                            InputStream inputStream = new BufferedInputStream(response.body().byteStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                        }
                        // Closing here covers both the 200 and the non-200 path before the text is
                        // returned.
                        response.close();
                        return result.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    VastLog.d(TAG, "No internet connection");
                }

                return null;
            }
        };
        FutureTask<String> futureTask = new FutureTask<>(callable);
        new Thread(futureTask).start();

        try {
            return futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a GET on the calling thread and returns the raw body stream.
     */
    @Deprecated
    public static InputStream getHttpConnection(String urlString) throws IOException {
        InputStream stream = null;
        // This constructor and openConnection sit outside the try, so a malformed URL or a failure
        // to open throws IOException to the caller, while later failures are swallowed.
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        HttpURLConnection httpConnection = null;
        try {
            // A non-HTTP URL fails this cast inside the try and so yields null instead of
            // throwing.
            httpConnection = (HttpURLConnection)connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200) {
                stream = httpConnection.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("downloadImage" + e.toString());
        } finally {
            // The connection stays open while its stream is handed to the caller
            if (httpConnection != null && stream == null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception closeException) {
                    VastLog.w(TAG, "Error in close Connection");
                }
            }
        }

        // The result is null for any status other than 200 or on any failure.
        return stream;
    }

    /**
     * Like getHttpConnection but through OkHttp, and every failure, including a malformed URL,
     * yields null rather than an exception.
     */
    public static InputStream getHttpConnectionByOkhttp(String urlString) {
        InputStream stream = null;
        Response response;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urlString)
                    .build();
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                // On 200 the response stays open behind the returned stream, so the caller owns it
                // and must close the stream to free the connection.
                stream = response.body().byteStream();
            } else {
                // A response with any other status is closed here, and null is returned.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }
}
