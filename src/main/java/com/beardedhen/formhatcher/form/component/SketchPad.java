/*
 * Describes a sketch component that reuses all photo-capture settings and adds an optional image
 * filename. The filename is read from a SketchPad element or set in code through its setter.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A component to allow a sketch image to be captured/edited for the data entry, and possibly
 * for the PDF output
 */
@Root(name = "SketchPad")
public class SketchPad extends PhotoCapture implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String imageFilename;

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    /**
     * The filename is copied only from another SketchPad, after the parent copies the
     * photo-capture fields; any other source leaves this pad unchanged.
     */
    @Override
    protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
        SketchPad existing = null;
        if (existingComponent instanceof SketchPad) {
            existing = (SketchPad) existingComponent;
        }

        if (existing != null) {
            super.copyComponent(existing, fieldListRow);
            imageFilename = existing.imageFilename;
        }
    }
}
