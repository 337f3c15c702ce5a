/*
 * Pairs a form component with a field name; both are set once in the constructor and only read
 * back through the getters.
 */
package com.beardedhen.formhatcher.export;

import com.beardedhen.formhatcher.form.component.FormComponent;

public class ExportColumn
{
    private FormComponent component;
    private String fieldName;

    public ExportColumn(FormComponent component, String fieldName)
    {
        this.component = component;
        this.fieldName = fieldName;
    }

    public FormComponent getComponent()
    {
        return component;
    }

    public String getFieldName()
    {
        return fieldName;
    }
}
