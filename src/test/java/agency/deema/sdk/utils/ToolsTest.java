/*
 * Checks Tools' static helpers, one area per test: the object cache file under the key vObj, hash
 * and digit conversions, end card types by creative type, HTML and default dialog texts, and the
 * location permission check and request.
 */
package agency.deema.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.models.EndCardType;
import agency.deema.sdk.models.VastModel;
import agency.deema.sdk.models.VastResource;
import agency.deema.sdk.utils.tools.Tools;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * JUnit makes a new instance for each test, so each test builds its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void objectCacheIsWrittenAndReadBack() {
        // Nothing is saved under vObj yet, so reading gives null rather than throwing.
        assertNull(Tools.getObjFromFile(activity, Tools.vObj));
        VastModel model = new VastModel();
        model.setPickedMediaFileURL("/cache/video.mp4");
        // The tracking list returned is live: what is added here is saved with the model and read
        // back.
        model.getTrackingURLs("start").add("http://127.0.0.1/start");
        Tools.saveObjToFile(activity, model, Tools.vObj);

        VastModel read = Tools.getObjFromFile(activity, Tools.vObj);
        assertEquals("/cache/video.mp4", read.getPickedMediaFileURL());
        assertEquals("http://127.0.0.1/start", read.getTrackingURLs("start").get(0));
    }

    @Test
    public void hashAndDigitConversions() {
        // SHA-1 of "abc" is the standard test vector, given in upper-case hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Tools.sha1Hash("abc"));
        // ASCII digits become Arabic-Indic ones, U+0661 for 1 and U+0669 for 9, while letters and
        // spaces stay.
        assertEquals("a\u0661 \u0669", Tools.arabicToChars("a1 9"));
        // convertToFarsi uses the Extended Arabic-Indic digits from U+06F0 instead, and keeps the
        // colon.
        assertEquals("\u06f1\u06f2:\u06f3\u06f0", Tools.convertToFarsi("12:30"));
    }

    @Test
    public void endCardTypeFollowsCreativeType() {
        assertEquals(EndCardType.IMAGE, Tools.getEndCardType(new VastResource("image/png")));
        assertEquals(EndCardType.IFRAME, Tools.getEndCardType(new VastResource("iframe")));
        assertEquals(EndCardType.HTML, Tools.getEndCardType(new VastResource("html")));
        // Only image, iframe and html creatives give an end card type; a video type or a null
        // resource gives null.
        assertNull(Tools.getEndCardType(new VastResource("video/mp4")));
        assertNull(Tools.getEndCardType(null));
    }

    @Test
    public void htmlAndDialogTexts() {
        assertTrue(Tools.getImageHtmlTag("a.png").contains("src=\"a.png\"></body>"));
        DialogConfig dialogConfig = Tools.getDialogConfigDefault(activity);
        assertEquals("رد کردن ویدیو", dialogConfig.getTitle());
        assertEquals("بله", dialogConfig.getOkButtonText());
        assertEquals("ادامه", dialogConfig.getCancelButtonText());
        assertFalse(dialogConfig.getDescription().isEmpty());
    }

    @Test
    public void locationPermissionIsCheckedAndRequested() {
        // No permission is granted at first; after the grant, the same check passes.
        assertFalse(Tools.checkPermission(activity));
        Tools.requestPermission(activity, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // Only ACCESS_FINE_LOCATION is requested, with the caller's request code.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Tools.checkPermission(activity));
    }
}
