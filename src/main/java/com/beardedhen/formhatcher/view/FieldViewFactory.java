/*
 * Builds the field view for one form component by testing its runtime type against a fixed chain
 * of component classes and constructing the matching view with the factory's activity, the form
 * instance and the listeners that view accepts. Once a view exists, the factory inflates its
 * layout into the given container and binds the database values, so callers get a view ready to
 * show. An unrecognised type is logged and yields null, so callers must handle a null result.
 */
package com.beardedhen.formhatcher.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.AggregateField;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.DateTimeField;
import com.beardedhen.formhatcher.form.component.Divider;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.FreeText;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.RatingBar;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.form.component.TextField;

import java.util.List;

/**
 * Factory for creating correct field views depending on attributes within a defined form
 */
public class FieldViewFactory {

	/**
	 * Passed to every view constructor as its activity and context; both fields are set once here
	 * and never reassigned.
	 */
	private android.support.v4.app.FragmentActivity activity;
	/**
	 * Used only to inflate each created view's layout, after construction and before binding.
	 */
	private LayoutInflater inflater;

	public FieldViewFactory(android.support.v4.app.FragmentActivity activity, LayoutInflater inflater) {
		this.activity = activity;
		this.inflater = inflater;
	}

	/**
	 * This method decides which view to create for the component
	 * @param component             - the FormComponent holding this view's attributes
	 * @param formInstance          - the Form to which this component applies
	 * @param container             - the containing view group
	 * @param isEditable            - whether the value is editable
	 * @param valueFields           - the underlying DB values this view should display
	 * @param valueChangeListener   - notifies a registered listener of value changes
	 * @param validationListener    - for controlling validation
	 * @return                      - the newly created form component field
	 */

	public FormComponentView<?> createView(
			FormComponent component,
			FormInstance formInstance,
			ViewGroup container,
			boolean isEditable,
			List<ComponentValueField> valueFields,
			FormComponentView.ValueChangeListener valueChangeListener,
			FormComponentView.ValidationListener validationListener
	) {
		// Stays null when no branch matches, which skips inflation and binding below.
		FormComponentView<?> fieldView = null;

		 // The first matching instanceof wins, so if one component class extended another tested
		 // later, the subclass would have to be checked first to get its own view.
		 if (component instanceof AggregateField) {
				fieldView = new AggregateFieldView(
						this.activity,
						(AggregateField) component,
						formInstance,
						valueChangeListener,
						validationListener);
		} else if (component instanceof TextField) {
			fieldView = new TextFieldView(
					this.activity,
					(TextField) component,
					formInstance,
					valueChangeListener,
					validationListener);
		} else if (component instanceof CheckBoxField) {
			// Only the AggregateField, TextField, RadioGroup, DateTimeField and RatingBar views
			// receive the validation listener; this and the other branches pass just the value
			// change listener.
			fieldView = new CheckBoxFieldView(
					this.activity,
					(CheckBoxField) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof RadioGroup) {
			fieldView = new RadioGroupView(
					this.activity,
					(RadioGroup) component,
					formInstance,
					valueChangeListener,
					validationListener);
		} else if (component instanceof Dropdown) {
			fieldView = new DropdownView(
					this.activity,
					(Dropdown) component,
					formInstance, valueChangeListener);
		} else if (component instanceof Divider) {
			fieldView = new DividerView(
					this.activity,
					(Divider) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof Heading) {
			fieldView = new HeadingView(
					this.activity,
					(Heading) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof FreeText) {
			fieldView = new FreeTextView(
					this.activity,
					(FreeText) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof SketchPad) {
			fieldView = new SketchFieldView(
					this.activity,
					(SketchPad) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof PhotoGallery) {
			fieldView = new PhotoGalleryView(
					this.activity,
					(PhotoGallery) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof PhotoCapture) {
			fieldView = new PhotoCaptureView(
					this.activity,
					(PhotoCapture) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof DateTimeField) {
			fieldView = new DatePickerView(
					this.activity,
					(DateTimeField) component,
					formInstance,
					valueChangeListener,
					validationListener);
		} else if (component instanceof SignaturePanel) {
			fieldView = new SignatureFieldView(
					this.activity,
					(SignaturePanel) component,
					formInstance,
					valueChangeListener);
		} else if (component instanceof RatingBar) {
			fieldView = new RatingBarView(
					this.activity,
					(RatingBar) component,
					formInstance,
					valueChangeListener,
					validationListener
			);
		} else if (component instanceof CheckBoxMultiField) {
			fieldView = new CheckBoxMultiFieldView(
					this.activity,
					(CheckBoxMultiField) component,
					formInstance,
					valueChangeListener
			);
		}
		else {
			// A null component would throw a NullPointerException here, because every instanceof
			// test is false for null and getClass is then called on it.
			Log.e("FormsOnMobile", "Unknown component type: " + component.getClass().getSimpleName());
		}

		if (fieldView != null) {
			// Inflation has to come before binding: FormComponentView.bindValueFields looks up the
			// label view by id and, for a vertical Label with an empty label, hides it, which
			// would fail on a null lookup if the layout were not yet in place.
			fieldView.inflateLayout(this.inflater, container);
			// The base bindValueFields keeps this list itself, and getValueFields later writes the
			// displayed value into it when it holds exactly one entry.
			fieldView.bindValueFields(isEditable, valueFields);
		}
		// Null only when the component type is unrecognised.
		return fieldView;
	}



}
