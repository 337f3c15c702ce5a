package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <p/>
 * Option group shown as a drop-down list, with an optional child form definition label.
 */
@Root(name = "Dropdown")
public class Dropdown extends OptionGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String childFormDefinitionLabel;

    @Override
    protected void copyComponent(RowComponent modelRowComponent, final FormRowFieldRow fieldListRow)
    {
        final Dropdown component = (modelRowComponent instanceof Dropdown) ? (Dropdown)modelRowComponent
            : null;
        if (component != null)
        {
            // The inherited fields and childFormDefinitionLabel are copied from the model.
            super.copyComponent(modelRowComponent, fieldListRow);
            childFormDefinitionLabel = component.childFormDefinitionLabel;
        }
    }

    public String getChildFormDefinitionLabel()
    {
        return childFormDefinitionLabel;
    }
}
