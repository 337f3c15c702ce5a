/*
 * Shared base for the PDF renderers of form components. Each subclass builds either a whole row as
 * a table with createRow, or one cell of a table layout with createCell, from the component and
 * value map given at construction. newTable sizes its columns from columnWidths, which subclasses
 * may override. The two styling helpers give label, value, header and summary cells their padding,
 * borders, background and text colour.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.formsonmobile.lite.custom.R;

import java.awt.Color;
import java.util.Map;

/**
 * Base cell renderer for all components
 */
public abstract class BaseCell {

	/**
	 * Cell padding and border width shared by both styling helpers, in PDF points.
	 */
	private static final int LABEL_GAP = 2;
	private static final int TEXT_MARGIN = 5;
	private static final int SMALL_MARGIN = 5;
	private static final float BORDER_WIDTH = 0.5F;

	protected Context context;
	protected FormComponent component;
	protected Map<String, String> values;

	/**
	 * RGB values passed to Color when cells are styled: white for value and most kind cells, light
	 * grey for header cells and grey for borders.
	 */
	protected final int BACKGROUND_COLOR = 0xffffff;
	protected final int BORDER_COLOR = 0x808080;
	protected final int HEADER_COLOR = 0xe0e0e0;
	protected static final int PADDING = 15;

	/**
	 * Builds the complete block for this component at the given repeat row index, to be added to
	 * the page.
	 */
	public abstract PdfPTable createRow(Document document, Long rowIndex) throws DocumentException;
	/**
	 * Builds a single cell of the given kind for use inside a table layout rather than a full row.
	 */
	public abstract PdfPCell createCell(Document document, Long rowIndex, CellType type) throws DocumentException;

	public BaseCell(Context context, FormComponent component, Map<String, String> values) {
		this.context = context;
		this.component = component;
		this.values = values;
	}

	protected void applyBorder(PdfPCell cell) {
		cell.setBorder(Rectangle.BOX);
	}

	/**
	 * The column count is the length of columnWidths(), so an override returning three widths
	 * gives a three-column table; widths are relative shares of the full page width.
	 */
	protected PdfPTable newTable() throws DocumentException {
		float[] columnWidths = columnWidths();
		PdfPTable table = new PdfPTable(columnWidths.length);
		table.setWidthPercentage(100f);
		table.setWidths(columnWidths);
		applyBorder(table.getDefaultCell());
		return table;
	}

	/**
	 * A value cell is boxed with a white background and a grey border, while a label cell has no
	 * border.
	 */
	protected void styleCell(PdfPCell cell, boolean isValueCell) {
		cell.setPaddingTop(LABEL_GAP);
		cell.setPaddingBottom(TEXT_MARGIN);
		cell.setBorderWidth(BORDER_WIDTH);
		if(isValueCell) {
			cell.setBackgroundColor(new Color(BACKGROUND_COLOR));
			cell.setBorder(Rectangle.BOX);
			cell.setBorderColor(new Color(BORDER_COLOR));
		} else {
			cell.setBorder(Rectangle.NO_BORDER);
		}
		// Text colour is applied only when the cell holds a phrase; the component's label colour
		// (true) or value colour (false) is used, and a null colour leaves the font unchanged.
		Phrase phrase = cell.getPhrase();
		if(phrase != null) {
			Integer textColor = component.getTextColor(!isValueCell);
			if(textColor != null) {
				phrase.getFont().setColor(new Color(textColor));
			}
		}
	}

	/**
	 * Styles a cell by its kind: SUMMARY_LABEL cells are borderless and right-aligned, every other
	 * kind is boxed, and only HEADER gets the grey background.
	 */
	protected void styleCellKind(PdfPCell cell, CellType type) {
		cell.setPaddingTop(LABEL_GAP);
		cell.setPaddingBottom(TEXT_MARGIN);
		cell.setPaddingLeft((float) SMALL_MARGIN);
		cell.setPaddingRight((float) SMALL_MARGIN);

		if(type != CellType.SUMMARY_LABEL) {
			cell.setBorder(Rectangle.BOX);
			cell.setBorderWidth(BORDER_WIDTH);
			cell.setBorderColor(new Color(BORDER_COLOR));
		} else {
			cell.setBorder(Rectangle.NO_BORDER);
		}
		int cellColor = type == CellType.HEADER ? HEADER_COLOR : BACKGROUND_COLOR;
		cell.setBackgroundColor(new Color(cellColor));
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		if(type == CellType.SUMMARY_LABEL) {
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		}
	}

	/**
	 * One full-width column is used when there is no data field name, or when the layout is
	 * vertical and the component is not a RadioGroup; a RadioGroup stays two columns even when
	 * vertical.
	 */
	protected float[] columnWidths() {
		float[] columnWidths;
		if(TextUtils.isEmpty(component.getDataFieldName()) || (component.isVerticalOrientation() && !(component instanceof RadioGroup))) {
			columnWidths = new float[]{ 100f };
		} else {
			columnWidths = new float[2];
			Integer labWidth = component.getLayoutWeight(true);
			if(labWidth == null) {
				labWidth = context.getResources().getInteger(R.integer.field_weighting_label);
			}
			Integer valWidth = component.getLayoutWeight(false);
			if(valWidth == null) {
				valWidth = context.getResources().getInteger(R.integer.field_weighting_value);
			}
			// Weights are normalised to percentages: label 1 and value 2 give 33.3 for the label
			// and 66.7 for the value.
			float fvalWidth = valWidth * 100f / (valWidth + labWidth);
			float flabWidth = labWidth * 100f / (valWidth + labWidth);

			// LEFT alignment puts the value column first; any other alignment puts the label
			// first.
			if(component.getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
				columnWidths[0] = fvalWidth;
				columnWidths[1] = flabWidth;
			} else {
				columnWidths[0] = flabWidth;
				columnWidths[1] = fvalWidth;
			}
		}
		return columnWidths;
	}
}
