/*
 * Downloads one form definition, named by a label extra, and installs it through the application's
 * FormDefinitionManager. onHandleIntent builds a FormDefinitionRequest and passes it to
 * RemoteRequestHandler with an anonymous listener. On success the listener takes the decoded file
 * contents, stores them and turns the outcome into a boolean status. sendDownloadBroadcast reports
 * whether the definition was installed and whether a failure was a connection error. Parse and
 * matching failures go to analytics with the label, the stack trace and the definition text.
 */
package com.beardedhen.formhatcher.server.service.definition.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.definitions.MatcherException;
import com.beardedhen.formhatcher.definitions.SerializationException;
import com.beardedhen.formhatcher.logging.AnalyticsLogger;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionRequest;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionResponse;
import com.formsonmobile.lite.custom.R;

import java.util.HashMap;

/**
 * A service for obtaining a custom form definition
 *
 */
public class DownloadFormDefinitionService extends IntentService {

  /**
   * Passed to IntentService as the name of its worker thread.
   */
  private static final String serviceAction = "com.beardedhen.formhatcher.DOWNLOAD_FORM_DEFINITION_SERVICE";

  public DownloadFormDefinitionService() {
    super(serviceAction);
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {

    try {
      // When the intent has no extras, getExtras() returns null, so this line throws and the outer
      // catch broadcasts a plain failure.
      final String definitionLabel = workIntent.getExtras().getString("com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL");

      RemoteRequestHandler requestHandler = new RemoteRequestHandler();
      FormDefinitionRequest request = new FormDefinitionRequest(getApplicationContext(), definitionLabel);

      // Read from a boolean resource and passed as the last processRequest argument.
      final boolean poolConnection = getResources().getBoolean(R.bool.api_connection_pooling);

      requestHandler.processRequest(
          getApplicationContext(),
          request,
          new RemoteResponseListener() {

            @Override
            public void responseSuccess(Object response) {
              onDefinitionReceived((FormDefinitionResponse) response);
            }

            // The status starts as failure and becomes true only once decoded contents exist. Any
            // exception from the install steps sets it back to false, so true means the text was
            // handled without throwing.
            public void onDefinitionReceived(FormDefinitionResponse response) {
              String fileContentsDecoded = null;
              boolean downloadStatus = false;

              if (response != null) {
                fileContentsDecoded = response.getFileContentsDecoded();
                if (fileContentsDecoded != null) {
                  downloadStatus = true;
                  try {

                    // Parse the new customer defn and save it

                    FormDefinitionManager formDefinitionManager = InputHoundApplication.getFormManager();

                    // The customer definition is parsed, then saved, then loaded, in that order,
                    // so text that fails to parse is never saved. Any other label is saved as a
                    // synced definition without being parsed here.
                    if ("customer_definition".equals(definitionLabel)) {

                      formDefinitionManager.parseCustomerDefinition(fileContentsDecoded);
                      formDefinitionManager.saveCustomerDefinition(fileContentsDecoded);
                      formDefinitionManager.loadCustomerDefinition();

                    } else {
                      formDefinitionManager.saveSyncedDefinition(fileContentsDecoded);
                    }

                  } catch (SerializationException se) {
                    downloadStatus = false;


                    HashMap<String, String> params = new HashMap<>();
                    params.put(AnalyticsLogger.ErrorCategory.ID.toString(), definitionLabel);

                    String stackTrace = Log.getStackTraceString(se);
                    params.put(AnalyticsLogger.ErrorCategory.CALL_TRACE.toString(), stackTrace);

                    params.put(AnalyticsLogger.ErrorCategory.DEFINITION.toString(), fileContentsDecoded);

                    AnalyticsLogger.logEventWithParams(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.CUSTOMER_DEFINITION_PARSE_FAILURE, params);
                  } catch (MatcherException me) {
                    downloadStatus = false;

                    HashMap<String, String> params = new HashMap<>();
                    params.put(AnalyticsLogger.ErrorCategory.ID.toString(), definitionLabel);

                    String stackTrace = Log.getStackTraceString(me);
                    params.put(AnalyticsLogger.ErrorCategory.CALL_TRACE.toString(), stackTrace);
                    params.put(AnalyticsLogger.ErrorCategory.DEFINITION.toString(), fileContentsDecoded);

                    AnalyticsLogger.logEventWithParams(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_PARSE_FAILURE, params);
                  } catch (Exception e) {
                    downloadStatus = false;

                    Log.e("FormsOnMobile", "Unable to save downloaded form definition: " + definitionLabel, e);
                    AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_DOWNLOAD_SAVING_FAILURE, "Unable to save downloaded customer definition " + definitionLabel, e);
                  }
                } else {
                  downloadStatus = false;
                }
              } else {
                downloadStatus = false;
              }

              // For example, a customer definition that parses and saves broadcasts true,false,
              // and a response with no decoded contents broadcasts false,false.
              sendDownloadBroadcast(downloadStatus, false);
            }

            @Override
            public void responseFailure(RemoteRequestFailureParams failureParams) {
              sendDownloadBroadcast(false, failureParams.isConnectionError());
              Log.e("FormsOnMobile", "Form definition download failed.");
              AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_DOWNLOAD_FAILURE, "Failed to download form definition: " + definitionLabel, null);
            }

          },
          new JSONSerialiser(),
          false,
          true,
          poolConnection);

    } catch (Exception e) {
      sendDownloadBroadcast(false, false);

      Log.e("FormsOnMobile", "Unable to read inspection", e);
      AnalyticsLogger.logError(getApplicationContext(), AnalyticsLogger.AnalyticsEvent.FORM_DEFINITION_DOWNLOAD_FAILURE, "Failed to download form definition", e);
    }

  }

  /**
   * Broadcasts ACTION_FORM_DEFINITION_DOWNLOADED with the install status, and with the
   * connection-error flag under the timeout extra.
   */
  private void sendDownloadBroadcast(boolean downloadStatus, boolean timeOutError) {
    Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FORM_DEFINITION_DOWNLOADED");
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS", downloadStatus);
    intent.putExtra("com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT", timeOutError);
    getApplicationContext().sendBroadcast(intent);
  }


}
