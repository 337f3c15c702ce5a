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

    /**
     * The row is keyed by the user name, so a second login of the same user replaces the stored
     * password.
     */
    @Override
    public SettingRecord add(SettingRecord credentials) throws SQLException {
        getDAO().createOrUpdate(credentials);
        return credentials;
    }
}
