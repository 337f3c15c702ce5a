/*
 * One row of table setup: its CellSetup elements sit inline, and each gives a default value for
 * one data field.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "TableSetupRow")
public class TableSetupRow implements Serializable
{
    private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "CellSetup")
	private List<TableCellSetup> cells;
	
	public TableSetupRow()
	{
	}

    public List<TableCellSetup> getCells()
    {
        return cells;
    }
}
