/*
 * Turns a form component's stored values into members of a JSON object for export.
 * checkSupportedDownloadType passes a value through only for a fixed set of component kinds and
 * returns null for the rest. writeFieldValues puts each component's value fields into the given
 * object under the component's data field name. A PhotoGallery becomes an array of all its values.
 * Single-value kinds become one string member, written only when there is exactly one field and
 * its value is non-empty. Any other kind is logged and skipped.
 */
package com.beardedhen.formhatcher.export.json;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.TextField;

import java.util.List;

/**
 * Helps the JSON export logic by providing shared methods
 */

@SuppressLint("SimpleDateFormat")
public class XmlFieldHelper {



	/**
	 * Returns value unchanged for the listed kinds and null for any other kind, logging the class
	 * name. A PhotoGallery, for example, returns null here. A null component fails every
	 * instanceof test and reaches getClass(), which throws.
	 */
	static public String checkSupportedDownloadType(FormComponent oComponent, String value) {
		if ((oComponent instanceof TextField) || (oComponent instanceof FreeText) ||
			(oComponent instanceof DateTimeField) || (oComponent instanceof Dropdown) ||
			(oComponent instanceof RadioGroup) || (oComponent instanceof CheckBoxField) ||
			(oComponent instanceof PhotoCapture) || (oComponent instanceof SignaturePanel) ||
			(oComponent instanceof CheckBoxMultiField) ) {
			return value;
		}
		else {
			Log.e("FormsOnMobile", "Unsupported download field type: " + oComponent.getClass().getSimpleName());
			return null;
		}
	}

	private static void addTextValue(JsonObject xml, FormComponent oComponent, String dataValue) {
		// A null or empty value adds nothing, so the member is left out rather than written as an
		// empty string.
		if (!TextUtils.isEmpty(dataValue)) {
			xml.add(oComponent.getDataFieldName(), new JsonPrimitive(dataValue));
		}
	}
	public static void writeFieldValues(JsonObject xml, FormComponent oComponent, List<ComponentValueField> listFields){
		// The array is attached to xml before it is filled, and each field value becomes one
		// element in list order.
		if (oComponent instanceof PhotoGallery) {
			String dataName = oComponent.getDataFieldName();
			JsonArray fieldArray = new JsonArray();
			xml.add(dataName, fieldArray);
			for (ComponentValueField field : listFields) {
				fieldArray.add(new JsonPrimitive(field.getFieldValue()));
				Log.d("FormHatcher-debug", "field" + field.getFieldValue());
			}
		}
		else if ((oComponent instanceof FreeText) ||(oComponent instanceof OptionGroup) ||
				(oComponent instanceof DateTimeField) || (oComponent instanceof CheckBoxField) ||
				(oComponent instanceof PhotoCapture) || (oComponent instanceof SignaturePanel)) {
			// Zero fields or more than one field write nothing for these kinds. For example, two
			// fields for a DateTimeField leave the member out.
			if (listFields != null && listFields.size() == 1) {
				addTextValue(xml, oComponent, listFields.get(0).getFieldValue());
			}
		}
		else {
			Log.e("FormsOnMobile", "Unsupported output field type: " + oComponent.getClass().getSimpleName());
		}
	}
}
