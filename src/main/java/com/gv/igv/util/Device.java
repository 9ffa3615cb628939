/*
 * Gathers device, OS, screen and app-version facts and packs them into one string on a
 * DeviceDetails object. Screen size comes from MainActivity.winManager's default display and the
 * version comes from MainActivity.context's package manager, so both must be set before these
 * methods run.
 */
package com.gv.igv.util;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;

import com.gv.igv.MainActivity;
import com.gv.igv.model.DeviceDetails;

public class Device {

    public static DeviceDetails getFullDetails() {
        String osDetails = getOsDetails();
        String deviceDetails = getDeviceDetails();
        String screenSize = getScreenSize();
        String appVersion = getAppVersion();
        DeviceDetails details = new DeviceDetails();
        // Result shape is ANDROID|manufacturer|model|device|Android|10.0::1080x1920::versionName,
        // where a 1080 by 1920 display gives the 1080x1920 part.
        details.setData("ANDROID|" + deviceDetails + "|" + osDetails + "::" + screenSize + "::" + appVersion);
        return details;
    }

    public static Point getActualScreenSize() {
        Point p = new Point();
        // getSize fills the point with the width in x and the height in y.
        MainActivity.winManager.getDefaultDisplay().getSize(p);
        return p;
    }

    public static int getDeviceWidth() {
        return getActualScreenSize().x;
    }

    public static int getDeviceHeight() {
        return getActualScreenSize().y;
    }

    public static String getScreenSize() {
        Point p = getActualScreenSize();
        return p.x + "x" + p.y;
    }

    public static String getAppVersion() {
        try {
            return MainActivity.context.getPackageManager().getPackageInfo(MainActivity.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup yields UNKNOWN rather than an exception.
            return "UNKNOWN";
        }
    }

    public static String getDeviceDetails() {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE;
    }

    public static String getOsDetails() {
        // Every SDK level above Q collapses to 10.0+, so newer versions are not told apart.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return "Android|10.0+";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return "Android|10.0";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return "Android|9.0";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return "Android|8.1";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return "Android|8.0";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return "Android|7.1.1";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            return "Android|7.0";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            return "Android|6.0";
        }

        // Reached only for SDK levels below M.
        return "UNKNOWN";
    }
}
