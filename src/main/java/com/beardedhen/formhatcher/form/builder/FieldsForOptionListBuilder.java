/*
 * Walks a form instance only to collect the full data names of text fields bound to one option
 * list. Every output hook is empty. addFormRow recurses into the list's rows with the row index,
 * so a field inside a list yields one name per stored row. Call build first, then
 * getOptionListFieldNames.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;

import java.util.ArrayList;
import java.util.List;

public class FieldsForOptionListBuilder extends BaseInstanceBuilder {

    private String optionListName;

    private List<String> optionListFieldNames;

    public FieldsForOptionListBuilder(Context context, String optionListName) {
        super(context);

        this.optionListName = optionListName;
        this.optionListFieldNames = new ArrayList<String>();
    }

    @Override
    protected void preBuildForm() {
    }

    @Override
    protected void postBuildForm() {

    }

    @Override
    protected void preBuildRowContainer() {
    }

    @Override
    protected void postBuildRowContainer(RowDefinition rowDefinition) {

    }

    @Override
    protected void buildSummaryColumnRow(ColumnDefinition columnDefinition, int totalWidth,
                                         int summaryWidth) {

    }

    @Override
    protected void buildRowContainer(FormTab formTab, RowDefinition rowDefinition) {
    }

    @Override
    protected void preBuildTab(FormTab formTab, boolean firstTab) {
    }

    /**
     * Recursing with the row index lets getFullDataFieldName produce the indexed name for each
     * list row.
     */
    @Override
    protected void addFormRow(FormTab formTab, RowDefinition rowDefinition, long newListIndex,
                              boolean insertAbove) {

        buildRows(formTab, rowDefinition.getRows(), newListIndex);
    }

    /**
     * Always true, so every row's components are visited.
     */
    @Override
    protected boolean preBuildComponents(RowDefinition rowDefinition, Long listIndex) {
        return true;
    }

    @Override
    protected void buildComponent(RowComponent component, Long listIndex, int colPosition,
                                  boolean isLast) {

        // Only TextField components carry an option list here; other components are ignored.
        if (component instanceof TextField) {
            TextField textField = (TextField) component;
            String fieldOptionListName = textField.getOptionListName();

            if (!TextUtils.isEmpty(fieldOptionListName) && fieldOptionListName.equals(optionListName)) {

                String fullDataFieldName = textField.getFullDataFieldName(listIndex);

                // Each name is kept once, in the order first seen, and names persist across builds
                // with this object.
                if (!optionListFieldNames.contains(fullDataFieldName)) {
                    optionListFieldNames.add(fullDataFieldName);
                }
            }

        }

    }

    @Override
    protected void postBuildComponents(RowDefinition rowDefinition) {
    }

    /**
     * Null rather than an empty array when no field matched.
     */
    public String[] getOptionListFieldNames() {

        return optionListFieldNames
                .size() > 0 ? optionListFieldNames.toArray(new String[0]) : null;

    }

    @Override
    protected void preBuildColumnContainer() {
    }

    @Override
    protected void postBuildColumnContainer() {

    }

}
