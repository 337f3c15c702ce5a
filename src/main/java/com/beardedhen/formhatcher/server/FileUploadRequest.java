/*
 * Base for file upload requests sent to the server host URL from preferences, carrying the file,
 * its MIME type and the app's standard headers.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseFileUploadRequest;
import com.beardedhen.formhatcher.config.AppPreferences;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

public abstract class FileUploadRequest extends BaseFileUploadRequest {

  protected Context context;

  public FileUploadRequest(Context context, File file, String mimeType) {
    super(AppPreferences.getServerHostUrl(context), file, mimeType);
    this.context = context;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = super.getHeaders();
    // The parent's list is appended to in place, so it must be non-null and modifiable.
    headers.addAll(RequestHeaders.createHeaders(context));
    return headers;
  }

}
