/*
 * Describes a radio button group read from a RadioGroup XML element. It adds an optional
 * orientation to the inherited option group and copies it, along with the parent's fields, when
 * cloned from another RadioGroup.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "RadioGroup")
public class RadioGroup extends OptionGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String orientation;

    RadioGroup() {}

    @Override
    public boolean isVerticalOrientation() {
        // Only the exact, case-sensitive text "vertical" gives true; a missing attribute gives
        // false.
        return orientation != null && orientation.equals("vertical");
    }

    @Override
    protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
        RadioGroup existing = null;
        if (existingComponent instanceof RadioGroup) {
            existing = (RadioGroup) existingComponent;
        }

        if (existing != null) {
            super.copyComponent(existing, fieldListRow);
            orientation = existing.orientation;
        }
    }

}
