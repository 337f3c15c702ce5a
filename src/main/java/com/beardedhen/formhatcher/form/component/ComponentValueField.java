package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.attributes.ReportLevel;

/**
 * A field name, its value and its report level as a view holds them while the form is edited.
 * FormField is the stored counterpart.
 */
public class ComponentValueField {
    private String fieldName;
    private String fieldValue;
    private ReportLevel reportLevel;

    /**
     * The report level is left null here and is set later by a view.
     */
    public ComponentValueField(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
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

    /**
     * Null until a view sets it.
     */
    public ReportLevel getReportLevel() {
        return reportLevel;
    }

    public void setReportLevel(ReportLevel reportLevel) {
        this.reportLevel = reportLevel;
    }

    @Override
    public String toString() {
        // A null name or value shows as "null", for example "notes = null".
        return fieldName + " = " + fieldValue;
    }
}
