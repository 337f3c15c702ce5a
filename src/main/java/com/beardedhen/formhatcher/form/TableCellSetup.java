/*
 * Gives one default cell value: the data field name comes from the attribute and the value from
 * the element text, and both are required.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "CellSetup")
public class TableCellSetup implements Serializable
{
	private static final long serialVersionUID = 1L;
	
    @Attribute(required = true)
	private String dataFieldName;
	    
    @Text(required = true)
	private String value;
	
	public TableCellSetup()
	{
	}
	
	public String getDataFieldName()
    {
    	return dataFieldName;
    }

	public String getValue()
	{
		return value;
	}
}
