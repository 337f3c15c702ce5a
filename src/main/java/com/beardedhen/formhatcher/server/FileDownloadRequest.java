/*
 * Base for file download requests aimed at the server host URL from app preferences; it adds the
 * app's standard device and auth headers to whatever headers the parent supplies.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseFileDownloadRequest;
import com.beardedhen.formhatcher.config.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public abstract class FileDownloadRequest extends BaseFileDownloadRequest {

  protected Context context;

  public FileDownloadRequest(Context context, File file) {
    super(AppPreferences.getServerHostUrl(context), file);
    this.context = context;
  }

  @Override
  public List<Header> getHeaders() {
    List<Header> headers = super.getHeaders();
    // The parent may return null, so a fresh list is made before the shared headers are appended.
    if (headers == null) {
      headers = new ArrayList<Header>();
    }
    headers.addAll(RequestHeaders.createHeaders(context));
    return headers;
  }

}
