/*
 * Persists form instances through ORMLite and keeps their dependent data in step. Each write or
 * delete of a FormInstance row also writes or removes its FormField rows through FormFieldDao, and
 * a delete also clears image sync items and files on disk. Multi-step writes run inside
 * callBatchTasks, and any failure there is rethrown as an SQLException that keeps only the
 * message. Loads attach fields to each instance after the row query and call initialise. Raw SQL
 * built from the templates below counts fields by report level for the statuses of one inspection
 * box, and small update builders change status and upload failure counts by id.
 */
package com.beardedhen.formhatcher.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.builder.FieldsForOptionListBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class FormInstanceDao extends AbstractDao<FormInstance, Integer> {

    /**
     * Deliberately left open: each use appends a comparison on reportLevel and the closing
     * parenthesis, so it counts this instance's FormField rows at one level (0 critical, 1 error,
     * 2 warning, per the aliases).
     */
    private static final String FORM_INSTANCE_SUB_SELECT = "(select count(*) from FormField ff where fi.id = ff.formInstance_id and ff.reportLevel";

    /**
     * Marker that convertBoxToStatusList's quoted status list replaces before the SQL runs;
     * String.replace matches it literally, so each template must contain it exactly as written.
     */
    private static final String SQL_IN_PARAMS = "###IN PARAMS####";
    /**
     * Gives one row per matching instance: its id followed by the three level counts, which
     * getFormInstanceReportSummaries reads as four columns.
     */
    static final String REPORT_COUNTS_PER_INSTANCE_SQL =
            "select fi.id, " +
            FORM_INSTANCE_SUB_SELECT + " = 0) as critical_count, " +
            FORM_INSTANCE_SUB_SELECT + " = 1) as error_count, " +
            FORM_INSTANCE_SUB_SELECT + " = 2) as warning_count " +
                "from FormInstance fi where fi.inspectionStatus in( " +
                SQL_IN_PARAMS +
                " )";


    static final String REPORT_COUNTS_AND_WHERE_SQL =
            FORM_INSTANCE_SUB_SELECT + " = 0) as critical_count, " +
            FORM_INSTANCE_SUB_SELECT + " = 1) as error_count, " +
            FORM_INSTANCE_SUB_SELECT + " = 2) as warning_count " +
            "from FormInstance fi where fi.inspectionStatus in( " +
            SQL_IN_PARAMS +
            " )";

    /**
     * Same counts, grouped by inspectionStatus; read by getFormReportSummaries.
     */
    static final String REPORT_COUNTS_AGGREGATE_SUMMARY_SQL =
            "select " +
                    FORM_INSTANCE_SUB_SELECT + " = 0) as critical_count, " +
                    FORM_INSTANCE_SUB_SELECT + " = 1) as error_count, " +
                    FORM_INSTANCE_SUB_SELECT + " = 2) as warning_count " +
                    "from FormInstance fi where fi.inspectionStatus in( " +
                    SQL_IN_PARAMS +
                    " ) group by inspectionStatus";

    public FormInstanceDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<FormInstance, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(FormInstance.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    /**
     * The row is created first so its generated id can be copied onto the caller's object before
     * the fields are added, letting FormFieldDao link the fields to that id. Both steps run inside
     * one callBatchTasks call, and the returned object is the one createIfNotExists gives back.
     */
    @Override
    public FormInstance add(final FormInstance formInstance) throws SQLException {
        final Dao<FormInstance, Integer> dao = getDAO();
        FormInstance instance = null;
        Callable<FormInstance> callable = new Callable<FormInstance>() {
            @Override
            public FormInstance call() throws Exception {
                FormFieldDao formFieldDAO = new FormFieldDao(context);
                FormInstance newInstance = dao.createIfNotExists(formInstance);
                formInstance.setId(newInstance.getId());
                formFieldDAO.addFields(formInstance, formInstance.getFields().values());
                return newInstance;
            }
        };

        try {
            instance = dao.callBatchTasks(callable);
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }

        return instance;
    }

    /**
     * Updates the row and then its fields from the instance's in-memory map, both inside one
     * batch.
     */
    @Override
    public void update(final FormInstance formInstance) throws SQLException {
        final Dao<FormInstance, Integer> dao = getDAO();
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FormFieldDao formFieldDAO = new FormFieldDao(context);
                dao.update(formInstance);
                formFieldDAO.updateFields(formInstance, formInstance.getFields().values());
                return null;
            }
        };

        try {
            dao.callBatchTasks(callable);
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Looks the instance up first so the full delete below runs with its dependents; an unknown id
     * does nothing.
     */
    public void delete(int formInstanceId) throws SQLException {
        FormInstance formInstance = get(formInstanceId);
        if (formInstance != null) {
            delete(formInstance);
        }
    }

    /**
     * Dependents go before the row: fields, then upload and download sync items, then files. A
     * failure deleting files is only logged, so the row is still removed, while an SQLException
     * from an earlier step stops before the row is deleted.
     */
    @Override
    public void delete(FormInstance formInstance) throws SQLException {
        FormFieldDao formFieldDAO = new FormFieldDao(context);
        formFieldDAO.deleteFields(formInstance.getId());
        ImageSynchItemDao imageSynchItemDao = new ImageSynchItemDao(context);
        imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.UPLOAD, formInstance.getId());
        imageSynchItemDao.deleteAll(ImageSynchItem.SynchDirection.DOWNLOAD, formInstance.getId());

        try {
            FormFiles.deleteFormFiles(context, formInstance.getId());
        }
        catch (IOException ioe) {
            Log.e("FormsOnMobile", "Error while deleting form instance files", ioe);
        }
        super.delete(formInstance);
    }


    /**
     * Runs the single-instance delete for each entry inside one batch; a null list does nothing.
     */
    public void delete(final List<FormInstance> instances) throws SQLException {
        final Dao<FormInstance, Integer> dao = getDAO();
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (instances != null) {
                    for (FormInstance instance : instances) {
                        delete(instance);
                    }
                }
                return null;
            }
        };

        try {
            dao.callBatchTasks(callable);
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    public List<FormInstance> getAll() {
       throw new RuntimeException("FormInstanceDAO getAll() should never be called");
    }

    /**
     * Reloads full instances for the given list entries by collecting their ids into an IN clause
     * on the id column, then attaches fields to each result.
     */
    public List<FormInstance> getAll(List<FormListInstance> instances)  throws SQLException {
        List<Integer> ids = new ArrayList<>();

        if (instances != null) {
            for (FormListInstance instance : instances) {
                ids.add(instance.getId());
            }
        }

        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        Where<FormInstance, Integer> where = qb.where();

        where.in(FormListInstance.RECORD_ID_COLUMN, ids);

        PreparedQuery<FormInstance> preparedQuery = qb.prepare();
        List<FormInstance> actualInstances = getDAO().query(preparedQuery);
        setFormInstanceFields(actualInstances);
        return actualInstances;
    }

    /**
     * Picks instances that are completed or currently uploading, ordered by status descending,
     * with fields attached.
     */
    public List<FormInstance> getAllForUpload()  throws SQLException {
        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        Where<FormInstance, Integer> where = qb.where();
        where.eq(FormListInstance.INSPECTION_STATUS_COLUMN, FormListInstance.InspectionStatus.COMPLETED)
                .or().eq(FormListInstance.INSPECTION_STATUS_COLUMN, FormListInstance.InspectionStatus.UPLOADING);
        qb.orderBy(FormListInstance.INSPECTION_STATUS_COLUMN, false);
        PreparedQuery<FormInstance> preparedQuery = qb.prepare();
        List<FormInstance> actualInstances = getDAO().query(preparedQuery);
        setFormInstanceFields(actualInstances);
        return actualInstances;
    }

    /**
     * Counts rows whose status is any of the given values with a count query, without loading the
     * rows.
     */
    public long getCount(FormListInstance.InspectionStatus[] statuses) throws SQLException {
        QueryBuilder<FormInstance, Integer> qb = getDAO().queryBuilder();
        qb.setCountOf(true).where().in(FormListInstance.INSPECTION_STATUS_COLUMN, (Object[]) statuses);
        PreparedQuery<FormInstance> preparedQuery = qb.prepare();
        return getDAO().countOf(preparedQuery);
    }
    /**
     * Returns null for an unknown key. Otherwise fields are attached, each one is logged at debug
     * level, and initialise runs last, once the fields are present.
     */
    @Override
    public FormInstance get(Integer key) throws SQLException {
        FormInstance instance = getDAO().queryForId(key);
        if (instance == null) {
            return null;
        }
        FormFieldDao formFieldDAO = new FormFieldDao(context);

        Collection<FormField> fields = formFieldDAO.getFieldsForForm(instance.getId());
        instance.addFields(fields);

        // debug
        for (FormField field : instance.getFieldsListValues()) {
            Log.d("FormHatcher-debug", "Get Instance : " + field.getFieldName() + " = " + field.getFieldValue());
        }
        instance.initialise();
        return instance;
    }

    /**
     * Here initialise runs before the fields are added, the reverse of the order in get. A null
     * list is skipped.
     */
    private void setFormInstanceFields(List<FormInstance> formInstances)  throws SQLException {
        if (formInstances != null) {
            FormFieldDao formFieldDAO = new FormFieldDao(context);
            for (FormInstance instance : formInstances) {
                instance.initialise();
                Collection<FormField> fields = formFieldDAO.getFieldsForForm(instance.getId());
                instance.addFields(fields);
            }
        }
    }

    /**
     * The result list is created only when a row is kept, so the method returns null, not an empty
     * list, when nothing is parsed. Only rows with exactly four columns are parsed, each cell
     * through Integer.valueOf, which throws NumberFormatException on a non-numeric value.
     */
    public List<FormReportSummary> getFormReportSummaries(FormListInstance.InspectionBox box) throws SQLException {
        List<FormReportSummary> summaries = null;
        String sql = REPORT_COUNTS_AGGREGATE_SUMMARY_SQL.replace(SQL_IN_PARAMS, convertBoxToStatusList(box));

        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql);

        if (rawResults != null) {
            List<String[]> aggregates = rawResults.getResults();
            if (aggregates != null) {
                for (String [] row : aggregates) {
                    if (row.length == 4) {
                        int instanceId = Integer.valueOf(row[0]);
                        int criticalCount = Integer.valueOf(row[1]);
                        int errorCount = Integer.valueOf(row[2]);
                        int warningCount = Integer.valueOf(row[3]);

                        if (summaries == null) {
                            summaries = new ArrayList<>();
                        }

                        summaries.add(new FormReportSummary(instanceId, criticalCount, errorCount, warningCount));
                    }
                }
            }
            rawResults.close();
        }

        return summaries;
    }

    /**
     * Gathers suggestions for an option list. The builder names the fields tied to the list, the
     * query takes the distinct stored values of those fields whose trimmed length exceeds two
     * characters, and the options of the form's defined list are appended. Returns null when the
     * raw query yields no results object.
     */
    public List<String> getCurrentOptionValues(Activity activity, FormInstance currentFormInstance, String optionListName) throws Exception {
        List<String> values = null;
        FieldsForOptionListBuilder  optionFieldBuilder = new FieldsForOptionListBuilder(activity, optionListName);
        optionFieldBuilder.build(currentFormInstance, false);
        String[] fieldNames = optionFieldBuilder.getOptionListFieldNames();

        String sql = "SELECT DISTINCT fieldValue " +
                " FROM FormField " +
                " WHERE fieldName IN (" + makePlaceholders(fieldNames.length) + ") " +
                " AND length(trim(fieldValue)) > 2 ";

        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql, fieldNames);

        if (rawResults != null) {
            List<String[]> options = rawResults.getResults();
            if (options != null) {
                values = new ArrayList<>(options.size());
                for (String [] row : options) {
                    if (row.length == 1) {
                        values.add(row[0]);
                    }
                }
            }

            // Values already found in saved fields come first, and list items are appended after
            // them, skipping any already present by equals.
            OptionList optionList = InputHoundApplication.getFormManager().getOptionList(context, currentFormInstance.getFormLabel(), optionListName);
            if (optionList != null) {
                for (OptionListItem item : optionList.getOptions()) {
                    String value = item.getValue();
                    if (!values.contains(value)) {
                        values.add(value);
                    }
                }
            }

            rawResults.close();
        }
        return values;
    }

    /**
     * Builds one "?" per bind argument, comma separated: 3 gives "?,?,?", which exactly fills the
     * initial capacity of 3*2-1 = 5. Zero or a negative count throws.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }



    /**
     * Parses rows the same way as getFormReportSummaries but gives one entry per instance, with
     * the instance id from the first column. Returns null when no row is kept.
     */
    public List<FormInstanceReportSummary> getFormInstanceReportSummaries(FormListInstance.InspectionBox box)
            throws SQLException {
        List<FormInstanceReportSummary> summaries = null;
        String sql = REPORT_COUNTS_PER_INSTANCE_SQL.replace(SQL_IN_PARAMS, convertBoxToStatusList(box));

        GenericRawResults<String[]> rawResults = getDAO().queryRaw(sql);

        if (rawResults != null) {
            List<String[]> aggregates = rawResults.getResults();
            if (aggregates != null) {
                for (String [] row : aggregates) {
                    if (row.length == 4) {
                        int instanceId = Integer.valueOf(row[0]);
                        int criticalCount = Integer.valueOf(row[1]);
                        int errorCount = Integer.valueOf(row[2]);
                        int warningCount = Integer.valueOf(row[3]);

                        if (summaries == null) {
                            summaries = new ArrayList<>();
                        }

                        summaries.add(new FormInstanceReportSummary(instanceId, criticalCount, errorCount, warningCount));
                    }
                }
            }
            rawResults.close();
        }

        return summaries;
    }

    /**
     * Single-column update by id, without loading the row.
     */
    public void setStatus(Integer id, FormListInstance.InspectionStatus status)  throws SQLException {
        UpdateBuilder<FormInstance, Integer> ub = getDAO().updateBuilder();
        ub.updateColumnValue(FormListInstance.INSPECTION_STATUS_COLUMN, status)
            .where().eq(FormListInstance.RECORD_ID_COLUMN, id);
        ub.update();
    }

    public void setStatusToUploaded(Integer id)  throws SQLException {
        setStatus(id, FormListInstance.InspectionStatus.UPLOADED);
    }

    /**
     * Runs two separate statements, not in one batch: the status becomes ERROR first, then the
     * stored failure count is set to the given value.
     */
    public void updateUploadFailureCount(Integer id, int count)  throws SQLException {
        UpdateBuilder<FormInstance, Integer> ub = getDAO().updateBuilder();
        ub.updateColumnValue(FormInstance.UPLOAD_FAILURE_COUNT_COLUMN, count)
                .where().eq(FormListInstance.RECORD_ID_COLUMN, id);
        setStatus(id, FormListInstance.InspectionStatus.ERROR);
        ub.update();
    }

    /**
     * Sets the count back to 0 and the status back to COMPLETED, again as two statements with the
     * status first.
     */
    public void resetUploadFailureCount(Integer id)  throws SQLException {
        UpdateBuilder<FormInstance, Integer> ub = getDAO().updateBuilder();
        ub.updateColumnValue("uploadFailureCount", 0)
                .where().eq(FormListInstance.RECORD_ID_COLUMN, id);
        setStatus(id, FormListInstance.InspectionStatus.COMPLETED);
        ub.update();
    }

    /**
     * Counts instances of one form label with a count query.
     */
    public long getInstanceCount(String formLabel) throws SQLException {
        Dao<FormInstance, Integer> dao = getDAO();
        QueryBuilder<FormInstance, Integer> qb = dao.queryBuilder();
        qb.where().eq(FormListInstance.FORM_LABEL_COLUMN, formLabel);
        qb.setCountOf(true);
        return dao.countOf(qb.prepare());
    }

    /**
     * Builds the SQL IN list from every status whose box is the given one, each name quoted and
     * comma separated: OUTBOX gives 'COMPLETED','UPLOADING','ERROR','UPLOADED', and INBOX gives
     * 'DOWNLOADED'.
     */
    private String convertBoxToStatusList(FormListInstance.InspectionBox box) {
        String inStr = "";
        FormListInstance.InspectionBox b = null;
        FormListInstance.InspectionStatus[] statuses = FormListInstance.InspectionStatus.values();

        for (FormListInstance.InspectionStatus status : statuses) {
            b = status.getBox();
            if (b == box) {
                if (inStr.length() > 0) {
                    inStr += ",";
                }
                inStr += "'" + status.toString() + "'";
            }
        }
        return inStr;
    }

    /**
     * Inner, non-static class, so each object needs an enclosing FormInstanceDao;
     * getFormReportSummaries fills recordCount from the first result column.
     */
    public class FormReportSummary extends ReportSummaryCounts {
        private int recordCount;

        public FormReportSummary(int recordCount, int criticalCount, int errorCount, int warningCount) {
            super(criticalCount, errorCount, warningCount);
            this.recordCount = recordCount;
        }

        public int getRecordCount() {
            return recordCount;
        }
    }

    /**
     * Also an inner class; holds the instance id from the first column of the per-instance query.
     */
    public class FormInstanceReportSummary extends ReportSummaryCounts {
        private int formatInstanceId;

        public FormInstanceReportSummary(int formatInstanceId, int criticalCount, int errorCount, int warningCount) {
            super(criticalCount, errorCount, warningCount);
            this.formatInstanceId = formatInstanceId;
        }

        public int getFormatInstanceId() {
            return formatInstanceId;
        }

        public void setFormatInstanceId(int formatInstanceId) {
            this.formatInstanceId = formatInstanceId;
        }
    }

    /**
     * Mutable holder for the counts at the three report levels.
     */
    public static class ReportSummaryCounts {
        private int criticalCount;
        private int errorCount;
        private int warningCount;

        public ReportSummaryCounts(int criticalCount, int errorCount, int warningCount) {
            this.criticalCount = criticalCount;
            this.errorCount = errorCount;
            this.warningCount = warningCount;
        }

        public int getCriticalCount() {
            return criticalCount;
        }

        public void setCriticalCount(int criticalCount) {
            this.criticalCount = criticalCount;
        }

        public int getErrorCount() {
            return errorCount;
        }

        public void setErrorCount(int errorCount) {
            this.errorCount = errorCount;
        }

        public int getWarningCount() {
            return warningCount;
        }

        public void setWarningCount(int warningCount) {
            this.warningCount = warningCount;
        }
    }


    /**
     * Returns the highest id stored for the label, found by sorting ids descending and taking one
     * row, or -1 when the label has no instances.
     */
    public int getNextId(String formLabel) throws SQLException {
        Dao<FormInstance, Integer> dao = getDAO();
        QueryBuilder<FormInstance, Integer> qb = dao.queryBuilder();
        Where<FormInstance, Integer> where = qb.where();
        where.eq(FormInstance.FORM_LABEL_COLUMN, formLabel);
        qb.orderBy(FormInstance.RECORD_ID_COLUMN, false);
        qb.limit(1L);
        PreparedQuery<FormInstance> preparedQuery = qb.prepare();
        FormInstance instance = dao.queryForFirst(preparedQuery);
        return (instance == null ? -1 : instance.getId());
    }

}
