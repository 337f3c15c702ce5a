/*
 * Clones a row component by making an empty instance of the same concrete type and letting it copy
 * from the source through its own copyComponent.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

public class ComponentFactory
{
    public static RowComponent copyComponent(RowComponent fromComponent, FormRowFieldRow fieldListRow)
    {
        RowComponent component = null;

        // Order matters: AggregateField extends TextField, so it must be tested before TextField,
        // or an aggregate would be cloned as a plain text field and lose its aggregate names.
        if (fromComponent instanceof ColumnDefinition)
        {
            component = new ColumnDefinition();

        }
        else if (fromComponent instanceof AggregateField)
        {
            component = new AggregateField();

        }
        else if (fromComponent instanceof TextField)
        {
            component = new TextField();

        }
        else if (fromComponent instanceof CheckBoxField)
        {
            component = new CheckBoxField();
        }
        else if (fromComponent instanceof RadioGroup)
        {
            component = new RadioGroup();
        }
        else if (fromComponent instanceof Dropdown)
        {
            component = new Dropdown();
        }
        else if (fromComponent instanceof Divider)
        {
            component = new Divider();
        }
        else if (fromComponent instanceof Heading)
        {
            component = new Heading();
        }
        else if (fromComponent instanceof FreeText)
        {
            component = new FreeText();
        }
        else if (fromComponent instanceof SketchPad)
        {
            component = new SketchPad();
        }
        else if (fromComponent instanceof PhotoCapture)
        {
            component = new PhotoCapture();
        }
        else if (fromComponent instanceof DateTimeField)
        {
            component = new DateTimeField();
        }
        else if (fromComponent instanceof SignaturePanel)
        {
            component = new SignaturePanel();
        }
        else if (fromComponent instanceof RatingBar)
        {
            component = new RatingBar();
        }
        else if (fromComponent instanceof CheckBoxMultiField)
        {
            component = new CheckBoxMultiField();
        }

        // Any type not listed here gives null, and nothing is copied.
        if (component != null)
        {
            // Passes the list row on so that the copy can be placed in that row's context.
            component.copyComponent(fromComponent, fieldListRow);
        }

        return component;
    }
}
