/*
 * Fills the fields of a form instance by walking the form definition. Without a saved copy, each
 * named data component gets a default value: first the table setup cell default, then the
 * component's own default, with the generated id placeholder resolved. With a saved copy, fields
 * are copied by full data field name instead. buildRowContainer and postBuildRowContainer set and
 * clear currentRowDef around each row so that buildComponent can reach the row's table setup list.
 * Multi-select checkboxes whose option list cannot be found raise a flag that callers read through
 * isMissingOptionList after the build.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.TableSetupList;
import com.beardedhen.formhatcher.form.component.CheckBoxMultiField;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

public class FormInstanceBuilder extends BaseInstanceBuilder
{
    private boolean missingOptionList = false; // set when a multi-select field has no option list
    /**
     * Row definition of the container being built; it is null outside a row container, including
     * for summary columns.
     */
    private RowDefinition currentRowDef = null;

    /**
     * When non-null, values are taken from this copy and no defaults are generated.
     */
    private FormInstance formInstanceSavedCopy;

    public FormInstanceBuilder(Context context)
    {
        super(context);
    }

    public FormInstanceBuilder(Context context, FormInstance formInstanceSavedCopy)
    {
        super(context);

        this.formInstanceSavedCopy = formInstanceSavedCopy;
    }

    @Override
    protected void preBuildForm()
    {
    }


    @Override
    protected void preBuildTab(FormTab tab, boolean firstTab)
    {
    }

    @Override
    protected void preBuildRowContainer()
    {
    }

    @Override
    protected void buildRowContainer(FormTab tab, RowDefinition rowDef)
    {
        this.currentRowDef = rowDef;
    }


    @Override
    protected void postBuildRowContainer(RowDefinition rowDef)
    {
        this.currentRowDef = null;
    }

    @Override
    protected void buildSummaryColumnRow(ColumnDefinition columnDef, int layoutWidthsTally, int summaryCellWeight)
    {
        // Summary cells go through the same field generation as ordinary components, so their
        // fields are created too.
        for (RowComponent component : columnDef.getComponents())
        {
            buildComponent(component, null, 0, false); // null = summary, no list index
        }
    }

    @Override
    protected void addFormRow(FormTab tab, RowDefinition rowDef, long rowIndex, boolean adding)
    {
        buildRows(tab, rowDef.getRows(), rowIndex);
    }

    @Override
    protected boolean preBuildComponents(RowDefinition rowDef, Long listIndex)
    {
        return true;
    }

    @Override
    protected void buildComponent(RowComponent component, Long listIndex, int componentIndex, boolean lastComponent)
    {
        FormField field = null;

        if (component instanceof FormComponent) // other row components are ignored
        {
            FormComponent formComponent = (FormComponent) component;

            // The full name includes the list index, so each list row gets its own field; an empty
            // name means the component stores no data and is skipped.
            String fullDataFieldName = formComponent.getFullDataFieldName(listIndex);

            if (!TextUtils.isEmpty(fullDataFieldName))
            {
                // generate fields required for instance
                if (this.formInstanceSavedCopy == null)
                {
                    String defaultValue = null;

                    // Summary components are built with no current row, so they never receive
                    // table setup defaults.
                    TableSetupList tableSetupList = (this.currentRowDef != null) ? this.currentRowDef.getTableSetupList() : null;

                    if (tableSetupList != null)
                    {
                        // The lookup uses the plain data field name plus the row index; a null
                        // result means the cell has no setup value.
                        defaultValue = tableSetupList.getCellDefaultValue(listIndex, formComponent.getDataFieldName());
                    }

                    if (defaultValue == null)
                    {
                        // The component default is used only when the table setup gives nothing.
                        defaultValue = formComponent.getDefaultValue(getContext());

                        // replace id code if generating a new unique id
                        if (defaultValue.contains("##GeneratedFormId"))
                        {
                            // The whole value is replaced, not just the placeholder: a default of
                            // "REF-##GeneratedFormId" becomes just the generated id.
                            defaultValue = this.formInstance.getGeneratedId();
                        }
                    }

                    if (defaultValue != null)
                    {
                        field = new FormField(fullDataFieldName, defaultValue);
                    }
                }
                else
                {
                    // copy fields from the saved copy
                    field = this.formInstanceSavedCopy.getFields().get(fullDataFieldName);
                }

                if (field != null)
                {
                    this.formInstance.addField(field);

                    // The option list check only runs for fields that were actually added.
                    if (formComponent instanceof CheckBoxMultiField)
                    {
                        OptionGroup optionGroup = (OptionGroup) formComponent;

                        // A group with a defined range does not need an option list, so it is not
                        // checked.
                        if (!optionGroup.isRangeDefined())
                        {
                            if (InputHoundApplication.getFormManager().getOptionList(getContext(), formInstance.getFormLabel(), optionGroup.getOptionListName()) == null)
                            {
                                Log.d("FormsOnMobile",
                                        "Missing option list for " + optionGroup.getOptionListName() + " in form " + this.formInstance.getFormLabel() + " - field: " + formComponent.getDataFieldName());

                                // The flag is never reset, so one missing list anywhere in the
                                // walk marks the whole build.
                                this.missingOptionList = true;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void postBuildComponents(RowDefinition rowDef)
    {
    }

    @Override
    protected void postBuildForm()
    {
    }

    public boolean isMissingOptionList()
    {
        return this.missingOptionList;
    }

    @Override
    protected void preBuildColumnContainer()
    {
    }

    @Override
    protected void postBuildColumnContainer()
    {
    }

    @Override
    protected long getListRowCount(RowDefinition rowDef)
    {
        long listRowCount = 0;

        // new instance: one row per table setup row if there is a setup list, otherwise the definition's default row count
        if (this.formInstance.isNew())
        {
            // For a new instance, a setup list with 3 rows gives 3 list rows whatever the
            // definition's default count is.
            if ((rowDef.getTableSetupList() != null) && (rowDef.getTableSetupList().getTableSetupRowList() != null))
            {
                listRowCount = rowDef.getTableSetupList().getTableSetupRowList().size();
            }
            else
            {
                listRowCount = rowDef.getDefaultRowCount();
            }
        }
        else
        {
            // Existing instances use the inherited count.
            listRowCount = super.getListRowCount(rowDef);
        }

        return listRowCount;
    }
}
