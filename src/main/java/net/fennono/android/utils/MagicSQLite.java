/*
 * Opens a SQLite database whose schema comes from strings of ';'-separated statements. onCreate
 * runs the setup script, and onUpgrade runs the upgrade script and then the setup script again.
 */
package net.fennono.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/*
 | util class for a SQLite database set up from ';'-separated statements
 |
 */
public class MagicSQLite extends SQLiteOpenHelper {
    private String setupSql;
    private String upgradeSql;

    public MagicSQLite(Context context, String name, int version, String setupSql, String upgradeSql) {
        super(context, name, null, version);
        this.setupSql = setupSql;
        this.upgradeSql = upgradeSql;
    }

    public SQLiteDatabase toSet() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execute(db, setupSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        execute(db, upgradeSql);
        // Setup runs again after the upgrade script, so its statements may meet tables that
        // already exist; any statement that fails is only logged.
        execute(db, setupSql);
    }

    private void execute(SQLiteDatabase db, String sql) {
        if (TextUtils.isEmpty(sql)) return;
        // Splitting on every ';' means no statement may contain one itself, for example inside a
        // string literal.
        for (String statement : sql.split(";")) {
            if (TextUtils.isEmpty(statement.trim())) continue;
            try {
                db.execSQL(statement);
            } catch (Exception e) {
                Log.w("FennoNo!", "SQL failed: " + statement + " " + e.getMessage());
            }
        }
    }
}
