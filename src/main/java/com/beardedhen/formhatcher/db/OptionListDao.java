/*
 * Stores option lists in two tables: the list row through the inherited DAO and each option as its
 * own row through OptionListItemDao, tied together by the list name. add writes the list then each
 * item tagged with that name, get reads the row and reattaches its items, addAll replaces every
 * list and item in one batch transaction, and addItem adds an item to an existing list or creates
 * the list around it.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class OptionListDao extends AbstractDao<OptionList, String> {

    /**
     * Item DAO created in the constructor with the same context and used for all item reads and
     * writes.
     */
    private OptionListItemDao optionListItemDao;
    
    public OptionListDao(Context context) {
        super(context);
        this.optionListItemDao = new OptionListItemDao(context);
    }
    
    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }
    
    @Override
    protected Dao<OptionList, String> getDAO(DatabaseHelper helper) 
            throws SQLException {
        return helper.getDao(OptionList.class);
    }
    
    @Override
    public void addAll(final List<OptionList> entries) throws SQLException {
        runBatchTransaction(new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                // Both tables are emptied first, so addAll is a full replacement rather than a
                // merge.
                deleteAll();
                optionListItemDao.deleteAll();
                
                for (final OptionList entry : entries) {
                    add(entry);    
                }
                
                return null;
            }
        });
    }
    

    @Override
    public OptionList add(OptionList entry) throws SQLException {
        // Stores only the list row; the options are not a column, so each item is written below.
        final OptionList returnValue = super.add(entry);
        
        final List<OptionListItem> added = new ArrayList<OptionListItem>();
        for (final OptionListItem item : entry.getOptions()) {
            // Tagging each item with the list name is what lets get find it again.
            item.setOptionListName(entry.getName());
            added.add(optionListItemDao.add(item));
        }
        // The returned list carries the objects returned by the item DAO's add in place of the
        // originals.
        returnValue.setOptions(added);
        
        return returnValue;
    }

    @Override
    public OptionList get(String optionListName) throws SQLException {
        final OptionList returnValue = super.get(optionListName);
        
        if (returnValue != null) {
            // Items come back ordered by their stored value column ascending.
            returnValue.setOptions(optionListItemDao.getAll(returnValue.getName()));
        }
        
        return returnValue;
    }

    public void addItem(String optionListName, OptionListItem option) 
            throws SQLException {
        
        // A missing list is created with this single item; otherwise only the item row is inserted
        // under the existing name.
        if (get(optionListName) == null) {
            option.setOptionListName(optionListName);
            final List<OptionListItem> options = new ArrayList<OptionListItem>();
            options.add(option);
            add(new OptionList(optionListName, options));    
        } else {
            option.setOptionListName(optionListName);
            optionListItemDao.add(option);
        }
    }

}
