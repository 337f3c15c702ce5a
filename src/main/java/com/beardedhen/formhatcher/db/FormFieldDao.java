/*
 * Stores and reads FormField rows through ORMLite, tying each row to its form instance through the
 * formInstance_id column. The two overridden hooks point the AbstractDao base at
 * FormDatabaseHelper and the FormField DAO, and every query then goes through getDAO(). Fields can
 * be read for a whole instance, for a chosen set of names, or by a "name[" prefix that picks out
 * the entries of a data list. updateFields replaces an instance's rows by deleting and then
 * inserting inside one transaction.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;
import android.util.Log;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class FormFieldDao extends AbstractDao<FormField, Integer> {
    public FormFieldDao(Context context) {
        super(context);
    }

    /**
     * Tells the base DAO which helper class opens the database that holds the FormField table.
     */
    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    /**
     * Supplies the ORMLite DAO that the base class later returns from getDAO().
     */
    @Override
    protected Dao<FormField, Integer> getDAO(DatabaseHelper databaseHelper) throws SQLException {
        return databaseHelper.getDao(FormField.class);
    }

    /**
     * Returns every stored field whose formInstance_id equals the given id; an id with no rows
     * gives an empty list.
     */
    public List<FormField> getFieldsForForm(int formInstanceId) throws SQLException {
        QueryBuilder<FormField, Integer> statementBuilder = getDAO().queryBuilder();
        Where<FormField, Integer> where = statementBuilder.where();
        where.eq("formInstance_id", formInstanceId);
        PreparedQuery<FormField> preparedQuery = statementBuilder.prepare();
        return getDAO().query(preparedQuery);
    }

    /**
     * Builds the "?" list for an SQL IN clause, so len 3 gives "?,?,?". That string is 2*3-1 = 5
     * characters long, which is why the builder is sized len*2-1. A len below 1 throws, so callers
     * must pass at least one item.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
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
     * Reads only the listed fields of one instance, using a raw query that returns name and value
     * pairs rather than whole entities. Each ListingField's data field name binds one "?"
     * placeholder, while the instance id is written straight into the SQL text. The result holds
     * partial FormField objects built from name and value only. It is null when the raw query
     * returns null, and an empty listingFields makes makePlaceholders throw.
     */
    public List<FormField> getFieldsForForm(FormListInstance formInstance, List<ListingField> listingFields) throws SQLException {
        List<FormField> formFields = null;
        String[] fieldKeys = new String[listingFields.size()];
        int i = 0;
        for (ListingField field : listingFields) {
            fieldKeys[i++] = field.getDataFieldName();
        }
        // Selecting fieldName first and fieldValue second is what the objects[0] and objects[1]
        // mapping below depends on.
        String rawSelectSql = "SELECT fieldName, fieldValue FROM FormField " +
                " WHERE formInstance_id = " + formInstance.getId() +
                " AND fieldName IN (" + makePlaceholders(listingFields.size()) + ") ";
        GenericRawResults<String[]> queryResults = getDAO().queryRaw(rawSelectSql, fieldKeys);
        if (queryResults != null) {
            List<String[]> rawFieldList = queryResults.getResults();
            if (rawFieldList != null) {
                formFields = new ArrayList<FormField>(rawFieldList.size());
                for (String[] objects : rawFieldList) {
                    // Skips any row that does not have exactly the two selected columns.
                    if (objects.length == 2) {
                        formFields.add(new FormField(objects[0], objects[1]));
                    }
                }
            }
            // Releases the database resources held by the raw results once the rows have been
            // copied out.
            queryResults.close();
        }

        return formFields;
    }

    /**
     * Replaces all stored fields: the old rows are deleted before the new ones are inserted. Both
     * steps run in one transaction, so a failure partway leaves the old fields in place.
     */
    public void updateFields(final FormInstance originalForm, final Collection<FormField> newFields) throws SQLException {
        TransactionManager.callInTransaction(getDAO().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Deletion uses originalForm's id, and addFields then sets originalForm as the
                // owner of every new field, so the new fields need no instance set beforehand.
                deleteFields(originalForm.getId());
                addFields(originalForm, newFields);
                return null;
            }
        });
    }

    /**
     * Sets each field's owning instance before inserting it, so that its formInstance_id column
     * gets filled.
     */
    public void addFields(FormInstance instance, Collection<FormField> fields) throws SQLException {
        for (FormField field : fields) {
            field.setFormInstance(instance);
            add(field);
        }

        for (FormField field : getAll()) {
            Log.e("FormsOnMobile", "Added Fields: " + field.getFieldName() + " = " + field.getFieldValue() + " - " + String.valueOf(field.getId()));
        }
    }

    /**
     * Removes all rows of one instance with a single prepared DELETE; if no rows match, nothing
     * happens and no error is raised.
     */
    public void deleteFields(int formInstanceId) throws SQLException {
        Dao<FormField, Integer> dao = getDAO();
        DeleteBuilder<FormField, Integer> db = dao.deleteBuilder();
        db.where().eq("formInstance_id", formInstanceId);
        PreparedDelete<FormField> preparedDelete = db.prepare();
        dao.delete(preparedDelete);
    }

    /**
     * Counts the stored entries of a data list, meaning rows whose names start with
     * "<dataListName>[". For "items" the LIKE pattern is "items[%", so rows "items[0]" and
     * "items[3]" give 2. A null instance id returns 0 without querying. This is a row count,
     * unlike FormInstance.getDataListSize, which returns the highest index plus one.
     */
    public long getDataListSize(String dataListName, Integer formInstanceId) throws SQLException {
        long size = 0;
        if (formInstanceId != null) {
            QueryBuilder<FormField, Integer> statementBuilder = getDAO().queryBuilder();
            // setCountOf turns the statement into SELECT COUNT(*), which countOf needs.
            statementBuilder.setCountOf(true);
            Where<FormField, Integer> where = statementBuilder.where();
            where.eq("formInstance_id", formInstanceId).and()
                    .like("fieldName", dataListName + "[%");
            PreparedQuery<FormField> preparedQuery = statementBuilder.prepare();
            size = getDAO().countOf(preparedQuery);
        }

        return size;
    }

    /**
     * Uses the same filter as getDataListSize but returns the matching rows; a null instance id
     * gives null instead of an empty list.
     */
    public List<FormField> getDataList(String dataListName, Integer formInstanceId) throws SQLException {
        List<FormField> dataList = null;
        if (formInstanceId != null) {
            QueryBuilder<FormField, Integer> statementBuilder = getDAO().queryBuilder();
            Where<FormField, Integer> where = statementBuilder.where();
            where.eq("formInstance_id", formInstanceId).and()
                    .like("fieldName", dataListName + "[%");
            PreparedQuery<FormField> preparedQuery = statementBuilder.prepare();
            dataList = getDAO().query(preparedQuery);
        }
        return dataList;
    }

    /**
     * Returns the distinct field names used across the given instances. Each returned FormField
     * has only fieldName filled, and a null list gives null.
     */
    public List<FormField> getDataFieldNameList(List<FormInstance> formInstances) throws SQLException {
        List<FormField> dataList = null;
        if (formInstances != null) {
            List<Integer> formKeys = new ArrayList<Integer>(formInstances.size());
            for (FormInstance instance : formInstances) {
                formKeys.add(instance.getId());
            }

            QueryBuilder<FormField, Integer> statementBuilder = getDAO().queryBuilder();
            Where<FormField, Integer> where = statementBuilder.where();
            // We have a list of forms to match against
            where.in("formInstance_id", formKeys);
            // selectColumns keeps only fieldName, and distinct merges names that occur in several
            // instances.
            dataList = statementBuilder.selectColumns("fieldName").distinct().query();
        }
        return dataList;
    }
}
