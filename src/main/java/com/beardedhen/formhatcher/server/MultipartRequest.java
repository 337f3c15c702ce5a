/*
 * Base for multipart requests to the server host URL from preferences, adding the app's standard
 * headers to the parent's own.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.formhatcher.config.AppPreferences;

import java.util.List;

import org.apache.http.Header;

public abstract class MultipartRequest extends BaseMultipartRequest {

  protected Context context;

  public MultipartRequest(Context context) {
    super(AppPreferences.getServerHostUrl(context));
    this.context = context;
  }

  @Override
  public List<org.apache.http.Header> getHeaders() {
    List<org.apache.http.Header> headers = super.getHeaders();
    // Appends to the list the parent returns, which must therefore be non-null and open to
    // additions.
    headers.addAll(RequestHeaders.createHeaders(context));
    return headers;
  }

}
