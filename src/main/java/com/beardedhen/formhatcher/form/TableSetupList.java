/*
 * Holds table setup rows that supply default cell values, looked up by row index and data field
 * name.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "TableSetupList")
public class TableSetupList implements Serializable
{
    private static final long serialVersionUID = 1L;
	
	@ElementList(inline = true, required = false)
	private List<TableSetupRow> tableSetupRowList;
	
	public TableSetupList()
	{
	}
	
	public List<TableSetupRow> getTableSetupRowList()
    {
	    return tableSetupRowList;
    }

	/**
	 * Returns the value of the first cell in the row at listIndex whose field name matches; for
	 * example, index 1 and 'qty' read the second row. Returns null when there are no rows, the
	 * index is past the end, or nothing matches.
	 */
	public String getCellDefaultValue(long listIndex, String dataFieldName)
	{
	    if(tableSetupRowList != null && listIndex < tableSetupRowList.size())
	    {
	        // The long index is cast to int only after it has been checked against the list size.
	        for(TableCellSetup tcs : tableSetupRowList.get((int)listIndex).getCells())
	        {
	            if(tcs.getDataFieldName().equals(dataFieldName))
                {
                    return tcs.getValue();
                }
	        }
	    }

	    return null;
	}
}
