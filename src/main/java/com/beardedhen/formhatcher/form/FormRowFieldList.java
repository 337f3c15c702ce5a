/*
 * Maps a FieldList element. The required templateName selects a row template, and each inline
 * field row becomes one generated row when the body expands templates.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="FieldList")
public class FormRowFieldList implements Serializable {
    private static final long serialVersionUID = 1L;

    @ElementList(inline=true, required=false)
    private List<FormRowFieldRow> formFieldRows;

    @Attribute(required=true)
    private String templateName;

    public List<FormRowFieldRow> getFormFieldRows() {
        return formFieldRows;
    }

    public String getTemplateName() {
        return templateName;
    }

}
