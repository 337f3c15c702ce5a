/*
 * Describes a Row element whose fields, nested rows, columns and table setup form one repeating
 * list item, along with the list's data array name and layout options. The copy constructor turns
 * a template parsed from XML into a concrete row: it substitutes the row prefix into the array
 * name and recursively copies nested rows. finaliseDefinition then stores the form, tab and list
 * name, which getDataArrayId and the inherited name-prefix methods read. Rows sort by component
 * id, then by row index.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormRowFieldList;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.TableSetupList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Common definitions within a list row item specified in ONE RowDefinition.
 */
@Root(name = "Row")
public class RowDefinition extends FieldCollectionDefinition implements Comparator<RowDefinition> {

    public static final String TAB_SECTION_SEPARATOR = "-";
    /**
     * Used when building inherited name prefixes: list "items" at index 2 gives "items[2]:".
     */
    public static final String DATA_LIST_FORMAT = "%s[%d]:";
    /**
     * Formats an index in brackets, so 3 gives "(3)".
     */
    public static final String GALLERY_INDEX_FORMAT = "(%d)";
    public static final String DATA_LIST_SEPARATOR = ":";

	private static final long serialVersionUID = 1L;

	@Element(name = "FieldList", required = false)
	private FormRowFieldList rowFieldList;

	@Element(name = "TableSetupList", required = false)
	private TableSetupList tableSetupList;

	@ElementList(inline = true, required = false)
	private List<ColumnDefinition> columns;

    @ElementList(inline = true, required = false)
    private List<RowDefinition> rows;

	@Attribute(required = false)
	private String dataArrayName;

	@Attribute(required = false)
	private Boolean fixedLength = null;

	@Attribute(required = false)
	private Boolean createLimit = null;

	@Attribute(required = false)
	private ListLayoutFormat layoutFormat = null;

	/**
	 * Second sort key after the component id; set by the copy constructor or by setRowIndex.
	 */
	private int rowIndex;

	public enum ListLayoutFormat {
		list,
		table
	}

    public RowDefinition() {}

    public RowDefinition(int componentId, FormTab containingTab, RowDefinition newListRowDefinition, int newRowIndex,
                  FormRowFieldRow fieldListRow) {
		super(componentId, containingTab, newListRowDefinition, fieldListRow);

        this.rowIndex = newRowIndex;

        if (newListRowDefinition.dataArrayName != null) {
            // Every "##" is replaced by the row prefix, so "items##" with prefix "A" becomes
            // "itemsA".
            dataArrayName = newListRowDefinition.dataArrayName.replace("##", fieldListRow.getPrefix());
        }
        else {
            dataArrayName = null;
        }

        fixedLength = newListRowDefinition.fixedLength;

        layoutFormat = newListRowDefinition.layoutFormat;

        if (newListRowDefinition.rows != null) {

            rows = new ArrayList<RowDefinition>(newListRowDefinition.rows.size());

            for(RowDefinition row : newListRowDefinition.rows) {
                // Each nested row receives this row's component id and uses the template row's own
                // component id as its row index. Nested rows therefore share one id and are
                // ordered by that index.
                rows.add(new RowDefinition(componentId, containingTab, row, row.getComponentId(), fieldListRow));
            }
        }
    }

	public String getDataArrayId() {
		String dataId = "";
		if (containingTab != null) {
			// With tab "T1" and name "items" the id is "T1-items"; with neither, it is an empty
			// string.
			dataId = containingTab.getTabId() + TAB_SECTION_SEPARATOR;
		}

		if (dataArrayName != null) {
			dataId += dataArrayName;
		}

		return dataId;
	}

	public String getDataArrayName() {
		return dataArrayName;
	}

	/**
	 * @return is this a fixed length list or OK to support add/remove
	 */
	public boolean isFixedLength() {
        // A table setup list makes the list fixed even when the attribute is false or absent.
        return ((fixedLength != null) && fixedLength) || (tableSetupList != null);
	}

    public List<RowDefinition> getRows() {
        return rows;
    }

    public void setRows(List<RowDefinition> rows) {
        this.rows = rows;
    }

    public FormRowFieldList getRowFieldList() {
		return rowFieldList;
	}

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

	public int getRowIndex() {
		return rowIndex;
	}

    @Override
    public List<ColumnDefinition> getColumns() {
        return columns;
    }

	@Override
	public void finaliseDefinition(FormDefinition formDefinition, FormTab containingTab, String listName) {
        this.formDefinition = formDefinition;
        this.containingTab = containingTab;
        this.containingListName = listName;
	}

	@Override
	public int compare(RowDefinition left, RowDefinition right) {
		// Order in id ascending order, then row index
		int result = -1;

		// Ids 4 and 5 give -1; ids 5 and 5 with row indexes 2 and 1 give +1; equal ids and equal
		// indexes give 0.
		if (left.getComponentId() >= right.getComponentId()) {
			if (left.getComponentId() > right.getComponentId()) {
				result = +1;
			}
			else if (left.rowIndex >= right.rowIndex) {
				result = left.rowIndex > right.rowIndex ? +1 : 0;
			}
		}

		return result;
	}

	public ListLayoutFormat getLayoutFormat() {
        // A missing layoutFormat attribute means list layout.
        return layoutFormat == null? ListLayoutFormat.list: layoutFormat;
    }

    public boolean isTableFormat() {
        return getLayoutFormat() == ListLayoutFormat.table;
    }

	public boolean isCreateLimit() {
		return (createLimit != null) && createLimit;
	}

    public TableSetupList getTableSetupList() {
        return tableSetupList;
    }

}
