/*
 * Maps one row of the FormInstance table through ORMLite annotations and carries the form's fields
 * in memory beside it. The stored columns hold id, status, label, a UUID, timestamps and a
 * sequence number, while the field list and summary definition are not stored here;
 * FormInstanceDao loads and saves the fields separately. The status enum places each status in an
 * inbox, draft or outbox group, which drives editability here and the DAO's per-box queries.
 * Equality uses the id, and ordering uses the sequence number with missing values last.
 */
package com.beardedhen.formhatcher.db;

import android.util.Log;

import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * FormInstanceDao's query builders and raw SQL use the same table name and these column constants,
 * so a rename has to change both.
 */
@DatabaseTable(tableName = "FormInstance")
public class FormListInstance implements Serializable, Comparable<FormListInstance> {

    protected static final long serialVersionUID = 6867137864814619839L;
    public static final String RECORD_ID_COLUMN = "id";
    public static final String FORM_LABEL_COLUMN = "definition";
    public static final String INSPECTION_STATUS_COLUMN = "inspectionStatus";
    public static final String INSTANCE_SEQUENCE_NUMBER_COLUMN = "sequenceNumber";
    /**
     * Generated by the database on insert and null until then, which isNew reads as unsaved.
     */
    @DatabaseField(columnName = RECORD_ID_COLUMN, generatedId = true)
    protected Integer id;
    @DatabaseField(columnName = INSPECTION_STATUS_COLUMN)
    protected InspectionStatus inspectionStatus = InspectionStatus.DRAFT;
    @DatabaseField
    private String formInstanceId = null;
    @DatabaseField
    private Date creationTimestamp = null;
    @DatabaseField
    private Date updateTimestamp = null;
    @DatabaseField(columnName = "sequenceNumber")
    private Integer sequenceNumber = null;
    /**
     * Has no DatabaseField annotation, so, like the definition, this list is not stored in this
     * table.
     */
    private FormFieldList formFieldList = new FormFieldList();
    @DatabaseField(columnName = "definition")
    protected String formLabel;
    protected FormSummaryDefinition formSummaryDefinition;



    public FormListInstance() {}

    /**
     * A new instance gets a random UUID and matching creation and update times, and starts as
     * DRAFT.
     */
    public FormListInstance(FormSummaryDefinition formSummaryDefinition) {
        setDefinition(formSummaryDefinition);
        this.inspectionStatus = InspectionStatus.DRAFT;
        formLabel = formSummaryDefinition.getFormLabel();
        this.formSummaryDefinition = formSummaryDefinition;
        formInstanceId = UUID.randomUUID().toString();
        creationTimestamp = new Date();
        updateTimestamp=creationTimestamp;

    }

    public FormFieldList getFormFieldList() {
        return formFieldList;
    }

    /**
     * Needs formSummaryDefinition to be set, because it is dereferenced first. Only DRAFT,
     * COMPLETED and DOWNLOADED allow edits; instances that are uploading, uploaded or in ERROR are
     * read-only.
     */
    public boolean isEditable() {
        return (!formSummaryDefinition.isReadOnly()
                && inspectionStatus != null
                && (inspectionStatus.equals(InspectionStatus.DRAFT)
                    || inspectionStatus.equals(InspectionStatus.COMPLETED)
                    || inspectionStatus.equals(InspectionStatus.DOWNLOADED))
                );
    }

