package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;
import com.c.b.m;
import com.c.b.v;
import com.formsonmobile.lite.custom.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Renderer for a CheckBoxField: a ticked or empty checkbox image beside the label
 */
public class CheckBoxCell extends LabelRenderer {

	private static final int IMAGE_SIZE = 20;

	public CheckBoxCell(Context context, CheckBoxField component, Map<String, String> values) {
		super(context, component, values);
	}

	@Override
	public dr createRow(k pdfDocument, Long rowIndex) throws l {
		// The left padding doubles as the width given to the image cell, with 5 used when the
		// component sets none.
		Integer labelWidth = component.getPaddingLeft(true);
		if(labelWidth == null) {
			labelWidth = 5;
		}
		dr innerTable = newTable();
		String latestValue = lookupFieldValue(component, rowIndex);
		dm imageCell = new dm();

		int ticked = R.drawable.checkbox_empty;
		// Only the exact value "1" counts as ticked; null, empty or any other value shows the
		// empty box.
		if("1".equals(latestValue)) {
			ticked = R.drawable.checkbox_ticked;
		}
		v img;
		try {
			img = ImageUtil.loadResourceScaled(context, ticked, IMAGE_SIZE, IMAGE_SIZE);
		} catch (MalformedURLException e) {
			// Load failures are rethrown as the PDF library's exception so that createRow's throws
			// clause covers them.
			throw new l("Failed to display checkbox image - Malformed URL");
		} catch (IOException e) {
			throw new l("Failed to display checkbox image");
		}
		imageCell.a((m) img);
		imageCell.b(5);
		imageCell.a(0);
		imageCell.a((float) labelWidth.intValue());
		imageCell.b(PADDING * 2/3f);
		styleCell(imageCell, false);

		dm labelCell = buildLabelBlock();
		labelCell.a(0);

		// LEFT alignment puts the checkbox before the label, and every other alignment puts it
		// after.
		if(((CheckBoxField) component).getFieldAlignment() == FormComponent.AlignmentType.LEFT) {
			innerTable.a(imageCell);
			innerTable.a(labelCell);
		} else {
			innerTable.a(labelCell);
			innerTable.a(imageCell);
		}
		return innerTable;
	}
}
