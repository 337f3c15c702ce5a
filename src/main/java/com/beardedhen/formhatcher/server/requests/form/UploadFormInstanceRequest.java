/*
 * Describes a JSON upload of a form instance in one of two modes chosen by confirmUpload. It is
 * either a PUT of the full instance serialised by FormInstanceSerialiser, or a POST of that
 * serialiser's uploaded-status JSON. Both modes use the same path, the same UploadResponse reply
 * type and an explicit JSON content type.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.FormInstanceSerialiser;
import com.beardedhen.formhatcher.server.ServerRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class UploadFormInstanceRequest extends ServerRequest {

    private FormInstance formInstance;
    /**
     * Switches both the HTTP method and the body: false sends the full instance with PUT, true
     * sends the status JSON with POST.
     */
    private boolean confirmUpload;

    public UploadFormInstanceRequest(Context context, FormInstance formInstance, boolean confirmUpload) {
        super(context);
        this.formInstance = formInstance;
        this.confirmUpload = confirmUpload;
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return UploadResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return confirmUpload ? BaseRequest.HttpMethod.POST : BaseRequest.HttpMethod.PUT;
    }

    @Override
    public Object getPayload() {
        FormInstanceSerialiser serialiser = new FormInstanceSerialiser();

        if (confirmUpload) {
            // The status JSON does not depend on formInstance; only the path still uses it.
            return serialiser.getUploadedStatusJson();
        } else {
            try {
                // Serialisation errors are wrapped unchecked, since getPayload declares no checked
                // exceptions.
                return serialiser.toJson(context, formInstance);
            } catch (Exception e) {
                throw new RuntimeException("Error building form instance payload.", e);
            }
        }
    }

    @Override
    public String getPath() {
        String formLabel = formInstance.getFormLabel();
        StringBuilder builder = new StringBuilder();
        // A reinspection labelled audit with id 42 goes to /jobs/audit/42, and a new record with a
        // null id goes to /records/audit.
        if (formInstance.isReinspection()) {
            builder.append("/jobs/");
        } else {
            builder.append("/records/");
        }
        builder.append(formLabel);

        if (formInstance.getFormInstanceId() != null) {
            builder.append("/" + formInstance.getFormInstanceId());
        }

        return builder.toString();
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList<Header>();
        // Content-Type comes first, ahead of whatever headers the parent supplies; those are
        // copied into this new list.
        headers.add(new BasicHeader("Content-Type", "application/json"));
        headers.addAll(super.getHeaders());
        return headers;
    }
}
