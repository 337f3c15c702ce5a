/*
 * Holds a label read from the Text element, with an optional locale id and text alignment; its
 * label text is the inherited label passed through getCompanyField, and copying carries both
 * attributes over from another FreeText.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Component for text labels that may not be declared in strings.xml
 */
@Root(name = "Text")
public class FreeText extends Label implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Locale id for the text
    */
   @Attribute(required=false)
   protected String localeId;

   /** Text alignment for component
    */
   @Attribute(required=false)
   private TextAlignmentType textAlignment;

   public String getLocaleId() {
      return localeId;
   }

   public TextAlignmentType getTextAlignment() {
      // Falls back to left when the attribute is absent, so callers never receive null.
      return (textAlignment==null) ? TextAlignmentType.left : textAlignment;
   }

   @Override
   public String getLabel(Context context) {
      /* Do company things on label
       */
      return getCompanyField(context, super.getLabel(context));
   }

   @Override
   protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
      FreeText component= null;
      if (existingComponent instanceof FreeText) {
         component= (FreeText) existingComponent;
      }

      // When the source is not a FreeText, nothing is copied, not even the inherited attributes,
      // so this component keeps its current values.
      if (component!=null) {
         /* Copy attributes
          */
         super.copyComponent(existingComponent, fieldListRow);
         localeId= component.localeId;
         textAlignment=component.textAlignment;
      }
   }
}
