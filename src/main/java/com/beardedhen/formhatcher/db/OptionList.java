/*
 * Named list of selectable options, stored as one row keyed by name in the OptionList table and
 * also mapped from XML and JSON. The options themselves are not a column here; OptionListDao
 * stores them in their own table and puts them back on the object when reading. Lookups compare
 * against OptionListItem.getValue, which falls back to the item's label.
 */
package com.beardedhen.formhatcher.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "OptionList")
@Root(name = "OptionList")
public class OptionList implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public static final String OPTION_LIST_NAME_COLOUMN = "name";
    /**
     * The name is the primary key, so each list name identifies exactly one row.
     */
    @DatabaseField(id = true, columnName = OPTION_LIST_NAME_COLOUMN)
    @Attribute
    private String name;
    
    /**
     * Not a database column; in XML the Option elements sit directly under OptionList and may be
     * absent.
     */
    @SerializedName("Options")
    @ElementList(inline=true, required=false)
    private List<OptionListItem> options;
    
    public OptionList() { }
    
    public OptionList(String listName, List<OptionListItem> items) {
        name = listName;
        options = items;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Creates and keeps an empty list when none is set, so callers of this getter never receive
     * null.
     */
    public List<OptionListItem> getOptions() {
        if (options == null) {
            options = new ArrayList<OptionListItem>();
        }
        
        return options;
    }
    
    public void setOptions(List<OptionListItem> options) {
        this.options = options;
    }
    
    public void addOptions(List<OptionListItem> options) {
        this.options.addAll(options);
    }
    
    /**
     * Returns the label of the first item whose value matches; null when there are no options or
     * no match. Example: an item with label "Red" and no value has value "Red", so getLabel("Red")
     * returns "Red".
     */
    public String getLabel(String value) {
        if (options != null) {
            for (OptionListItem listItem : options) {
                if (listItem.getValue().equals(value)) {
                    return listItem.getLabel();
                }
            }
        }
        
        return null;
    }
    
    /**
     * This will return the option value added to the list, or the option that
     * already exists with the same value.
     */
    public OptionListItem addOptionIfNotExists(OptionListItem newListItem) {
        // The first item with the same value is returned and the new item is not added.
        if (options != null) {
            for (OptionListItem listItem : options) {
                if (listItem.getValue().equals(newListItem.getValue())) {
                    return listItem;
                }
            }
        } else {
            options = new ArrayList<OptionListItem>(1);
        }
        
        options.add(newListItem);
        return newListItem;
    }
    
    /**
     * Only the first matching item is removed; breaking right after the removal also stops
     * iterating a list that was just changed, which would otherwise throw
     * ConcurrentModificationException.
     */
    public void clearOptionWithValue(String value) {
        if (options != null) {
            for (OptionListItem listItem : options) {
                if (listItem.getValue().equals(value)) {
                    options.remove(listItem);
                    break;
                }
            }
        }
    }
}
