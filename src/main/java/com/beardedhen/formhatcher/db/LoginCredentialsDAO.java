package com.beardedhen.formhatcher.db;

import android.content.Context;

import com.beardedhen.common.db.AbstractDao;
import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.config.SettingRecord;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Stores SettingRecord rows keyed by a String through the form database helper.
 */
public class LoginCredentialsDAO extends AbstractDao<SettingRecord, String> {

    public LoginCredentialsDAO(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FormDatabaseHelper.class;
    }

    @Override
    protected Dao<SettingRecord, String> getDAO(DatabaseHelper helper
    ) throws SQLException {
        return helper.getDao(SettingRecord.class);
    }
}
