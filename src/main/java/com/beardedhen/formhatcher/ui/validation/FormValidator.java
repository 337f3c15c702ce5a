package com.beardedhen.formhatcher.ui.validation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.RuleDefinition;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.view.FormComponentView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for validating user data based upon rules defined in the form XML
 */
public class FormValidator {

    /**
     * The transient list of field names (as defined in form xml) and their corresponding views
     * Only compiled when doing save validation
     */
    private Map<String, FormComponentView<?>> fieldsByName = null;

    /**
     * First erroneous view in this validation run
     */
    private View firstErrorView = null;

    /**
     * A mask to identify the contents of reportable fields
     */
    private int reportMask = 0;

    /**
     * Constructs a new form validator
     */
    public FormValidator() {}

    /**
     * Validate the user input on this screen
     * Returns the first erroneous view
     */
    public View validateForm(Context context, FormInstance formInstance, ViewGroup container,
                             boolean isDraft) {

        // Resetting state first keeps errors and report bits from a previous run from leaking into
        // this one.
        firstErrorView = null;
        reportMask = 0;
        fieldsByName = null;

        List<RuleDefinition> ruleList = null;
        boolean saveValidation = formInstance.isSavingForm();

        if (saveValidation) {
            // Gather the rule list
            ruleList = formInstance.getDefinition().getRuleList();
            // The name map is built only when saving with rules present; collectFields checks for
            // null before filling it.
            if (ruleList != null) {
                // Old errors are cleared only in this case, so rule errors from an earlier save do
                // not linger; other errors are simply overwritten or left.
                clearErrors(container);
                fieldsByName = new HashMap<>();
            }
        }

        // Cycle through the fields, processing  and collating as necessary
        collectFields(context, container, formInstance, isDraft);

        // Rules are skipped for drafts, though fields are still collected and reported above.
        if (ruleList != null && !isDraft) {
            // Cycle through the rules, checking that a mandatory field was populated
            for (RuleDefinition rule : ruleList) {

                boolean isValid = false;

                // A rule passes as soon as any one of its fields shows a non-empty value; with no
                // fields listed the rule always fails but marks nothing.
                for (String fieldName : rule.getMandatoryFields()) {
                    FormComponentView<?> field = fieldsByName.get(fieldName);
                    if (field != null) {
                        // At least one field is valid, abort
                        if (!TextUtils.isEmpty(field.getDisplayedDbValue())) {
                            isValid = true;
                            break;
                        }
                    } else {
                        // A rule field not found on this page is logged and treated as empty.
                        Log.e("FormsOnMobile", "Field not found for page rule: " + fieldName);
                    }
                }

                if (!isValid) {
                    // All mandatory fields were empty, mark as error
                    String ruleMessage = rule.getRuleMessage();
                    for (String fieldName : rule.getMandatoryFields()) {
                        FormComponentView<?> view = fieldsByName.get(fieldName);
                        if (view != null) {
                            view.setError(ruleMessage);
                            // Field-level errors found during collection take precedence as the
                            // first error view over rule errors.
                            if (firstErrorView == null) {
                                firstErrorView = view;
                            }
                        }
                    }
                }

            }
        }


        return firstErrorView;
    }

    /**
     * Collect and report appropriate components on this page
     */
    private void collectFields(Context context, ViewGroup container, FormInstance formInstance,
                               boolean isDraft) {

        // Result unused; the chain still runs and would throw if any step returns null.
        formInstance.getDefinition().getFormSummaryDefinition().getListingDefinition();

        for (int index = 0; index < container.getChildCount(); index++) {

            // Iterate through all views
            View child = container.getChildAt(index);

            if (child instanceof FormComponentView) {
                FormComponentView<?> fcv = (FormComponentView<?>) child;
                FormComponent component = fcv.getComponent();

                boolean isMandatory;

                // For drafts, a field counts as mandatory if required for drafts, or if it drives
                // another field: a TextField with a parent option list or a Dropdown that is a
                // parent specifier.
                if (isDraft) {
                    boolean fillForDraft = component.isRequiredForDraft();
                    if (!fillForDraft) {
                        if (component instanceof TextField) {
                            TextField textField = (TextField) component;
                            fillForDraft = !TextUtils.isEmpty(textField.getParentOptionList());
                        } else if (component instanceof Dropdown) {
                            Dropdown dropdown = (Dropdown) component;
                            fillForDraft = dropdown.isParentSpecifier();
                        }
                    }
                    isMandatory = fillForDraft;
                } else {
                    isMandatory = true;
                }

                // Validate field (only applies if we are validating)
                if (isMandatory && formInstance.isValidatingForm()) {
                    boolean isNewInstance = formInstance.isNew();
                    // A non-null status text is the field's error message; null means the field is
                    // acceptable.
                    String status = fcv.getStatusText(isNewInstance);
                    if (status != null) {
                        fcv.setError(status);
                        if (firstErrorView == null) {
                            firstErrorView = child;
                        }
                    }
                }

                // Ask each component what it should report
                ReportLevel reportLevel = component.getReportingLevel(fcv.getDisplayedDbValue());

                // Construct a bitmask outlining what should be reported
                reportMask = reportMask | reportLevel.getLevelMask();

                // Prepare a field listing
                if (formInstance.isSavingForm() && fieldsByName != null
                        && !TextUtils.isEmpty(component.getDataFieldName())) {
                    fieldsByName.put(component.getDataFieldName(), fcv);
                }

            } else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                // Recursively call ourself
                collectFields(context, (ViewGroup) child, formInstance, isDraft);

            }

        }

    }

    /**
     * Removes all errors from all fields contained within and below the given container view
     */
    private void clearErrors(ViewGroup container) {
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (child instanceof FormComponentView) {
                ((FormComponentView<?>) child).setError(null);
            } else if (child instanceof ViewGroup) {
                clearErrors((ViewGroup) child);
            }
        }
    }

    /**
     * Meaningful only after validateForm; holds the OR of every collected field's level mask.
     */
    public int getReportMask() {
        return reportMask;
    }
}
