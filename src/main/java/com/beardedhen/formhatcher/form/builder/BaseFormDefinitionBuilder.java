/*
 * Walks a form definition's row tree and hands each component to buildComponent, leaving what
 * building means to subclasses. With tabs, each tab's rows are walked in turn, and preBuildForm
 * and postBuildForm wrap each tab rather than the whole form. Without tabs the whole body is
 * walked once. build must run first, because it sets the fields the walk reads.
 */
package com.beardedhen.formhatcher.form.builder;

import com.beardedhen.formhatcher.form.FormBodyDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;

import java.util.List;

public abstract class BaseFormDefinitionBuilder {

    protected FormDefinition formDefinition;

    protected FormBodyDefinition formBodyDefinition;

    public BaseFormDefinitionBuilder() {
    }

    public void build(FormDefinition formDefinition) throws Exception {

        this.formDefinition = formDefinition;

        formBodyDefinition = formDefinition.getFormBodyDefinition();

        if (formDefinition.hasTabs()) {

            for (FormTab formTab : formBodyDefinition.getFormTabs()) {
                buildTab(formTab);
            }

        } else {
            buildTab(null);
        }
    }

    /**
     * A null tab means the form has no tabs, so all body rows are taken.
     */
    private void buildTab(FormTab formTab) {

        List<RowDefinition> rowDefinitions;

        if (formTab != null) {
            rowDefinitions = formBodyDefinition.getRows(formTab.getTabId());
        } else {
            rowDefinitions = formBodyDefinition.getRows();
        }

        preBuildForm();

        buildRows(formTab, rowDefinitions);

        postBuildForm();
    }

    /**
     * A row with nested rows is recursed into before its own columns are built; a row without
     * nested rows builds its components directly. Each component must be a FormComponent, or the
     * casts throw ClassCastException.
     */
    protected void buildRows(FormTab formTab, List<RowDefinition> rowDefinitions) {

        for (RowDefinition rowDefinition : rowDefinitions) {

            if (rowDefinition.getRows() != null) {

                buildRows(formTab, rowDefinition.getRows());

                if (rowDefinition.getColumns() != null) {
                    buildColumns(rowDefinition);
                }

            } else if (rowDefinition.getComponents() != null) {

                List<RowComponent> components = rowDefinition.getComponents();

                if (components != null) {

                    for (RowComponent rowComponent : components) {

                        if (rowComponent instanceof ColumnDefinition) {

                            // A column is flattened: its cells go to buildComponent in order, and
                            // nothing marks the column itself.
                            for (RowComponent cellComponent : ((ColumnDefinition) rowComponent)
                                    .getComponents()) {

                                buildComponent((FormComponent) cellComponent);
                            }

                        } else {

                            buildComponent((FormComponent) rowComponent);
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds the columns attached to a row that also holds nested rows, flattening each column the
     * same way.
     */
    private void buildColumns(RowDefinition rowDefinition) {

        for (RowComponent rowComponent : rowDefinition.getColumns()) {

            if (rowComponent instanceof ColumnDefinition) {
                for (RowComponent cellComponent : ((ColumnDefinition) rowComponent).getComponents()) {
                    buildComponent((FormComponent) cellComponent);
                }
            } else {
                buildComponent((FormComponent) rowComponent);
            }
        }
    }

    protected abstract void preBuildForm();

    protected abstract void postBuildForm();

    protected abstract void buildComponent(FormComponent component);

}
