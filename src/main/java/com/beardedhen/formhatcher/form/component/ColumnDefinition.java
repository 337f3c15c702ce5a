/*
 * A column of components inside a row, mapped from the Column XML element. Finalising it records
 * the tab and list context, then passes that context to every component and flags each one as a
 * column component. A column reports no nested columns.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Column")
public class ColumnDefinition extends FieldCollectionDefinition
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String alignmentField = null;

    public ColumnDefinition()
    {
    }

    public ColumnDefinition(int componentId, FormTab containingTab, ColumnDefinition fromComponent, FormRowFieldRow fieldListRow)
    {
        super(componentId, containingTab, fromComponent, fieldListRow);
    }

    @Override
    public List<ColumnDefinition> getColumns()
    {
        // a column has no nested columns
        return null;
    }

    @Override
    public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String containingListName)
    {
        // The context is stored before the components are finalised, so the column and its
        // components always share one context.
        this.containingTab = containingTab;
        this.containingListName = containingListName;

        if (getComponents() != null)
        {
            // finalise each component and mark it as belonging to a column
            for (RowComponent rowComponent : getComponents())
            {
                // The cast requires every component in a column to be a FormComponent; any other
                // row component type fails here.
                FormComponent formComponent = (FormComponent) rowComponent;

                formComponent.finaliseDefinition(formDefinition, containingTab, containingListName);

                formComponent.setColumnComponent(true);
            }
        }
    }

    /**
     * Null when the optional XML attribute is absent.
     */
    public String getAlignmentField()
    {
        return this.alignmentField;
    }
}
