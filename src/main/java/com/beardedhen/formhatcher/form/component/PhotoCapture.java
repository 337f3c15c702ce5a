/*
 * Describes a single-photo form component read from a PhotoCapture XML element. Its optional
 * imageSize, showInPDFAppendix and timestampFormatSpecifier attributes stay null when absent. The
 * getters turn those nulls into defaults: the form-wide image size, false, no date formatter, and
 * four lines of height. copyComponent carries these attributes over from another PhotoCapture
 * after the parent copies the inherited fields.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A component to allow a single photo to be captured for the data entry, and possibly
 * for the PDF output
 */
@Root(name = "PhotoCapture")
public class PhotoCapture extends Label implements Serializable {

    private static final int DEFAULT_IMAGE_LINE_SIZE = 4;

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private Integer imageSize;

    @Attribute(required = false)
    private Boolean showInPDFAppendix;

    @Attribute(required = false)
    private String timestampFormatSpecifier;

    @Override
    public boolean isSingleHeight() {
        return false;
    }

    /**
     * Copies nothing at all, not even the inherited fields, unless the source is a PhotoCapture or
     * one of its subclasses.
     */
    @Override
    protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
        PhotoCapture existing = null;
        if (existingComponent instanceof PhotoCapture) {
            existing = (PhotoCapture) existingComponent;
        }

        if (existing != null) {
            super.copyComponent(existing, fieldListRow);
            imageSize = existing.imageSize;
            showInPDFAppendix = existing.showInPDFAppendix;
            timestampFormatSpecifier = existing.timestampFormatSpecifier;
        }
    }

    public int getImageSize() {
        // Falls back to the size held by the inherited formDefinition, so that must be assigned
        // before this is called when the attribute was absent.
        return imageSize == null ? formDefinition.getImageSize(): imageSize;
    }

    public boolean getShowInPDFAppendix() {
        return showInPDFAppendix != null && showInPDFAppendix;
    }

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat getTimestampFormatSpecifier() {
        // Builds a new formatter on each call using the default locale; an invalid pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        return timestampFormatSpecifier != null ? new SimpleDateFormat(timestampFormatSpecifier) : null;
    }

    @Override
    public Integer getNumberOfLines() {
        return numberOfLines == null ? DEFAULT_IMAGE_LINE_SIZE: numberOfLines;
    }
}
