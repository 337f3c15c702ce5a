/*
 * Collects the stored image entries of one form instance by running the inherited form walk with
 * every layout hook left empty. getFormImages starts the walk. addFormRow passes each list row's
 * nested rows back into the walk so that components inside lists are reached. buildComponent
 * appends one FormField to imageFields for each value field of a photo, sketch or signature
 * component. The list belongs to the builder, so entries from repeated calls build up in the same
 * list.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.InstanceBuilder;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FormImageBuilder extends BaseInstanceBuilder implements InstanceBuilder
{
    /**
     * Instance whose stored values are read; it is given once at construction and reused by every
     * walk.
     */
    private FormInstance formInstance;

    /**
     * Result list, filled only by buildComponent and handed out as is by getFormImages.
     */
    private List<FormField> imageFields;

    public FormImageBuilder(Context context, FormInstance formInstance)
    {
        super(context);

        this.formInstance = formInstance;
        this.imageFields = new ArrayList<FormField>();
    }

    /**
     * Returns the builder's own list rather than a copy, so changes the caller makes to it show up
     * in later results.
     */
    public List<FormField> getFormImages() throws Exception
    {
        // walks the form and collects the image fields
        build(formInstance, true);
        return this.imageFields;
    }

    @Override
    protected void preBuildForm()
    {
    }

    @Override
    protected void preBuildTab(FormTab tab, boolean firstTab) throws Exception
    {
    }

    @Override
    protected void preBuildRowContainer()
    {
    }

    @Override
    protected void buildRowContainer(FormTab tab, RowDefinition rowDef)
    {
    }

    @Override
    protected void postBuildRowContainer(RowDefinition rowDef)
    {
    }

    @Override
    protected void buildSummaryColumnRow(ColumnDefinition columnDef, int layoutWidthsTally, int summaryCellWeight)
    {
    }

    @Override
    protected void addFormRow(FormTab tab, RowDefinition rowDef, long rowIndex, boolean adding)
    {
        // Keeps the same row index while descending, so components in nested rows get the list
        // index of the row that holds them.
        buildRows(tab, rowDef.getRows(), rowIndex);
    }

    @Override
    protected boolean preBuildComponents(RowDefinition rowDef, Long listIndex)
    {
        return true;
    }

    @Override
    protected void buildComponent(RowComponent component, Long listIndex, int componentIndex, boolean lastComponent)
    {
        // Every other component type, including plain data fields, adds nothing here.
        if ((component instanceof PhotoCapture) || (component instanceof SketchPad) || (component instanceof SignaturePanel))
        {
            // The list index makes the name unique per list row; a gallery has one name per photo.
            // The file name may be null when no image has been stored, and the entry is still
            // added.
            for (ComponentValueField valueField : this.formInstance.getField((FormComponent) component, listIndex)) {
                this.imageFields.add(new FormField(valueField.getFieldName(), valueField.getFieldValue()));
            }
        }
    }

    @Override
    protected void postBuildComponents(RowDefinition rowDef)
    {
    }

    @Override
    protected void postBuildForm()
    {
    }

    @Override
    protected void preBuildColumnContainer()
    {
    }

    @Override
    protected void postBuildColumnContainer()
    {
    }

    @Override
    public void build(Context context, FormInstance formInstance, OutputStream outputStream) throws Exception
    {
    }

    @Override
    public List<Uri> getFileAttachments()
    {
        return null;
    }
}
