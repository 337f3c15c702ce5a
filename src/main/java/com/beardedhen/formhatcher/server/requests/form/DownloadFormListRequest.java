/*
 * Describes a bodiless GET for the list of downloadable jobs. Its reply is read as a
 * FormDownloadListResponse of label and instance-id pairs.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.ServerRequest;

public class DownloadFormListRequest extends ServerRequest {

    public DownloadFormListRequest(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return FormDownloadListResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }

    @Override
    public Object getPayload() {
        return null;
    }

    @Override
    public String getPath() {
        // The same /jobs root that the single-instance and media downloads extend, here with
        // nothing appended.
        return new StringBuilder("/jobs").toString();
    }

    @Override
    public String getQuery() {
        return null;
    }
}
