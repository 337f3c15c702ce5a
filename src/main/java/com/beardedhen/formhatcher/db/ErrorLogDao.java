/*
 * Binds AbstractDao to the ErrorLog table of FormDatabaseHelper, so the inherited add, query,
 * count and delete calls all go through that helper's Dao for ErrorLog.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ErrorLogDao extends AbstractDao<ErrorLog, Integer> {

    public ErrorLogDao(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    @Override
    protected Dao<ErrorLog, Integer> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(ErrorLog.class);
    }
}
