/*
 * Holds one named value from a field row in the form XML: the name comes from the required name
 * attribute and the value from the element's text.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Field")
public class FormRowField implements Serializable{
    private static final long serialVersionUID = 1L;

    @Attribute(required=true)
    private String name;

    @Text(required=true)
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
