package com.beardedhen.common.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the installed app and the device, for request headers, error reports and support
 * emails.
 */
public class DeviceInfo {

    /**
     * Flags 0 fetch only the basic package fields, which hold the version code and name. An
     * unknown own package throws NameNotFoundException.
     */
    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return getPackageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        return getPackageInfo(context).versionName;
    }

    /**
     * Same value as getAppVersionName.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return getAppVersionName(context);
    }

    /**
     * The app's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The Android release, e.g. "4.4.2".
     */
    public static String getAndroidReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersion() {
        return getAndroidReleaseVersion();
    }

    /**
     * The device's Android id; never null, so it can be put into text directly (an empty string
     * when the device has none).
     */
    public static String getAndroidDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * Same value as getAndroidDeviceId, so never null.
     */
    public static String getDeviceId(Context context) {
        return getAndroidDeviceId(context);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * A line-per-fact summary of the app and device, attached to support emails.
     */
    public static String getDeviceDetails(Context context) {
        // Each line is "Label: value" and a newline. A null value from Build is written as "null".
        StringBuilder details = new StringBuilder();
        try {
            details.append("App Version Name: ").append(getAppVersionName(context)).append("\n");
            details.append("App Version Code: ").append(getAppVersionCode(context)).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            details.append("App Version: Unknown\n");
        }

        details.append("Device Id: ").append(getDeviceId(context)).append("\n");
        details.append("Android Release Version: ").append(getAndroidReleaseVersion()).append("\n");
        details.append("Device Model: ").append(getDeviceModel()).append("\n");
        details.append("Device Manufacturer: ").append(getDeviceManufacturer()).append("\n");
        return details.toString();
    }
}
