/*
 * Describes one tab of a tabbed form as parsed by the Simple framework: a required label and ID,
 * the rows shown in the tab, and an optional data section name.
 */
package com.beardedhen.formhatcher.form;

import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "FormTab")
public class FormTab implements Serializable
{
    private static final long serialVersionUID = 1L;
	
	@Attribute(required = true)
	private String tabLabel;
	
	@Attribute(required = true)
	private String tabId;
	
	/**
	 * The list is inline, so row elements sit directly inside FormTab with no wrapper element.
	 */
	@ElementList(inline=true)
	private List<RowDefinition> rows;
	
	@Attribute(required = false)
	private String dataSectionName;

	public FormTab()
	{
	} 

    public String getTabLabel()
    {
        return tabLabel;
    }

    public String getTabId()
    {
        return tabId;
    }

    public List<RowDefinition> getRows()
    {
        return rows;
    }

    public String getDataSectionName()
    {
        return dataSectionName;
    }
}
