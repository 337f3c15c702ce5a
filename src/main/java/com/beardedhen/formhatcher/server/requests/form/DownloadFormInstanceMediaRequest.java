/*
 * Describes a file download of one media item belonging to a form instance. The target file goes
 * to the parent FileDownloadRequest, so this class only builds the URL.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.FileDownloadRequest;

import java.io.File;

public class DownloadFormInstanceMediaRequest extends FileDownloadRequest {

    private FormInstance formInstance;
    private String mediaId;

    public DownloadFormInstanceMediaRequest(Context context, FormInstance formInstance, String mediaId, File dst) {
        super(context, dst);
        this.formInstance = formInstance;
        this.mediaId = mediaId;
    }

    @Override
    public String getPath() {
        // Builds /jobs/{label}/{instance id}/media/{mediaId} verbatim. For example, label audit,
        // instance 42 and media sig give /jobs/audit/42/media/sig. formInstance must be non-null.
        String baseStr = "/jobs";
        String formDefLabelStr = "/" + formInstance.getFormLabel();
        String formInstStr = "/" + formInstance.getFormInstanceId();
        String mediaStr = "/media" + "/" + mediaId;

        return baseStr + formDefLabelStr + formInstStr + mediaStr;
    }
}
