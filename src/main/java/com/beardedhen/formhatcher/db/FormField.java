package com.beardedhen.formhatcher.db;

import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One stored name/value pair of a form instance. Names have the form
 * [tab-][list[index]:]field[(galleryIndex)]; reportLevel is stored as the level's ordinal
 * (0 critical, 1 error, 2 warning), which FormInstanceDao's report counts read.
 */
@DatabaseTable(tableName = "FormField")
public class FormField implements Serializable {
    /**
     * Fixed so that serialized fields still read back after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A list or gallery index in brackets or parentheses, e.g. "[12]" or "(3)".
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("([\\[(])([0-9]+)([\\])])");
    /**
     * Indexes shorter than this are padded to its 10 digits. A longer index is kept unchanged.
     */
    private static final String INDEX_PADDING = "0000000000";

    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * Only the instance's id is stored in this column. A field read back holds a FormInstance with
     * just that id unless it is refreshed.
     */
    @DatabaseField(foreign = true)
    private FormInstance formInstance;
    @DatabaseField
    private String fieldName;
    @DatabaseField
    private String fieldValue;
    /**
     * The ordinal is stored, so reordering ReportLevel's constants changes the meaning of existing
     * rows.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private ReportLevel reportLevel;

    /**
     * ORMLite builds rows read back through this no-argument constructor.
     */
    public FormField() {
    }

    /**
     * reportLevel stays null, so this field counts toward no report level.
     */
    public FormField(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * The name is rebuilt from the component, since views may leave the bare data field name in
     * the value field and gallery slots are renumbered by the caller.
     */
    public FormField(FormComponent component, ComponentValueField valueField, Long listIndex, Integer galleryIndex) {
        this.fieldName = component.getFullDataFieldName(listIndex, galleryIndex);
        this.fieldValue = valueField.getFieldValue();
        this.reportLevel = valueField.getReportLevel();
    }

    public Integer getId() {
        return id;
    }

    public void setFormInstance(FormInstance formInstance) {
        this.formInstance = formInstance;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldNameForComparing() {
        return getFieldNameForComparing(fieldName);
    }

    /**
     * Sort key for a field name: list and gallery indexes are zero-padded so that they order
     * numerically, e.g. "items[2]:name" sorts before "items[10]:name". Null for a null name.
     */
    public static String getFieldNameForComparing(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        Matcher matcher = INDEX_PATTERN.matcher(fieldName);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String index = matcher.group(2);
            if (index.length() < INDEX_PADDING.length()) {
                // E.g. "12" takes the last 8 zeros of the padding and becomes "0000000012".
                index = INDEX_PADDING.substring(index.length()) + index;
            }
            // The original bracket characters are kept, so "[" and "(" indexes still sort apart.
            // The quoting keeps them from being read as replacement syntax.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + index + matcher.group(3)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Fields are equal when name and value are, whatever their row or report level.
     */
    @Override
    public boolean equals(Object obj) {
        // The id and formInstance are left out, so an unsaved field equals a stored one with the
        // same name and value, and a Set keeps only one of them.
        if (this == obj)
            return true;
        if (!(obj instanceof FormField))
            return false;
        FormField other = (FormField) obj;
        return (fieldName == null ? other.fieldName == null : fieldName.equals(other.fieldName))
                && (fieldValue == null ? other.fieldValue == null : fieldValue.equals(other.fieldValue));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals so equal fields hash alike. A null field counts
        // as 0.
        return 31 * (fieldName == null ? 0 : fieldName.hashCode()) + (fieldValue == null ? 0 : fieldValue.hashCode());
    }
}
