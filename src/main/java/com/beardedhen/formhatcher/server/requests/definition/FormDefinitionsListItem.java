/*
 * One entry of the form definitions list: a form label and its numeric version code.
 */
package com.beardedhen.formhatcher.server.requests.definition;

public class FormDefinitionsListItem {

    private String formLabel;
    private Integer versionCode;

    public String getFormLabel() {
        return formLabel;
    }

    public Integer getVersionCode() {
        return versionCode;
    }
}
