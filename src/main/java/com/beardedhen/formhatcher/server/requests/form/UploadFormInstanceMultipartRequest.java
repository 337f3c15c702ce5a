/*
 * Describes a multipart PUT that uploads a form instance as JSON together with its photos and
 * PDFs. The constructor adds the parts in order: the supplied JSON string first, then each image,
 * then each PDF. The URL depends on whether the instance is a reinspection and whether it already
 * has an id, and the reply is read as an UploadResponse.
 */
package com.beardedhen.formhatcher.server.requests.form;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.server.FormInstanceSerialiser;
import com.beardedhen.formhatcher.server.MultipartRequest;

import java.io.File;
import java.util.List;

public class UploadFormInstanceMultipartRequest extends MultipartRequest {

    private FormInstance formInstance;

    public UploadFormInstanceMultipartRequest(Context context, FormInstance formInstance, String jsonPayload, List<File> imageFiles, List<File> pdfFiles) {
        super(context);

        this.formInstance = formInstance;
        String formLabel = formInstance.getFormLabel();

        // The JSON part is built from the jsonPayload argument, not from getPayload, with the form
        // label passed as its second argument.
        addPart(new BaseMultipartRequest.JsonPart(jsonPayload, formLabel));

        // A null image or PDF list simply adds no parts of that kind.
        if (imageFiles != null) {
            int count = 0;
            for (File src : imageFiles) {
                // Images are named by position, so three files give photoImage[0], photoImage[1]
                // and photoImage[2]; each is sent as image/png regardless of its actual format.
                String mediaId = "photoImage[" + String.valueOf(count) + "]";
                addPart(new BaseMultipartRequest.FilePart(src, "image/png", mediaId));
                count += 1;
            }
        }

        if (pdfFiles != null) {
            for (File pdf : pdfFiles) {
                // Each PDF part is named after its file name, for example report.pdf.
                addPart(new BaseMultipartRequest.FilePart(pdf, "application/pdf", pdf.getName()));
            }
        }
    }

    @Override
    public Class<? extends Object> getResponseClass() {
        return UploadResponse.class;
    }

    @Override
    public BaseRequest.HttpMethod getMethod() {
        return BaseRequest.HttpMethod.PUT;
    }

    @Override
    public Object getPayload() {
        // Builds the instance JSON afresh on each call, needing the context from the parent; any
        // failure is wrapped unchecked.
        FormInstanceSerialiser serialiser = new FormInstanceSerialiser();
        try {
            return serialiser.toJson(context, formInstance);
        } catch (Exception e) {
            throw new RuntimeException("Error building form instance payload.", e);
        }
    }

    @Override
    public String getPath() {
        String formLabel = formInstance.getFormLabel();
        StringBuilder builder = new StringBuilder();
        // Reinspections use /jobs/ and other records /records/. A null id leaves the label as the
        // last segment, for example /records/audit, and an existing id is added after it, for
        // example /jobs/audit/42.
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
}
