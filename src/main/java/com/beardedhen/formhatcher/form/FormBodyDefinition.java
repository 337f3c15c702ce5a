/*
 * Holds the body of a form definition parsed from XML by Simple XML. The body is either a set of
 * tabs, each with its own rows, or a flat list of rows, along with row templates and display
 * defaults. initialiseComponents must run first: it expands each FieldList row into concrete rows
 * using a named template, finalises every row and component recursively with list-name scoping,
 * and, for tabbed forms, gathers the tab rows into the flat rows list. buildFieldComponentMaps
 * must then run before the field lookups, the parent-label search and option clearing, because all
 * of them read the map it fills. Missing rows and templates can be borrowed from an older body
 * through reuseRowDefinitions.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.beardedhen.formhatcher.logging.PerfTimer;
import com.formsonmobile.lite.custom.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip XML elements and attributes that have no matching field in
 * this class.
 */
@Root(strict = false)
public class FormBodyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null until buildFieldComponentMaps fills it. The three-argument lookup queries it with keys
     * shaped as tabId-listName:fieldName, with absent parts left out.
     */
    protected Map<String, FormComponent> formFieldToComponentMap;
    /**
     * Inline list, so tab elements sit directly under the root with no wrapping element. It stays
     * null when the XML has none.
     */
    @ElementList(inline = true, required = false)
    private List<FormTab> formTabs;
    // Field names that occur more than once in the form
    private List<String> duplicatedFieldNames;
    /**
     * Not parsed from XML. It is copied from the owning FormDefinition in initialiseComponents.
     */
    private FormSummaryDefinition formSummaryDefinition;
    /**
     * For tabbed forms, initialiseComponents replaces this with a new list of the tab rows, so
     * afterwards it is the flat view of the whole form.
     */
    @ElementList(inline = true, required = false)
    private List<RowDefinition> rows;
    @ElementList(inline = true, required = false)
    private List<RowTemplate> rowTemplates;
    @Attribute(required = false)
    private String textColor;
    @Attribute(required = false)
    private String textSize;
    @Attribute(required = false)
    private Integer labelLayoutWeight;
    @Attribute(required = false)
    private Integer valueLayoutWeight;
    @Attribute(required = false)
    private Integer imageSize;
    /**
     * The owning definition, set in initialiseComponents. Errors are reported to it, and row
     * finalisation receives it.
     */
    protected FormDefinition formDefinition;

    /**
     * Marker index given to FieldList rows once they are expanded, so the removal pass can find
     * and drop them. Real rows are numbered from 0 upward.
     */
    private static final int FORM_DEF_OBSOLETE_ROW = -1;

    public boolean hasTabs() {
        if (formTabs != null && formTabs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * validateTabs only adds the check that a form does not define both tabs and top-level rows.
     * That mix is recorded as a non-fatal error, and processing continues.
     */
    public void initialiseComponents(Context context, FormDefinition formDefinition, boolean validateTabs) {

        this.formDefinition = formDefinition;
        this.formSummaryDefinition = formDefinition.getFormSummaryDefinition();

        PerfTimer.logTimerEvent(PerfTimer.TimerType.TIMER_2, "****  Start Initialise Components");

        if (validateTabs) {
            if (formTabs != null && formTabs.size() > 0) {
                if (rows != null && rows.size() > 0) {
                    // We have a mixture of tabs and rows
                    formDefinition.addNonFatalError(context, R.string.report_tabs_and_rows_defined);
                }
            }
        }
        // Initialise tab components
        if (formTabs != null) {
            // Tracks tab ids already seen so duplicates can be flagged. The check only runs for
            // tabs that have rows.
            Map<String, Boolean> existingTabMap = new HashMap<String, Boolean>(formTabs.size());
            // Any top-level rows parsed from the XML are discarded here and replaced by the tab
            // rows, which is why the mix is reported above.
            rows = new ArrayList<RowDefinition>();
            for (FormTab formTab : formTabs) {
                List<RowDefinition> formRows = formTab.getRows();
                if (formRows != null) {
                    // Templates are expanded before initialiseRows so that the generated rows are
                    // finalised as well.
                    inflateRowTemplates(formRows, formTab);
                    initialiseRows(formRows, formTab);
                    rows.addAll(formRows);

                    // Validate that tab ids are unique
                    if (existingTabMap.containsKey(formTab.getTabId())) {
                        // A repeated tab id is fatal, but that tab's rows have already been added
                        // to the flat list.
                        formDefinition.addFatalError(context.getResources().getString(R.string.report_tabs_with_same_ids, formTab.getTabId()));
                    } else {
                        existingTabMap.put(formTab.getTabId(), true);
                    }
                }
            }
        } else {
            // Initialise row components
            if (rows != null) {
                inflateRowTemplates(rows, null);
                initialiseRows(rows, null);
            }
        }

        // Orders the combined rows using the comparator RowDefinition provides, so the flat list's
        // order comes from that comparator and not from tab order.
        Collections.sort(rows, new RowDefinition());

        PerfTimer.logTimerEvent(PerfTimer.TimerType.TIMER_2, "****  End Initialise Components");
    }

    /**
     * Renumbers the rows of one tab, or of the flat form, from 0 in document order and expands
     * each FieldList row. Example: rows A, a FieldList with 2 field rows, then B become A=0,
     * generated rows 1 and 2, and B=3, and the FieldList row is removed. A FieldList naming an
     * unknown template is logged and left in place with its existing index.
     */
    private void inflateRowTemplates(List<RowDefinition> formRows, FormTab formTab) {
        // Build template list of rows
        List<RowDefinition> newRowList = new ArrayList<>();
        int rowIndex = 0;
        for (RowDefinition rowDef : formRows) {
            FormRowFieldList formFieldList = rowDef.getRowFieldList();
            if (formFieldList != null) {
                RowTemplate rowTemplate = getRowTemplate(formFieldList.getTemplateName());
                List<FormRowFieldRow> fieldRows;
                if (rowTemplate != null) {
                    PerfTimer.logTimerEvent(PerfTimer.TimerType.TIMER_1, "** Start FormList");
                    fieldRows = formFieldList.getFormFieldRows();
                    for (FormRowFieldRow frow : fieldRows) {

                        // Each generated row takes the FieldList row's component id and tab, the
                        // template's row, the next index and the values for that field row.
                        RowDefinition newRow = new RowDefinition(rowDef.getComponentId(),
                                formTab,
                                rowTemplate.getRow(),
                                rowIndex++,
                                frow);
                        newRowList.add(newRow);
                    }
                    rowDef.setRowIndex(FORM_DEF_OBSOLETE_ROW); // We'll remove this template row
                    PerfTimer.logTimerEvent(PerfTimer.TimerType.TIMER_1, "** End FormList");
                } else {
                    Log.e("FormsOnMobile", "Unknown row template: " + formFieldList.getTemplateName());
                }
            } else {
                rowDef.setRowIndex(rowIndex++);
            }
        }
        // Remove template row (FieldList) definitions
        if (formRows.size() > 0) {
            // Walks backwards so that removing an element does not shift the positions still to be
            // visited.
            for (int i = formRows.size() - 1; i >= 0; i--) {
                if (formRows.get(i).getRowIndex() == FORM_DEF_OBSOLETE_ROW) {
                    formRows.remove(i);
                }
            }
        }

        // Generated rows are appended after the remaining rows. The sort that follows uses
        // RowDefinition's natural ordering to place them among the others.
        formRows.addAll(newRowList);

        Collections.sort(formRows);
    }

    /**
     * Linear search by name that returns the first match. It returns null when there are no
     * templates or none matches.
     */
    private RowTemplate getRowTemplate(String templateName) {
        if (rowTemplates != null) {
            for (RowTemplate row : rowTemplates) {
                if (row.getName().equals(templateName)) {
                    return row;
                }
            }
        }
        return null;
    }

    private void initialiseRows(List<RowDefinition> formRows, FormTab formTab) {
        initialiseRows(formRows, formTab, null);
    }

    /**
     * listName is the enclosing row's data array name and is null at the top level. A row's own
     * components are finalised with the outer listName, while its inner rows use that row's data
     * array name.
     */
    private void initialiseRows(List<RowDefinition> formRows, FormTab formTab, String listName) {

        for (RowDefinition rowDef : formRows) {
            rowDef.finaliseDefinition(formDefinition, formTab, listName);

            // Inner rows are scoped by the DataArrayName of this row
            if (rowDef.getRows() != null) {
                String newListName = rowDef.getDataArrayName();
                // Initialise inner rows
                initialiseRows(rowDef.getRows(), formTab, newListName);
            }

            if (rowDef.getComponents() != null) {
                // Initialise row components
                for (RowComponent rowComponent : rowDef.getComponents()) {
                    rowComponent.finaliseDefinition(formDefinition, formTab, listName);
                }
            }

        }
    }

    /**
     * Fills gaps from an older body. Its tabs and rows are taken only when this body has neither.
     * Its templates are added only under names not defined here, so local templates win. The lists
     * are assigned by reference, not copied.
     */
    public void reuseRowDefinitions(FormBodyDefinition oldFormDef) {

        if (formTabs == null && rows == null) {
            // We have no row defs, use the old form to display the form
            formTabs = oldFormDef.formTabs;
            rows = oldFormDef.rows;
        }

        // Reuse any old rowTemplates that aren't already defined
        if (rowTemplates == null) {
            rowTemplates = oldFormDef.rowTemplates;
        } else if (oldFormDef.rowTemplates != null) {
            // Get any old row templates that aren't already defined
            for (RowTemplate oldRowDefinition : oldFormDef.rowTemplates) {
                RowTemplate existingDefinition = getRowTemplate(oldRowDefinition.getName());
                if (existingDefinition == null) {
                    rowTemplates.add(oldRowDefinition);
                }
            }
        }
    }

    /**
     * Collects errors for text fields laid out vertically that also set a label or value layout
     * weight, walking nested rows recursively. The HashSet drops repeated messages. It reads rows,
     * so initialiseComponents must run first.
     */
    public HashSet<String> getFieldsValidityErrors(Context context) {
        HashSet<String> errors = new HashSet<>();
        buildFieldsValidityErrorsList(context, rows, errors);
        return errors;
    }

    private void buildFieldsValidityErrorsList(Context context, List<RowDefinition> rows, HashSet<String> errors) {
        for (RowDefinition rowDef : rows) {
            if (rowDef.getComponents() != null) {
                for (RowComponent rowComponent : rowDef.getComponents()) {
                    if (rowComponent instanceof TextField) {
                        TextField textField = (TextField) rowComponent;
                        String name = textField.getDataFieldName();
                        if (textField.isVerticalOrientation()) {
                            if (textField.getLayoutWeight(true) != null) {
                                errors.add(context.getResources().getString(R.string.report_vertical_text_with_label_weight, getFormLabel(), name));
                            }
                            if (textField.getLayoutWeight(false) != null) {
                                errors.add(context.getResources().getString(R.string.report_vertical_text_with_value_weight, getFormLabel(), name));
                            }
                        }
                    }
                }
            }
            if (rowDef.getRows() != null) {
                buildFieldsValidityErrorsList(context, rowDef.getRows(), errors);
            }
        }
    }

    public List<RowDefinition> getRows() {
        return rows;
    }

    /**
     * Returns the rows of the first tab with this id, or null for an unknown id or a form without
     * tabs.
     */
    public List<RowDefinition> getRows(String tabId) {
        if (formTabs != null) {
            for (FormTab formTab : formTabs) {
                if (formTab.getTabId().equals(tabId)) {
                    return formTab.getRows();
                }
            }
        }
        return null;
    }

    /**
     * Builds the map only once; later calls do nothing, so the map reflects the rows present at
     * the first call.
     */
    public void buildFieldComponentMaps() throws Exception {
        if (formFieldToComponentMap == null) {
            FieldNameBuilder fnb = new FieldNameBuilder();

            fnb.build(formDefinition);
            formFieldToComponentMap = fnb.getFormFieldToComponentMap();
            duplicatedFieldNames = fnb.getDuplicatedFieldNames();
        }
    }

    /**
     * Example: tab "t1", list "items" and field "qty" give the key "t1-items:qty". With both tabId
     * and listName null, the key is just "qty", the same as the one-argument overload.
     */
    public FormComponent getFormComponentForField(String tabId, String listName, String fieldName) {

        String id;
        id = "";
        if (tabId != null) {
            id = tabId + "-";
        }
        if (listName != null) {
            id += listName + ":";
        }
        id += fieldName;
        return formFieldToComponentMap.get(id);
    }

    public FormComponent getFormComponentForField(String fieldName) {
        return formFieldToComponentMap.get(fieldName);
    }


    public List<String> getDuplicatedFieldNames() {
        return duplicatedFieldNames;
    }

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    public List<FormTab> getFormTabs() {
        return formTabs;
    }

    public FormTab getFormTab(String tabId) {
        if (formTabs != null) {
            for (FormTab formTab : formTabs) {
                if (formTab.getTabId().equals(tabId)) {
                    return formTab;
                }
            }
        }
        return null;
    }

    /**
     * A value set on this body wins. Otherwise the customer definition's image size is used, or
     * the default constant when reading that definition throws.
     */
    public Integer getImageSize() {
        if (imageSize == null) {
            CustomerDefinition customerDefinition;
            FormDefinitionManager formManager = InputHoundApplication.getFormManager();
            try {
                customerDefinition = formManager.getCustomerDefinition();
            } catch (Exception e) {
                Log.e("FormsOnMobile", "Unable to read customer Definition", e);
                return CustomerDefinition.DEFAULT_IMAGE_SIZE;
            }

            return customerDefinition.getImageSize();
        } else {
            return imageSize;
        }
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextSize() {
        return textSize;
    }

    /**
     * Needs the field map, since listing fields are looked up by bare name. A tab mismatch with
     * the summary is fatal, while an unknown listing field is only a warning.
     */
    public void validateDefinition() {
        if (formSummaryDefinition != null) {
            if (formSummaryDefinition.hasTabs() != hasTabs()) {
                formDefinition.addFatalError("hasTabs attribute error");
            }
            List<ListingField> lf = formSummaryDefinition.getListingDefinition().getListingComponents();
            for (ListingField field : lf) {
                String listingFieldName = field.getDataFieldName();
                FormComponent fieldDefinition = getFormComponentForField(listingFieldName);
                if (fieldDefinition == null) {
                    formDefinition.addNonFatalError("Missing listingDefinition field: " + listingFieldName);
                }
            }
        }
    }

    // Convenience method
    public String getFormLabel() {
        return formSummaryDefinition.getFormLabel();
    }


    /**
     * Returns the body-wide label weight when isLabel is true, otherwise the value weight. Either
     * may be null when the XML omits it.
     */
    public Integer getLayoutWeight(boolean isLabel) {
        Integer weight;
        if (isLabel) {
            weight = labelLayoutWeight;
        } else {
            weight = valueLayoutWeight;
        }
        return weight;
    }

    /**
     * Returns the first text field with a non-empty parent option list. When several exist, the
     * map's iteration order decides which one is returned.
     */
    public TextField getParentLabelField() {
        // Find any label field
        Iterator it = formFieldToComponentMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            FormComponent component = formFieldToComponentMap.get(fieldName);
            if (component instanceof TextField) {
                TextField thisField = (TextField) component;
                String parentOptionList = thisField.getParentOptionList();
                if (!TextUtils.isEmpty(parentOptionList)) {
                    return thisField;
                }
            }
        }
        return null;
    }

    public void clearOptionsList(String optionListName) {
        // Clear the options of every option group using this list
        Iterator it = formFieldToComponentMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            FormComponent component = formFieldToComponentMap.get(fieldName);
            if (component instanceof OptionGroup) {
                OptionGroup opt = (OptionGroup) component;
                // Groups with no option list name never match, because equals is called on the
                // argument.
                if (optionListName.equals(opt.getOptionListName())) {
                    opt.clearOptions();
                }
            }
        }
    }
}
