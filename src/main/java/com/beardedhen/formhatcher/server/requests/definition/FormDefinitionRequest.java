/*
 * Describes a GET for one form definition addressed by its label. It sends no body and no query,
 * and its reply is to be parsed as FormDefinitionResponse.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.ServerRequest;

public class FormDefinitionRequest extends ServerRequest {

    private String formDefinitionLabel;

    public FormDefinitionRequest(Context context, String formDefinitionLabel) {
        super(context);
        this.formDefinitionLabel = formDefinitionLabel;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return FormDefinitionResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.GET;
    }

    @Override
    public Object getPayload() {
        // No body, since this is a GET.
        return null;
    }

    @Override
    public String getPath() {
        // The label is appended verbatim, so the label audit gives /form_definitions/audit and a
        // null label gives /form_definitions/null.
        return "/form_definitions/" + formDefinitionLabel;
    }

    @Override
    public String getQuery() {
        return null;
    }
}
