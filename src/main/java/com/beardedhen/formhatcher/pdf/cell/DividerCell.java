/*
 * Draws a section divider as a horizontal rule: the middle cell of a table shows only a bottom
 * border, and blank side cells centre it when the line is narrower than the page. It is built
 * without a value map. It cannot be placed in a table layout, since createCell always throws.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.form.component.Divider;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;

/**
 * Renderer for a section Divider.
 */
public class DividerCell extends BaseCell {

	/**
	 * Minimum height of the rule and spacer cells, which sets the vertical gap the divider takes
	 * up.
	 */
	protected static final int SPACING = 20;
	private Divider divider;

	public DividerCell(Context context, Divider divider) {
		super(context, divider, null);
		this.divider = divider;
	}

	@Override
	public PdfPTable createRow(Document document, Long rowIndex) throws DocumentException {
		PdfPTable innerTable = newTable();

		PdfPCell spacerCell = new PdfPCell();
		spacerCell.setBorder(Rectangle.BOX);
		spacerCell.setMinimumHeight(SPACING);
		// Three columns exist only when columnWidths added side margins, which happens for a line
		// width below 100; the same spacer cell fills both sides.
		if(innerTable.getNumberOfColumns() == 3) {
			innerTable.addCell(spacerCell);
		}
		innerTable.addCell(createRule());
		if(innerTable.getNumberOfColumns() == 3) {
			innerTable.addCell(spacerCell);
		}
		return innerTable;
	}

	protected PdfPCell createRule() {
		PdfPCell ruleCell = new PdfPCell();
		ruleCell.setBorder(Rectangle.BOX);
		ruleCell.setBorder(Rectangle.BOTTOM);
		ruleCell.setBorderColor(new Color(BORDER_COLOR));
		ruleCell.setMinimumHeight(SPACING);
		return ruleCell;
	}

	/**
	 * Line width is a percentage of the page, defaulting to 80, which gives widths 10, 80 and 10.
	 * The halves use integer division, so 75 gives 12, 75 and 12, and the rule takes 75 of 99
	 * relative units.
	 */
	@Override
	protected float[] columnWidths() {
		Integer lineWidth = divider.getLineWidth();
		if(lineWidth == null) {
			lineWidth = 80;
		}
		float[] widths;
		if(lineWidth >= 100) {
			widths = new float[]{ 100 };
		} else {
			widths = new float[]{ (100 - lineWidth) / 2, lineWidth, (100 - lineWidth) / 2};
		}
		return widths;
	}

	/**
	 * Throws for every cell kind, so callers building table layouts must exclude dividers.
	 */
	@Override
	public PdfPCell createCell(Document document, Long rowIndex, CellType type) throws DocumentException {
		throw new DocumentException("Divider not allowed wihin a table!");
	}
}