    /**
     * The chained constructor creates a fresh UUID and timestamps, which are then overwritten with
     * the source's values. Status and sequence number are not copied, so the copy starts as DRAFT
     * with no sequence number. Fields are deep-copied into this object's own list.
     */
    public FormListInstance(FormListInstance formInstance) {
        this(formInstance.formSummaryDefinition);
        this.id = formInstance.id;
        this.formLabel = formInstance.formLabel;
        this.formSummaryDefinition = formInstance.formSummaryDefinition;

        // should be the same for a copy
        this.formInstanceId = formInstance.formInstanceId;
        this.creationTimestamp = formInstance.creationTimestamp;
        this.updateTimestamp = formInstance.updateTimestamp;
        this.formFieldList.deepCopyFormFields(formInstance.getFormFieldList());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isNew() {
        return (id == null);
    }


    public void setFormInstanceId(String formInstanceId) {
        this.formInstanceId = formInstanceId;
    }

    public FormSummaryDefinition getFormSummaryDefinition() {

        return formSummaryDefinition;
    }

    public void clearFields(FormTab formTab) {
        formFieldList.clearFields(formTab);
    }

    public void clearFields() {
        formFieldList.clearFields();
    }

    public LinkedHashMap<String, FormField> getFields() {
        return formFieldList.getFields();
    }

    public void addField(FormField field) {
        formFieldList.addField(field);
    }

    public void addFields(Collection<FormField> fields) {
        formFieldList.addFields(fields);
    }

    /**
     * Makes the same call as addField, so an update goes through the list's add.
     */
    public void updateField(FormField field) {
        formFieldList.addField(field);
    }

    public void addField(ComponentValueField field, FormComponent component, Long listIndex, Integer galleryIndex) {
        formFieldList.addField(field, component, listIndex, galleryIndex);
    }

    public void setDefinition(FormSummaryDefinition definition) {
        this.formSummaryDefinition = definition;
        if (definition == null) {
            Log.e("FormsOnMobile", "This exception happens when the formLabel has changed - clear the definitions");
        }

        this.formLabel = definition.getFormLabel();
    }


    public String getFieldValue(String dataFieldName) {
        return formFieldList.getFieldValue(dataFieldName);
    }

    public boolean containsField(String dataFieldName) {
        return formFieldList.containsField(dataFieldName);
    }

    /**
     * Two instances are equal when their classes match and their ids match, including when both
     * ids are null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FormListInstance other = (FormListInstance) obj;
        if (id == null ? other.id != null : !id.equals(other.id))
            return false;

        return true;
    }

    public String getFormInstanceId() {
        return formInstanceId;
    }


    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Date creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Date getUpdateTimestamp() {
        return updateTimestamp;
    }
    public void setUpdateTimestamp(Date updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
    public String getFormLabel() {
        return formLabel;
    }


    protected Collection<FormField> getFieldsListValues() {
        return formFieldList.getFieldsListValues();
    }

    protected boolean isInFieldList(String fieldName) {
        return formFieldList.isInFieldList(fieldName);
    }

    public InspectionStatus getInspectionStatus() {
        return inspectionStatus;
    }

    public void setInspectionStatus(InspectionStatus inspectionStatus) {
        this.inspectionStatus = inspectionStatus;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Missing sequence numbers sort after present ones. With 3 against 5 no branch matches and the
     * default -1 stands; 5 against 3 gives 1; equal numbers give 0.
     */
    @Override
    public int compareTo(FormListInstance another) {
        int result = -1;

        if (sequenceNumber == null && another.sequenceNumber == null) {
            result = 0;
        }
        else if (sequenceNumber == null) {
            result = 1;
        }
        else if (another.sequenceNumber == null) {
            result = -1;
        }
        else if (sequenceNumber >= another.sequenceNumber) {
            result = (sequenceNumber > another.sequenceNumber ? 1 : 0);
        }

        return result;
    }

    public FormField getAutoIncrementField() {
        return formFieldList.getAutoIncrementField();
    }


    /**
     * Each status belongs to one box. The four outbox statuses let FormInstanceDao query them
     * together as one group.
     */
    public static enum InspectionStatus {
        DOWNLOADED(InspectionBox.INBOX),
        DRAFT(InspectionBox.DRAFT),
        COMPLETED(InspectionBox.OUTBOX),
        UPLOADING(InspectionBox.OUTBOX),
        ERROR(InspectionBox.OUTBOX),
        UPLOADED(InspectionBox.OUTBOX);

        private InspectionBox box;

        private InspectionStatus(InspectionBox box) {
            this.box = box;
        }

        public InspectionBox getBox() {
            return box;
        }
    }

    /**
     * Grouping that convertBoxToStatusList in FormInstanceDao matches against each status's box.
     */
    public static enum InspectionBox {
        INBOX, DRAFT, OUTBOX
    }


}
