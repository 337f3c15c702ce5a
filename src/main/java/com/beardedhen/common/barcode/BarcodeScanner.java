package com.beardedhen.common.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.beardedhen.common.text.IntentUtils;

import java.util.Arrays;

/**
 * Convenience methods for invoking ZXing barcode scanner apps
 */
public class BarcodeScanner {
    
    public static boolean isAvailable(Context context) {
        return hasCamera(context) && isScannerInstalled(context);
    }
    
    public static boolean hasCamera(Context context) {
        boolean hasCameraFeature = false;
        boolean hasAutoFocus = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            hasCameraFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }
        // Both the camera and autofocus are required. A device with a fixed-focus camera is
        // reported as having no camera.
        return hasCameraFeature && hasAutoFocus;
    }
    
    private static boolean isScannerInstalled(Context c) {
        Intent zxingIntent = new Intent(SCAN_ACTION);
        zxingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return IntentUtils.isIntentAvailable(c, zxingIntent);
    }
    
    /**
     * Opens supported barcode scanner with specified scan mode. Result is delivered to onActivityResult.
     */
    public static void startScan(Activity activity, ScanMode mode, int requestCode) {
        Intent intent = new Intent(SCAN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The mode name is an extra the external scanner app reads. The request code the caller
        // passes must be given back to getScanResult, which only accepts REQUEST_CODE.
        intent.putExtra(SCAN_MODE, mode.getModeName());
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * The result of this scan can be read with getScanResult and getScanFormat, because it uses
     * REQUEST_CODE.
     */
    public static void startScanWithDefaultCode(Activity activity, ScanMode mode) {
        startScan(activity, mode, REQUEST_CODE);
    }
    
    /**
     * Start the QR scan activity with the default {@link #REQUEST_CODE}
     *
     * @param activity      source activity
     * @param scanningClass the activity to start scanning
     */
    public static void startQrScan(Activity activity, Class<? extends Activity> scanningClass) {
        // This is an explicit intent, so it does not depend on the external scanner app being
        // installed.
        Intent intent = new Intent(activity, scanningClass);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SCAN_MODE, ScanMode.QR_CODE.getModeName());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
    
    /**
     * Start the bar scan activity with the default {@link #REQUEST_CODE}
     *
     * @param activity      source activity
     * @param scanningClass the activity to start scanning
     */
    public static void startBarScan(Activity activity, Class<? extends Activity> scanningClass) {
        Intent intent = new Intent(activity, scanningClass);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SCAN_MODE, ScanMode.BAR_CODE.getModeName());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
    
    /**
     * Extracts the resulting String of a scan from an intent if the scan was successful.
     *
     * @return the barcode result or null if not available
     */
    public static String getScanResult(int requestCode, int resultCode, Intent data) {
        String contents = null;
        // Any other request code, or a result other than RESULT_OK, yields null. data is only read
        // when the result is RESULT_OK, and must not be null then.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                contents = data.getStringExtra(SCAN_RESULT);
            }
        }
        return contents;
    }
    
    /**
     * Extracts the barcode format from the resulting scan if it was successful.
     *
     * @return the barcode format or null if not available
     */
    public static ScanMode getScanFormat(int requestCode, int resultCode, Intent data) {
        ScanMode scanMode = null;
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String formatName = data.getStringExtra(SCAN_RESULT_FORMAT);
                // An unknown or missing format name maps to null.
                scanMode = ScanMode.fromFormatName(formatName);
            }
        }
        return scanMode;
    }
    
    /**
     * 0xc0de is 49374, which fits within the 16 bits allowed for a request code.
     */
    public static final int REQUEST_CODE = 0xc0de;
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
    
    private static final String SCAN_ACTION = SCANNER_PACKAGE + ".SCAN";
    private static final String SCAN_MODE = "SCAN_MODE";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    
    public enum ScanMode {
        /**
         * The first value is the mode sent to the scanner. The rest are the format names it
         * reports back in SCAN_RESULT_FORMAT: the concrete formats the mode decodes.
         */
        BAR_CODE("ONE_D_MODE", "UPC_A", "UPC_E", "EAN_13", "EAN_8", "RSS_14", "RSS_EXPANDED",
                "CODE_39", "CODE_93", "CODE_128", "ITF", "CODABAR"),
        QR_CODE("QR_CODE_MODE", "QR_CODE");
        
        public String getModeName() {
            return modeName;
        }
        
        public static ScanMode fromFormatName(String formatName) {
            for (ScanMode mode : ScanMode.values()) {
                // The comparison is on the stored format names, so a null argument simply matches
                // nothing.
                if (Arrays.asList(mode.formatNames).contains(formatName)) {
                    return mode;
                }
            }
            return null;
        }
        
        ScanMode(String modeName, String... formatNames) {
            this.modeName = modeName;
            this.formatNames = formatNames;
        }
        
        private String modeName;
        private String[] formatNames;
        
    }
    
}
