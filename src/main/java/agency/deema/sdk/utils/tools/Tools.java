/*
 * Static helpers used across the SDK, grouped loosely: SHA-1 hashing to uppercase hex,
 * fine-location permission checks and requests, unit conversions, in-memory image downloads
 * through HttpTools, Java serialization of ad objects into app-private files, HTML wrappers for ad
 * content, digit localisation, and end-card classification. Nothing is shared between calls except
 * the constant file names, which tie the two saveObjToFile overloads to getObjFromFile. An object
 * saved under a name can be read back only by passing that same name. VideoDownloader, for
 * example, saves its VastModel under vObj after caching the video.
 */
package agency.deema.sdk.utils.tools;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.R;
import agency.deema.sdk.models.EndCardType;
import agency.deema.sdk.models.SuccessVideoResponse;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.models.VastResource;
import agency.deema.sdk.network.HttpTools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

public class Tools {
    /**
     * File name under which a VastModel is serialized, such as the one VideoDownloader saves with
     * the local video path. Read it back with getObjFromFile using this same name.
     */
    public static final String vObj = "vObj.tmp";
    public static final String rObj = "rObj.tmp";
    private static String TAG = "DeemaSDKLog:Tools";

    /**
     * Encodes the input as UTF-8, digests it with SHA-1 and turns the 20-byte digest into 40
     * uppercase hex characters. If either checked exception is caught, null is returned, so
     * callers must handle null.
     */
    public static String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Index 0 to 15 selects the hex digit for one nibble. The digits are uppercase, so hashes come
     * out uppercase.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first. For byte -1, the mask gives 255, 255
     * >>> 4 is 15 ('F') and 255 & 0x0F is 15 ('F'), giving "FF". Without the mask, the signed
     * value would index outside the table.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone still returns
     * false.
     */
    public static boolean checkPermission(Activity activity) {
        int locationPermissionResult = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return locationPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The outcome is delivered to the activity's onRequestPermissionsResult with this requestCode,
     * so the caller must pick a code it can recognise there.
     */
    public static void requestPermission(Activity activity, int requestCode) {
        // The user has denied the request before, so it is only logged
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            VastLog.d(TAG, "GPS permission denied");
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
        }
    }

