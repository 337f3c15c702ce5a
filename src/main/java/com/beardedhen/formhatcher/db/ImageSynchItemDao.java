/*
 * Queries and changes image synchronisation rows, filtering by form instance id, data field name
 * and direction through the column constants of ImageSynchItem. setUploadDirection switches
 * matching rows to UPLOAD with a single SQL update, get returns one row for an instance and data
 * field, and getAll and getCount filter by direction, optionally within an instance. deleteAll
 * loads the matching rows and deletes them one by one inside a batch transaction.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.db.ImageSynchItem.SynchDirection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ImageSynchItemDao extends AbstractDao<ImageSynchItem, Integer> {

    public ImageSynchItemDao(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    @Override
    protected Dao<ImageSynchItem, Integer> getDAO(DatabaseHelper helper) 
            throws SQLException {
        return helper.getDao(ImageSynchItem.class);
    }
    
    /**
     * Every row matching both the data field name and the instance id becomes UPLOAD whatever its
     * current direction; if none match, nothing changes.
     */
    public void setUploadDirection(int formInstanceId, String dataFieldName) throws SQLException {
        final UpdateBuilder<ImageSynchItem, Integer> update = getDAO().updateBuilder();
        update.updateColumnValue(
                ImageSynchItem.DIRECTION_COLOUMN, ImageSynchItem.SynchDirection.UPLOAD)
                .where()
                .eq(ImageSynchItem.IMAGE_DATA_FIELD_NAME, dataFieldName)
                 .and()
                 .eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId);
        
        // The builder only describes the statement; this call runs it against the table.
        update.update();
    }
    
    public void updateUploadFailureCount(int formInstanceId, int id, int uploadFailureCount)
            throws SQLException {
    }

    /**
     * If several rows share the instance id and data field name, only the first one found is
     * returned; null when none match.
     */
    public ImageSynchItem get(int formInstanceId, String dataFieldName) throws SQLException {
        final QueryBuilder<ImageSynchItem, Integer> qb = getDAO().queryBuilder();
        qb.where()
            .eq(ImageSynchItem.IMAGE_DATA_FIELD_NAME, dataFieldName)
            .and()
            .eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId);
        
        return getDAO().queryForFirst(qb.prepare());
    }

    
    /**
     * Covers all form instances; an empty list is returned when no row has this direction.
     */
    public List<ImageSynchItem> getAll(SynchDirection direction) throws SQLException {
        final QueryBuilder<ImageSynchItem, Integer> qb = getDAO().queryBuilder();
        qb.where().eq(ImageSynchItem.DIRECTION_COLOUMN, direction);
        return getDAO().query(qb.prepare());
    }
    
    public List<ImageSynchItem> getAll(SynchDirection direction, int formInstanceId) 
            throws SQLException {
        final QueryBuilder<ImageSynchItem, Integer> qb = getDAO().queryBuilder();
        qb.where().eq(ImageSynchItem.DIRECTION_COLOUMN, direction)
                  .and()
                  .eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId);
        
        return getDAO().query(qb.prepare());
    }
    
    /**
     * The lookup and the deletes run in one batch transaction; each row is deleted individually
     * through the inherited delete.
     */
    public void deleteAll(final SynchDirection direction, final int formInstanceId) 
            throws SQLException {

        runBatchTransaction(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                final List<ImageSynchItem> toDelete = getAll(direction, formInstanceId);
                for (final ImageSynchItem item : toDelete) {
                    delete(item);
                }
                return null;
            }
        });
    }
    
    public long getCount(SynchDirection direction, int formInstanceId) throws SQLException {
        final QueryBuilder<ImageSynchItem, Integer> qb = getDAO().queryBuilder();
        // setCountOf(true) turns the query into a row count, which countOf needs instead of a row
        // select.
        qb.setCountOf(true);
        qb.where().eq(ImageSynchItem.FORM_INSTANCE_ID_COLUMN, formInstanceId).and()
            .eq(ImageSynchItem.DIRECTION_COLOUMN, direction);
        // Example: three DOWNLOAD rows for instance 5 and one UPLOAD row give getCount(DOWNLOAD,
        // 5) == 3.
        return getDAO().countOf(qb.prepare());
    }
}
