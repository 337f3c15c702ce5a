package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Map;

/**
 * Renderer for a component's label: as a row it holds the label block, to which subclasses add
 * the value; as a table cell it shows the label text.
 */
public class LabelRenderer extends BaseCell {

	private static final float LINE_SPACING = 1.5f;

	public LabelRenderer(Context context, Label component, Map<String, String> values) {
		super(context, component, values);
	}

	@Override
	public PdfPTable createRow(Document document, Long rowIndex) throws DocumentException {
		PdfPTable table = newTable();
		table.addCell(buildLabelBlock());
		return table;
	}

	@Override
	public PdfPCell createCell(Document document, Long rowIndex, CellType type) throws DocumentException {
		PdfPCell cell = buildLabelBlock();
		styleCellKind(cell, type);
		return cell;
	}

	/**
	 * The stored value is keyed by the component's full data field name for the row; null when
	 * there is none.
	 */
	protected String lookupFieldValue(FormComponent component, Long rowIndex) {
		if(values == null) {
			return null;
		}
		return values.get(component.getFullDataFieldName(rowIndex));
	}

	protected PdfPCell buildLabelBlock() {
		Label label = (Label) component;
		String text = label.getLabel(context);
		if(text != null && label.getCapitaliseLabel()) {
			text = text.toUpperCase();
		}
		PdfPCell cell = new PdfPCell(new Phrase(text, createFont(true)));
		styleCell(cell, false);
		return cell;
	}

	/**
	 * One line of value text: the value font's size times the line spacing.
	 */
	protected float getLineHeight() {
		return createFont(false).getCalculatedLeading(LINE_SPACING);
	}

	/**
	 * The component's text size is scaled down like the report's other font sizes; bold and italic
	 * come from the component. The colour is set by styleCell.
	 */
	protected Font createFont(boolean labelField) {
		Font font = new Font();
		Integer textSize = component.getTextSize(context, labelField);
		if(textSize != null) {
			font.setSize(ScaleUtil.scaleDown(textSize));
		}
		int style = Font.NORMAL;
		Boolean bold = component.getBold(labelField);
		if(bold != null && bold) {
			style |= Font.BOLD;
		}
		Boolean italic = component.getItalic(labelField);
		if(italic != null && italic) {
			style |= Font.ITALIC;
		}
		font.setStyle(style);
		return font;
	}
}
