package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Class to handle heading objects: entries that don't have to match anything in strings.xml
 */
@Root(name = "Heading")
public class Heading extends FreeText implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Report page break
    */
   @Attribute(required=false)
   protected Boolean reportPageBreak;

   /** Return report page break
    * @return flag
    */
   public boolean getReportPageBreak() {
      // An unset attribute means there is no page break.
      return (reportPageBreak==null) ? false : reportPageBreak;
   }

   @Override
   protected void copyComponent(RowComponent existingComponent, FormRowFieldRow fieldListRow) {
      Heading component= null;
      if (existingComponent instanceof Heading) {
         component= (Heading) existingComponent;
      }

      // As in FreeText, a source that is not a Heading leaves this component unchanged.
      if (component!=null) {
         /* Copy attributes
          */
         super.copyComponent(existingComponent, fieldListRow);
         // Copied after the FreeText attributes, which the super call has already copied.
         reportPageBreak= component.reportPageBreak;
      }
   }
}
