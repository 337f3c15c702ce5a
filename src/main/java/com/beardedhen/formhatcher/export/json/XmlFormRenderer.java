/*
 * Assembles one JSON object for a form instance as an export visitor. writeInstance sets the
 * stream and instance and starts a fresh root, and it must run first or the root and instance are
 * null. writeTab opens a section object for each named tab. writeComponent puts each component's
 * values under the root, the current section, or an item object inside a list array. begin then
 * serializes the finished root to the stream, so it must come after every component has been
 * visited. Tab, list and prefix state kept in fields carries between calls.
 */
package com.beardedhen.formhatcher.export.json;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.export.ExportColumn;
import com.beardedhen.formhatcher.export.ExportVisitor;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class XmlFormRenderer implements ExportVisitor {
 
  /**
   * Object for the current repeat item of the current list. Components whose prefix matches
   * currentPrefix are added to it.
   */
  private JsonObject         itemElement          = null;
  /**
   * Array for the current list, stored in the parent under the list name.
   */
  private JsonArray            fieldArray        = null;
  /**
   * Section for the current tab, or null when the tab has no section name, in which case
   * components go straight into the root.
   */
  private JsonObject         sectionElement       = null;
 private JsonObject xmlRoot;
  private FormInstance       instance;
   private OutputStream output;
  /**
   * Prefix of the item now open. A component with a different prefix starts a new item.
   */
  private String             currentPrefix;
  /**
   * List name of the last list component, or null when the last component was outside any list.
   */
  private String             currentListName;
  /**
   * When set, image values are swapped for remote names, and new local files are queued for
   * upload.
   */
  private boolean            clearUploads;
  private ImageSynchItemDao  synchItemDao;

  public XmlFormRenderer(Context context, boolean oClearUploads) {
     this.clearUploads = oClearUploads;
     synchItemDao = new ImageSynchItemDao(context);
  }

  @Override
  public void begin() throws Exception {
      // Writes the whole root in one go using getBytes() with the platform default charset.
      // Nothing reaches the stream before this call.
      output.write(xmlRoot.toString().getBytes());
   }

  @Override
  public void end() throws Exception {

  }

  @Override
  public void writeComponent(FormComponent component, Long repeatIndex, int componentPosition,
      Map<String, String> fieldValues, List<ExportColumn> attachments, CellType renderPhase) throws Exception {
 
    // Components excluded from upload, or without a data field name, are skipped and leave the
    // list state untouched.
    if (component != null && !component.isExcludedFromUpload() &&
        !TextUtils.isEmpty(component.getDataFieldName())) {
      JsonObject parent = (sectionElement == null) ? xmlRoot : sectionElement;
      String oContainingListName = component.getContainingListName();
      if (TextUtils.isEmpty(oContainingListName)) {
        // Leaving a list clears the open item and list name, so the next component of a list
        // starts a new array.
        if (currentListName != null) {
           itemElement = null;
          currentListName = null;
         }
      } else {
        // A new list name, for example moving from list a to list b, opens a fresh array in the
        // parent and clears the prefix.
        if (!oContainingListName.equals(currentListName)) {
          currentListName = oContainingListName;
          currentPrefix = null;
           fieldArray = new JsonArray();
           parent.add(currentListName, fieldArray);
         }
        String oNewPrefix = component.getFullPrefix(repeatIndex);
        // A change of prefix, for example moving to the next repeat index, starts a new item
        // object. currentPrefix is reset when a new array starts, so the first component of a new
        // list always starts a new item.
        if (!oNewPrefix.equals(currentPrefix)) {
           itemElement = new JsonObject();
          fieldArray.add(itemElement);
          currentPrefix = oNewPrefix;
         }
        parent =  itemElement;
      }

      // Values for this component at this repeat index. Null or empty writes no member at all.
      List<ComponentValueField> listFields = instance.getField(component, repeatIndex);
      if( listFields != null && listFields.size()>0) {
        // The upload build (clearUploads) queues new image files and sends known remote names.
        if (clearUploads) {
          for (ComponentValueField field : listFields) {
            // Overwrites each field's value on the returned objects before they are written. For
            // image components this means the remote name where one is known.
            field.setFieldValue(resolveRemoteFilename(component, field.getFieldName(), field.getFieldValue()));
          }
        }
    	  XmlFieldHelper.writeFieldValues(parent, component, listFields);
      }
    }
  }

  @Override
  public void writeTab(FormTab oTab, boolean firstTab) throws Exception {
    // An unnamed tab clears the section, so its components are written to the root.
    if (TextUtils.isEmpty(oTab.getDataSectionName())) {
       sectionElement = null;
    } else {
       sectionElement = new JsonObject();
      xmlRoot.add(oTab.getDataSectionName(), sectionElement);
    }
  }

  @Override
  public void writeSpacing(float[] widths, int numChildren, RowDefinition oRow, boolean isTableHeader) throws Exception {
    //do nothing

  }
  
  /**
   * For PhotoCapture, SketchPad and SignaturePanel, looks up the synch item for this instance and
   * field. If its local name equals the value, the remote name is returned. Otherwise a non-empty
   * value is queued as an UPLOAD item and returned unchanged. Any other component returns the
   * value as given. For example, with a stored pair a.jpg to r1, the value a.jpg yields r1, while
   * b.jpg is queued and stays b.jpg.
   */
  private String resolveRemoteFilename(FormComponent component, String dataFieldName,
      String localFilename) throws SQLException {
    if (component instanceof PhotoCapture || component instanceof SketchPad ||
        component instanceof SignaturePanel) {
      boolean newFilename = true;
      ImageSynchItem imageItem = synchItemDao.get(instance.getId().intValue(), dataFieldName);
      if (imageItem != null) {
        if (imageItem.getLocalFilename().equals(localFilename)) {
          localFilename = imageItem.getRemoteFilename();
          newFilename = false;
         }
      }
      if (newFilename && !TextUtils.isEmpty(localFilename)) {
        // Queue the new file for upload
        imageItem = new ImageSynchItem(instance.getFormLabel(), instance.getId().intValue(), ImageSynchItem.SynchDirection.UPLOAD, localFilename);
        synchItemDao.add(imageItem);
       }
    }
    return localFilename;
  }

  @Override
  public void writeRow(RowDefinition oRow, CellType renderPhase) {
	//do nothing 
	  
  }

  @Override
  public void writeInstance(OutputStream fileStream, FormInstance form) throws Exception {
    output = fileStream;
    instance = form;
     xmlRoot = new JsonObject();
    if (clearUploads) {
        // Removes this instance's UPLOAD items before the walk, so the queue is rebuilt by
        // resolveRemoteFilename during this build.
        synchItemDao.deleteAll(ImageSynchItem.SynchDirection.UPLOAD, form.getId().intValue());
     }
  }

@Override
public void writeHeader(List<ExportColumn> attachments) throws BadElementException, IOException, DocumentException {
	// do nothing
	
}
}
