/*
 * One downloadable job: its form label and instance id, which together address the instance under
 * /jobs.
 */
package com.beardedhen.formhatcher.server.requests.form;

public class FormDownloadItem {

    private String formLabel;
    private String formInstanceID;

    public String getFormLabel() {
        return formLabel;
    }

    public String getFormInstanceID() {
        return formInstanceID;
    }
}
