/*
 * Opens the app's SQLite database through ORMLite and makes sure every table in TABLE_CLASSES
 * exists. onCreate and onUpgrade run the same createTables pass, which skips tables already there,
 * so a fresh install and an upgrade end with the same tables.
 */
package com.beardedhen.formhatcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beardedhen.common.db.DatabaseHelper;
import com.beardedhen.formhatcher.config.SettingRecord;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's one database. FormInstance and FormListInstance share the FormInstance table, which
 * is created from FormInstance as it holds every column.
 */
public class FormDatabaseHelper extends DatabaseHelper {

    private static final String DATABASE_NAME = "forms.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * A new table class listed here reaches existing installs only when DATABASE_VERSION is raised
     * too, as onUpgrade runs only on a version change.
     */
    private static final Class<?>[] TABLE_CLASSES = {
            FormInstance.class, FormField.class, ImageSynchItem.class, OptionList.class,
            OptionListItem.class, SettingRecord.class, ErrorLog.class
    };

    public FormDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Only adds tables that are missing; existing rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> tableClass : TABLE_CLASSES) {
                TableUtils.createTableIfNotExists(connectionSource, tableClass);
            }
        } catch (SQLException e) {
            // The helper callbacks cannot throw SQLException, so a failed table creation surfaces
            // unchecked and the database open fails.
            throw new RuntimeException(e);
        }
    }
}
