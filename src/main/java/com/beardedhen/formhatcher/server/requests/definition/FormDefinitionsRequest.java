/*
 * Describes a GET with no body or query that lists the form definitions. Its reply is to be parsed
 * as FormDefinitionsResponse.
 */
package com.beardedhen.formhatcher.server.requests.definition;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.server.ServerRequest;

public class FormDefinitionsRequest extends ServerRequest {

    public FormDefinitionsRequest(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return FormDefinitionsResponse.class;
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
        // A fixed path; unlike FormDefinitionRequest, no label is appended, so no single
        // definition is selected.
        return "/form_definitions";
    }

    @Override
    public String getQuery() {
        return null;
    }
}
