/*
 * Describes a bodiless GET that fetches one job's form instance by form label and instance id. The
 * reply is to be read directly as a FormInstance rather than through a response wrapper class.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.ServerRequest;

public class DownloadFormInstanceRequest extends ServerRequest {

    private String formDefinitionLabel;
    private String formInstanceId;

    public DownloadFormInstanceRequest(Context context, String formDefinitionLabel, String formInstanceId) {
        super(context);
        this.formDefinitionLabel = formDefinitionLabel;
        this.formInstanceId = formInstanceId;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        // The reply type is the FormInstance entity itself, not a separate response class.
        return FormInstance.class;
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
        // Forms /jobs/{formDefinitionLabel}/{formInstanceId}, so label audit and id 7 give
        // /jobs/audit/7. A null argument appears in the path as the text null, because string
        // concatenation renders it that way.
        String baseStr = "/jobs";
        String formDefLabelStr = "/" + formDefinitionLabel;
        String formInstanceIdStr = "/" + formInstanceId;
        return baseStr + formDefLabelStr + formInstanceIdStr;
    }

    @Override
    public String getQuery() {
        return null;
    }
}
