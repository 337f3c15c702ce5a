/*
 * Reads and deletes form list instances in the form database, while add and update refuse every
 * call by throwing SQLException. getAll turns an inspection box into the set of statuses belonging
 * to it, queries instances in those statuses with the highest id first, then setFormInstanceFields
 * attaches each form's summary definition and its listing field values. delete removes each
 * instance row together with its stored fields, using FormFieldDao inside one batch task.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class handles database operations for FormListInstance entries.
 */
public class FormListInstanceDao extends AbstractDao<FormListInstance, Integer> {

    public FormListInstanceDao(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    @Override
    protected Dao<FormListInstance, Integer> getDAO(DatabaseHelper helper
    ) throws SQLException {
        return helper.getDao(FormListInstance.class);
    }

    @Override
    public FormListInstance add(FormListInstance object) throws SQLException {
        // Rows of this table are never created through this DAO; every call fails with
        // SQLException.
        throw new SQLException("add() for FormListInstanceDao shoul dnever be called!");
    }

    @Override
    public void update(FormListInstance object) throws SQLException {
        // Like add, every call fails, so instances cannot be changed through this DAO.
        throw new SQLException("update() for FormListInstanceDao shoul dnever be called!");
    }
    
    /**
     * A null list deletes nothing. For each instance the row is deleted first, then its fields by
     * instance id, all inside one callBatchTasks call.
     */
    public void delete(final List<FormListInstance> instances) throws SQLException {
        final Dao<FormListInstance,Integer> dao = getDAO();
        final FormFieldDao formFieldDao = new FormFieldDao(context);
        
        try {
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (instances != null) {
                        for (final FormListInstance instance : instances) {
                            dao.delete(instance);
                            formFieldDao.deleteFields(instance.getId());
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any exception from the batch, checked or not, reaches the caller as SQLException
            // carrying only the original message.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Example: if two statuses report this box, the query becomes inspectionStatus IN (those two),
     * ordered by id descending.
     */
    public List<FormListInstance> getAll(FormListInstance.InspectionBox box) throws SQLException {
        List<FormListInstance.InspectionStatus> statuses = new ArrayList<FormListInstance.InspectionStatus>();
        for (FormListInstance.InspectionStatus status : FormListInstance.InspectionStatus.values()) {
            if (box == status.getBox()) {
                statuses.add(status);
            }
        }
        
        List<FormListInstance> items = new ArrayList<FormListInstance>();
        
        // When no status belongs to the box, no query runs and the empty list is returned.
        if (statuses.size() > 0) {
            QueryBuilder<FormListInstance, Integer> qb = getDAO().queryBuilder();
            qb.where().in("inspectionStatus", 
                    (Object[]) statuses.toArray(new FormListInstance.InspectionStatus[]{}));
            // false means descending, so the newest id comes first.
            qb.orderBy("id", false);
            
            items = getDAO().query(qb.prepare());
            setFormInstanceFields(items);
        }

        return items;
    }

    /**
     * Attaches listing field values and the definition to each instance; an instance whose
     * definition has no listing components gets the definition alone.
     */
    private void setFormInstanceFields(List<FormListInstance> instances) throws SQLException {
        if (instances != null && instances.size() > 0) {
            FormFieldDao dao = new FormFieldDao(context);

            for (FormListInstance instance : instances) {
                // The definition is looked up by the instance's form label through the
                // application's form manager.
                FormSummaryDefinition definition =
                        InputHoundApplication.getFormManager().getDefinition(instance.getFormLabel());
                
                final List<ListingField> listingComponents = definition.getListingDefinition().getListingComponents();
                if (listingComponents != null && listingComponents.size() > 0) {
                    // Only values for the listed listing components are fetched for this instance.
                    instance.addFields(dao.getFieldsForForm(instance, listingComponents));
                }
                instance.setDefinition(definition);
            }
        }
    }

}
