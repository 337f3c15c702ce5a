/*
 * A decimal text field that points at another field to aggregate, mapped from the AggregateField
 * XML element. Its target is the data field name plus an optional array name, set from XML, copied
 * from another aggregate, or taken from a text field that has an aggregate function.
 * getAggregateTableId and getFullAggregateId build the target id as "tab-list:field".
 */
package com.beardedhen.formhatcher.form.component;

import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "AggregateField")
public class AggregateField extends TextField implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String aggregatedDataFieldName;

    @Attribute(required = false)
    private String aggregatedDataArrayName;

    public AggregateField()
    {
        // Aggregates hold numbers, so decimal input is the default.
        setInputType("numberDecimal");
    }

    /**
     * Copies the source text field, then finalises against the source's own form, tab and list so
     * that the new field resolves in the same context.
     */
    public void copyTextFieldComponent(TextField fromComponent)
    {
        this.copyComponent(fromComponent, null);

        // a text field with an aggregate function becomes an aggregate of its own data field
        if (fromComponent.getAggregateFunctionType() != null)
        {
            aggregatedDataFieldName = fromComponent.getDataFieldName();
            aggregatedDataArrayName = fromComponent.containingListName;
        }

        this.finaliseDefinition(fromComponent.formDefinition, fromComponent.getContainingTab(), fromComponent.getContainingListName());
    }

    @Override
    protected void copyComponent(RowComponent fromComponent, FormRowFieldRow fieldListRow)
    {
        AggregateField aggregateField = null;

        // When copying from a plain TextField, the aggregate names are left as they already are.
        if (fromComponent instanceof AggregateField)
        {
            aggregateField = (AggregateField) fromComponent;
        }

        if (aggregateField != null)
        {
            aggregatedDataFieldName = aggregateField.aggregatedDataFieldName;
            aggregatedDataArrayName = aggregateField.aggregatedDataArrayName;
        }

        // The cast requires the source to be a TextField; any other component type fails here.
        super.copyComponent((TextField) fromComponent, fieldListRow);
    }

    public String getAggregatedDataFieldName()
    {
        return aggregatedDataFieldName;
    }

    public String getAggregatedDataArrayName()
    {
        return aggregatedDataArrayName;
    }

    /**
     * Returns null when no aggregated field is set. Tab "t1" with array "items" gives "t1-items";
     * with no tab and no names it gives "".
     */
    public String getAggregateTableId()
    {
        String aggregateTableId = null;

        if (!TextUtils.isEmpty(this.aggregatedDataFieldName))
        {
            aggregateTableId = "";

            if ((this.containingTab != null) && (!TextUtils.isEmpty(this.containingTab.getTabId())))
            {
                aggregateTableId = this.containingTab.getTabId() + "-";
            }

            // aggregated array name takes precedence over the containing list name
            if (!TextUtils.isEmpty(this.aggregatedDataArrayName))
            {
                aggregateTableId += this.aggregatedDataArrayName;
            }
            else if (!TextUtils.isEmpty(this.containingListName))
            {
                aggregateTableId += this.containingListName;
            }
        }

        return aggregateTableId;
    }

    /**
     * With table id "t1-items" and field "qty" this gives "t1-items:qty". A null or empty table id
     * is returned unchanged, without the field name.
     */
    public String getFullAggregateId()
    {
        String fullAggregateId = getAggregateTableId();

        if (!TextUtils.isEmpty(fullAggregateId))
        {
            fullAggregateId += ":" + this.aggregatedDataFieldName;
        }

        return fullAggregateId;
    }

    @Override
    public TextAlignmentType getValueTextAlignment()
    {
        TextAlignmentType textAlignment = super.getValueTextAlignment();

        // Aggregates are right aligned by default (numbers)
        if (textAlignment == null)
        {
            textAlignment = TextAlignmentType.right;
        }

        return textAlignment;
    }
}
