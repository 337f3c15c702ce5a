/*
 * Extends the photo component to hold several photos, adding a maximum count and a layout
 * orientation read from optional PhotoGallery attributes. All inherited photo settings and their
 * defaults still apply.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A component to allow multiple photos to be captured in the data entry, and possibly
 * for the PDF output
 */
@Root(name = "PhotoGallery")
public class PhotoGallery extends PhotoCapture implements Serializable {

    private static final long serialVersionUID = 2L;

    @Attribute(required = false)
    private Integer maxPhotos;

    @Attribute(required = false)
    private String orientation;

    @Override
    public boolean isSingleHeight() {
        return false;
    }

    /**
     * Copies only when the source is a PhotoGallery; the orientation is taken from it after the
     * parent copies its own fields.
     */
    @Override
    protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
        PhotoGallery existing = null;
        if (existingComponent instanceof PhotoGallery) {
            existing = (PhotoGallery) existingComponent;
        }

        if (existing != null) {
            super.copyComponent(existing, fieldListRow);
            orientation = existing.orientation;
        }
    }


    public Integer getMaxPhotos() {

        // Default max limit
        if(maxPhotos == null) {
            // The default of 100 is stored in the field, so later calls return it directly.
            maxPhotos = 100;
        }

        return maxPhotos;
    }

    @Override
    public boolean isVerticalOrientation() {
        // Only the exact, case-sensitive text "vertical" gives true; a missing attribute or any
        // other text gives false.
        return orientation != null && orientation.equals("vertical");
    }
}
