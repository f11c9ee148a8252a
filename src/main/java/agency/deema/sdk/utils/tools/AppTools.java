/*
 * Static helpers that each read one device or app value on demand, with no caching. The three
 * location helpers share a private lookup that yields null without permission or a cached fix, and
 * they turn that null into 0 coordinates or a geo type of 2. The MAC, SIM and version lookups give
 * an empty string rather than throw.
 */
package agency.deema.sdk.utils.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device and app values that Parameter sends with an ad request.
 */
public class AppTools {

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Follows the current orientation, so width and height swap when the device rotates.
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Build.ID is the label of the installed system build, shared by every device running that
     * build.
     */
    public static String getDeviceID() {
        return Build.ID;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // The Wi-Fi interface's hardware address, or "" where the system hides it.
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (networkInterface.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    StringBuilder address = new StringBuilder();
                    for (byte b : mac) {
                        // %02X writes each byte as two uppercase hex digits and treats negative
                        // bytes as unsigned, so bytes 0x0A and -1 become 0A: and FF:.
                        address.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon, so six bytes give 17 characters; an empty address
                    // makes this throw, and the catch turns that into an empty result.
                    return address.substring(0, address.length() - 1);
                }
            }
        } catch (Exception e) {
            VastLog.w("DeemaSDKLog:AppTools", e.getMessage());
        }
        return "";
    }

    public static String getSimOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? "" : telephonyManager.getSimOperatorName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    // 1: the location comes from the device's location services; 2: the server takes it from the IP
    public static int getGeoType(Activity activity) {
        // Each of getGeoType, getLat and getLon makes its own lookup, so when called together they
        // may see different fixes.
        return getLocation(activity) != null ? 1 : 2;
    }

    public static double getLat(Activity activity) {
        Location location = getLocation(activity);
        return location == null ? 0 : location.getLatitude();
    }

    public static double getLon(Activity activity) {
        Location location = getLocation(activity);
        return location == null ? 0 : location.getLongitude();
    }

    // The offset from UTC in minutes, daylight saving included
    public static int getUTC() {
        // Converts milliseconds to minutes by integer division: UTC+3:30 gives 12,600,000 ms and
        // so 210, and UTC-5 gives -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static String getRegion(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? "" : telephonyManager.getSimCountryIso();
    }

    @SuppressLint("MissingPermission")
    private static Location getLocation(Activity activity) {
        // Returns no location at all when Tools.checkPermission refuses, so the callers report geo
        // type 2 and 0 coordinates.
        if (!Tools.checkPermission(activity))
            return null;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Takes only cached fixes, GPS first and the network provider second, without asking for a
        // new one, so the result can be old or null.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
