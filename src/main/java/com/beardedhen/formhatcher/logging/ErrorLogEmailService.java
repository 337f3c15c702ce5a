/*
 * Runs as an IntentService that mails every stored error log entry to the support addresses in the
 * current customer definition and then deletes those entries. AnalyticsLogger starts it after each
 * insert, and intents are handled one at a time on the service's worker thread. The message body
 * starts with device and app version details, followed by each entry's timestamp and payload.
 * Nothing is sent when there is no customer definition or it lists no support address, and the
 * entries then stay stored for a later run.
 */
package com.beardedhen.formhatcher.logging;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.common.mail.SmtpMailer;
import com.beardedhen.common.text.DateFormatter;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.beardedhen.formhatcher.form.CustomerDefinition;

import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class ErrorLogEmailService extends IntentService {

	private static final String SERVICE_ACTION = "com.beardedhen.formhatcher.EMAIL_ERROR_LOGS_SERVICE";

    private static final String SMTP_HOST = "smtp.gmail.com";
    private static final String SMTP_USER = "error.reports@mail.example";
    private static final String SMTP_PASSWORD = "YOUR_SMTP_PASSWORD";
    private static final int SMTP_PORT = 465;
    // Settings that point a run at another SMTP server (e.g. one on this machine) in place of the
    // host, port and SSL above.
    private static final String SMTP_HOST_SETTING = "errorlog.smtp.host";
    private static final String SMTP_PORT_SETTING = "errorlog.smtp.port";
    private static final String SMTP_SSL_SETTING = "errorlog.smtp.ssl";

    /**
     * The pattern gives the date and 24-hour time to the minute.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT
            = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ErrorLogEmailService() {
        // The string passed to IntentService names its worker thread.
        super(SERVICE_ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            CustomerDefinition customerDefinition =
                    InputHoundApplication.getFormManager().getCustomerDefinition();

            if (customerDefinition != null &&
                    customerDefinition.getSupportEmailAddresses().length > 0) {
                // Logs are deleted once sent, so each run mails only the entries stored since.
                ErrorLogDao errorLogDao = new ErrorLogDao(getApplicationContext());
                List<ErrorLog> logs = errorLogDao.getAll();
                if (logs != null) {
                    // Host, port and SSL come from system properties when set, else from the
                    // constants; a port property that is not an integer falls back to the default,
                    // and any SSL value other than true, ignoring case, turns SSL off.
                    SmtpMailer mailer = new SmtpMailer(System.getProperty(SMTP_HOST_SETTING, SMTP_HOST),
                            SMTP_USER, SMTP_PASSWORD, Integer.getInteger(SMTP_PORT_SETTING, SMTP_PORT), true,
                            Boolean.parseBoolean(System.getProperty(SMTP_SSL_SETTING, "true")));
                    mailer.setRecipients(customerDefinition.getSupportEmailAddresses());
                    mailer.setSubject("Failed Definition Read Report");

                    StringBuilder bodyBuilder = new StringBuilder();
                    appendDeviceInfo(bodyBuilder);

                    // Each entry adds a blank line, its timestamp, another blank line and its
                    // payload, in the order getAll returned them.
                    for (ErrorLog errorLog : logs) {
                        String timestamp =
                                DateFormatter.format(errorLog.getTimestamp(), TIMESTAMP_FORMAT);
                        bodyBuilder.append("\n\n" + timestamp + "\n\n");
                        bodyBuilder.append(errorLog.getPayload());
                    }
                    mailer.setBody(bodyBuilder.toString());

                    // Entries are deleted only after send returns; if sending throws, the catch
                    // below skips the deletes and the same entries are mailed on the next run.
                    mailer.send();
                    for (ErrorLog errorLog : logs) {
                        errorLogDao.delete(errorLog);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Unable to download form instance", e);
		}
	}

    /**
     * Device and version lines head the body; a failed version lookup writes Unknown instead of
     * stopping the report.
     */
    private void appendDeviceInfo(StringBuilder bodyBuilder) {
        Context context = getApplicationContext();

        bodyBuilder.append("Device Id: " + DeviceInfo.getDeviceId(context) + "\n");

        try {
            bodyBuilder.append("App Version Name: " + DeviceInfo.getAppVersionName(context) + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            bodyBuilder.append("App Version Name: Unknown\n");
        }

        try {
            bodyBuilder.append("App Version Code: " + DeviceInfo.getAppVersionCode(context) + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            bodyBuilder.append("App Version Code: Unknown\n");
        }

        bodyBuilder.append("Android Release Version: " + DeviceInfo.getAndroidReleaseVersion()
                + "\n");
        bodyBuilder.append("Device Model: " + DeviceInfo.getDeviceModel() + "\n");
        bodyBuilder.append("Device Manufactorer: " + DeviceInfo.getDeviceManufacturer() + "\n\n");
    }
}
