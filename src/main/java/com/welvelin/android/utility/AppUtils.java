package com.welvelin.android.utility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.welvelin.android.utility.logger.Logger;

import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "deprecation", "unused"})
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Returns the analytics user agent.
     *
     * @param context The Context.
     * @param appName The application name, or empty to use the application's label.
     * @return The analytics user agent.
     */
    public static String getAnalyticsUserAgent(Context context, String appName) {
        // An empty or null appName falls back to the application's label.
        final String appVersion = getApplicationVersion(context);

        if (TextUtils.isEmpty(appName))
            appName = getApplicationName(context);

        // Locale.ROOT keeps the output independent of the device locale. Example: "WelvelinKit
        // 1.1.0 Android 13 Maker M1 (Reader 2.0)".
        return String.format(Locale.ROOT, "WelvelinKit %s Android %s %s %s (%s %s)",
                BuildConfig.KIT_VERSION_NAME, // WelvelinKit version
                android.os.Build.VERSION.RELEASE, // os
                android.os.Build.MANUFACTURER, // manufacturer
                android.os.Build.MODEL, // model
                appName,
                appVersion
        );
    }

    /**
     * Returns the current application's name.
     *
     * @param context The activity context.
     * @return The application name.
     */
    public static String getApplicationName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal, so it is read unlocalized from
        // nonLocalizedLabel. Otherwise it is resolved from resources.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns the current application's version.
     *
     * @param context The activity context.
     * @return The application's version or N/A.
     */
    public static String getApplicationVersion(Context context) {
        try {
            // Returns "N/A" only when the package lookup fails. A manifest without versionName
            // yields null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogType.ERROR, "Failed to get application's version.");
            return "N/A";
        }
    }

    /**
     * Check if location permission is granted.
     *
     * @return True if access is granted, false otherwise.
     */
    public static boolean isLocationAccessGranted(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // permission is granted during the installation
            return true;
        } else {

            String[] locationPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            // Either coarse or fine location is enough, and the first granted one returns true.
            for (String permission : locationPermissions) {
                int result = ActivityCompat.checkSelfPermission(context, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Launches the market for the given packageId.
     *
     * @param context   The context.
     * @param packageId The packageId to be found.
     */
    public static void launchMarketForApp(Context context, String packageId) {
        final boolean marketAppInstalled = isAppInstalled(context, "com.android.vending");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (marketAppInstalled)
            intent.setData(Uri.parse("market://details?id=" + packageId));
        else
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));

        // Checking for a handler first avoids ActivityNotFoundException when no app can open the
        // link.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Logger.log(Logger.LogType.ERROR, "Application not found to handle Market app link.");
        }
    }

    /**
     * Checks if application is installed on the device.
     *
     * @param context  The context.
     * @param packageId The packageId to be found.
     */
    public static boolean isAppInstalled(Context context, String packageId) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            PackageInfo ignored = pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            // A missing package surfaces as NameNotFoundException, which is logged and reported as
            // not installed.
            isInstalled = ignored != null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogType.ERROR, "Application not found: " + packageId, e);
            isInstalled = false;
        }
        return isInstalled;
    }
}
