/*
 * Static helpers that report facts about the running device: its maker and model, whether it is a
 * tablet or a Chromebook, its natural orientation, the auto-rotate setting, and dp/px conversion.
 * Each method reads the Build fields, the context's resources, the package manager, the window
 * manager or the system settings fresh on every call. Nothing is cached or shared between calls.
 */
package com.galtatra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.galtatra.R;

public class DeviceUtil {

    public static boolean isSamsungDevice() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static boolean isTabletDevice(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    public static boolean isChromeBook(Context context) {
        PackageManager pm = context.getPackageManager();
//        ARC device management:
        return pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    // returns the natural orientation of the device (landscape or portrait)
    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        // If the rotation axis and the reported orientation disagree, the device's natural
        // orientation is landscape. For example, rotation 90 while the configuration says portrait
        // means the unrotated device is landscape.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // if rotation is 0 or 180 and width > height, or if rotation is 90 or 270 and width < height
        if ((((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    // check if auto-rotation is enabled
    public static boolean isRotationEnabled(Context context) {
        // A missing setting falls back to 0, which reads as disabled. Only the value 1 counts as
        // enabled.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static String getDeviceName() {

        return Build.MODEL;
    }
    public static float convertDpToPx(Context context, float dp) {
        // density is the scale factor over a 160 dpi baseline. At density 2.0, 16 dp gives 32 px,
        // and convertPxToDp divides 32 by 2.0 to get back 16.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
