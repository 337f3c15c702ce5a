/*
 * One option, a label and value, inside a named option list, stored in the OptionListItem table
 * and read from XML Option elements. An item may name a parent item's value, and generatedItem
 * marks items built by the two-argument constructor. getValue falls back to the label when no
 * value is set, and equality compares only that effective value.
 */
package com.beardedhen.formhatcher.db;

import com.beardedhen.common.text.NullSafeStrings;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "OptionListItem")
@Root(name = "Option")
public class OptionListItem implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public static final String ID_COLOUMN = "id";
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true, columnName = ID_COLOUMN)
    private int id;

    public static final String OPTION_LIST_NAME_COLOUMN = "optionListName";
    /**
     * Set by OptionListDao before insert; not read from XML.
     */
    @DatabaseField(columnName = OPTION_LIST_NAME_COLOUMN)
    private String optionListName;
    
    public static final String VALUE_COLOUMN = "value";
    @DatabaseField(columnName = VALUE_COLOUMN)
    @Attribute(required = false)
    private String value;
    
    @DatabaseField
    @Attribute
    private String label;
    
    public static final String PARENT_LIST_ITEM_VALUE_COLOUMN = "parentListItemValue";
    @DatabaseField(canBeNull = true, columnName = PARENT_LIST_ITEM_VALUE_COLOUMN)
    @Attribute(required = false)
    private String parentListItemValue;
    
    public static final String GENERATED_ITEM_COLOUMN = "generatedItem";
    @DatabaseField(columnName = GENERATED_ITEM_COLOUMN)
    private boolean generatedItem;
    
    public OptionListItem() { }
    
    /**
     * Items built this way are marked as not generated.
     */
    public OptionListItem(String parentOptionValue, String label, String value) {
        this.label = label;
        this.value = value;
        this.parentListItemValue = parentOptionValue;
        generatedItem = false;
    }
    
    /**
     * Items built this way are marked as generated and have no parent value.
     */
    public OptionListItem(String label, String value) {
        this.label = label;
        this.value = value;
        this.parentListItemValue = null;
        generatedItem = true;
    }

    public String getLabel() {
        return label;
    }
    
    public String getValue() {
        // Example: label "Yes" with a null value gives "Yes".
        return value != null ? value : label;
    }

    public String getParentListItemValue() {
        return parentListItemValue;
    }
    
    public String getOptionListName() {
        return optionListName;
    }

    public void setOptionListName(String optionListName) {
        this.optionListName = optionListName;
    }

    @Override
    public String toString() {
        return label;
    }
    
    @Override
    public boolean equals(Object other) {
        // Any object that is not an OptionListItem, including null, is unequal.
        if (!(other instanceof OptionListItem)) {
            return false;
        }

        final OptionListItem otherItem = (OptionListItem) other;
        // Id, label and list name are ignored, so items from different lists with the same
        // effective value compare equal.
        return NullSafeStrings.equal(getValue(), otherItem.getValue());
    }
}
