package com.beardedhen.common.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Generic data access over one ORMLite table. Subclasses name the helper class and pick their Dao
 * from it; the helper is shared through OpenHelperManager.
 */
public abstract class AbstractDao<T, ID> {

    protected Context context;

    public AbstractDao(Context context) {
        this.context = context;
    }

    protected abstract Class<? extends DatabaseHelper> getHelperClass();

    protected abstract Dao<T, ID> getDAO(DatabaseHelper helper) throws SQLException;

    /**
     * The helper is looked up from OpenHelperManager on every call, so no Dao or helper is held
     * between calls.
     */
    protected Dao<T, ID> getDAO() throws SQLException {
        return getDAO(OpenHelperManager.getHelper(context, getHelperClass()));
    }

    /**
     * Inserts the object as a new row; a generated id is written back into it.
     */
    public T add(T object) throws SQLException {
        getDAO().create(object);
        return object;
    }

    /**
     * Each object is inserted on its own, so a failure partway leaves the earlier objects stored.
     */
    public void addAll(List<T> objects) throws SQLException {
        for (T object : objects) {
            add(object);
        }
    }

    public void update(T object) throws SQLException {
        getDAO().update(object);
    }

    public void delete(T object) throws SQLException {
        getDAO().delete(object);
    }

    public void deleteAll() throws SQLException {
        // The delete builder has no where clause here, so every row of the table is removed.
        getDAO().deleteBuilder().delete();
    }

    public T get(ID id) throws SQLException {
        return getDAO().queryForId(id);
    }

    public List<T> getAll() throws SQLException {
        return getDAO().queryForAll();
    }

    public long getCount() throws SQLException {
        return getDAO().countOf();
    }

    /**
     * @return the first stored row, or null when the table is empty
     */
    public T getFirstEntry() throws SQLException {
        return getDAO().queryBuilder().queryForFirst();
    }

    /**
     * Runs the work as one batch in a transaction; any failure comes back as an SQLException.
     */
    protected <V> V runBatchTransaction(Callable<V> callable) throws SQLException {
        try {
            return getDAO().callBatchTasks(callable);
        }
        catch (SQLException e) {
            // Rethrown unchanged so the caller sees the original message and cause.
            throw e;
        }
        catch (Exception e) {
            // callBatchTasks declares Exception, so any other failure from the callable is wrapped
            // and callers only handle SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }
}
