package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;

import com.beardedhen.formhatcher.export.CellType;
import com.beardedhen.formhatcher.form.component.Divider;
import com.c.b.e_2;
import com.c.b.h.dm;
import com.c.b.h.dr;
import com.c.b.k;
import com.c.b.l;

/**
 * Renderer for a section Divider.
 */
public class DividerCell extends BaseCell {

	protected static final int SPACING = 20;
	private Divider divider;

	public DividerCell(Context context, Divider divider) {
		super(context, divider, null);
		this.divider = divider;
	}

	@Override
	public dr createRow(k document, Long rowIndex) throws l {
		dr innerTable = newTable();

		dm spacerCell = new dm();
		spacerCell.g(15);
		spacerCell.h(SPACING);
		// Spacers are added only when the table has three columns, which columnWidths gives for
		// lines under 100; a full-width line is a single rule cell.
		if(innerTable.r() == 3) {
			innerTable.a(spacerCell);
		}
		innerTable.a(createRule());
		if(innerTable.r() == 3) {
			innerTable.a(spacerCell);
		}
		return innerTable;
	}

	protected dm createRule() {
		dm ruleCell = new dm();
		ruleCell.g(15);
		ruleCell.g(2);
		ruleCell.b(new e_2(8421504));
		ruleCell.h(SPACING);
		return ruleCell;
	}

	@Override
	protected float[] columnWidths() {
		// With no line width set, the rule takes 80 percent and leaves 10 on each side.
		Integer lineWidth = divider.getLineWidth();
		if(lineWidth == null) {
			lineWidth = 80;
		}
		float[] widths;
		if(lineWidth >= 100) {
			widths = new float[]{ 100 };
		} else {
			// Integer division splits the remainder, so a width of 75 gives 12, 75, 12 and the
			// columns sum to 99.
			widths = new float[]{ (100 - lineWidth) / 2, lineWidth, (100 - lineWidth) / 2};
		}
		return widths;
	}

	@Override
	public dm createCell(k document, Long rowIndex, CellType type) throws l {
		// A divider can only be a whole row, so asking for a cell always fails.
		throw new l("Divider not allowed wihin a table!");
	}
}
