/*
 * Builds the header set attached to server requests: app and Android versions, device identity and
 * model details, screen width in density-independent pixels, and a bearer token when one is
 * stored. Each call builds a fresh list from current device and preference state, so a newly saved
 * token applies to the next request built.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.config.AppPreferences;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class RequestHeaders {
  /**
   * Header names are sent exactly as spelled here, so the server must match them character for
   * character.
   */
  private static final String VERSION_CODE_HEADER = "X-Version-Code";
  private static final String ANDROID_VERSION_HEADER = "X-Android-Version";
  private static final String DEVICE_ID_HEADER = "X-Device-Id";
  private static final String DEVICE_MODEL_HEADER = "X-Device-Model";
  private static final String DEVICE_MANUFACTURER_HEADER = "X-Device-Manufactorer";
  private static final String DEVICE_WIDTH_HEADER = "X-Device-Width_DIP";
  private static final String AUTHORIZATION_HEADER = "Authorization";

  public static List<Header> createHeaders(Context context) {
    List<Header> headers = new ArrayList<Header>();

    // Base headers
    try {
      // If the package lookup fails, only the version header is left out and the remaining headers
      // are still sent.
      headers.add(new BasicHeader(VERSION_CODE_HEADER, Integer.toString(DeviceInfo.getAppVersionCode(context))));
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("FormsOnMobile", "Failed to get app version");
    }
    headers.add(new BasicHeader(ANDROID_VERSION_HEADER, DeviceInfo.getAndroidVersion()));
    headers.add(new BasicHeader(DEVICE_ID_HEADER, DeviceInfo.getDeviceId(context)));
    headers.add(new BasicHeader(DEVICE_MODEL_HEADER, DeviceInfo.getDeviceModel()));
    headers.add(new BasicHeader(DEVICE_MANUFACTURER_HEADER, DeviceInfo.getDeviceManufacturer()));
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Pixel width divided by density, truncated toward zero; for example 1080 px at density 3.0
    // gives 360.
    float widthDpi = metrics.widthPixels / metrics.density;
    headers.add(new BasicHeader(DEVICE_WIDTH_HEADER, Integer.toString((int) widthDpi)));

    // Auth headers
    if (!TextUtils.isEmpty(AppPreferences.getAuthenticationToken(context))) {
      headers.add(new BasicHeader(AUTHORIZATION_HEADER, "Bearer " + AppPreferences.getAuthenticationToken(context)));
    }

    return headers;
  }
}
