/*
 * Reads and removes option item rows. getAll returns the items of one list sorted by value,
 * hasGeneratedOptions checks whether any generated item exists, and clearUnusedOptionItem deletes
 * generated items whose value appears neither as a FormField fieldValue nor as a FormInstance
 * generatedId. Each deleted value is also cleared from the form manager's cache, and the whole
 * cleanup runs in one batch transaction.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;
import android.util.Log;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class OptionListItemDao extends AbstractDao<OptionListItem, Integer> {

    public OptionListItemDao(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    @Override
    protected Dao<OptionListItem, Integer> getDAO(DatabaseHelper helper) 
            throws SQLException {
        
        return helper.getDao(OptionListItem.class);
    }

    public List<OptionListItem> getAll(String parentOptionListName) throws SQLException {
        final QueryBuilder<OptionListItem, Integer> qb = getDAO().queryBuilder();
        qb.where().eq(OptionListItem.OPTION_LIST_NAME_COLOUMN, parentOptionListName);
        // Ordering uses the stored value column, not the label fallback of getValue.
        qb.orderBy(OptionListItem.VALUE_COLOUMN, true);
        return qb.query();
    }
    
    public boolean hasGeneratedOptions() throws SQLException {
        final QueryBuilder<OptionListItem, Integer> qb = getDAO().queryBuilder();
        qb.where().eq(OptionListItem.GENERATED_ITEM_COLOUMN, true);
        
        // queryForFirst gives null when no generated item exists, which yields false.
        return getDAO().queryForFirst(qb.prepare()) != null;
    }
    
    // Selects generated options whose value is used neither in FormField nor in FormInstance.
    private static final String SELECT_UNUSED_GENERATED_OPTIONS = 
            "select DISTINCT id, value from OptionListItem where generatedItem = 1"
            + " and value not in (select fieldValue from FormField)"
            + " and value not in (select generatedId from FormInstance)";

    /**
     * Runs the unused-generated-options query and, for each row, clears the value from the form
     * manager's cache and then deletes the item.
     */
    public void clearUnusedOptionItem() throws SQLException {
        runBatchTransaction(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                final GenericRawResults<String[]> rawResults = 
                        getDAO().queryRaw(SELECT_UNUSED_GENERATED_OPTIONS);
                if (rawResults != null) {
                    final List<String[]> stringList = rawResults.getResults();
                    if (stringList != null) {
                        for (final String[] data : stringList) {
                           // Rows with any other number of columns are skipped.
                           if (data.length == 2) {
                                final int id = Integer.valueOf(data[0]);
                                final String value = data[1];
                                Log.e("FormsOnMobile", "Cache - Deleting: " + value);

                                // The cached option is cleared by value before its row is deleted.
                                InputHoundApplication.getFormManager().clearCachedOption(value);
                                
                                final OptionListItem optionListItem = 
                                        OptionListItemDao.this.get(id);
                                OptionListItemDao.this.delete(optionListItem);
                            }
                        }
                    }
                    // Closes the raw results once every row has been handled.
                    rawResults.close();
                }

                return null;
            }
        });
    }
}
