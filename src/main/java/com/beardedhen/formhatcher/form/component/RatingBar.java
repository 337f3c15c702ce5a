/*
 * Describes a star rating component read from a RatingBar XML element. The optional star count and
 * step size are returned exactly as read, possibly null, with no defaults applied. Both are
 * copied, together with the parent's fields, when cloned from another RatingBar.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "RatingBar")
public class RatingBar extends OptionGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private Integer numStars;

    @Attribute(required = false)
    private Float stepSize;

    public Integer getNumStars() {
        return numStars;
    }

    public Float getStepSize() {
        return stepSize;
    }

    public Boolean getReadOnly() {
        // Exposes the readOnly field inherited from a parent class.
        return readOnly;
    }

    @Override
    protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
        RatingBar existing = null;
        if (existingComponent instanceof RatingBar) {
            existing = (RatingBar) existingComponent;
        }

        if (existing != null) {
            super.copyComponent(existing, fieldListRow);
            numStars = existing.numStars;
            stepSize = existing.stepSize;
        }
    }
}
