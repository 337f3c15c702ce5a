/*
 * Gives a name to a single Row definition so the row can be referred to by that name.
 */
package com.beardedhen.formhatcher.form;

import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "RowTemplate")
public class RowTemplate implements Serializable
{
    private static final long serialVersionUID = 1L;
	
	@Attribute(required = true)
	private String name;
	
	/**
	 * Each template holds exactly one required Row element.
	 */
	@Element(name = "Row", required = true)
	private RowDefinition row;

	public RowTemplate() {

	}

	public RowDefinition getRow() {
		return row;
	}

	public String getName() {
		return name;
	}
}
