/*
 * Base class for a parsed form definition. It holds the XML-level styles and rules, owns the
 * form's body and collects definition errors. initialiseComponents must be called first: it stores
 * the summary, gets the body from the subclass through getFormBodyDefinition and initialises it.
 * Most other methods forward to that body. Errors reported during initialisation and validation go
 * into a lazily created set of ValidationError objects, each marked fatal or warning and also
 * logged. Style lookups and the create-section flag are computed on first use and cached.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.beardedhen.formhatcher.form.style.StyleItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public abstract class FormDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
    @Attribute(required = false)
    private String noNamespaceSchemaLocation;
    @ElementList(name = "Styles", required = false)
    private List<StyleItem> styles;
    @ElementList(name = "Rules", required = false)
    private List<RuleDefinition> ruleList;

    /**
     * Not parsed from XML. It is set by initialiseComponents or setFormSummaryDefinition.
     */
    private FormSummaryDefinition formSummaryDefinition;
    /**
     * Created on the first error, so it stays null for a definition that has none.
     */
    private HashSet<ValidationError> generalErrors;
    private Map<String, StyleItem> styleMap;
    /**
     * Null means the flag has not been computed yet; see hasCreateSection.
     */
    private Boolean hasCreateSection;

    // Abstract methods definition
    public abstract String getGuidanceNotes(String fieldName, String fieldValue);
    /**
     * Subclasses supply the parsed body. It is fetched on each initialiseComponents call and kept
     * in formBodyDefinition.
     */
    public abstract FormBodyDefinition getFormBodyDefinition();

    protected FormBodyDefinition formBodyDefinition; // Set by initialiseComponents

    /**
     * The summary must be stored before the body is initialised, because the body copies it from
     * this object.
     */
    public void initialiseComponents(Context context, FormSummaryDefinition formSummaryDefinition, boolean validateTabs) {

        this.formSummaryDefinition = formSummaryDefinition;

        formBodyDefinition = getFormBodyDefinition();

        formBodyDefinition.initialiseComponents(context, this, validateTabs);
    }

    public boolean hasTabs() {
        return formBodyDefinition.hasTabs();
    }

    /**
     * Records a fatal error in the form definition.
     */
    public void addFatalError(String errorText) {
        addGeneralError(errorText, true);
    }

    /**
     * Records a warning in the form definition.
     */
    public void addNonFatalError(String errorText) {
        addGeneralError(errorText, false);
    }

    public void addFatalError(Context context, int id) {
        addGeneralError(context, id, true);
    }

    public void addNonFatalError(Context context, int id) {
        addGeneralError(context, id, false);
    }

    private void addGeneralError(Context context, int id, boolean isFatal) {
        String errorText = context.getResources().getString(id);
        addGeneralError(errorText, isFatal);
    }

    /**
     * ValidationError does not override equals or hashCode, so the set keeps every entry even when
     * the same text is reported twice.
     */
    private void addGeneralError(String errorText, boolean isFatal) {
        if (generalErrors == null) {
            generalErrors = new HashSet<>();
        }
        generalErrors.add(new ValidationError(errorText, isFatal));
        Log.e("FormsOnMobile", "Form Definition Error (" + (isFatal ? "Fatal" : "Warning") + "): " + errorText);
    }

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    /**
     * Delegates to the body's own checks and does nothing before initialiseComponents has set the
     * body.
     */
    public void validateDefinition() {
        if (formBodyDefinition != null) {
            formBodyDefinition.validateDefinition();
            if (hasTabs() && formBodyDefinition.getFormTabs() == null) {
            } else if (formBodyDefinition.getFormTabs().size() == 0) {
            }
        }
    }

    public void setFormSummaryDefinition(FormSummaryDefinition formSummaryDefinition) {
        this.formSummaryDefinition = formSummaryDefinition;
    }

    public FormComponent getFormComponentForField(String tabId, String rowName, String fieldName) {
        return formBodyDefinition.getFormComponentForField(tabId, rowName, fieldName);
    }

    /**
     * Inner non-static class, so each instance holds a reference to its enclosing definition, and
     * serialising an error serialises that definition too.
     */
    public class ValidationError implements Serializable {
        private String error;
        private boolean fatal;

        public ValidationError(String error, boolean fatal) {
            this.error = error;
            this.fatal = fatal;
        }

        public String getError() {
            return error;
        }

        public boolean isFatal() {
            return fatal;
        }
    }

    public void buildFieldComponentMaps() throws Exception {
        formBodyDefinition.buildFieldComponentMaps();
    }

    public List<RuleDefinition> getRuleList() {
        return ruleList;
    }

    public String getFormLabel() {
        return formSummaryDefinition.getFormLabel();
    }

    public List<FormTab> getFormTabs() {
        return formBodyDefinition.getFormTabs();
    }

    public String getTextColor() {
        return formBodyDefinition.getTextColor();
    }

    public String getTextSize() {
        return formBodyDefinition.getTextSize();
    }

    public int getImageSize() {
        return formBodyDefinition.getImageSize();
    }

    public FormTab getFormTab(String tabId) {
        return formBodyDefinition.getFormTab(tabId);
    }

    public TextField getParentLabelField() {
        return formBodyDefinition.getParentLabelField();

    }

    public void clearOptionsList(String optionListName) {
        formBodyDefinition.clearOptionsList(optionListName);
    }

    /**
     * Scans only the top-level flat row list for a row marked as a create limit and caches the
     * answer. Row changes made later are not seen.
     */
    public boolean hasCreateSection() {
        if (hasCreateSection == null) {
            for (RowDefinition row : formBodyDefinition.getRows()) {
                if (row.isCreateLimit()) {
                    hasCreateSection = true;
                    break;
                }
            }
            if (hasCreateSection == null) {
                hasCreateSection = false;
            }
        }
        return hasCreateSection;
    }

    /**
     * On a cache miss it searches the styles linearly and caches only hits, so a name with no
     * style is searched again on every call. It returns null when no styles are defined.
     */
    public StyleItem getStyle(String styleName) {
        if (styles != null) {
            if (styleMap == null) {
                styleMap = new HashMap<>(1);
            }
            StyleItem styleItem = styleMap.get(styleName);
            if (styleItem == null) {
                for (StyleItem item : styles) {
                    if (styleName.equals(item.getName())) {
                        styleItem = item;
                        break;
                    }
                }
                if (styleItem != null) {
                    styleMap.put(styleName, styleItem);
                }
            }
            return styleItem;
        } else {
            return null;
        }
    }

    /**
     * Marks each listing field's component as required for drafts. buildFieldComponentMaps must
     * run first; unknown names are logged and skipped.
     */
    public void makeListingFieldsRequiredForDrafts() {

        List<ListingField> listingComponents = getFormSummaryDefinition().getListingDefinition().getListingComponents();

        for (ListingField lc : listingComponents) {
            FormComponent formComponent = formBodyDefinition.getFormComponentForField(lc.getDataFieldName());
            if (formComponent != null) {
                formComponent.setRequiredForDraft(true);
            } else {
                Log.e("FormsOnMobile", "Unknown listing field " + lc.getDataFieldName());
            }
        }
    }
}
