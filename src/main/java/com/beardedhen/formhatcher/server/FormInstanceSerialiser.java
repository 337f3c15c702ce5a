/*
 * Turns a stored form instance into the JSON body sent to the server, and builds a form instance
 * back from downloaded JSON. Both directions first look up the app form definition by form label
 * and keep it in a field that the private helpers read, so addField only works once a public
 * method has set it. Serialising wraps the text from XmlInstanceBuilder in a hand-built object
 * with status, timestamps, definition version and pending media count. Parsing walks the data
 * object recursively through objects and arrays, maps each leaf value to a component's data field
 * name, and logs and drops values that match no component.
 */
package com.beardedhen.formhatcher.server;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.ImageSynchItem;
import com.beardedhen.formhatcher.db.ImageSynchItemDao;
import com.beardedhen.formhatcher.export.json.XmlFieldHelper;
import com.beardedhen.formhatcher.export.json.XmlFormRenderer;
import com.beardedhen.formhatcher.export.json.XmlInstanceBuilder;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoGallery;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormInstanceSerialiser implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * JSON key names; STATUS is written by both serialising methods, MEDIA_COUNT and
   * DEFINITION_VERSION_CODE are only written, and SEQUENCE_NUMBER is only read.
   */
  private static final String STATUS = "status";
  private static final String DATA = "data";
  private static final String CREATION_TIMESTAMP = "creationTimestamp";
  private static final String UPDATE_TIMESTAMP = "updateTimestamp";
  private static final String DEFINITION_VERSION_CODE = "definitionVersionCode";
  private static final String MEDIA_COUNT = "mediaCount";
  private static final String SEQUENCE_NUMBER = "sequenceNumber";

  private static final String UPLOADING = "uploading";
  private static final String UPLOADED = "uploaded";

  /**
   * Definition for the form being processed, set at the start of toJson and parseFormInstance and
   * read by addField; it is state shared between a call and its helpers.
   */
  private AppFormDefinition formDefinition;

  public String toJson(Context context, FormInstance instance) throws Exception {
    this.formDefinition = InputHoundApplication.getFormManager().getAppDefinition(
        instance.getFormLabel());
    // The looked-up definition is attached to the instance before the builder renders it.
    instance.setDefinition(formDefinition);

    String creationDateString = DateFormatter.formatDate(instance.getCreationTimestamp());
    String updateDateString = DateFormatter.formatDate(instance.getUpdateTimestamp());

    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    // Renders the instance into the byte buffer, whose text becomes the data value further down.
    new XmlInstanceBuilder(context, new XmlFormRenderer(context, true)).build(context, instance,
        xml);

    ImageSynchItemDao dao = new ImageSynchItemDao(context);
    // Counts image sync items still queued for upload for this instance; the id is unboxed to int,
    // so an instance with a null id throws NullPointerException here.
    long mediaCount = dao.getCount(ImageSynchItem.SynchDirection.UPLOAD, instance.getId().intValue());

    // {"status":"uploading","creationTimestamp":"creationTimestamp",
    // "definitionVersionCode":"x","mediaCount":"x","data":each form component xml...,
    // "updateTimestamp":updateTimestamp"}
    StringBuilder json = new StringBuilder();
    json.append("{");
    // status (uploading or uploaded)
    json.append("\"").append(STATUS).append("\":\"");
    // Status is uploaded only when no media is pending; for example a count of 3 gives uploading
    // and 0 gives uploaded.
    if (mediaCount == 0) {
      json.append(UPLOADED);
    } else {
      json.append(UPLOADING);
    }
    json.append("\"");
    // creation date
    json.append(",\"").append(CREATION_TIMESTAMP).append("\":\"");
    json.append(creationDateString).append("\"");
    // definition version code
    json.append(",\"").append(DEFINITION_VERSION_CODE).append("\":\"");
    // The version code is written as a quoted string, not a JSON number.
    json.append(String.valueOf(this.formDefinition.getFormSummaryDefinition().getVersionCode()))
        .append("\"");
    // count of media items that are still required to be uploaded
    json.append(",\"").append(MEDIA_COUNT).append("\":\"");
    json.append(String.valueOf(mediaCount)).append("\"");
    // record data
    json.append(",\"").append(DATA).append("\":");
    // The builder output goes in unquoted, so it must already be a complete JSON value; toString
    // decodes the bytes with the platform default charset.
    json.append(xml.toString());
    // update date
    json.append(",\"").append(UPDATE_TIMESTAMP).append("\":\"");
    json.append(updateDateString).append("\"");
    json.append("}");

    return json.toString();
  }

  /**
   * Minimal body that only sets the status, giving {"status":"uploaded"}.
   */
  public String getUploadedStatusJson() {
    StringBuilder json = new StringBuilder();
    json.append("{");
    json.append("\"").append(STATUS).append("\":\"");
    json.append(UPLOADED).append("\"");
    json.append("}");

    return json.toString();
  }

  /**
   * Reads the stream as JSON with Gson, resolves the definition for formLabel, collects fields
   * from the data object, then copies the optional timestamps and sequence number. A root that is
   * not an object yields an instance with no fields, and a missing data object throws. The reader
   * is never closed here, so the caller owns the stream.
   */
  public FormInstance parseFormInstance(InputStream is, String formLabel) throws Exception {
    JsonParser parser = new JsonParser();
    // Decodes the stream with the platform default charset.
    Reader reader = new InputStreamReader(is);

    JsonElement root = parser.parse(reader);

    this.formDefinition = InputHoundApplication.getFormManager().getAppDefinition(formLabel);

    // Starts with a null id; all collected fields are added in one batch at the end.
    FormInstance instance = new FormInstance(null, formDefinition);
    List<FormField> fields = new ArrayList<FormField>();

    if (root.isJsonObject()) {
      JsonObject rootObject = root.getAsJsonObject();
      // data field
      JsonObject dataObject = rootObject.getAsJsonObject(DATA);

      if (dataObject != null) {
        // Each top-level entry is a group object, an array of repeats, or a plain value; its key
        // becomes the parent id for objects, the group id for arrays and the field id for
        // primitives, and JSON nulls are skipped.
        for (Map.Entry<String, JsonElement> dataEntry : dataObject.entrySet()) {
          JsonElement element = dataEntry.getValue();
          if (element.isJsonObject()) {
            addFieldsFromObject(fields, dataEntry.getKey(), null, null, element.getAsJsonObject());
          } else if (element.isJsonArray()) {
            // array of repeating elements
            addFieldsFromArray(fields, null, dataEntry.getKey(), element.getAsJsonArray());
          } else if (element.isJsonPrimitive()) {
            JsonPrimitive value = element.getAsJsonPrimitive();
            addField(fields, null, null, null, 0, dataEntry.getKey(), value.getAsString());
          }
        }
      } else {
        // If data is present but is not an object, Gson's getAsJsonObject throws a
        // ClassCastException before this point.
        throw new RuntimeException("No data field found in form instance JSON");
      }
      // creation date
      JsonPrimitive creationDateText = rootObject.getAsJsonPrimitive(CREATION_TIMESTAMP);
      if (creationDateText != null) {
        // A timestamp that does not match the DateFormatter pattern throws ParseException out of
        // this method.
        instance.setCreationTimestamp(DateFormatter.parseDate(creationDateText.getAsString()));
      }
      // update date
      JsonPrimitive updateDateText = rootObject.getAsJsonPrimitive(UPDATE_TIMESTAMP);
      if (updateDateText != null) {
        instance.setUpdateTimestamp(DateFormatter.parseDate(updateDateText.getAsString()));
      }
      // sequence number
      JsonPrimitive sequenceText = rootObject.getAsJsonPrimitive(SEQUENCE_NUMBER);
      if (sequenceText != null) {
        // Any value that can be read as an int is accepted; missing timestamps and sequence number
        // leave the instance's defaults in place.
        instance.setSequenceNumber(sequenceText.getAsInt());
      }
    }
    // When the root was not an object the list is empty, so the instance has no fields.
    instance.addFields(fields);
    return instance;
  }

  /**
   * Handles one object level: arrays inside it are read as repeating groups named by their key
   * under the same parent id, while primitives become fields carrying this object's group id and
   * occurrence.
   */
  private void addFieldsFromObject(List<FormField> fields, String parentId, String groupId,
      Long groupOccurence, JsonObject object) throws ParseException {
    // Elements in this object may be arrays if this is a repeating group under
    // group handling; anything else is read as a field value
    for (Map.Entry<String, JsonElement> elementEntry : object.entrySet()) {

      if (elementEntry.getValue().isJsonArray()) {
        // The nested array's key replaces the current group id, and that array numbers its own
        // occurrences from its indexes.
        addFieldsFromArray(fields, parentId, elementEntry.getKey(), elementEntry.getValue().getAsJsonArray());
      } else if (elementEntry.getValue().isJsonPrimitive()) {
        // Primitive values are read as text with page index 0; nulls and nested objects are skipped.
        String fieldValue = elementEntry.getValue().getAsString();
        addField(fields, parentId, groupId, groupOccurence, 0, elementEntry.getKey(), fieldValue);
      }
    }
  }

  /**
   * Walks a repeating array. Object items each become one group occurrence, numbered by their
   * zero-based index. Primitive items become values of one field named by the array key, with the
   * index used as the page index. For example, [{"a":"x"},{"a":"y"}] under key g gives field a in
   * group g at occurrences 0 and 1, and ["p1","p2"] under key photos gives field photos at page
   * indexes 0 and 1.
   */
  private void addFieldsFromArray(List<FormField> fields, String parentId, String groupId, JsonArray array)
      throws ParseException {
    for (int index = 0; index < array.size(); index++) {
      JsonElement element = array.get(index);
      if (element.isJsonObject()) {
        // handle object element
        addFieldsFromObject(fields, parentId, groupId, Long.valueOf(index), element.getAsJsonObject());
      } else if (element.isJsonPrimitive()) {
        // handle primitive (string/number) element
        addField(fields, parentId, null, null, index, groupId, element.getAsJsonPrimitive().getAsString());
      }
    }
  }

  /**
   * Finds the component by parent, group and field id and, if one exists, stores its full data
   * field name with the value passed through XmlFieldHelper.checkSupportedDownloadType; values
   * with no component are only logged.
   */
  private void addField(List<FormField> fields, String parentId, String groupId,
      Long groupOccurence, int pageIndex, String fieldId, String textValue) throws ParseException {

    // first find the component
    FormComponent component = formDefinition.getFormComponentForField(parentId, groupId, fieldId);

    if (component != null) {
      // a known field
      if (component instanceof PhotoGallery) {
        String dataFieldId = component.getFullDataFieldName(groupOccurence, pageIndex);
        String finalValue = XmlFieldHelper.checkSupportedDownloadType(component, textValue);
        fields.add(new FormField(dataFieldId, finalValue));
      } else {
        String dataFieldId = component.getFullDataFieldName(groupOccurence);
        String finalValue = XmlFieldHelper.checkSupportedDownloadType(component, textValue);
        fields.add(new FormField(dataFieldId, finalValue));
      }
    } else {

      // Builds a readable path for the log line only; for example parent p, group g at occurrence
      // 2 and field f give p-g[2]:f.
      String name = "";
      if (parentId != null) {
        name += parentId + "-";
      }
      if (groupId != null) {
        name += String.format("%s[%d]:", groupId, groupOccurence);
      }
      name += fieldId;

      Log.i("FormsOnMobile", "Unknown field in form instance download: " + name);
    }
  }

}
