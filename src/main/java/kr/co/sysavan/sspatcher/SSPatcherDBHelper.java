/*
 * Opens the sspatcher.db SQLite file, whose single event_history table has three text columns:
 * event id, data and time.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SSPatcherDBHelper extends SQLiteOpenHelper {

    private static final int mVer = 1;
    private static final String mFileName = "sspatcher.db";
    private static final String mTableName = "event_history";

    public SSPatcherDBHelper(Context context) {
        super(context, mFileName, null, mVer);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = String.format("CREATE TABLE %s ( _event_id TEXT, _data TEXT, _attime TEXT );", mTableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Any version change drops the table and recreates it empty, so stored event history is
        // discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
        onCreate(db);
    }

    public static String getEventHistoryTableName() {
        return mTableName;
    }
}