    /**
     * densityDpi / 160 is the density scale. At 480 dpi the scale is 3.0, so 300 px gives 100 dp.
     * The float result is truncated toward zero.
     */
    public static int convertPixelsToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (px / (metrics.densityDpi / 160f));
    }

    /**
     * Download image
     */
    public static Bitmap downloadImage(String imageHttpAddress) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap = null;
        // The whole body is read into memory and then decoded. A missing stream or an IOException
        // leaves the bitmap null, and so does a body that BitmapFactory cannot decode.
        try {
            // Download Image from URL
            InputStream input = HttpTools.getHttpConnectionByOkhttp(imageHttpAddress);
            if(input != null){
                byte[] iBytes = inputStreamToByteArray(input);
                bitmap = BitmapFactory.decodeByteArray(iBytes, 0, iBytes.length);
                input.close();
            }else{
                VastLog.e(TAG, "Media file is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Media file is null");
        }
        return bitmap;
    }

    /**
     * Download image bytes
     */
    public static byte[] downloadImageByte(String imageHttpAddress) {
        // Returns the raw downloaded bytes without decoding them, or null when no stream is
        // returned or reading fails.
        byte[] iBytes = null;
        try {
            // Download Image from URL
            InputStream input = HttpTools.getHttpConnectionByOkhttp(imageHttpAddress);
            if(input != null){
                iBytes = inputStreamToByteArray(input);
                input.close();
            }else{
                VastLog.e(TAG, "Media file is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Media file is null");
        }
        return iBytes;
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and appends them to a growing buffer. The
     * stream is not closed here; callers close it. A failure is logged and rethrown, so callers
     * see the original IOException.
     */
    private static byte[] inputStreamToByteArray(InputStream inStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try{
            while ((bufferLength = inStream.read(buffer)) != -1) {
                // Append the read bytes
                outStream.write(buffer, 0, bufferLength);
            }
        }catch (Exception e){
            VastLog.e(TAG, "Media file is null");
            throw e;
        }

        return outStream.toByteArray();
    }

    // To save vast model object
    public static void saveObjToFile(Context context, VastModel vastModel, String fileName) {
        // Serializes the model into app-private storage. MODE_PRIVATE replaces any existing file
        // of that name. A non-serializable field raises an IOException, which is only logged, and
        // the file may then be left partly written. Closing the ObjectOutputStream flushes the
        // serialized data.
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream of = new ObjectOutputStream(fos);
            of.writeObject(vastModel);
            of.close();
            if (fos != null) fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Cache object error: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Cache object error: " + e.getMessage());
        }
    }

    // To save video response object
    public static void saveObjToFile(Context context, SuccessVideoResponse videoResponse, String fileName) {
        // Same save path as the VastModel overload, for a SuccessVideoResponse. Read it back with
        // the same file name passed to getObjFromFile.
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream of = new ObjectOutputStream(fos);
            of.writeObject(videoResponse);
            of.close();
            if (fos != null) fos.close();
        } catch (FileNotFoundException e) {
            VastLog.e(TAG, "Cache object error: " + e.getMessage());
        } catch (IOException e) {
            VastLog.e(TAG, "Cache object error: " + e.getMessage());
        }
    }

    // To get a cached object
    public static <T> T getObjFromFile(Context context, String fileName) {
        // Returns null when the file is missing, unreadable or holds a class that cannot be
        // loaded. The generic type is not checked, so asking for the wrong type fails with a
        // ClassCastException at the caller's assignment, not here. Closing fis again in finally is
        // harmless after a normal close.
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            ObjectInputStream oi = new ObjectInputStream(fis);
            T obj = (T) oi.readObject();
            oi.close();
            if (fis != null) fis.close();
            // Return requested object
            return obj;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + e.getMessage());
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * The content is inserted as is. The CSS removes body padding and margins and scales any image
     * to at most the full width, centred.
     */
    public static String getBannerHtmlBody(String htmlContent) {
        return "<html>\n" +
                "<head>\n" +
                "<title>Ads</title>\n" +
                "<style>\n" +
                "body {\n" +
                "display:inline;right : 0;left : 0;padding:0px;\n" +
                "margin:0px;\n" +
                "}\n" +
                "img {\n" +
                "display:block; justify-content:center; align-items: center;" +
                "max-width: 100%;" +
                "height: auto;" +
                "margin:auto;\n" +
                "right : 0;left : 0;top : 0;bottom : 0;" +
                "}\n" +
                "</style>" +
                "</head>\n" +
                "\n" +
                "<body >\n" +
                htmlContent +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    public static String getHtmlBody(String htmlContent) {
        String format = "<html>\n" +
                "<head>\n" +
                "<title>Ads</title>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "%s" +
                "</body>\n" +
                "\n" +
                "</html>";
        // The content is passed as an argument, not as part of the format, so a % in it is kept.
        return String.format(
                format,
                htmlContent
        );
    }

    /**
     * The image fills the width and is centred in a column flex body. src is placed inside the
     * double-quoted attribute without escaping.
     */
    public static String getImageHtmlTag(String src) {
        return "<html>" +
                "<head>\n" +
                "<title>Ads</title>\n" +
                "</head>\n" +
                "\n" +
                "<body style=\"display:flex; flex-direction: column; justify-content:center; align-items: center;\">" +
                "<img " +
                "width=\"100%\" " +
                "style=\"display: flex; \" " +
                "src=\"" + src + "\">" +
                "</body></html>";
    }

    /**
     * A null array gives null rather than an empty array. optString converts non-string elements
     * to their string form instead of failing.
     */
    public static String[] toStringArray(JSONArray array) {
        if(array == null)
            return null;

        String[] arr=new String[array.length()];
        for(int i=0; i<arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    /**
     * Maps only ASCII 0 to 9 to the Arabic-Indic digits U+0660 to U+0669 and copies every other
     * character. "12:30", for example, keeps the colon and swaps the four digits.
     */
    public static String arabicToChars(String arabicToDecimalString) {
        char[] charMap = new char[]{'\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666', '\u0667', '\u0668', '\u0669'};
        StringBuilder result = new StringBuilder();
        for (int i =0; i < arabicToDecimalString.length();i++)
        {
            char c = arabicToDecimalString.charAt(i);
            if (c >= '0' && c <= '9')
            {
                // Subtracting '0' gives the index 0 to 9 into the Arabic-Indic digit table.
                result.append(charMap[c - '0']);
            }
            else
            {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * The test is a case-sensitive prefix match in the order iframe, image, html. A null resource,
     * a null type or any other prefix returns null, which callers must handle.
     */
    public static EndCardType getEndCardType(VastResource itemResource) {
        if(itemResource!=null && itemResource.getCreativeType() != null){
            if (itemResource.getCreativeType().startsWith("iframe")) {
                return EndCardType.IFRAME;
            } else if (itemResource.getCreativeType().startsWith("image")) {
                return EndCardType.IMAGE;
            } else if (itemResource.getCreativeType().startsWith("html")) {
                return EndCardType.HTML;
            }else {
                return null;
            }
        }
        return null;
    }

    /**
     * Fills every dialog text from string resources, so the result follows the context's current
     * locale.
     */
    public static DialogConfig getDialogConfigDefault(Context context) {
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setTitle(context.getString(R.string.skip_dialog_title));
        dialogConfig.setDescription(context.getString(R.string.skip_dialog_description));
        dialogConfig.setOkButtonText(context.getString(R.string.skip_dialog_ok_btn));
        dialogConfig.setCancelButtonText(context.getString(R.string.skip_dialog_cancel_btn));
        return dialogConfig;
    }

    /**
     * Uses the system display density, not a context. At density 2.75, 10 dp gives 27.5, truncated
     * to 27. A null Integer throws on unboxing.
     */
    public static int convertDPToPixels(Integer dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Millimetres are converted through the horizontal dpi, at xdpi / 25.4 pixels per millimetre.
     * With xdpi 254, 10 mm gives 100 px.
     */
    public static float convertMMToPx(float value, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Convert English digits to Farsi digits
     *
     * @param timeStr - string with English digits
     * @return {@link String} - string with Farsi digits
     */
    public static String convertToFarsi(String timeStr) {
        // Uses the extended Arabic-Indic digits U+06F0 to U+06F9, which differ from the set in
        // arabicToChars. Each pass replaces one ASCII digit. The replacements are not ASCII
        // digits, so later passes never rewrite earlier results.
        final String[][] digits = {
                {"0", "\u06f0"},
                {"1", "\u06f1"},
                {"2", "\u06f2"},
                {"3", "\u06f3"},
                {"4", "\u06f4"},
                {"5", "\u06f5"},
                {"6", "\u06f6"},
                {"7", "\u06f7"},
                {"8", "\u06f8"},
                {"9", "\u06f9"},};

        for (final String[] d : digits) {
            timeStr = timeStr.replace(d[0], d[1]);
        }

        return timeStr;
    }
}
