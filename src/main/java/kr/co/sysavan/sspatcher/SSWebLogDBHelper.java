/*
 * Opens the ssweblog.db SQLite file holding the single weblog table in which SSWebLog queues rows
 * for upload.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SSWebLogDBHelper extends SQLiteOpenHelper {

    private static final int mVer = 1;
    private static final String mFileName = "ssweblog.db";
    private static final String mTableName = "weblog";

    public SSWebLogDBHelper(Context context) {
        super(context, mFileName, null, mVer);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only status and JSON text are stored; the implicit rowid gives insertion order and the
        // ranges used for batches.
        String sql = String.format("CREATE TABLE %s ( _status TEXT, _data TEXT );", mTableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // A version change drops the table, discarding any queued rows.
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public static String getTableName() {
        return mTableName;
    }
}
