/*
 * Base for plain server requests to the host URL from preferences, sending the app's standard
 * headers.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.config.AppPreferences;

import java.util.List;

import org.apache.http.Header;

public abstract class ServerRequest extends BaseRequest {

  protected Context context;

  public ServerRequest(Context context) {
    super(AppPreferences.getServerHostUrl(context));
    this.context = context;
  }

  @Override
  public List<Header> getHeaders() {
    // The header list comes entirely from RequestHeaders and is not combined with anything from
    // BaseRequest.
    return RequestHeaders.createHeaders(context);
  }
}
