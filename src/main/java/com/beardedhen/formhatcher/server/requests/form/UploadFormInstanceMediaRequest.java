/*
 * Describes a PUT that uploads one media file for a form instance. The file and its media type go
 * to the parent FileUploadRequest, while this class picks the URL and declares no reply type.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.FileUploadRequest;

import java.io.File;

public class UploadFormInstanceMediaRequest extends FileUploadRequest {

    /**
     * Expose(serialize = false) keeps these fields out of Gson output when the Gson in use applies
     * Expose annotations.
     */
    @Expose(serialize = false)
    private String mediaId;
    @Expose(serialize = false)
    private FormInstance formInstance;

    public UploadFormInstanceMediaRequest(Context context, FormInstance formInstance, String mediaId, File src, String mediaType) {
        super(context, src, mediaType);
        this.formInstance = formInstance;
        this.mediaId = mediaId;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        // No reply type is declared for this upload.
        return null;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        StringBuilder sb = new StringBuilder();

        // Reinspections go under /jobs and other records under /records. For example, a
        // non-reinspection with label audit, id 42 and media sig gives
        // /records/audit/42/media/sig, while the same reinspection gives /jobs/audit/42/media/sig.
        if (formInstance.isReinspection()) {
            sb.append("/jobs");
        } else {
            sb.append("/records");
        }

        sb.append("/" + formInstance.getFormLabel());
        sb.append("/" + formInstance.getFormInstanceId());
        sb.append("/media/" + mediaId);

        return sb.toString();
    }

    @Override
    public String getQuery() {
        return null;
    }
}
