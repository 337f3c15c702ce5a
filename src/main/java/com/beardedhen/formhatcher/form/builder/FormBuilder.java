package com.beardedhen.formhatcher.form.builder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.common.text.UIUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.db.FormFieldList;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.component.AggregateField;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.intents.IntentKeys;
import com.beardedhen.formhatcher.ui.dialog.RowOptionsDialog;
import com.beardedhen.formhatcher.ui.dialog.TableRowDeleteDialog;
import com.beardedhen.formhatcher.view.AggregateFieldView;
import com.beardedhen.formhatcher.view.DropdownView;
import com.beardedhen.formhatcher.view.FieldViewFactory;
import com.beardedhen.formhatcher.view.FormComponentView;
import com.beardedhen.formhatcher.view.RowView;
import com.beardedhen.formhatcher.view.TextAlignments;
import com.beardedhen.formhatcher.view.TextFieldView;
import com.formsonmobile.lite.custom.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Builds the on-screen form on top of BaseInstanceBuilder's traversal by keeping a stack of view
 * containers. Every pre/build step that pushes a container has a matching post step that pops it,
 * so the top of the stack is always the container the next view goes into.
 */
public class FormBuilder extends BaseInstanceBuilder {

    /**
     * The QR format string and the scanned data both use this separator. parseScanResult pairs the
     * names and values by position, so the two must split into the same number of parts.
     */
    public static final String QR_DATA_SEPARATOR = "|";
    public static final String QR_FORMAT_SEPARATOR = "|";

    /**
     * Not passed to addView by insertNewRow. A click on the add button still inserts at the
     * position found by performRowAction.
     */
    private static final int ADD_TO_END = -1;

    private FragmentActivity activity;
    private ViewGroup container;
    private LayoutInflater inflater;
    private FieldViewFactory factory;
    private Stack<ViewGroup> rowContainerStack;

    private FormComponentView.ValueChangeListener guidanceListener;
    private FormComponentView.ValidationListener fieldStatusChangedListener;

    private RowDefinition listContainerDefinition;
    private ViewGroup listContainerView;

    /**
     * Next free list index per data array id. A missing entry means the list has no rows yet, so
     * the first row gets index 0.
     */
    private Map<String, Long> listNextIndex = new HashMap<String, Long>();

    // set while building a newly inserted row
    private boolean addingNewRow;
    /**
     * Makes sure only the first enabled field of a newly inserted row takes focus.
     */
    private boolean focusRequestForNewRow;

    // lookup field views by datafield name for formula arguments
    private LinkedHashMap<String, FormComponentView<?>> fieldViewLookup
            = new LinkedHashMap<String, FormComponentView<?>>();

    // track rows with show/hide rules
    private List<RowView> rowsWithRules = new ArrayList<RowView>();

    // track list containers with show/hide rules
    private List<ViewGroup> formListsWithRules = new ArrayList<ViewGroup>();

    // keep a lookup of aggregated containers for use in buildComponent()
    private Map<String, ViewGroup> aggregateContainers = new HashMap<String, ViewGroup>();

    /**
     * The activity serves as the context, the receiver host and the dialog owner. The container is
     * the root that all form views are added under.
     */
    public FormBuilder(FragmentActivity activity,
                       FormInstance formInstance,
                       ViewGroup container,
                       FormComponentView.ValueChangeListener guidanceListener,
                       FormComponentView.ValidationListener fieldStatusChangedListener) {
        super(activity);
        this.activity = activity;
        this.container = container;
        this.guidanceListener = guidanceListener;
        this.fieldStatusChangedListener = fieldStatusChangedListener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.factory = new FieldViewFactory(activity, inflater);
        this.rowContainerStack = new Stack<ViewGroup>();
    }

    @Override
    protected void preBuildForm() {
        // push the root container onto the stack
        rowContainerStack.push(container);
        // Stays true until postBuildForm finishes with a balanced stack. If the stack is
        // unbalanced, the flag is never cleared.
        formInstance.setInitialisingForm(true);
    }


    @Override
    protected void postBuildForm() {

        // Only the root pushed in preBuildForm should remain at this point. Any other size means a
        // push without a matching pop, so the visibility rules are not applied.
        if (rowContainerStack.size() != 1) {
            Log.e("FormsOnMobile", "FormBuilder error - rowContainerStack size = " + String.valueOf(rowContainerStack.size()));
        } else {
            rowContainerStack.pop();
            formInstance.setInitialisingForm(false);

            // apply show/hide rules for rows
            for (RowView rowView : rowsWithRules) {
                // The rules run only after the whole form exists, because a rule can refer to
                // fields built later than the row it hides.
                rowView.updateVisibility(formInstance.getDisplayedFormFieldList(), null);
            }

            // apply show/hide rules for lists
            for (ViewGroup formListContainer : formListsWithRules) {
                checkVisibility(formListContainer, formInstance.getDisplayedFormFieldList());
            }
        }
    }

