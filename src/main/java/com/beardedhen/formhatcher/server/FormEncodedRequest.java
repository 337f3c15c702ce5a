/*
 * Base for form-encoded requests to the server host URL from preferences, sending the app's
 * standard headers.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.beardedhen.formhatcher.config.AppPreferences;

import java.util.List;

import org.apache.http.Header;

public abstract class FormEncodedRequest extends BaseFormEncodedRequest {

  protected Context context;

  public FormEncodedRequest(Context context) {
    super(AppPreferences.getServerHostUrl(context));
    this.context = context;
  }

  @Override
  public List<Header> getHeaders() {
    // Only the shared headers are sent; nothing from the parent is combined in.
    return RequestHeaders.createHeaders(context);
  }

}
