/*
 * Models one form instance as a FormListInstance extended with its parsed FormDefinition,
 * persisted columns (upload failure count, reinspection flag, wizard limit index, generated id),
 * in-memory flags for initialising, saving and validating, an autocomplete cache, and a separate
 * list of displayed values. Stored values are read through inherited field methods such as
 * getFieldValue and getFieldsListValues. Those values feed the data-list size, the check for
 * unsaved changes against another instance, the filling of export file name patterns, and the
 * choice of fields to copy to a child form. Methods that use the definition need it set first,
 * through the context constructor, setDefinition or initialise().
 */
package com.beardedhen.formhatcher.db;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.beardedhen.common.text.NullSafeStrings;
import com.j256.ormlite.field.DatabaseField;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormInstance extends FormListInstance implements Serializable {
    public static final String GENERATED_ID_COLUMN = "generatedId";
    public static final String UPLOAD_FAILURE_COUNT_COLUMN = "uploadFailureCount";
    public static final String FORM_IS_REINSPECTION_COLUMN = "reinspection";
    private static final long serialVersionUID = 6867137864814619839L;
    /**
     * Prefix used in export file names for a token whose field or component cannot be resolved.
     */
    private static String UNKNOWN_FIELD_NAME = "unknown_field_";
    private static Pattern FIELD_NAME_PATTERN;

    //initialise patterns
    static {
        try {
            // Group 1 captures a "(name)" token whose name is made of letters, digits, underscores
            // or hyphens, with any text around it that has no "(". For "Job-(site)-(date)" the
            // first find() yields "site".
            FIELD_NAME_PATTERN = Pattern.compile("[^(]*[(]([a-zA-Z0-9_-]+)[)][^(]*");
        } catch (Exception ex) {
            Log.e("FormsOnMobile", "Error initialising patterns in FormInstance", ex);
        }
    }

    private boolean initialisingForm = false;
    private boolean savingForm = false;
    private boolean validatingForm = false;

    /**
     * Caches autocomplete option lists by option name for this instance only; it is not a database
     * column.
     */
    private Map<String, List<String>> autoOptionsCache = new HashMap<String, List<String>>();
    @DatabaseField(columnName = UPLOAD_FAILURE_COUNT_COLUMN)
    private int uploadFailureCount = 0;
    @DatabaseField(columnName = FORM_IS_REINSPECTION_COLUMN)
    private boolean reinspection = false;

    /**
     * Holds displayed values apart from the stored field list. Every constructor creates it empty,
     * and the copy constructor does not copy it.
     */
    private FormFieldList displayedFormFieldList;

    /**
     * Field containing the corresponding FormDefinition object
     */
    private FormDefinition definition;

    /**
     * Index of the furthest wizard tab allowed; null means no limit, and new forms start at 0.
     */
    @DatabaseField
    private Integer currentWizardLimitIndex;

    @DatabaseField(columnName = GENERATED_ID_COLUMN)
    private String generatedId;

    /**
     * ORMLite needs a no-argument constructor to build rows; definition stays null until
     * initialise() or setDefinition() sets it.
     */
    public FormInstance() {
        displayedFormFieldList = new FormFieldList();
    }

    public FormInstance(Context context, FormDefinition definition) {
        super(definition.getFormSummaryDefinition());

        //this is a new form
        this.definition = definition;
        currentWizardLimitIndex = 0;
        displayedFormFieldList = new FormFieldList();

        if (context != null) {
            // generatedId is set only when a context is given; otherwise it stays null.
            generatedId = definition.getFormSummaryDefinition().getParsedFormId(context);
        }
    }

    /**
     * Copies the superclass state plus definition and generatedId. This constructor does not copy
     * uploadFailureCount, reinspection or the wizard index.
     */
    public FormInstance(FormInstance other) {
        super(other);
        displayedFormFieldList = new FormFieldList();

        this.definition = other.definition;
        this.generatedId = other.generatedId;
    }

    public FormDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(FormDefinition definition) {
        super.setDefinition(definition.getFormSummaryDefinition());
        this.definition = definition;
    }

    /**
     * Loads the definition by formLabel from the application's form manager. If reading or parsing
     * fails, the error is logged and the previous definition is kept.
     */
    public void initialise() {
        try {
            definition = InputHoundApplication.getFormManager().getAppDefinition(formLabel);
            super.setDefinition(definition.getFormSummaryDefinition());
        } catch (FileNotFoundException ex) {
            Log.e("FormsOnMobile", "Unable to read definition", ex);
        } catch (FormDefinitionManager.FormDefinitionException ex) {
            Log.e("FormsOnMobile", "Unable to parse definition", ex);
        }
    }

    /**
     * Returns the highest n found among fields named "<fullDataArrayName>[n]", plus one. Fields
     * items[0] and items[4] give 5, not the row count 2. With no fields or no matches the result
     * is -1 + 1 = 0.
     */
    public long getDataListSize(String fullDataArrayName) {
        long result = -1;
        if (getFieldsListValues() != null) {
            try {
                Pattern pattern = Pattern.compile(fullDataArrayName + "[\\[]([0-9]+)[\\]]");
                Matcher matcher;
                int index;

                for (FormField field : getFieldsListValues()) {

                    matcher = pattern.matcher(field.getFieldName());

                    if (matcher.find() && matcher.groupCount() == 1) {
                        index = Integer.valueOf(matcher.group(1));
                        if (index > result) {
                            result = index;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("FormsOnMobile", "Error initialising style patterns", ex);
            }
        }

        return result + 1;
    }

    /*
    *   Iterate over the fields in the fields list
    *   and compare the values with those in the specified
    *   form instance. If any values are different,
    *   then uncommitted changes are present
    */
    public boolean hasUncommittedChanges(Context context, FormInstance formInstance) {
        // Returns true when either instance has a null field map. Otherwise the notifications
        // preference picks the check. With it on, each of the other instance's values is compared
        // null-safely with this one, and any field here that is missing there also counts as a
        // change. The loops do not stop early, so every difference is logged.
        boolean result = false;

        if (getFields() != null && formInstance.getFields() != null) {
            // Use custom compare technique
            if (new PreferenceStore(context).isShowNotifications()) {
                Collection<FormField> oldFields = getFieldsListValues();
                String existingValue;
                String newValue;

                for (FormField field : formInstance.getFieldsListValues()) {
                    existingValue = getFieldValue(field.getFieldName());
                    newValue = field.getFieldValue();
                    if (!NullSafeStrings.stringsEqual(existingValue, newValue)) {
                        result = true;
                        Log.d("FormsOnMobile", "****** Field " + field.getFieldName() + " changed: " + newValue + " -> " + existingValue);
                    }
                }

                for (FormField field : oldFields) {
                    if (!formInstance.containsField(field.getFieldName())) {
                        result = true;
                        Log.i("FormsOnMobile", "****** Field " + field.getFieldName() + " Added");
                    }
                }
            } else {
                // LinkedHashMap equality compares entries regardless of order and relies on
                // FormField.equals for the values.
                result = !getFields().equals(formInstance.getFields());
            }
        } else {
            Log.e("FormsOnMobile", "Called hasUncommittedChanges() with null fields collection.");
            result = true;
        }

        return result;
    }

    /*
    *   Called when generating the default file name for report exports
    */
    public String parseExportPattern(Context context, String reportFilenamePattern) {
        // Replaces each "(field)" token with that field's displayable value, using every
        // occurrence. With site shown as "Depot", "Job-(site)" becomes "Job-Depot". An empty value
        // gives "Job-", and an unresolved field gives "Job-unknown_field_site". The matcher is
        // rebuilt after each replacement because the string has changed.
        Matcher fieldMatcher = FIELD_NAME_PATTERN.matcher(reportFilenamePattern);
        String key;
        String fieldValue;
        while (fieldMatcher.find() && fieldMatcher.groupCount() == 1) {
            key = fieldMatcher.group(1);
            if (isInFieldList(key)) {
                FormComponent component = definition.getFormComponentForField(null, null, key);
                if (component != null) {
                    fieldValue = component.getDisplayableFieldValue(context, this, key);
                    if (!TextUtils.isEmpty(fieldValue)) {
                        reportFilenamePattern = reportFilenamePattern.replace("(" + key + ")", fieldValue);
                    } else {
                        // If a calculation returns null, replace the name with ""
                        reportFilenamePattern = reportFilenamePattern.replace("(" + key + ")", "");
                    }
                } else {
                    // If no component is found, replace the name with unknown_field_(name)
                    reportFilenamePattern = reportFilenamePattern.replace("(" + key + ")", UNKNOWN_FIELD_NAME + key);
                    Log.e("FormsOnMobile", "Component not found for " + key + " in ReportFilenamePattern");
                }
            } else {
                // If the field is not in the list, replace the name with unknown_field_(name)
                reportFilenamePattern = reportFilenamePattern.replace("(" + key + ")", UNKNOWN_FIELD_NAME + key);
                Log.e("FormsOnMobile", "Field name " + key + " in ReportFilenamePattern");
            }

            fieldMatcher = FIELD_NAME_PATTERN.matcher(reportFilenamePattern);
        }

        return reportFilenamePattern;
    }

    public boolean isInitialisingForm() {
        return initialisingForm;
    }

    public void setInitialisingForm(boolean initialisingForm) {
        this.initialisingForm = initialisingForm;
    }

    public boolean isSavingForm() {
        return savingForm;
    }

    public void setSavingForm(boolean savingForm) {
        this.savingForm = savingForm;
    }

    public boolean isValidatingForm() {
        return validatingForm;
    }

    public void setValidatingForm(boolean validatingForm) {
        this.validatingForm = validatingForm;
    }

    /**
     * Returns null when the component has no data field name. For a PhotoGallery it reads indexes
     * 0, 1, 2 and so on until the first empty value, so photos stored at 0, 1 and 3 return only 0
     * and 1. Any other component gets exactly one entry, whose value may be null.
     */
    public List<ComponentValueField> getField(FormComponent component, Long listIndex) {
        List<ComponentValueField> result = null;

        if (!TextUtils.isEmpty(component.getDataFieldName())) {
            result = new ArrayList<ComponentValueField>();

            if (component instanceof PhotoGallery) {
                String fullDataFieldName;
                String fieldValue;
                int index = 0;
                while (true) {
                    fullDataFieldName = component.getFullDataFieldName(listIndex, index);
                    fieldValue = getFieldValue(fullDataFieldName);
                    if (!TextUtils.isEmpty(fieldValue)) {
                        result.add(new ComponentValueField(fullDataFieldName, fieldValue));
                    } else {
                        break;
                    }
                    ++index;
                }
            } else {
                String fullDataFieldName = component.getFullDataFieldName(listIndex);
                String fieldValue = getFieldValue(fullDataFieldName);
                result.add(new ComponentValueField(fullDataFieldName, fieldValue));
            }
        }


        return result;
    }

    /*
        Queries the database to obtain all previous entries from this form of a given
    *   autocomplete component, and compiles a list with these options + the pre-defined
    *   option items. The list of auto-complete values is then returned.
    */
    public List<String> getAutoCompleteArray(Activity context, String optionName) throws Exception {
        // Serves a cached list when there is one. Otherwise it merges earlier values loaded
        // through FormInstanceDao with the option list's labels that are not already present, then
        // caches the list. The returned list is the cached object itself, so a caller's changes
        // alter the cache.
        List<String> result;
        if (autoOptionsCache.containsKey(optionName)) {
            result = autoOptionsCache.get(optionName);
        } else {
            OptionList optionList = InputHoundApplication.getFormManager().getOptionList(context, definition.getFormLabel(), optionName);
            FormInstanceDao formDao = new FormInstanceDao(context);
            result = formDao.getCurrentOptionValues(context, this, optionName);
            if (result == null) {
                result = new ArrayList<String>();
            }

            if (optionList != null) {
                for (OptionListItem item : optionList.getOptions()) {
                    if (!result.contains(item.getLabel())) {
                        result.add(item.getLabel());
                    }
                }
            }

            autoOptionsCache.put(optionName, result);

        }
        return result;
    }

    /**
     * Ignores values of two characters or fewer. A cache entry created here makes
     * getAutoCompleteArray return it later without loading stored values or the option list.
     */
    public void addAutoCompleteValue(String optionName, String value) {
        if (value.length() > 2) {
            if (autoOptionsCache.containsKey(optionName)) {
                List<String> options = autoOptionsCache.get(optionName);
                if (!options.contains(value)) {
                    options.add(value);
                }
            } else {
                List<String> options = new ArrayList<String>(1);
                options.add(value);
                autoOptionsCache.put(optionName, options);
            }
        }
    }

    /**
     * Sets the inherited field directly instead of calling the superclass setter.
     */
    @Override
    public void setInspectionStatus(InspectionStatus inspectionStatus) {
        this.inspectionStatus = inspectionStatus;
    }

    public void incrementUploadFailureCount() {
        ++uploadFailureCount;
    }

    public int getUploadFailureCount() {
        return uploadFailureCount;
    }

    /**
     * @return true if this inspection has been listed as a reinspection inside its form
     */
    public boolean isReinspection() {
        return reinspection;
    }

    public void setReinspection(boolean reinspection) {
        this.reinspection = reinspection;
    }


    public Integer getCurrentWizardLimitIndex() {
        return currentWizardLimitIndex;
    }

    /**
     * Advances the limit and removes it when it reaches the last tab index. With 4 tabs, 0 goes to
     * 1, then 2, and the next step reaches 3 >= 3, which sets null. A null limit stays null.
     */
    public void incrementCurrentWizardLimitIndex() {
        if (currentWizardLimitIndex != null) {
            ++currentWizardLimitIndex;
            // Remove the limit once it hits the last index
            if (definition.getFormTabs() != null && currentWizardLimitIndex >= definition.getFormTabs().size() - 1) {
                currentWizardLimitIndex = null;
            }
        }
    }

    public String getGeneratedId() {
        return generatedId;
    }

    public boolean hasCreateSection() {
        return definition.hasCreateSection();
    }

    /**
     * Collects the fields whose component is marked as cloned; a field with no matching component
     * is logged and skipped.
     */
    public List<FormField> getFieldToCopyToChildForm() {
        List<FormField> result = new ArrayList<FormField>();
        FormComponent component;

        for (FormField field : getFields().values()) {
            String fieldName = field.getFieldName();
            component = definition.getFormComponentForField(null, null, fieldName);
            if (component != null) {
                if (component.isCloned()) {
                    result.add(field);
                }
            } else {
                Log.e("FormsOnMobile", "No component for : " + fieldName);
            }
        }

        return result;
    }

    public FormFieldList getDisplayedFormFieldList() {
        return displayedFormFieldList;
    }

    /**
     * @param dataFieldName The field name to set the value of
     */
    public void addDisplayedFieldValue(String dataFieldName, String fieldValue) {
        // Goes through FormFieldList.addField, so an empty name is dropped and a repeated name
        // replaces the earlier value.
        FormField field = new FormField(dataFieldName, fieldValue);
        displayedFormFieldList.addField(field);
    }

    /**
     * Clears only the displayed values; the stored field list is not touched.
     */
    public void clearFields() {
        displayedFormFieldList.clearFields();
    }
}
