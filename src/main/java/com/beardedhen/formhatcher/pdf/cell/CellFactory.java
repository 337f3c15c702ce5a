/*
 * Maps a form component to the renderer that draws it in the PDF, choosing by runtime type in a
 * fixed order, so a component matching several checks gets the first branch. Only the photo
 * gallery and image renderers receive the form instance and page width, and DividerCell gets no
 * value map. A null component or an unlisted type is logged and yields null, which callers must
 * handle.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Divider;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.util.Map;

/**
 * Responsible for selecting the correct cell renderer for the component
 */
public class CellFactory {

	/**
	 * The returned renderer keeps the given context and value map, so the map must hold this
	 * form's values for the whole time the renderer is used.
	 */
	public static BaseCell create(Context context, int pageWidth, FormComponent component, FormInstance instance, Map<String, String> values) {

		if(component == null) {
			Log.e("DataCapture", "PdfFieldGenerator: component is null");
		} else if(component instanceof FreeText) {
			return new LabelRenderer(context, (Label) component, values);
		} else if(component instanceof CheckBoxField) {
			return new CheckBoxCell(context, (CheckBoxField) component, values);
		} else if(component instanceof OptionGroup || component instanceof DateTimeField) {
			return new FieldValueRenderer(context, (Label) component, values);
		} else if(component instanceof PhotoGallery) {
			return new PhotoGalleryCell(context, (PhotoGallery) component, instance, values, pageWidth);
		} else if(component instanceof PhotoCapture || component instanceof SketchPad || component instanceof SignaturePanel) {
			return new SignatureCell(context, (Label) component, instance, values, pageWidth);
		} else if(component instanceof Divider) {
			return new DividerCell(context, (Divider) component);
		} else {
			// Any type not matched above, including a plain Label, falls through to a null result.
			Log.e("DataCapture", "Unrecognised component type for PDF generation: " + component.getClass().getSimpleName());
		}
		return null;
	}

}
