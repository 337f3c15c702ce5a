package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.export.CellType;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.c.b.an;
import com.c.b.e_2;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;
import com.formsonmobile.lite.custom.R;

import java.util.Map;

/**
 * Base cell renderer for all components
 */
public abstract class BaseCell {

	private static final int LABEL_GAP = 2;
	private static final int TEXT_MARGIN = 5;
	private static final int SMALL_MARGIN = 5;
	private static final float BORDER_WIDTH = 0.5F;

	protected Context context;
	protected FormComponent component;
	protected Map<String, String> values;

	protected final int BACKGROUND_COLOR = 0xffffff;
	protected final int BORDER_COLOR = 0x808080;
	protected final int HEADER_COLOR = 0xe0e0e0;
	protected static final int PADDING = 15;

	public abstract dr createRow(k document, Long rowIndex) throws l;
	public abstract dm createCell(k document, Long rowIndex, CellType type) throws l;

	public BaseCell(Context context, FormComponent component, Map<String, String> values) {
		this.context = context;
		this.component = component;
		this.values = values;
	}

	protected void applyPadding(dm cell) {
		cell.g(PADDING);
	}

	/**
	 * The table always spans 100 percent of the available width, with one column per entry from
	 * columnWidths.
	 */
	protected dr newTable() throws l {
		float[] columnWidths = columnWidths();
		dr table = new dr(columnWidths.length);
		table.b(100f);
		table.a(columnWidths);
		applyPadding(table.h());
		return table;
	}

	/**
	 * Value cells get a white background, a grey border and padding; label cells get no padding.
	 */
	protected void styleCell(dm cell, boolean isValueCell) {
		cell.c(LABEL_GAP);
		cell.d(TEXT_MARGIN);
		cell.w(BORDER_WIDTH);
		if(isValueCell) {
			cell.a(new e_2(BACKGROUND_COLOR));
			cell.g(PADDING);
			cell.b(new e_2(BORDER_COLOR));
		} else {
			cell.g(0);
		}
		an pCell = cell.c();
		if(pCell != null) {
			// The flag passed to getTextColor is the inverse of isValueCell, so label cells ask
			// for the label colour.
			Integer textColor = component.getTextColor(!isValueCell);
			if(textColor != null) {
				pCell.t().a(new e_2(textColor));
			}
		}
	}

	protected void styleCellKind(dm cell, CellType type) {
		cell.c(LABEL_GAP);
		cell.d(TEXT_MARGIN);
		cell.a((float) SMALL_MARGIN);
		cell.b((float) SMALL_MARGIN);

		// Summary labels have no border and no padding; every other kind is boxed like a value
		// cell.
		if(type != CellType.SUMMARY_LABEL) {
			cell.g(PADDING);
			cell.w(BORDER_WIDTH);
			cell.b(new e_2(BORDER_COLOR));
		} else {
			cell.g(0);
		}
		// Only HEADER cells get the light grey fill; all other kinds are white.
		int cellColor = type == CellType.HEADER ? HEADER_COLOR : BACKGROUND_COLOR;
		cell.a(new e_2(cellColor));
		cell.b(5);
		if(type == CellType.SUMMARY_LABEL) {
			cell.a(2);
		}
	}

	protected float[] columnWidths() {
		float[] columnWidths;
		// A component with no data field, or a vertical one other than a RadioGroup, gets a single
		// full-width column for the label above the value.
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
			// Weights become percentages; a label weight of 1 and a value weight of 3 give 25 and
			// 75.
			float fvalWidth = valWidth * 100f / (valWidth + labWidth);
			float flabWidth = labWidth * 100f / (valWidth + labWidth);

			// LEFT alignment puts the value column first, so callers that read index 1 get the
			// label share in that case.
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
