/*
 * Describes a signature capture component read from a SignaturePanel XML element, with an optional
 * orientation, an expand-for-input flag and an overlay label. When absent, vertical orientation
 * and expansion both read as false, the overlay label as null, and the height as four lines.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A component to allow a signature to be captured for the data entry, and possibly
 * for the PDF output
 */
@Root(name = "SignaturePanel")
public class SignaturePanel extends Label implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_IMAGE_LINE_SIZE = 4;

    @Attribute(required = false)
    private String orientation;

    @Attribute(required = false)
    private Boolean expandForInput;

    @Attribute(required = false)
    private String overlayLabel;

    @Override
    public boolean isSingleHeight() {
        return false;
    }

    @Override
    public boolean isVerticalOrientation() {
        // Only the exact, case-sensitive text "vertical" gives true.
        return orientation != null && orientation.equals("vertical");
    }

    public boolean isExpandForInput() {
        return expandForInput != null && expandForInput;
    }

    /**
     * When the source is another SignaturePanel, the parent's fields and the orientation are
     * copied; any other source type leaves this panel unchanged.
     */
    @Override
    protected void copyComponent(RowComponent instance, FormRowFieldRow fieldListRow) {

        SignaturePanel other = null;
        if (instance instanceof SignaturePanel) {
            other = (SignaturePanel) instance;
        }

        if (other != null) {
            super.copyComponent(other, fieldListRow);
            this.orientation = other.orientation;
        }
    }

    @Override
    public Integer getNumberOfLines() {
        // Four lines is the height used when numberOfLines was not given.
        return numberOfLines == null ? DEFAULT_IMAGE_LINE_SIZE : numberOfLines;
    }

    public String getOverlayLabel() {
        return overlayLabel;
    }
}
