/*
 * Maps an inline list of ListingField XML elements and reports whether any entry uses a given data
 * field name.
 */
package com.beardedhen.formhatcher.form.listing;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ListingDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @ElementList(inline = true)
    private List<ListingField> listingComponents;


    public List<ListingField> getListingComponents() {
        return listingComponents;
    }


    /**
     * Returns true at the first field whose data field name equals the argument; a field with no
     * name never matches.
     */
    public boolean containsDateField(final String dataField) {

        boolean result = false;

        for (ListingField f : listingComponents) {
            if (dataField.equals(f.getDataFieldName())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
