package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class represents a collection of fields that can be displayed in a row
 */
@Root(name = "FieldRow")
public class FormRowFieldRow implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The prefix for the row */
    @Attribute(required = true)
    private String prefix;

    /** The list of fields to be displayed within this row */
    @ElementList(inline = true, entry = "Field")
    private List<FormRowField> fields;

    /**
     * No-argument constructor, so the XML framework can create the row before it fills the fields.
     */
    public FormRowFieldRow()
    {
    }

    /**
     * Null when the row was built without a Field entry list. The list is handed out as held, so
     * changes made by callers are seen by this row.
     */
    public List<FormRowField> getFields()
    {
        return fields;
    }

    public String getPrefix()
    {
        return prefix;
    }
}