    /**
     * Applies a list's hide rule. A refresh of field visibility runs only when the visible state
     * actually flipped. Containers without a RowDefinition tag or without a hide rule are left as
     * they are.
     */
    private void checkVisibility(ViewGroup formListContainer, FormFieldList formFieldList) {
        RowDefinition definition =
                (RowDefinition) formListContainer.getTag(R.id.RowDefinition);

        if (definition != null) {
            VisibilityRule hideRule = definition.getHideRule();

            if (hideRule != null) {
                // True when the list is currently hidden. Comparing it with the new outcome avoids
                // a refresh when nothing changed.
                final boolean wasHidden = formListContainer.getVisibility() != View.VISIBLE;
                final boolean ruleTriggered = hideRule.isRuleMatched(activity, formFieldList, null);

                formListContainer.setVisibility(ruleTriggered ? View.GONE : View.VISIBLE);

                if (wasHidden != ruleTriggered) {
                    formFieldList.refreshVisibility(container);
                }
            }
        }
    }

    @Override
    protected void preBuildTab(FormTab tab, boolean isActive) {

    }


    /**
     * Inflates the list layout into the current container and pushes it. buildRowContainer then
     * reads it back with peek, so this must run first.
     */
    @Override
    protected void preBuildRowContainer() {
        // row container is replaced by a list container within the stack
        listContainerView = rowContainerStack.peek();
        ViewGroup listContainer =
                (ViewGroup) inflater.inflate(R.layout.form_list, listContainerView, false);
        listContainerView.addView(listContainer);
        rowContainerStack.push(listContainer);
    }

    /**
     * Sets up one list: the table header or list styling, the add and delete buttons, and an
     * optional hide-rule receiver. It finally pushes the inner row container, which
     * postBuildRowContainer pops together with the list layout.
     */
    @Override
    protected void buildRowContainer(FormTab tab, RowDefinition rowDef) {
        // listContainer is my parent
        this.listContainerDefinition = rowDef;
        this.listContainerView = rowContainerStack.peek();

        // set up visibility rules / and broadcast receiver
        final VisibilityRule hideRule = rowDef.getHideRule();

        if (hideRule != null) {
            // checkVisibility finds the list's rule through this tag.
            listContainerView.setTag(R.id.RowDefinition, rowDef);
            formListsWithRules.add(listContainerView);

            // hoop to make final
            final ViewGroup formListLayout = listContainerView;

            // Re-evaluates the hide rule on every field-change broadcast. The receiver is
            // registered while the list layout is attached to the window.
            final BroadcastReceiver hideRuleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String fieldName = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FIELD_NAME");
                    String fieldOptionCode = intent.getStringExtra("com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE");

                    final boolean wasHidden = formListLayout.getVisibility() != View.VISIBLE;
                    final boolean ruleTriggered = hideRule.isRuleMatched(
                            activity, formInstance.getDisplayedFormFieldList(), null);

                    formListLayout.setVisibility(ruleTriggered ? View.GONE : View.VISIBLE);

                    if (wasHidden != ruleTriggered) {
                        formInstance.getDisplayedFormFieldList().refreshVisibility(container);
                    }
                }
            };
            final IntentFilter hideRuleFilter =
                    new IntentFilter("com.beardedhen.formhatcher.ACTION_FIELD_CHANGED");

            if (formListLayout.getWindowToken() != null) {
                activity.registerReceiver(hideRuleReceiver, hideRuleFilter, IntentKeys.PERMISSION_INTERNAL_BROADCAST, null);
            }

            formListLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    activity.registerReceiver(hideRuleReceiver, hideRuleFilter, IntentKeys.PERMISSION_INTERNAL_BROADCAST, null);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    activity.unregisterReceiver(hideRuleReceiver);
                }
            });
        }

        // grab references to components
        ViewGroup listLayout = (ViewGroup) listContainerView.findViewById(R.id.list_container);
        ViewGroup rowContainer = (ViewGroup) listContainerView.findViewById(R.id.row_list_container);
        FontAwesomeText addButton = (FontAwesomeText) listContainerView.findViewById(R.id.form_list_add_button);
        FontAwesomeText deleteButton = (FontAwesomeText) listContainerView.findViewById(R.id.form_list_delete_button);

        // If either button is missing, nothing is pushed. postBuildRowContainer still pops twice,
        // which leaves the stack unbalanced.
        if (addButton != null && deleteButton != null) {
            // The add button, the delete button and performRowAction read the tab and definition
            // back from these tags when rows are added later.
            rowContainer.setTag(R.id.FormTab, tab);
            rowContainer.setTag(R.id.RowDefinition, rowDef);

            if (rowContainer == null || addButton == null || deleteButton == null) {
                Log.e("FormsOnMobile", "Invalid view passed for buildRowContainer()");
            }

            // special case for table formats
            if (rowDef.getLayoutFormat() == RowDefinition.ListLayoutFormat.table) {
                // add entry to look up for this aggregate table
                String dataArrayId = rowDef.getDataArrayId();
                // Aggregate fields elsewhere in the form find this table's rows by data array id
                // in buildComponent. A table that is built later cannot be looked up by a field
                // built before it.
                aggregateContainers.put(dataArrayId, rowContainer);

                // use the first row of the list definition as the basis for table fields
                RowDefinition tableRow = rowDef.getRows().get(0);

                ViewGroup tableHeader = (ViewGroup) listContainerView.findViewById(R.id.table_header);
                ViewGroup headerRow = (ViewGroup) listContainerView.findViewById(R.id.table_header_cell_container);

                // display the header
                tableHeader.setVisibility(View.VISIBLE);

                // add table headers for all columns
                for (RowComponent rowComponent : tableRow.getComponents()) {
                    // hit - add a cell
                    View headerCell = inflater.inflate(R.layout.table_header_cell, headerRow, false);
                    // Width 0 with a weight makes header cells share the row in proportion. For
                    // example, weights 1 and 3 give 25% and 75%. Body and footer cells must use
                    // the same weights to line up.
                    LinearLayout.LayoutParams layoutSpec = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    Integer columnWeight = rowComponent.getLayoutWeight();

                    if (columnWeight == null) {
                        // Columns without an explicit weight fall back to the resource default
                        // weight.
                        columnWeight = activity.getResources().getInteger(R.integer.field_weighting);
                    }

                    // distribute the width among columns
                    layoutSpec.width = 0;
                    layoutSpec.weight = columnWeight;
                    headerCell.setLayoutParams(layoutSpec);

                    TextView labelView = (TextView) headerCell.findViewById(R.id.label);
                    // Non-label components show "?" as their header.
                    String headerLabel = "?";

                    if (rowComponent instanceof Label) {
                        Label label = (Label) rowComponent;
                        headerLabel = label.getLabel(activity);
                        labelView.setGravity(TextAlignments.toGravity(label.getLabelTextAlignment()));
                    }
                    labelView.setText(headerLabel);

                    // add the cell to the header row
                    headerRow.addView(headerCell, layoutSpec);
                }
            } else {
                // not a table format - change the background and remove padding
                listLayout.setBackgroundColor(listLayout.getResources().getColor(R.color.form_list_border));
                listLayout.setPadding(0, 0, 0, 0);
            }

            // show the button space if this is not a fixed-length list
            if (!listContainerDefinition.isFixedLength()) {
                listLayout.findViewById(R.id.button_space).setVisibility(View.VISIBLE);
                listContainerView.findViewById(R.id.footer_button_space).setVisibility(View.VISIBLE);

                // add button
                addButton.setTag(rowContainer);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Called with a null tag, which in practice finds no view, so the row is
                        // inserted by the lines below.
                        performRowAction(null, RowEditOption.INSERT_ROW);
                        FormTab rowTab = (FormTab) rowContainer.getTag(R.id.FormTab);
                        RowDefinition listDefinition = (RowDefinition) rowContainer.getTag(R.id.RowDefinition);
                        String listDataArrayId = listDefinition.getDataArrayId();
                        // A list with no rows yet starts at index 0.
                        long nextIndex = listNextIndex.containsKey(listDataArrayId)
                                ? listNextIndex.get(listDataArrayId) : 0L;
                        // append a new row at the end of the list
                        insertNewRow(rowTab, listDefinition, rowContainer, nextIndex, ADD_TO_END);
                    }
                });

                // delete button
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the last row is removed. An empty list does nothing.
                        if (rowContainer.getChildCount() > 0) {
                            ViewGroup container = (ViewGroup) rowContainer.getChildAt(rowContainer.getChildCount() - 1);
                            RowDefinition parentRow =
                                    (RowDefinition) rowContainer.getTag(R.id.RowDefinition);
                            // A table row holding non-default values asks for confirmation. The
                            // random tag lets the dialog's result locate this exact row through
                            // findViewWithTag.
                            if (parentRow.isTableFormat() && isEditedRow(container)) {
                                if (container != null) {
                                    // generate a new random uuid and set on the container
                                    String rowItemId = UUID.randomUUID().toString();
                                    container.setTag(rowItemId);
                                    // show the dialog with a unique tag
                                    TableRowDeleteDialog.show(activity, rowItemId);
                                }

                            } else {
                                // Other rows keep their indices, so no refresh is needed. The
                                // broadcast tells aggregate fields fed by this array to
                                // recalculate.
                                rowContainer.removeView(container);
                                clearStoredListValues(parentRow.getDataArrayId());
                                Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_AGGREGATE_SOURCE_CHANGED");
                                intent.putExtra("com.beardedhen.formhatcher.EXTRA_AGGREGATE_SOURCE_ID", parentRow.getDataArrayId() + ":");
                                activity.sendBroadcast(intent);
                            }
                        }
                    }
                });
            } else {
                // hide buttons
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }


            // row container has been added - push it onto the stack
            rowContainerStack.push(rowContainer);

        } else {
            Log.e("FormsOnMobile", "Null Add and/or Delete buttons");
        }
    }

    /**
     * Recursively true as soon as any field under the container holds a non-default value. An
     * empty container gives false.
     */
    private boolean isEditedRow(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View component = container.getChildAt(i);
            if (component instanceof FormComponentView) {
                FormComponentView<?> fieldView = (FormComponentView<?>)component;
                if (!fieldView.isDefaultValue()) return true;

            } else if (component instanceof ViewGroup) {
                if (isEditedRow((ViewGroup)component)) return true;
            }
        }

        return false;
    }

    /**
     * Adds an aggregate footer for table columns that aggregate. It then pops both the row
     * container and the list layout pushed for this list.
     */
    @Override
    protected void postBuildRowContainer(RowDefinition rowDef) {
        // if list contains a  table
        if (rowDef.getLayoutFormat() == RowDefinition.ListLayoutFormat.table) {

            // use the components in the first RowDefinition as a basis
            RowDefinition rowDefinition = rowDef.getRows().get(0);

            if (hasAggregatedColumns(rowDefinition)) {
                // display the aggregate footer row
                ViewGroup footerContainer = (ViewGroup) listContainerView.findViewById(R.id.table_footer);
                ViewGroup footerRow = (ViewGroup) footerContainer.findViewById(R.id.table_aggregate_cell_container);
                footerContainer.setVisibility(View.VISIBLE);

                // add table footer widgets for all columns that use aggregation
                for (RowComponent rowComponent : rowDefinition.getComponents()) {
                    if (rowComponent instanceof FormComponent) {
                        // hit - check if this is a column that uses aggregation
                        final FormComponent component = (FormComponent) rowComponent;

                        // compute the datafieldname including the datafield notation
                        String footerFieldName = component.getFullFieldComponentId();

                        if (component instanceof TextField) {
                            // hit - copy props to an aggregate field
                            AggregateField aggregateField = new AggregateField();
                            // The footer reuses the column's text field settings in an aggregate
                            // view, with a single empty value.
                            aggregateField.copyTextFieldComponent((TextField)component);

                            // compute the fieldvalues and build the row widget
                            List<ComponentValueField> footerFields = new ArrayList<ComponentValueField>();
                            footerFields.add(new ComponentValueField(footerFieldName, null));

                            FormComponentView<?> footerFieldView = factory.createView(
                                    aggregateField, formInstance, footerRow, editable, footerFields,
                                    guidanceListener, fieldStatusChangedListener);

                            if (footerFieldView != null){
                                // hack another reference to the row list container.. aggregates
                                // should probably have another step between draw field and set up guidance?
                                // may not be viable given the current form builder stack operation
                                ((AggregateFieldView)footerFieldView).setListContainerView((ViewGroup)
                                        listContainerView.findViewById(R.id.row_list_container));

                                footerFieldView.setTag(R.id.FormComponent, aggregateField);
                                footerFieldView.setVisibility(View.VISIBLE);
                                footerRow.addView(footerFieldView);
                            }
                        }
                    }
                }
            }
        }
        // restore the stack
        rowContainerStack.pop();
        // The second pop matches the list layout pushed in preBuildRowContainer.
        rowContainerStack.pop();

        // clear all references to this list
        this.listContainerDefinition = null;
        // Cleared so that later rows outside the list are not treated as table rows.
        this.listContainerView = null;

    }

    // called by the superclass each time a summary column is inserted into a table
    @Override
    protected void buildSummaryColumnRow(ColumnDefinition columnDefinition,
                                         int layoutWidthsTally, int summaryCellWeight) {

        // Each summary component adds one footer row holding a single cell, which is skipped
        // entirely when the column's hide rule matches at build time.
        ViewGroup listContainer =
                (ViewGroup) listContainerView.findViewById(R.id.table_summary_list_container);

        final VisibilityRule columnHideRule = columnDefinition.getHideRule();

        if (columnHideRule == null ||
                !columnHideRule.isRuleMatched(this.getContext(), formInstance.getFormFieldList(), null)) {

            boolean firstComponent = true;

            for (RowComponent columnComponent : columnDefinition.getComponents()) {

                View rowView = inflater.inflate(R.layout.form_table_footer_row, listContainer, false);
                listContainer.addView(rowView);

                // Assumes every summary column component is a Label. Any other type throws a
                // ClassCastException.
                Label label = (Label) columnComponent;
                label.setTableSummaryCell(true);

                ViewGroup aggregateFieldLayout = (ViewGroup) rowView.findViewById(R.id.table_summary_row_cell_container);
                ComponentValueField valueField = new ComponentValueField(label.getDataFieldName(), label.getDefaultValue(activity));
                List<ComponentValueField> fields = new ArrayList<ComponentValueField>();
                fields.add(valueField);

                FormComponentView<?> fieldView = factory.createView(label, formInstance, aggregateFieldLayout,
                        editable, fields,
                        guidanceListener, fieldStatusChangedListener);

               aggregateFieldLayout.addView(fieldView);
               // The cell weight is set relative to the tallied column widths so the summary lines
               // up with the table columns.
               fieldView.setLabelWeights(layoutWidthsTally, summaryCellWeight);
                if (fieldView instanceof AggregateFieldView) {
                    AggregateFieldView aggregateFieldView = (AggregateFieldView)fieldView;
                    aggregateFieldView.setListContainerView((ViewGroup) listContainerView.findViewById(R.id.row_list_container));
                    // Computed immediately so the summary shows a value before any row changes.
                    aggregateFieldView.recalculateAggregate();

                } else if (fieldView instanceof DropdownView) {
                    rowView.findViewById(R.id.button_space).setBackgroundResource(R.drawable.table_summary_cell_editable_right_bg);
                }

                if (!TextUtils.isEmpty(label.getDataFieldName())) {
                    String fldName = label.getFullDataFieldName(null);
                    // Registers the summary cell under its full name so formulas and
                    // moveToNextField can find it.
                    fieldViewLookup.put(fldName, fieldView);

                    populateFormula(null, label, fieldView);
                }

                // The buttons are revealed once, on the first visible summary component.
                if (firstComponent) {
                    // show the add and delete buttons once a summary column is present
                    FontAwesomeText addButton = (FontAwesomeText) listContainerView.findViewById(R.id.form_list_add_button);
                    addButton.setVisibility(View.VISIBLE);

                    FontAwesomeText removeButton = (FontAwesomeText) listContainerView.findViewById(R.id.form_list_delete_button);
                    removeButton.setVisibility(View.VISIBLE);

                    firstComponent = false;
                }
            }
        }
    }

    private boolean hasAggregatedColumns(RowDefinition rowDefinition) {
        boolean hasAggregates = false;

        // loop through the row definition, checking for aggregate columns
        for (RowComponent component : rowDefinition.getComponents()) {
            if (component instanceof TextField) {
                if (((TextField)component).getAggregateFunctionType() != null) {
                    // hit - display the aggregate footer row
                    hasAggregates = true;
                    break;
                }
            }
        }

        return hasAggregates;
    }

    /**
     * Runs a dialog choice on the row whose container holds the given tag. If no view has the tag,
     * nothing happens.
     */
    public void performRowAction(String rowControlTag, RowEditOption rowOption) {
        // look for a control that has this tag set as a tag
        View rowControl = container.findViewWithTag(rowControlTag);

        if (rowControl != null) {
            // use the control's parent for inserts
            ViewParent container = rowControl.getParent();

            // The instanceof check already excludes null.
            if (container != null && container instanceof ViewGroup) {
                // both the control and the container must be present to perform the operation
                ViewGroup rowContainer = ((ViewGroup) container);

                if (rowContainer != null) {
                    // grab the row definition
                    RowDefinition rowDef = (RowDefinition) rowContainer.getTag(R.id.RowDefinition);

                    // Deleting shifts the indices of later rows, so the refresh at the end renames
                    // them.
                    if (rowOption == RowEditOption.DELETE_ROW) {
                        rowContainer.removeView(rowControl);
                        clearStoredListValues(rowDef.getDataArrayId());
                        Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_AGGREGATE_SOURCE_CHANGED");
                        intent.putExtra("com.beardedhen.formhatcher.EXTRA_AGGREGATE_SOURCE_ID", rowDef.getDataArrayId() + ":");
                        activity.sendBroadcast(intent);

                    } else {
                        // determine the number of the affected list item
                        int childCount = rowContainer.getChildCount();
                        int rowPosition = 0;

                        // The search keeps the last match. If the control is not found, the row is
                        // inserted at position 0.
                        for (int i = 0; i < childCount; i++) {
                            if (rowContainer.getChildAt(i) == rowControl) {
                                rowPosition = i;
                            }
                        }

                        // perform an insert into the same parent container, at the selected row position.
                        insertNewRow((FormTab) rowContainer.getTag(R.id.FormTab),
                                rowDef,
                                rowContainer,
                                listNextIndex.containsKey(rowDef.getDataArrayId())
                                        ? listNextIndex.get(rowDef.getDataArrayId())
                                        : 0,
                                rowPosition);
                    }

                    // now reset all row field tags with the latest index values
                    refreshListIndices(rowContainer, rowDef.getDataArrayId());
                }
            }
        }
    }


    /**
     * Drops the stored values of a list once one of its rows is deleted. Collecting the form
     * stores those of the remaining rows again, so the deleted row does not come back on save.
     */
    private void clearStoredListValues(String dataArrayId) {
        Iterator<String> fieldNames = formInstance.getFields().keySet().iterator();
        while (fieldNames.hasNext()) {
            if (fieldNames.next().startsWith(dataArrayId + "[")) {
                fieldNames.remove();
            }
        }
    }

    /**
     * Builds one existing row of a list during the initial traversal. The row is always appended,
     * and the array's next index is moved past it.
     */
    @Override
    protected void addFormRow(FormTab tab, RowDefinition rowDef, long rowIndex, boolean addTableRow) {
        // the list container must exist before we can call buildFormRows again
        ViewGroup listContainer = (ViewGroup) rowContainerStack.peek().findViewById(R.id.row_list_container);

        ViewGroup rowContainer;
        ViewGroup rowInnerContainer;

        // Uses listContainerDefinition, the list being built, rather than rowDef, to decide
        // between a table layout and a list layout.
        if (!listContainerDefinition.isTableFormat()) {
            // main row container
            rowContainer = (ViewGroup) inflater.inflate(R.layout.form_list_row, listContainer, false);
            rowInnerContainer = (ViewGroup) rowContainer.findViewById(R.id.list_entry_field_container);

        } else {
            // table row container
            rowContainer = (ViewGroup) inflater.inflate(R.layout.form_table_row, listContainer, false);
            rowInnerContainer = (ViewGroup) rowContainer.findViewById(R.id.table_row_cell_container);
        }

        // inner container is now the actual container to add items to
        rowContainerStack.push(rowInnerContainer);

        // add the fields for the current row
        buildRows(tab, rowDef.getRows(), rowIndex);

        // represent the next available index to use for the list
        listNextIndex.put(rowDef.getDataArrayId(), rowIndex + 1);

        // pop our temp container off the stack
        rowContainerStack.pop();

        FontAwesomeText optionsButton = (FontAwesomeText) rowContainer.findViewById(R.id.options_button);

        // make it easy to work out which control was clicked
        optionsButton.setTag(rowContainer);

        if (!rowDef.isFixedLength()) {
            // When in edit mode, allow deletion of individual rows
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup container = (ViewGroup) view.getTag();
                    // if container found
                    if (container != null) {
                        // generate a new random uuid and set on the container
                        String rowItemId = UUID.randomUUID().toString();
                        container.setTag(rowItemId);
                        // List rows can always be deleted. Table rows can be deleted only when
                        // they have been edited.
                        boolean deletable = rowDef.isTableFormat() ? isEditedRow(container) : true;
                        // show the dialog with unique tag
                        RowOptionsDialog.show(activity, rowItemId, deletable);                    }
                }
            });

            optionsButton.setVisibility(View.VISIBLE);

        } else {
            optionsButton.setVisibility(View.GONE);
        }

        // append the extra outer container as the last child of the parent list (not using the stack)
        listContainer.addView(rowContainer);
    }

    /**
     * Builds a new row at the given position inside a list after the form is shown. It relies on
     * the container's RowDefinition tag instead of the traversal state and replaces
     * listContainerDefinition.
     */
    private void insertNewRow(FormTab tab, RowDefinition rowDef, ViewGroup listContainerView, long nextIndex, int rowPosition) {
        listContainerDefinition = (RowDefinition) listContainerView.getTag(R.id.RowDefinition);

        ViewGroup rowContainer;
        ViewGroup rowInnerContainer;

        List<RowDefinition> newInstanceRows;

        if (listContainerDefinition.isTableFormat()) {
            // table row container
            rowContainer = (ViewGroup) inflater.inflate(R.layout.form_table_row, listContainerView, false);
            rowInnerContainer = (ViewGroup) rowContainer.findViewById(R.id.table_row_cell_container);
            // only use a single row definition to build a table
            newInstanceRows = new ArrayList<RowDefinition>(1);
            newInstanceRows.add(rowDef.getRows().get(0));

        } else {
            // main row container
            rowContainer = (ViewGroup) inflater.inflate(R.layout.form_list_row, listContainerView, false);
            rowInnerContainer = (ViewGroup) rowContainer.findViewById(R.id.list_entry_field_container);
            // split layouts will have more than one row definition
            newInstanceRows = rowDef.getRows();
        }

        // inner container is now the actual container to add items to
        rowContainerStack.push(rowInnerContainer);

        // add the fields for the current row
        addingNewRow = true;
        focusRequestForNewRow = false;
        buildRows(tab, newInstanceRows, nextIndex);
        addingNewRow = false;

        // represent the next available index to use for the list
        listNextIndex.put(rowDef.getDataArrayId(), nextIndex + 1);

        // pop our temp container off the stack
        rowContainerStack.pop();

        FontAwesomeText optionsButton = (FontAwesomeText) rowContainer.findViewById(R.id.options_button);

        // make it easy to work out which control was clicked
        optionsButton.setTag(rowContainer);

        // The definition is captured here because listContainerDefinition can change before the
        // click happens.
        final RowDefinition listRowDefinition = listContainerDefinition;

        // When in edit mode, allow deletion of individual rows
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup container = (ViewGroup) view.getTag();
                // if container found
                if (container != null) {
                    // generate a new random uuid and set on the container
                    String rowItemId = UUID.randomUUID().toString();
                    container.setTag(rowItemId);
                    boolean deletable = listRowDefinition.isTableFormat() ? isEditedRow(container) : true;
                    // show the dialog with unique tag
                    RowOptionsDialog.show(activity, rowItemId, deletable);
                }
            }
        });

        optionsButton.setVisibility(View.VISIBLE);

        // append the extra outer container to the selected position in the parent list (not using the stack)
        listContainerView.addView(rowContainer, rowPosition);
    }

    /**
     * Returns whether the superclass should build this row's components. Rows marked
     * hide-after-creation are skipped for existing instances. Outside tables a RowView is pushed,
     * which postBuildComponents pops using the same condition.
     */
    @Override
    protected boolean preBuildComponents(RowDefinition rowDef, Long listIndex) {
        boolean includeComponents = false;

        // not hidden from new instances of the form
        if (!rowDef.getHideAfterCreation() || formInstance.isNew()) {

            // no components are included for a table row - a single atomic editing field
            if (listContainerDefinition == null || !listContainerDefinition.isTableFormat()) {
                // use the container at the top of the stack
                ViewGroup rowContainer = rowContainerStack.peek();

                // this is a normal row - add components
                RowView rowView = new RowView(activity, rowDef, listIndex, formInstance);
                rowView.inflateLayout(inflater, rowContainer);

                // register rows with visibility rules
                if (rowDef.getHideRule() != null) {
                    rowsWithRules.add(rowView);
                    rowView.registerChangeReceiver();
                }

                // The padding is added in dp on top of the layout's own padding. For example, a
                // top value of 8 adds dpToPx(8) pixels.
                if (rowDef.getPaddingTop() != null || rowDef.getPaddingBottom() != null) {
                    int paddingTopDp = rowDef.getPaddingTop() != null ? rowDef.getPaddingTop() : 0;
                    int paddingBottomDp = rowDef.getPaddingBottom() != null ? rowDef.getPaddingBottom() : 0;

                    int paddingTopPxls = UIUtils.dpToPx(activity, paddingTopDp);
                    int paddingBottomPxls = UIUtils.dpToPx(activity, paddingBottomDp);

                    rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop() + paddingTopPxls,
                            rowView.getPaddingRight(), rowView.getPaddingBottom() + paddingBottomPxls);
                }

                // row container has been added - push it onto the stack
                rowContainer.addView(rowView);
                rowContainerStack.push(rowView);
            }

            // signal the superclass to continue processing
            includeComponents = true;
        }

        return includeComponents;
    }

    /**
     * Creates the view for one component inside the container at the top of the stack. It
     * registers the view for lookup and formulas, and handles the special cases for new rows and
     * tables.
     */
    @Override
    protected void buildComponent(RowComponent rowComponent, Long listIndex, int componentIndex,
                                  boolean isLastComponent) {
        ViewGroup parentContainer = rowContainerStack.peek();
        FormComponent formComponent = (FormComponent)rowComponent;

        // work out which values we want to insert
        List<ComponentValueField> fieldValues = formInstance.getField(formComponent, listIndex);

        // special handling for photo gallery - add an extra field at the end for "add photo" action
        if (formComponent instanceof PhotoGallery) {
            PhotoGallery photoGallery = (PhotoGallery) rowComponent;
            final String dataFieldName =
                    formComponent.getFullDataFieldName(listIndex, fieldValues.size());

            // Editable galleries below their photo limit get one extra empty slot, named with the
            // next photo position, for adding a photo.
            if (formInstance.isEditable() && photoGallery.getMaxPhotos() > fieldValues.size()) {
                fieldValues.add(new ComponentValueField(dataFieldName, null));
            }
        }

        FormComponentView<?> fieldView = factory.createView(
                formComponent,
                formInstance,
                parentContainer,
                editable,
                fieldValues,
                guidanceListener,
                fieldStatusChangedListener);

        // refreshListIndices needs these tags to rename the field after rows move.
        fieldView.setTag(R.id.FormComponent, rowComponent);
        fieldView.setTag(R.id.ListIndex, listIndex);

        parentContainer.addView(fieldView);


        // special handling for new table rows
        if (addingNewRow) {
            // A new row starts from the component's default values. Only the view is rebound, not
            // the stored instance data.
            String defaultVal = formComponent.getDefaultValue(activity);

            if (!TextUtils.isEmpty(defaultVal)) {
                // set the default value on the new field we just created
                for (ComponentValueField fieldValue : fieldValues) {
                    fieldValue.setFieldValue(formComponent.getDefaultValue(activity));
                }

                // intercept the field view creation so that we can set the default without
                // altering the value in the source data structure
                fieldView.bindValueFields(true, fieldValues);
            }
        }


        if (fieldView instanceof AggregateFieldView) {
            // get the tableId from the component
            String tableId = ((AggregateFieldView)fieldView).getComponent().getAggregateTableId();
            // use the matching view to set the source
            ((AggregateFieldView)fieldView).setListContainerView(aggregateContainers.get(tableId));
        }

        if (fieldView instanceof DropdownView) {
            // Records the dropdown's first value so that visibility rules can see it.
            formInstance.addDisplayedFieldValue(fieldView.getFullDataFieldName(),
                    fieldValues.get(0).getFieldValue());
        }

        // spacers not required for tables
        if (listContainerDefinition != null && listContainerDefinition.isTableFormat()) {
            fieldView.styleEditField();

        } else if (!isLastComponent) {
            // not required after the last component in the row
            parentContainer.addView(inflater.inflate(R.layout.field_spacer, parentContainer, false));
        }

        // fields without a datafield name are represented by static text or images in the form
        if (rowComponent != null && !(TextUtils.isEmpty(formComponent.getDataFieldName()))) {
            String fieldViewName = formComponent.getFullDataFieldName(listIndex);

            fieldViewLookup.put(fieldViewName, fieldView);
            populateFormula(listIndex, formComponent, fieldView);
        }

        if (addingNewRow && fieldView.isEnabled() && !focusRequestForNewRow) {
            fieldView.requestFocus();
            focusRequestForNewRow = true;
        }
    }


    /**
     * Connects each formula argument to the field view that feeds it. It first tries the name as
     * written, then the name within the current list row. Arguments that are still missing are
     * logged and skipped.
     */
    private void populateFormula(Long listIndex, FormComponent formComponent, FormComponentView<?> fieldView) {
        FieldFormula fieldFormula = formComponent.getDefaultFieldFormula(activity);

        // set up formula listeners for field values
        if (fieldFormula != null) {
            // Child fields are registered here so that an argument change triggers recalculation.
            fieldView.initChildFields();

            // hook up dependent fields for the formula listener
            for (String fieldRef : fieldFormula.getArguments()) {
                // grab the matching field view
                FormComponentView<?> argField = fieldViewLookup.get(fieldRef);
                String fullRef;

                if (argField == null) {
                    // fall back to the full datafield name within the current list row
                    fullRef = formComponent.getFullDataFieldName(fieldRef, listIndex, null);
                    argField = fieldViewLookup.get(fullRef);

                } else {
                    fullRef = fieldRef;
                }

                if (argField != null) {
                    argField.addChildField(fieldView);
                    fieldView.putFormulaArgument(fullRef, argField);

                } else {
                    Log.e("FormsOnMobile", "Can't find field for argument " + fullRef);
                }
            }

            // update an initial formula result
            if (fieldView instanceof TextFieldView) {
                // Computes an initial result once its arguments are connected. A parse error is
                // logged and the build continues.
                try {
                    ((TextFieldView)fieldView).recalculateDefaultFormula();
                } catch (ParseException e) {
                    Log.e("FormsOnMobile", "Error computing formula", e);
                }
            }
        }
    }

    /**
     * Focuses the next field, in build order of the lookup, that is enabled and still has pending
     * changes. When there is none, the keyboard is hidden. An unknown name does nothing.
     */
    public void moveToNextField(String dataFieldName) {
        boolean matchFound = false;

        for (String fieldKey : fieldViewLookup.keySet()) {
            if (matchFound) {
                FormComponentView<?> nextView = fieldViewLookup.get(fieldKey);

                // the field must be enabled and incomplete
                if (nextView.isEnabled() && nextView.hasPendingChanges()) {
                    nextView.requestFocus();
                    return;
                }
            }

            // The match flag becomes true after the current key is checked, so the current field
            // itself is skipped.
            matchFound = matchFound || dataFieldName.equals(fieldKey);
        }

        // if we reached the end with no other fields to be completed, hide the keyboard from the current field
        if (matchFound) {
            FormComponentView<?> lastField = fieldViewLookup.get(dataFieldName);
            UIUtils.hideKeyboard(lastField);
        }
    }

    /**
     * Fills the fields from a scanned QR string whose parts line up with the form's QR format
     * names. If the counts differ, the whole scan is ignored. Unknown names are logged.
     */
    public void parseScanResult(String scanResults) {
        if (formInstance.getDefinition() instanceof AppFormDefinition) {
            String[] qrDataNames =
                    ((AppFormDefinition)formInstance.getDefinition()).getQrCodeFormat()
                            .split(Pattern.quote(QR_FORMAT_SEPARATOR));
            String[] scannedValues = scanResults.split(Pattern.quote(QR_DATA_SEPARATOR));

            // they should still match
            if (qrDataNames.length == scannedValues.length) {

                // if so, populate the data into the fields
                for (int i = 0; i < qrDataNames.length; i++) {
                    String dataFName = qrDataNames[i];
                    FormComponentView<?> viewToUpdate = fieldViewLookup.get(dataFName);

                    if (viewToUpdate != null) {
                        List<ComponentValueField> valueFields = new ArrayList<ComponentValueField>();
                        valueFields.add(new ComponentValueField(dataFName, scannedValues[i]));
                        viewToUpdate.bindValueFields(true, valueFields);

                    } else{
                        Log.e("FormsOnMobile", "Invalid scanned view: " + dataFName);
                    }
                }
            }
        }
    }

    @Override
    protected void postBuildComponents(RowDefinition rowDefinition) {
        // a row view is only pushed onto the stack for rows outside of tables
        if (listContainerDefinition == null || !listContainerDefinition.isTableFormat()) {
            rowContainerStack.pop();
        }
    }

    @Override
    protected void preBuildColumnContainer() {
        // add a container for all columns in a split layout
        ViewGroup rowContainer = rowContainerStack.peek();
        ViewGroup columnContainer = (ViewGroup) inflater.inflate(R.layout.form_column, rowContainer, false);

        rowContainer.addView(columnContainer);
        rowContainerStack.push(columnContainer);
    }

    @Override
    protected void postBuildColumnContainer() {
        // pop the column container from the stack
        rowContainerStack.pop();
    }

    public enum RowEditOption {
        INSERT_ROW(R.string.form_table_insert, null),
        DELETE_ROW(R.string.form_table_delete_row, R.string.general_are_you_sure);

        /**
         * Null means the option needs no confirmation.
         */
        private Integer confirmRedId;
        private int labelResId;

        RowEditOption(int labelResId, Integer confirmRedId) {
            this.labelResId = labelResId;
            this.confirmRedId = confirmRedId;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public Integer getConfirmRedId() {
            return confirmRedId;
        }
    }

    /**
     * Deletes every lookup key for this array, then re-registers each row's fields under its new
     * position. For example, after deleting row 0, the old row 1 becomes index 0.
     */
    private void refreshListIndices(ViewGroup rowContainer, String dataArrayId) {
        // all lookups for this field are prefixed with its dataarray name
        final String lookupPrefix = dataArrayId + "[";
        List<String> oldKeys = new ArrayList<String>();

        for (String lookupField : fieldViewLookup.keySet()) {
            if (lookupField.startsWith(lookupPrefix)) {
                oldKeys.add(lookupField);
            }
        }

        // clear the existing field view lookup for this container
        for (String oldKey : oldKeys) {
            fieldViewLookup.remove(oldKey);
        }

        // give the row container the latest list index as a tag
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            refreshListIndices((ViewGroup) rowContainer.getChildAt(i), i);
        }
    }

    /**
     * Only views with a ListIndex tag are list-bound. Each such view rewrites the array's next
     * index, so the last row visited leaves it at its own index plus 1.
     */
    private void refreshListIndices(ViewGroup container, long index) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View childAt = container.getChildAt(i);

            if (childAt instanceof FormComponentView) {
                FormComponentView<?> oldView = (FormComponentView<?>) childAt;

                // hit - only components bound to values will have a ListIndex tag
                if (oldView.getTag(R.id.ListIndex) != null) {
                    // make the field represent the new row position
                    oldView.setTag(R.id.ListIndex, index);
                    FormComponent formComponent = (FormComponent) oldView.getTag(R.id.FormComponent);
                    listNextIndex.put(formComponent.getDataArrayId(), index + 1);

                    // compute the new lookup fieldname
                    String fieldLookupName = oldView.getFullDataFieldName();
                    fieldViewLookup.put(fieldLookupName, oldView);
                    // Formula arguments are connected again under the new names.
                    populateFormula(index, formComponent, oldView);
                }

            } else if (childAt instanceof ViewGroup) {
                // A row's hide rule reads the fields of the list row it now stands in.
                if (childAt instanceof RowView) {
                    ((RowView) childAt).setListIndex(index);
                }
                refreshListIndices((ViewGroup) childAt, index);
            }
        }
    }
}
