/*
 * Supplies the choices for option fields, maps stored values to the labels shown for them, and
 * grades a chosen option into a report level. Options are built once and cached, either from the
 * optionsRange text (comma-separated single values, numeric or single-character ranges, or the
 * company tax rates) or by loading a named option list from the form manager, with a blank first
 * entry added for required dropdowns. Callers can narrow the cached list to items belonging to a
 * parent field's value, and clearOptions forces a rebuild on the next call. Reported values are
 * parsed into reporting levels when the attribute is set and matched against the index of the
 * selected option.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.FormRowFieldRow;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.attributes.ReportingLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public abstract class OptionGroup extends Label implements Serializable
{
    /**
     * Serial class ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of an option list to be used to populate dropdowns and radio groups.
     */
    @Attribute(required = false)
    private String optionListName;

    /**
     * The name of a field whose value selects which subset of options is used for this field, if any.
     */
    @Attribute(required = false)
    private String parentValueFieldName;

    /*
     * Indicates that this form field is a parent specifier field.
     */
    @Attribute(required = false)
    private boolean parentSpecifier;

    /**
     * The values that the field can take, along with their report levels, separated by ';'.
     */
    private String reportedValues;

    /**
     * A range of values for the dropdown box (e.g. 0-8, a-z, 0,5,10,15,20,25 etc.)
     */
    @Attribute(required = false)
    private String optionsRange;

    /**
     * The data for the reportedValues attribute, parsed into the individual values and levels.
     */
    private List<ReportingLevel> reportingLevels;

    /**
     * A list of the values that the field can take.
     */
    @ElementList(inline = true, required = false)
    protected List<OptionListItem> options;

    /**
     * Gets the options for this field, building them from optionsRange if set, otherwise loading the named option list.
     */
    public List<OptionListItem> getOptions(Context context)
    {
        // Building happens only while options is null, so later calls return the cached list until
        // clearOptions or copyComponent replaces it.
        if (this.options == null)
        {
            if (!TextUtils.isEmpty(optionsRange))
            {
                boolean isTaxRateOption = false;
                String range = optionsRange;
                // The tax-rate marker replaces the whole range with the company's stored rates,
                // which are then read as a comma-separated list.
                if (optionsRange.contains("##companyTaxRates"))
                {
                    range = AppPreferences.getCompanyDetail(context, "companyTaxRates");
                    isTaxRateOption = true;
                }
                options = new ArrayList<OptionListItem>();
                if (isRequired(true) && (this instanceof Dropdown))
                {
                    //Add an empty option at the start of the list if field is required...
                    options.add(new OptionListItem("", ""));
                }
                // An empty range, such as an unset tax-rate detail, adds no options beyond any
                // blank entry. Examples: "0-3" adds 0,1,2,3; "3-0" adds 3,2,1,0; "a-c" adds a,b,c;
                // "0,5,10" adds three single items.
                for (String s : TextUtils.isEmpty(range) ? new String[0] : range.split(","))
                {
                    //Determine if a range has been specified...
                    if (s.contains("-"))
                    {
                        String[] values = s.split("-");
                        // Entries containing '-' add nothing unless they split into exactly two
                        // parts that are both all digits or both single non-digit characters;
                        // "a-5" and "1-2-3" are skipped.
                        if (values.length == 2)
                        {
                            boolean isNumericLowerValue = TextUtils.isDigitsOnly(values[0]);
                            boolean isNumericUpperValue = TextUtils.isDigitsOnly(values[1]);
                            if ((isNumericLowerValue && isNumericUpperValue))
                            {
                                int lowerValue = Integer.valueOf(values[0]);
                                int upperValue = Integer.valueOf(values[1]);
                                // Equal bounds fall to the descending loop, which adds the single
                                // value once.
                                if (lowerValue < upperValue)
                                {
                                    for (int optionValue = lowerValue; optionValue <= upperValue; optionValue++)
                                    {
                                        String optionString = String.valueOf(optionValue);
                                        options.add(new OptionListItem(optionString, optionString));
                                    }
                                }
                                else
                                {
                                    for (int optionValue = lowerValue; optionValue >= upperValue; optionValue--)
                                    {
                                        String optionString = String.valueOf(optionValue);
                                        options.add(new OptionListItem(optionString, optionString));
                                    }
                                }
                            }
                            else if (!(isNumericLowerValue || isNumericUpperValue) && (values[0].length() == 1) && (values[1].length() == 1))
                            {
                                char lowerValue = values[0].charAt(0);
                                char upperValue = values[1].charAt(0);
                                if (lowerValue < upperValue)
                                {
                                    //Assume characters
                                    for (char optionValue = lowerValue; optionValue <= upperValue; optionValue++)
                                    {
                                        String optionString = String.valueOf(optionValue);
                                        options.add(new OptionListItem(optionString, optionString));
                                    }
                                }
                                else
                                {
                                    for (char optionValue = lowerValue; optionValue >= upperValue; optionValue--)
                                    {
                                        String optionString = String.valueOf(optionValue);
                                        options.add(new OptionListItem(optionString, optionString));
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        String optionValue = s;
                        String optionDisplayValue = s;
                        // Tax rates are stored as fractions and shown as percentages: "20" gives
                        // value "0.2" and label "20%".
                        if (isTaxRateOption)
                        {
                            double optionValueDouble = Double.parseDouble(s);
                            optionValue= String.valueOf(optionValueDouble / 100);
                            optionDisplayValue = optionDisplayValue + "%";
                        }
                        options.add(new OptionListItem(optionDisplayValue, optionValue));
                    }
                }
            }
            else
            {
                // The default name is written into the field, so it stays on the component for
                // later calls.
                if(optionListName == null && (this instanceof Dropdown || this instanceof RadioGroup))
                {
                    //There is no specific list of values for this question, try using a default one...
                    optionListName = "fomYesNoOptions";
                }
                // The list is looked up by the form definition's label together with the list
                // name; a null result leaves options null, so the next call tries again.
                OptionList optionList = InputHoundApplication.getFormManager().getOptionList(context, formDefinition.getFormLabel(), optionListName);
                if (optionList != null)
                {
                    this.options = optionList.getOptions();
                    // Here the blank entry has label " " and is added only if the first loaded
                    // option does not already have an empty value. A new list is built so the
                    // option list's own list is not changed.
                    if (isRequired(true) && (this instanceof Dropdown) && (options != null && options.size() > 0))
                    {
                        String firstOptionValue= options.get(0).getValue();
                        if (!TextUtils.isEmpty(firstOptionValue))
                        {
                            //Field is required and there hasn't been a blank option added, add blank space option to the top of the list...
                            options = new ArrayList<OptionListItem>(options.size() + 1);
                            options.add(new OptionListItem(" ", ""));
                            options.addAll(optionList.getOptions());
                        }
                    }
                }
            }
        }
        return this.options;
    }

    public String getOptionListName()
    {
        return this.optionListName;
    }

    public void setOptionListName(String optionListName)
    {
        this.optionListName = optionListName;
    }

    @Attribute(required = false)
    public String getReportedValues()
    {
        return this.reportedValues;
    }

    @Attribute(required = false)
    public void setReportedValues(String reportedValues)
    {
        this.reportedValues = reportedValues;
        parseReportingLevels(reportedValues);
    }

    /**
     * Inside a tab the name is prefixed with the tab id, so tab "t1" and field "make" give
     * "t1-make".
     */
    public String getParentValueFieldName()
    {
        if (this.parentValueFieldName != null && this.containingTab != null)
        {
            return containingTab.getTabId() + "-" + parentValueFieldName;
        }
        return this.parentValueFieldName;
    }

    /**
     * Loads options only when a context is given; with no context and nothing cached it returns
     * null. A null parentValue returns the cached list itself; otherwise a new list holds the
     * items whose parent list item value equals parentValue exactly.
     */
    public List<OptionListItem> getOptions(Context context, String parentValue)
    {
        if (this.options == null && context != null)
        {
            this.options = getOptions(context);
        }

        List<OptionListItem> resolvedOptions = null;
        if (this.options != null)
        {
            if (parentValue == null)
            {
                resolvedOptions = this.options;
            }
            else
            {
                resolvedOptions = new ArrayList<OptionListItem>();
                for (OptionListItem o : options)
                {
                    if (parentValue.equals(o.getParentListItemValue()))
                    {
                        resolvedOptions.add(o);
                    }
                }
            }
        }
        return resolvedOptions;
    }

    /**
     * TextField components skip option lookup and use the Label formatting. Others return the
     * label of the first option whose value equals the stored value, or null when none does; if no
     * options can be resolved, the Label formatting is used instead.
     */
    @Override
    public String getDisplayableFieldValue(Context context, FormInstance activeForm, String fieldName)
    {
        if ((this instanceof TextField))
        {
            return super.getDisplayableFieldValue(context, activeForm, fieldName);
        }
        String parentValue = null;
        if (parentValueFieldName != null)
        {
            // The parent component is found with the field name as stored, not the tab-prefixed
            // form from getParentValueFieldName, and its value is read by its own data field name.
            FormComponent parent = getFormDefinition().getFormComponentForField(null, null, parentValueFieldName);
            if (parent != null)
            {
                parentValue = activeForm.getFieldValue(parent.getDataFieldName());
            }
        }
        String fieldValue = activeForm.getFieldValue(fieldName);
        //Now get the displayed value corresponding to this value...
        List<OptionListItem> resolvedOptions = getOptions(context, parentValue);
        if (resolvedOptions == null)
        {
            return super.getDisplayableFieldValue(context, activeForm, fieldName);
        }
        for (OptionListItem o : resolvedOptions)
        {
            if (o.getValue().equals(fieldValue))
            {
                return o.getLabel();
            }
        }
        return null;
    }

    /**
     * Like the overload above but with no parent filtering: the full cached list is searched, and
     * null is returned when options exist but none matches.
     */
    @Override
    public String getDisplayableFieldValue(Context context, String fieldValue)
    {
        if ((this instanceof TextField))
        {
            return super.getDisplayableFieldValue(context, fieldValue);
        }
        //Now get the displayed value corresponding to this value...
        getOptions(context);
        if (options != null)
        {
            for (OptionListItem o : options)
            {
                if (o.getValue().equals(fieldValue))
                {
                    return o.getLabel();
                }
            }
        }
        else
        {
            return super.getDisplayableFieldValue(context, fieldValue);
        }
        return null;
    }

    /**
     * Parses the reporting levels attribute, storing this information in the reportingLevels field.
     */
    private void parseReportingLevels(String reportingAttribute)
    {
        // Splits on ';' and keeps every entry that ReportingLevel.createReportingLevel accepts,
        // appending to any list already present; the list stays null when no entry is accepted.
        StringTokenizer st = new StringTokenizer(reportingAttribute, ";");
        while (st.hasMoreElements())
        {
            ReportingLevel r = ReportingLevel.createReportingLevel((String) st.nextElement());
            if (r != null)
            {
                if (this.reportingLevels == null)
                {
                    this.reportingLevels = new ArrayList<ReportingLevel>();
                }
                this.reportingLevels.add(r);
            }
        }
    }

    /**
     * The index counts every cached option, including a blank entry added at the top of a required
     * dropdown, and is -1 when no option matches. If options have not been loaded yet the result
     * is NO_PROBLEM whatever the value.
     */
    @Override
    public ReportLevel getReportingLevel(String fieldValue)
    {
        if (this.options != null)
        {
            /*
             * Get the index of the option within the group...
             */
            int selectedOption = -1;
            int i = 0;
            for (OptionListItem o : options)
            {
                if (o.getValue().equals(fieldValue))
                {
                    selectedOption = i;
                    break;
                }
                i++;
            }
            return getReportingLevel(selectedOption);
        }
        return ReportLevel.NO_PROBLEM;
    }

    /**
     * Levels are tried in the order they were parsed and the first match wins. An empty-value
     * level matches only index -1; any other level matches an index between its min and max
     * inclusive, so with min 1 and max 2 the second and third options both hit it.
     */
    public ReportLevel getReportingLevel(int selectedOption)
    {
        /*
         * If reporting levels exist for this option group, convert the selected option into a report level value.
         */
        if (reportingLevels != null)
        {
            for (ReportingLevel l : reportingLevels)
            {
                if (l.isEmptyValueSet() && selectedOption == -1)
                {
                    return l.getLevel();
                }
                if (!l.isEmptyValueSet() &&
                        selectedOption != -1 && selectedOption >= l.getMinValue() && selectedOption <= l.getMaxValue())
                {
                    return l.getLevel();
                }
            }
        }
        return ReportLevel.NO_PROBLEM;
    }

    /**
     * Only another OptionGroup is copied from; any other source leaves this component unchanged.
     * The options and reportingLevels lists are assigned, not duplicated, so the copy and its
     * source hold the same list objects.
     */
    @Override
    protected void copyComponent(RowComponent sourceComponent, FormRowFieldRow fieldListRow)
    {
        OptionGroup source = null;
        if (sourceComponent instanceof OptionGroup)
        {
            source = (OptionGroup) sourceComponent;
        }
        if (source == null)
        {
            return;
        }

        super.copyComponent(sourceComponent, fieldListRow);
        this.optionListName = source.optionListName;
        this.optionsRange = source.optionsRange;
        this.reportedValues = source.reportedValues;
        this.options = source.options;
        this.reportingLevels = source.reportingLevels;
        this.parentValueFieldName = source.parentValueFieldName;
    }

    public boolean isParentSpecifier()
    {
        return this.parentSpecifier;
    }

    /**
     * With options null, the next getOptions call rebuilds the list from the range or the option
     * list.
     */
    public void clearOptions()
    {
        this.options = null;
    }

    public boolean isRangeDefined()
    {
        return !TextUtils.isEmpty(this.optionsRange);
    }
}
