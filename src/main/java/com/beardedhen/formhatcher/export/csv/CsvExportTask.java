/*
 * Exports form instances as CSV by building one shared column list from the stored field names of
 * all instances before any rows are written. prepare collects a column per distinct field, sorts
 * the columns and hands them to the CsvInstanceBuilder, which then writes one row per instance in
 * that order. writeSummaryHeader writes the matching header line for single-file exports. Both it
 * and the builder apply the same inline-list rule, so headers and cells stay aligned.
 */
package com.beardedhen.formhatcher.export.csv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormFieldDao;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportTask;
import com.beardedhen.formhatcher.export.InstanceBuilder;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An task that renders a FormInstance using the formDefinition provided.
 */
public class CsvExportTask extends ExportTask
{
    /**
     * Set by prepare and shared with the builder, so the header and the rows use the same column
     * order.
     */
    private List<SortableColumn> sortedColumns;

    public CsvExportTask(Context context, boolean singleFile, ExportDefinition definition, String formName, List<FormInstance> instances, InstanceBuilder instanceBuilder)
    {
        super(context, singleFile, definition, formName, instances, instanceBuilder);
    }

    @Override
    protected void prepare() throws Exception
    {
        // Column keys are unique per base field name, so sorting these values gives one column per
        // field.
        Collection<SortableColumn> values = collectColumns().values();
        sortedColumns = new ArrayList<SortableColumn>(values);
        Collections.sort(sortedColumns);

        // The builder must be a CsvInstanceBuilder; any other type makes prepare throw, which
        // generate reports through onError.
        if (instanceBuilder instanceof CsvInstanceBuilder)
        {
            ((CsvInstanceBuilder) instanceBuilder).setColumns(sortedColumns);
        }
        else
        {
            String error = "Invalid instanceBuilder: " + instanceBuilder.getClass().getSimpleName();
            Log.e("SurveyApp", error);
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    protected void writeSummaryHeader(OutputStream stream) throws IOException
    {
        if (sortedColumns != null)
        {
            // In inline mode, list items share one column: only the index-0 entry gets a header,
            // with its [0] removed, and later indices get none.
            boolean useInlineString = AppPreferences.isInlineCsvExport(context);
            for (int j = 0; j < sortedColumns.size(); j++)
            {
                SortableColumn sortableColumn = sortedColumns.get(j);
                String header = null;
                if (useInlineString && sortableColumn.getIndex() != null)
                {
                    // header only for the first item in sub-array
                    if (sortableColumn.getIndex() == 0)
                    {
                        header = sortableColumn.getDataFieldName().replace("[0]", "");
                    }
                }
                else
                {
                    header = sortableColumn.getDataFieldName();
                }

                if (header != null)
                {
                    stream.write(header.getBytes());
                    if (j + 1 < sortedColumns.size())
                    {
                        // OutputStream.write(int) writes the low byte, here the separator
                        // character; a separator follows each written header unless it is the last
                        // sorted column.
                        stream.write(Integer.valueOf(CsvInstanceBuilder.SEPARATOR));
                    }
                }
            }
            stream.write(CsvInstanceBuilder.LINE_BREAK.getBytes());
        }
    }

    private Map<String, SortableColumn> collectColumns() throws SQLException
    {
        Map<String, SortableColumn> columns = new HashMap<String, SortableColumn>();

        // Field names come from the database for the whole instance list, not from a single
        // instance.
        List<FormField> fields = new FormFieldDao(context).getDataFieldNameList(instances);
        if (fields != null)
        {
            columns = new HashMap<String, SortableColumn>(fields.size());
            for (FormField field : fields)
            {
                String[] parts = FormComponent.getFormFieldParts(field.getFieldName());

                // Names that don't split into exactly five parts are skipped silently.
                if (parts == null || parts.length != 5)
                {
                    continue;
                }

                String tabId = parts[FormComponent.FIELD_PART_TAB_PREFIX];
                String listName = parts[FormComponent.FIELD_PART_LIST_PREFIX];
                // A missing index means a top-level field; a non-numeric index throws
                // NumberFormatException out of prepare.
                Long index = parts[FormComponent.FIELD_PART_LIST_INDEX] == null ? null : Long.parseLong(parts[FormComponent.FIELD_PART_LIST_INDEX]);
                String fieldName = parts[FormComponent.FIELD_PART_DATA_FIELD_NAME];

                // Fields with no matching component in the loaded definition are logged and
                // dropped.
                FormComponent component =
                        formDefinition.getFormComponentForField(tabId, listName, fieldName);

                if (component == null)
                {
                    Log.e("SurveyApp", "Null component for: " + field.getFieldName());
                    continue;
                }

                SortableColumn column = new SortableColumn(component, index);
                // The text before the first '(' is the key, so names such as a(0) and a(1) share
                // key a; the later one overwrites the earlier, leaving a single column.
                String mapKey = field.getFieldName().split("[(]")[0];
                columns.put(mapKey, column);
            }
        }
        return columns;
    }

    /**
     * A CSV column, sortable by component id and index
     */
    public class SortableColumn implements Comparable
    {
        private FormComponent component;
        private Long index;

        public SortableColumn(FormComponent component, Long index)
        {
            this.component = component;
            this.index = index;
        }

        public String getDataFieldName()
        {
            return component.getFullDataFieldName(index);
        }

        /**
         * Components with a non-empty full id sort before those without one; between two without,
         * the component id decides.
         */
        public int compareColumns(SortableColumn column)
        {
            int comparison = 0;
            String ours = component.getFullFieldComponentId();
            ours = TextUtils.isEmpty(ours) ? null : ours;
            String theirs = column.component.getFullFieldComponentId();
            theirs = TextUtils.isEmpty(theirs) ? null : theirs;

            if (ours != null && theirs == null)
            {
                comparison = -1;
            }
            else if (ours == null && theirs != null)
            {
                comparison = 1;
            }
            else if (ours == null && theirs == null)
            {
                // fallback
                comparison = Integer.valueOf(component.getComponentId())
                                    .compareTo(Integer.valueOf(column.component.getComponentId()));
            }
            else
            {
                // With both full ids present, the list index decides first, e.g. index 0 before
                // index 1; if either index is null or the two are equal, the component id breaks
                // the tie.
                if (index != null && column.index != null)
                {
                    comparison = index.compareTo(column.index);
                }

                if (comparison == 0) // tie
                {
                    comparison = Integer.valueOf(component.getComponentId())
                                         .compareTo(Integer.valueOf(column.component.getComponentId()));
                }
            }

            return comparison;
        }

        /**
         * Collections.sort in prepare relies on this; the argument must be a SortableColumn or the
         * cast throws ClassCastException.
         */
        @Override
        public int compareTo(Object o)
        {
            return compareColumns((SortableColumn) o);
        }

        public FormComponent getComponent()
        {
            return component;
        }

        public Long getIndex()
        {
            return index;
        }
    }
}
