package com.beardedhen.common.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base of the app's ORMLite open helpers. AbstractDao asks OpenHelperManager for a subclass of
 * this, which needs a public (Context) constructor for that.
 */
public abstract class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        // The null is the cursor factory, so SQLite's default cursors are used.
        super(context, databaseName, null, databaseVersion);
    }
}
