/*
 * Describes one column of a form listing, mapped from a ListingField XML element, and turns a
 * stored field value into display text. A value tied to an option list is shown as that list's
 * label; otherwise a value with an input type goes through the Label conversion with the format
 * specifier; any other value is shown as stored. The input type is read through an annotated
 * setter, so its parsed FieldInputType stays in step with the string. The summary definition is
 * attached by code after parsing.
 */
package com.beardedhen.formhatcher.form.listing;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.Label.FieldInputType;

import java.io.Serializable;
import java.text.ParseException;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "ListingField")
public class ListingField implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String dataFieldName;

    @Attribute(required = false)
    private String optionListName;

    @Attribute(required = false)
    private String parentValueFieldName;

    @Attribute(required = false)
    protected String formatSpecifier;

    /**
     * Derived from inputType in setInputType rather than read from XML.
     */
    private FieldInputType fieldInputType;
    private String inputType;


    public String getDisplayableFieldValue(final FragmentActivity activity,
                                           final FormListInstance formListInstance) {

        // A missing value is returned as null with no lookup or conversion.
        String result = formListInstance.getFieldValue(dataFieldName);

        if (result != null) {

            // An option list name takes precedence over the input type, so at most one conversion
            // applies.
            if (!TextUtils.isEmpty(optionListName)) {

                OptionList optionList
                        = InputHoundApplication.getFormManager().getOptionList(activity, formListInstance.getFormSummaryDefinition().getFormLabel(), optionListName);

                // If the option list cannot be found, the stored value is shown as it is.
                if (optionList != null) {
                    result = optionList.getLabel(result);
                }

            } else if (!TextUtils.isEmpty(inputType)) {

                try {
                    result = Label.convertFromDbToDisplayValueHelper(fieldInputType, formatSpecifier, result);
                } catch (ParseException e) {
                    // On a parse failure the placeholder "????" is shown instead of the stored
                    // value, and the error is logged with the field name.
                    result = "????";
                    Log.e("FormsOnMobile", "Parse error with listing field: " + dataFieldName + " - " + result, e);
                }
            }
        }

        return result;
    }


    public String getOptionListName() {
        return optionListName;
    }


    public String getParentValueFieldName() {
        return parentValueFieldName;
    }


    public String getDataFieldName() {
        return dataFieldName;
    }


    @Attribute(required = false)
    public String getInputType() {
        return inputType;
    }


    /**
     * Simple XML reads the inputType attribute through this setter, which resolves fieldInputType
     * at the same time.
     */
    @Attribute(required = false)
    public void setInputType(final String inputType) {
        this.inputType = inputType;
        this.fieldInputType = FieldInputType.find(inputType);
    }


    public String getFormatSpecifier() {
        return formatSpecifier;
    }


    // Not parsed from XML
    private FormSummaryDefinition formSummaryDefinition = null;

    public FormSummaryDefinition getFormSummaryDefinition() {
        return formSummaryDefinition;
    }

    public void setFormSummaryDefinition(FormSummaryDefinition formSummaryDefinition) {
        this.formSummaryDefinition = formSummaryDefinition;
    }
}
