/*
 * A single checkbox stored as "1" or "0" and shown as the localised yes or no text. It can be
 * mapped from XML with an optional alignment attribute, which the setter turns into the
 * AlignmentType that getFieldAlignment reports. copyComponent carries the alignment over when
 * cloning.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.formsonmobile.lite.custom.R;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "CheckBoxField")
public class CheckBoxField extends Label implements Serializable
{
    public static final String VALUE_CHECKED = "1";
    public static final String VALUE_UNCHECKED = "0";

    private static final long serialVersionUID = 1L;

    protected String alignment;
    /**
     * Holds the alignment derived from the text attribute; it stays FIELD until setAlignment sets
     * something else.
     */
    private AlignmentType fieldAlignment = FormComponent.AlignmentType.FIELD; // defaults to field alignment

    @Override
    public String getDisplayableFieldValue(Context context, String fieldValue)
    {
        String displayable = "";

        // Any value other than "1", including null or empty, is shown as no.
        if (VALUE_CHECKED.equals(fieldValue))
        {
            displayable = context.getResources().getString(R.string.export_yes);
        }
        else
        {
            displayable = context.getResources().getString(R.string.export_no);
        }

        return displayable;
    }

    @Override
    public String getDisplayableFieldValue(android.content.Context context, FormInstance formInstance, String fullDataFieldName)
    {
        return getDisplayableFieldValue(context, formInstance.getFieldValue(fullDataFieldName));
    }

    @Attribute(required = false)
    public String getAlignment()
    {
        return this.alignment;
    }

    /**
     * The value must be non-null. "left" and "right" map to their alignment types, and any other
     * text, such as "center", falls back to FIELD.
     */
    @Attribute(required = false)
    public void setAlignment(String alignment)
    {
        this.alignment = alignment;

        if (alignment.equals("left"))
        {
            this.fieldAlignment = FormComponent.AlignmentType.LEFT;
        }
        else if (alignment.equals("right"))
        {
            this.fieldAlignment = FormComponent.AlignmentType.RIGHT;
        }
        else
        {
            this.fieldAlignment = FormComponent.AlignmentType.FIELD;
        }
    }

    @Override
    public AlignmentType getFieldAlignment()
    {
        return this.fieldAlignment;
    }

    @Override
    public String getDefaultValue(Context context)
    {
        String defaultValue = super.getDefaultValue(context);

        // An empty inherited default becomes unchecked, so new instances always store "0" or "1"
        // for a checkbox.
        if (TextUtils.isEmpty(defaultValue))
        {
            defaultValue = VALUE_UNCHECKED;
        }

        return defaultValue;
    }

    @Override
    protected void copyComponent(RowComponent fromComponent, FormRowFieldRow fieldListRow)
    {
        CheckBoxField checkBoxField = null;

        if (fromComponent instanceof CheckBoxField)
        {
            checkBoxField = (CheckBoxField) fromComponent;
        }

        // A source of another type copies nothing, not even the inherited fields.
        if (checkBoxField != null)
        {
            super.copyComponent(checkBoxField, fieldListRow);

            this.alignment = checkBoxField.alignment;
            this.fieldAlignment = checkBoxField.fieldAlignment;
        }
    }
}
