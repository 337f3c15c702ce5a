/*
 * Describes a divider component whose optional line width is read from the form XML and carried
 * over when a component is copied for a row.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <p/>
 * Divider between rows, groups or pages, with an optional line width.
 */
@Root(name = "Divider")
public class Divider extends FormComponent implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public Integer lineWidth;

    public Integer getLineWidth()
    {
        return lineWidth;
    }

    @Override
    protected void copyComponent(RowComponent modelRowComponent, final FormRowFieldRow fieldListRow)
    {
        // Only a Divider model is copied; any other type leaves this component untouched,
        // including its inherited fields.
        final Divider component = (modelRowComponent instanceof Divider) ? (Divider)modelRowComponent : null;
        if (component != null)
        {
            super.copyComponent(component, fieldListRow);
            // The width is copied after the inherited fields; a model with no width passes on
            // null.
            lineWidth = component.lineWidth;
        }
    }
}
