package com.beardedhen.formhatcher.form.component;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Class to link guidance notes to field elements
 */
@Root(name = "Guidance")
public class FormGuidanceItem implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Separate data field name from optional prompt
    */
   public static final String FORM_GUIDANCE_FIELD_NAME_VALUE_SEPARATOR="|";

   /** Data field name of field in question, with optional value
    */
   @Attribute
   private String dataFieldNameAndValue;

   /** Return the data field name and value
    * @return data field name and value
    */
   public String getDataFieldNameAndValue() {
      // Returns the raw attribute; splitting on the separator is left to the caller.
      return dataFieldNameAndValue;
   }
}
