/*
 * Declares the callbacks a renderer implements to write a form's content: begin and end hooks,
 * plus methods for tabs, rows, components, column headers, spacing and whole instances. Component
 * and row writes carry a CellType that says which kind of cell is being produced. Several methods
 * may throw iText DocumentException types as well as general exceptions.
 */
package com.beardedhen.formhatcher.export;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface ExportVisitor
{
    void begin() throws Exception;

    void writeTab(FormTab tab, boolean firstTab) throws DocumentException, Exception;

    void writeComponent(
            FormComponent component,
            Long serial,
            int indentLevel,
            Map<String, String> dataMap,
            List<ExportColumn> exportColumns,
            CellType type) throws Exception;

    void writeRow(RowDefinition rowDefinition, CellType type) throws DocumentException;

    void writeInstance(OutputStream o, FormInstance inst) throws Exception;

    void writeHeader(List<ExportColumn> exportList) throws BadElementException, IOException, DocumentException;

    void writeSpacing(float[] floats, int numChildren, RowDefinition rowDefinition, boolean firstRowInTable)
            throws Exception;

    void end() throws Exception;

    /**
     * Tags a write with the role of the cell being output.
     */
    enum CellType
    {
        FIELD, HEADER, CELL, SUMMARY_LABEL
    }
}
