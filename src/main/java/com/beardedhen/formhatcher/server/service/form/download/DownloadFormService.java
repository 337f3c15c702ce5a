/*
 * Downloads one form instance, identified by form id and definition label extras, and creates it
 * in the app. onHandleIntent stores both extras in fields and sends a DownloadFormInstanceRequest,
 * which a FormInstanceJsonSerialiser for that label deserialises. FormInstanceResponseListener
 * forwards the result to this service's FormInstanceDownloadListener methods. onInstanceReceived
 * attaches the locally known definition, creates the form through FormManager and then fetches its
 * images. Results are announced by sendDownloadBroadcast, tagged with the form id, and errors also
 * go to analytics.
 */
package com.beardedhen.formhatcher.server.service.form.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.requests.form.DownloadFormInstanceRequest;
import com.beardedhen.formhatcher.server.requests.form.FormInstanceJsonSerialiser;
import com.formsonmobile.lite.custom.R;

/**
 * A service for obtaining a single form from the webservice and creating it in the app DB
 *
 */
public class DownloadFormService extends IntentService  implements FormInstanceDownloadListener {

  private static final String serviceAction = "com.beardedhen.formhatcher.DOWNLOAD_SERVICE";
  /**
   * formId and definitionLabel are set for each intent and read later by the callbacks and the
   * broadcast, so they hold the extras of the most recent intent.
   */
  private String formId;
  private String definitionLabel;

  public DownloadFormService() {
    super(serviceAction);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {

    try {
      // When the intent has no extras, getExtras() returns null; the resulting exception is
      // reported and broadcast as a failure.
      formId = workIntent.getExtras().getString("com.beardedhen.formhatcher.EXTRA_FORM_ID");
      definitionLabel = workIntent.getExtras().getString("com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL");

      RemoteRequestHandler requestHandler = new RemoteRequestHandler();
      DownloadFormInstanceRequest request = new DownloadFormInstanceRequest(getApplicationContext(), definitionLabel, formId);
      final boolean poolConnection = getResources().getBoolean(R.bool.api_connection_pooling);
      requestHandler.processRequest(
          getApplicationContext(),
          request,
          new FormInstanceResponseListener(DownloadFormService.this),
          new FormInstanceJsonSerialiser(definitionLabel),
          false,
          true,
          poolConnection);

    } catch (Exception e) {
      reportDownloadError("Failed to download form", e);
      Log.e("FormsOnMobile", "Unable to download form instance", e);
      sendDownloadBroadcast(false, false);
    }

  }

  @Override
  public void onInstanceReceived(FormInstance formInstance) {
    boolean result = false;
    try {
      if (formInstance != null) {

        // GET THE FORM DEFINITION AND ADD IT TO THE FORM INSTANCE
        formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DOWNLOADED);

        AppFormDefinition def = InputHoundApplication.getFormManager().getAppDefinition(definitionLabel);
        // Without a local definition for the label the form cannot be built, so this throws to the
        // outer catch, which reports the error and broadcasts failure.
        if (def == null) {
          throw new RuntimeException("Failed to find form definition for " + definitionLabel);
        }
        formInstance.setDefinition(def);
        // Overwrites the instance's id with the form id taken from the intent.
        formInstance.setFormInstanceId(formId);

        // CREATE THIS FORM IN THE APP
        FormManager fm = new FormManager(getApplicationContext());
        fm.createFormFromServer(formInstance);

        // ALSO DOWNLOAD IMAGES AS A BEST EFFORT -- DOWNLOAD FAILURE DOES NOT RESULT IN SERVICE FAILURE
        try {
          fm.downloadImages(formInstance);
        } catch (Exception e) {

          Log.e("FormsOnMobile", "Failed to form instance download images", e);
        }

        // Success is broadcast once the form has been created, whatever happened to the images.
        result = true;
        sendDownloadBroadcast(result, false);
      } else {
        // A null instance from the deserialiser counts as a failure, with no exception involved.
        result = false;
        sendDownloadBroadcast(result, false);
        reportDownloadError("Failed to download form: no form instance in response", null);
        Log.e("FormsOnMobile", "Failed to download form: no form instance in response");
      }

    } catch (Exception e) {
      reportDownloadError("Failed to download form", e);
      Log.e("FormsOnMobile", "Unable to download form instance", e);
      sendDownloadBroadcast(false, false);
    }
  }

  @Override
  public void onInstanceFailure(boolean connectionError, boolean authenticationError, String reason) {
    // reason carries the HTTP status code as text, and it is left out of the analytics message for
    // authentication failures.
    if (authenticationError) {
      reportDownloadError("Authentication error downloading form", null);
    } else {
      reportDownloadError("Error downloading form. HTTP status code " + reason, null);
    }
    sendDownloadBroadcast(false, connectionError);
  }

  /**
   * Tags the result with formId, so receivers can tell which of several queued downloads finished.
   */
  protected void sendDownloadBroadcast(boolean downloadStatus, boolean timeout) {
    Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FORM_DOWNLOADED");
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_ID", formId);
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_DOWNLOAD_SUCCESS", downloadStatus);
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", timeout);
    getApplicationContext().sendBroadcast(intent);
  }

  private void reportDownloadError(String message, Throwable cause) {
    AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_INSTANCE_DOWNLOAD_ERROR, message, cause);
  }

}
