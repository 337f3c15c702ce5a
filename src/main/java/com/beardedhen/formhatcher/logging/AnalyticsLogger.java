/*
 * Sends analytics events and errors to Flurry and queues selected events for email delivery.
 * startSession reads the Flurry key from preferences and sets a static flag that gates every later
 * Flurry call, so it must run before events are logged; endSession closes the Flurry session. Each
 * AnalyticsEvent carries a channel that logEventWithParams uses to route it to Flurry, to the
 * local error log store, or both. Flurry exceptions are caught and written to logcat instead of
 * reaching the caller.
 */
package com.beardedhen.formhatcher.logging;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.flurry.android.FlurryAgent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    public enum ErrorCategory {
        ID,
        CALL_TRACE,
        DEFINITION;
    }

    /**
     * Shared by all static methods; it stays false until startSession finds a non-empty Flurry
     * key, and a later startSession without a key turns Flurry off again.
     */
    private static boolean flurryEnabled = false;

    private static boolean hasFlurryKey(Context context) {
        return !TextUtils.isEmpty(getFlurryKey(context));
    }

    private static String getFlurryKey(Context context) {
        return AppPreferences.getFlurryKey(context);
    }

    public static boolean startSession(Context context) {
        flurryEnabled = hasFlurryKey(context);
        if (flurryEnabled) {

            String flurryKey = getFlurryKey(context);
            try {
                FlurryAgent.setUseHttps(true);
                FlurryAgent.onStartSession(context, flurryKey);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Flurry onStartSession error", e);
            }
        }
        // Returns true whenever a key was present, even if starting the session threw, because the
        // flag is set before the attempt.
        return flurryEnabled;
    }

    public static void endSession(Context context) {
        try {
            if (flurryEnabled) {
                FlurryAgent.onEndSession(context);
            }
        } catch(Exception e) {
            Log.e(LogTags.TAG, "Flurry onEndSession error", e);
        }
    }

    public static void logError(Context context, AnalyticsEvent event, String message,
            Throwable throwable) {
        try {
            if (flurryEnabled) {
                // If this version lookup throws, the catch below logs it and the error is not
                // sent; otherwise Flurry receives the version name, a space, then the message.
                String versionName = DeviceInfo.getAppVersionName(context);
                FlurryAgent.onError(event.toString(), versionName + " " + message, throwable);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Flurry onError error", e);
        }
    }

    public static void logEvent(AnalyticsEvent event) {
        try {
            if (flurryEnabled) {
                FlurryAgent.logEvent(event.toString());
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Flurry logEvent error", e);
        }
    }

    public static void logEventWithParam(Context context, AnalyticsEvent event,
            String paramValue) {
        // Wraps a single value under the key Param; with Flurry off the call does nothing, so the
        // email route in logEventWithParams is not reached from here.
        if (flurryEnabled) {
            if (paramValue != null) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Param", paramValue);
                logEventWithParams(context, event, map);
            } else {
                logEvent(event);
            }
        }
    }

    public static void logEventWithParams(Context context, AnalyticsEvent event,
                                          Map<String, String> params) {
        // FLURRY and FLURRY_AND_EMAIL events go to Flurry with their params, or as a bare event
        // when params are null or empty.
        if (event.channel == ErrorChannel.FLURRY || event.channel ==
                ErrorChannel.FLURRY_AND_EMAIL) {
            if (flurryEnabled) {
                if (params != null && !params.isEmpty()) {
                    FlurryAgent.logEvent(event.toString(), params);
                } else {
                    logEvent(event);
                }
            }
        }
        // Events routed to email are stored locally and sent later by ErrorLogEmailService
        if (event.channel == ErrorChannel.EMAIL || event.channel == ErrorChannel
                .FLURRY_AND_EMAIL) {
            // This branch does not check flurryEnabled. The service is started after each
            // successful insert; if the insert throws SQLException the service is not started and
            // only a Flurry event records the failure.
            ErrorLogDao errorLogDao = new ErrorLogDao(context);
            ErrorLog errorLog = new ErrorLog(params);
            try {
                errorLogDao.add(errorLog);
                context.startService(new Intent(context, ErrorLogEmailService.class));
            } catch (SQLException e) {
                logEvent(AnalyticsEvent.ERROR_LOG_ADDITION_ERROR);
            }
        }
    }

    /**
     * Each constant fixes its routing channel; events built with the one-argument constructor have
     * no category.
     */
    public enum AnalyticsEvent {

        CUSTOMER_DEFINITION_PARSE_FAILURE(ErrorChannel.FLURRY_AND_EMAIL, ErrorCategory.DEFINITION),
        CUSTOMER_DEFINITION_IO_FAILURE(ErrorChannel.FLURRY),

        FORM_DEFINITION_LIST_DOWNLOAD_FAILURE(ErrorChannel.FLURRY),
        FORM_DEFINITION_IO_FAILURE(ErrorChannel.FLURRY),
        FORM_DEFINITION_PARSE_FAILURE(ErrorChannel.FLURRY_AND_EMAIL, ErrorCategory.DEFINITION),
        FORM_DEFINITION_DOWNLOAD_SAVING_FAILURE(ErrorChannel.FLURRY),
        FORM_DEFINITION_DOWNLOAD_FAILURE(ErrorChannel.FLURRY),
        FORM_DEFINITION_READ_FAILURE(ErrorChannel.FLURRY),

        AUTO_COMPLETE_LIST_ERROR(ErrorChannel.FLURRY),
        FORM_INSTANCE_FILE_DELETION_ERROR(ErrorChannel.FLURRY),
        FORM_INSTANCE_UPLOAD(ErrorChannel.FLURRY),
        FORM_INSTANCE_UPLOAD_ERROR(ErrorChannel.FLURRY),
        FORM_INSTANCE_DOWNLOAD(ErrorChannel.FLURRY),
        FORM_INSTANCE_DOWNLOAD_ERROR(ErrorChannel.FLURRY),
        FORM_FILE_DOWNLOAD_ERROR(ErrorChannel.FLURRY),
        FORM_INSTANCE_PARSE(ErrorChannel.FLURRY),
        PHOTO_UPLOAD_ERROR(ErrorChannel.FLURRY),
        EMAIL_FORM(ErrorChannel.FLURRY),
        IN_APP_PURCHASE_STATE_ERRPR(ErrorChannel.FLURRY),
        ERROR_LOG_ADDITION_ERROR(ErrorChannel.FLURRY),
        ;

        private ErrorChannel channel;
        private ErrorCategory category;

        AnalyticsEvent(ErrorChannel channel) {
            this.channel = channel;
            this.category = null;
        }

        AnalyticsEvent(ErrorChannel channel, ErrorCategory category) {
            this.channel = channel;
            this.category = category;
        }
    }

    /**
     * Private, so routing can only be chosen through the AnalyticsEvent constants.
     */
    private enum ErrorChannel {
        FLURRY,
        EMAIL,
        FLURRY_AND_EMAIL,
        ;
    }

}
