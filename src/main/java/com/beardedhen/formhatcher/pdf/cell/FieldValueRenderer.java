package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.form.component.Label;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Map;

/**
 * Renderer for fields shown as text (option groups, text fields and dates): the label, then the
 * stored value in its display form.
 */
public class FieldValueRenderer extends LabelRenderer {

	public FieldValueRenderer(Context context, Label component, Map<String, String> values) {
		super(context, component, values);
	}

	@Override
	public PdfPTable createRow(Document document, Long rowIndex) throws DocumentException {
		// The row from LabelRenderer holds the label, and the value block is added after it.
		PdfPTable table = super.createRow(document, rowIndex);
		table.addCell(buildValueBlock(rowIndex));
		return table;
	}

	@Override
	public PdfPCell createCell(Document document, Long rowIndex, CellType type) throws DocumentException {
		// FIELD and CELL cells hold only the value without its label. Every other type gets the
		// LabelRenderer cell.
		if(type == CellType.FIELD || type == CellType.CELL) {
			return buildValueBlock(rowIndex);
		}
		return super.createCell(document, rowIndex, type);
	}

	/**
	 * Option values show their option label and dates their display format; an empty value gives
	 * an empty box one line high.
	 */
	private PdfPCell buildValueBlock(Long rowIndex) {
		String value = ((Label) component).getDisplayableFieldValue(context, lookupFieldValue(component, rowIndex));
		PdfPCell valueCell = new PdfPCell(new Phrase(value, createFont(false)));
		// Without a minimum height, an empty value would give a box with no height at all.
		valueCell.setMinimumHeight(getLineHeight());
		styleCell(valueCell, true);
		return valueCell;
	}
}
