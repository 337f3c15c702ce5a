/*
 * Drives an ExportVisitor over a form instance through BaseInstanceBuilder's traversal hooks.
 * build gives the renderer the stream and instance, walks the form, then calls begin so the
 * renderer writes its output last. Each tab goes to writeTab. Each FormComponent in a visible row
 * goes to writeComponent in the FIELD phase with no attachments. Nested rows are walked through
 * addFormRow. The row, column and summary hooks do nothing. A map of field names to values is
 * built on the first component and reused for every later one.
 */
package com.beardedhen.formhatcher.export.json;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportVisitor;
import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.export.InstanceBuilder;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.builder.BaseInstanceBuilder;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks a form instance and passes each visible component to an export renderer.
 */
public class XmlInstanceBuilder extends BaseInstanceBuilder implements InstanceBuilder {

	private ExportVisitor renderer;
	/**
	 * Filled from the instance's fields on the first buildComponent call and kept for the rest of
	 * the builder's life.
	 */
	private Map<String,String> fieldValues;

	public XmlInstanceBuilder(Context context, ExportVisitor renderer) {
		super(context);
  		this.renderer = renderer;		
	}
	
	@Override
	protected void preBuildForm() {
		// nothing to add
	}

	@Override
	protected void postBuildForm() {
		// nothing to tidy
	}

	@Override
	protected void preBuildTab(FormTab tab, boolean firstTab) throws Exception {
		// Failures of type DocumentException from writeTab are swallowed, so the tab's components are still
		// written, into whatever section was current.
		try {
			renderer.writeTab(tab, firstTab);
		} catch (DocumentException e) {
		}

	}

	@Override
	protected void preBuildRowContainer() {
 		 
	}

	@Override
	protected void postBuildRowContainer(RowDefinition row) {
		 
	}

	@Override
	protected void buildRowContainer(FormTab tab, RowDefinition row) {
		 
	}

	@Override
	protected void preBuildColumnContainer() {
		// nothing to add
	}

	@Override
	protected void postBuildColumnContainer() {
		// nothing to tidy
	}

	@Override
	protected void buildSummaryColumnRow(ColumnDefinition columnDefinition, int layoutWidthsTally,
			int summaryWidth) {

	}

	@Override
	protected boolean preBuildComponents(RowDefinition oRow, Long oRepeatIndex) {
		// A row is visited only if it is not hidden after creation and its hide rule, when
		// present, does not match the instance's fields for this repeat index. For example, a
		// matched rule returns false and the row's components are not written.
		boolean add = false;
		if (!oRow.getHideAfterCreation()) {
			add = true;
			VisibilityRule rule = oRow.getHideRule();
			if (rule != null && rule.isRuleMatched(getContext(), formInstance.getFormFieldList(), oRepeatIndex)) {
				add = false;
			}
		}
		return add;
	}

	@Override
	protected void buildComponent(RowComponent oComponent, Long oRepeatIndex,
			int componentPosition, boolean isLast) {
		
		// Field values are copied once, keyed by field name. A later duplicate name overwrites an
		// earlier one.
		if (fieldValues == null) {
 			fieldValues = new HashMap<String, String>();
			for (FormField field : formInstance.getFields().values()) {
				fieldValues.put(field.getFieldName(), field.getFieldValue());
			}
		}

		// Any exception from the renderer is logged and swallowed, so the walk goes on to the next
		// component.
		try {
 
			// Row components that are not FormComponents are passed over.
			if (oComponent instanceof FormComponent) {
				renderer.writeComponent((FormComponent) oComponent, oRepeatIndex,
						componentPosition, fieldValues, null, CellType.FIELD);
 
			}
			
       } catch (Exception e) {
           Log.e("FormsOnMobile", "PDF onRenderComponent error", e);
       }
	}

	@Override
	protected void postBuildComponents(RowDefinition oRow) {
		 
		 
	}

	@Override
	protected void addFormRow(FormTab oTab, RowDefinition oRow, long tabNum,
			boolean insertAbove) {
		// An added row is walked by building its child rows under the same tab number.
		buildRows(oTab, oRow.getRows(), tabNum);
		 
	}

 

	@Override
	public void build(Context context, FormInstance form, OutputStream outputStream)
			throws Exception {
		// writeInstance must come before the walk because writeComponent needs the root and
		// instance. begin comes after it, so the completed JSON is written once.
		renderer.writeInstance(outputStream, form);
		build(form, false);
		renderer.begin();
		
	}

	@Override
	public List<Uri> getFileAttachments() {
		// This builder collects no attachments and returns null rather than an empty list.
		return null;
	}

}
