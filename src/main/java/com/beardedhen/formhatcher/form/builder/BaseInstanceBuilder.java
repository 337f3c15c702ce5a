/*
 * Walks a form instance's row tree, calling abstract hooks that subclasses use to build their
 * output, and decides which parts are editable and how many list rows to produce.
 * build(formInstance, editable) calls preBuildTab and then the three-argument build for each tab.
 * That call sets the instance and the editable flag, then wraps buildRows in preBuildForm and
 * postBuildForm. buildRows keeps state across rows and recursion: the create-section flag, the
 * editable value it restores, and the next index for each data list. Rows with a data array become
 * list containers whose rows come from addFormRow, and table layouts also get summary columns.
 */
package com.beardedhen.formhatcher.form.builder;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormBodyDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseInstanceBuilder {

    protected FormInstance formInstance;

    protected boolean editable;

    private Context context;

    /**
     * Maps a data array id to its row count at build time, which is the index the next added row
     * would take.
     */
    private Map<String, Long> listNextIndex;

    /**
     * Set by the first create-limit row and never cleared, so it stays set for later tabs and
     * later builds with this builder.
     */
    private boolean isCreateSectionPassed = false;

    private boolean originalEditableValue = false;

    public BaseInstanceBuilder(Context context) {
        this.context = context;
        listNextIndex = new HashMap<String, Long>();
    }

    public void build(FormInstance formInstance, boolean editable) throws Exception {

        if (formInstance.getDefinition().hasTabs()) {

            boolean firstTab = true;

            for (FormTab formTab : formInstance.getDefinition().getFormTabs()) {
                preBuildTab(formTab, firstTab);
                build(formInstance, editable, formTab);
                firstTab = false;
            }

        } else {
            build(formInstance, editable, null);
        }
    }

    public void build(FormInstance formInstance, boolean editable, FormTab formTab) {

        this.formInstance = formInstance;

        originalEditableValue = editable;

        FormDefinition formDefinition = formInstance.getDefinition();

        // existing forms with a create section start as read-only
        this.editable = editable && (formInstance.isNew() || !formDefinition.hasCreateSection());

        FormBodyDefinition formBodyDefinition = formDefinition.getFormBodyDefinition();

        List<RowDefinition> rowDefinitions;

        // When the body has no rows, nothing is built and neither form hook is called.
        if (formBodyDefinition.getRows() != null) {

            if (formTab != null) {
                rowDefinitions = formBodyDefinition.getRows(formTab.getTabId());
            } else {
                rowDefinitions = formBodyDefinition.getRows();
            }

            preBuildForm();

            buildRows(formTab, rowDefinitions, null);

            postBuildForm();

        }

    }

    protected void buildRows(FormTab formTab, List<RowDefinition> rowDefinitions, Long listIndex) {

        boolean hasCreateSection = formInstance.getDefinition().hasCreateSection();

        for (RowDefinition rowDefinition : rowDefinitions) {

            // The flag is set before the check below, so a new form stops at the create-limit row
            // itself. An existing form builds that row with its editable value restored.
            if (rowDefinition.isCreateLimit()) {
                isCreateSectionPassed = true;
            }

            if (formInstance.isNew() && isCreateSectionPassed) {
                // new forms stop at the end of the create section
                break;
            }

            // once passed create section, for existing forms, restore the original editable value
            if (hasCreateSection && !formInstance.isNew() && isCreateSectionPassed) {
                editable = originalEditableValue;
            }

            if (rowDefinition.getRows() != null && rowDefinition.getRows().size() > 0) {

                // A named data array turns the row into a list container. With 3 stored rows,
                // addFormRow runs for indexes 0, 1 and 2, and the next index is recorded as 3.
                if (!TextUtils.isEmpty(rowDefinition.getDataArrayName())) {

                    preBuildRowContainer();

                    buildRowContainer(formTab, rowDefinition);

                    long rowCount = getListRowCount(rowDefinition);
                    listNextIndex.put(rowDefinition.getDataArrayId(), rowCount);

                    for (int i = 0; i < rowCount; i++) {
                        addFormRow(formTab, rowDefinition, i, false);
                    }

                    // Table lists add one summary column per column spec, using the first nested
                    // row as the width template. A column whose hide rule matches the displayed
                    // field list is skipped here.
                    if (rowDefinition.getLayoutFormat() == RowDefinition.ListLayoutFormat.table) {
                        List<ColumnDefinition> summaryColumnSpecs = rowDefinition.getColumns();

                        if (summaryColumnSpecs != null) {
                            RowDefinition tableDefRow = rowDefinition.getRows().get(0);

                            for (ColumnDefinition columnDefinition : summaryColumnSpecs) {

                                VisibilityRule hideRule = columnDefinition.getHideRule();

                                boolean isVisible = true;

                                if (hideRule != null) {
                                    isVisible = !hideRule.isRuleMatched(context, formInstance.getDisplayedFormFieldList(), null);
                                }

                                if (isVisible) {
                                    buildSummaryColumn(tableDefRow, columnDefinition);
                                }
                            }

                        }
                    }

                    postBuildRowContainer(rowDefinition);

                } else {
                    // Plain groups of rows are walked with the same list index, so fields inside
                    // them keep the enclosing list row's index.
                    buildRows(formTab, rowDefinition.getRows(), listIndex);
                }

            } else if (rowDefinition.getComponents() != null) {

                // A false return skips the row's components and postBuildComponents.
                if (preBuildComponents(rowDefinition, listIndex)) {

                    List<RowComponent> components = rowDefinition.getComponents();

                    for (int i = 0; i < components.size(); i++) {
                        RowComponent rowComponent = components.get(i);

                        if (rowComponent instanceof ColumnDefinition) {

                            ColumnDefinition columnDefinition = (ColumnDefinition) rowComponent;

                            preBuildColumnContainer();

                            List<RowComponent> columnComponents = columnDefinition.getComponents();
                            for (int j = 0; j < columnComponents.size(); j++) {
                                RowComponent columnComponent = columnComponents.get(j);

                                // Inside a column, the position counts within that column. For a
                                // row of three plain components, the positions are 0, 1 and 2, and
                                // only the third is last.
                                buildComponent(columnComponent, listIndex, j, j == columnComponents.size() - 1);
                            }

                            postBuildColumnContainer();

                        } else {

                            buildComponent(rowComponent, listIndex, i, i == components.size() - 1);
                        }

                    }

                    postBuildComponents(rowDefinition);

                }
            }
        }
    }

    /**
     * Counts the stored rows for the list; overriding it changes how many rows are built.
     */
    protected long getListRowCount(RowDefinition rowDefinition) {
        return formInstance.getDataListSize(rowDefinition.getDataArrayId());
    }

    protected abstract void preBuildTab(FormTab formTab, boolean firstTab) throws Exception;

    protected abstract void preBuildForm();

    protected abstract void postBuildForm();

    protected abstract boolean preBuildComponents(RowDefinition rowDefinition, Long listIndex);

    protected abstract void postBuildComponents(RowDefinition rowDefinition);

    protected abstract void buildComponent(RowComponent component, Long listIndex, int colPosition,
                                           boolean isLast);

    protected abstract void preBuildColumnContainer();

    protected abstract void postBuildColumnContainer();

    protected abstract void buildRowContainer(FormTab formTab, RowDefinition rowDefinition);

    protected abstract void preBuildRowContainer();

    protected abstract void postBuildRowContainer(RowDefinition rowDefinition);

    protected abstract void addFormRow(FormTab formTab, RowDefinition rowDefinition,
                                       long newListIndex, boolean insertAbove);

    protected abstract void buildSummaryColumnRow(ColumnDefinition columnDefinition, int totalWidth,
                                                  int summaryWidth);

    protected Context getContext() {
        return context;
    }

    /**
     * Widths come from the template row: weights 2, 3 and 1 give a total of 6 and a summary width
     * of 1, the last component's weight. The template must have at least one component, since the
     * last one is read.
     */
    private void buildSummaryColumn(RowDefinition tableDefRow, ColumnDefinition columnDefinition) {

        List<RowComponent> components = tableDefRow.getComponents();
        int totalWidth = 0;

        for (RowComponent component : components) {
            totalWidth += component.getLayoutWeight();
        }

        int summaryWidth = components.get(components.size() - 1).getLayoutWeight();

        VisibilityRule hideRule = columnDefinition.getHideRule();

        boolean isVisible = true;

        if (hideRule != null) {
            // This second check uses the stored field list, so the column is built only if neither
            // list matches the hide rule.
            isVisible = !hideRule.isRuleMatched(getContext(), formInstance.getFormFieldList(), null);
        }

        if (isVisible) {
            buildSummaryColumnRow(columnDefinition, totalWidth, summaryWidth);
        }
    }

}
