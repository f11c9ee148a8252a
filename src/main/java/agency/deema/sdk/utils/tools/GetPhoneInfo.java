package agency.deema.sdk.utils.tools;

import agency.deema.sdk.network.HttpTools;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Looks up the advertising id (the device's ANDROID_ID) and the public IP address off the
 * caller's thread, then reports both to the listener.
 */
public class GetPhoneInfo {

    public GetPhoneInfo(final Context context, final GetDeviceInfoListener listener) {
        // The IP lookup goes to the network, which Android forbids on the main thread. The
        // listener is called on this new thread, so UI work must post back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertiseId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String publicIpAddress = HttpTools.getPublicIPAddressByOkhttp(context);
                // Only a missing IP counts as an error. advertiseId is reported even if it is
                // null.
                if (TextUtils.isEmpty(publicIpAddress)) {
                    listener.onError("Public IP address is not available");
                } else {
                    listener.onFinish(advertiseId, publicIpAddress);
                }
            }
        }).start();
    }
}
