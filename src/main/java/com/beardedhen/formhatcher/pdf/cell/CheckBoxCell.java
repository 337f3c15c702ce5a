/*
 * Draws a checkbox field as a row pairing a 20-unit ticked or empty checkbox image, loaded from
 * app resources, with the label block built by LabelRenderer. Field alignment decides which side
 * the image sits on. A failure to load the image becomes a DocumentException, so no row is
 * returned without its box.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.formsonmobile.lite.custom.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Renderer for a CheckBoxField: a ticked or empty checkbox image beside the label
 */
public class CheckBoxCell extends LabelRenderer {

	/**
	 * Width and height of the box the checkbox image is scaled to fit.
	 */
	private static final int IMAGE_SIZE = 20;

	public CheckBoxCell(Context context, CheckBoxField component, Map<String, String> values) {
		super(context, component, values);
	}

	/**
	 * With a single-column table from newTable, as in a vertical layout, the second cell wraps
	 * onto its own row, so the image and label stack instead of sitting side by side.
	 */
	@Override
	public PdfPTable createRow(Document pdfDocument, Long rowIndex) throws DocumentException {
		// The image cell's left padding, with 5 used when the component sets none.
		Integer paddingLeft = component.getPaddingLeft(true);
		if(paddingLeft == null) {
			paddingLeft = 5;
		}
		PdfPTable innerTable = newTable();
		String latestValue = lookupFieldValue(component, rowIndex);
		PdfPCell imageCell = new PdfPCell();

		// Only the stored value "1" shows the ticked box; null, empty or any other value shows the
		// empty one.
		int checkboxImage = R.drawable.checkbox_empty;
		if("1".equals(latestValue)) {
			checkboxImage = R.drawable.checkbox_ticked;
		}
		Image img;
		try {
			img = ImageUtil.loadResourceScaled(context, checkboxImage, IMAGE_SIZE, IMAGE_SIZE);
		} catch (MalformedURLException e) {
			throw new DocumentException("Failed to display checkbox image - Malformed URL");
		} catch (IOException e) {
			throw new DocumentException("Failed to display checkbox image");
		}
		imageCell.addElement(img);
		imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		imageCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		imageCell.setPaddingLeft((float) paddingLeft.intValue());
		// Right padding is 15 × 2/3 = 10, separating the box from the label.
		imageCell.setPaddingRight(PADDING * 2/3f);
		styleCell(imageCell, false);

		PdfPCell labelCell = buildLabelBlock();
		labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);

		// Matches BaseCell.columnWidths, which puts the value width first for LEFT, so the
		// checkbox takes the value-sized column.
		if(component.getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
			innerTable.addCell(imageCell);
			innerTable.addCell(labelCell);
		} else {
			innerTable.addCell(labelCell);
			innerTable.addCell(imageCell);
		}
		return innerTable;
	}
}
