/*
 * Owns the SQLite database that stores notification history in one table, T_HISTORY. It also
 * offers static helpers that close cursors and end transactions without letting exceptions escape.
 * One helper instance is shared through getInstance, whose synchronized lock keeps concurrent
 * first callers from creating two.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.notification.util.NotificationUtils;

public class NotificationHistoryDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notification_organizer.db";
    private static final int VERSION_NUMBER = 1;

    private static NotificationHistoryDb instance;

    public static synchronized NotificationHistoryDb getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHistoryDb(context);
        }
        return instance;
    }

    public static void logError(Context context, Exception e) {
        NotificationUtils.logException(context, e);
    }

    /**
     * Accepts null, and any exception from close is printed and swallowed, so it can sit in a
     * finally block without replacing an earlier exception.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void endTransactionQuietly(SQLiteDatabase db) {
        try {
            if (db != null) {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NotificationHistoryDb(Context context) {
        super(context, DATABASE_NAME, null, VERSION_NUMBER);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate or onUpgrade, so the journal mode is fixed before any
        // schema work.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // Column order matters: HistoryRepository reads rows from SELECT * by position, so
        // inserting or reordering a column shifts every index it uses.
        sql.append("CREATE TABLE T_HISTORY")
                .append("(")
                .append("recno         INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
                .append("package_name  TEXT,")
                .append("post_time     INTEGER,")
                .append("content_title TEXT,")
                .append("content_text  TEXT,")
                .append("sub_text      TEXT,")
                .append("content_info  TEXT,")
                .append("large_icon    BLOB,")
                .append("action1       TEXT,")
                .append("action2       TEXT,")
                .append("action3       TEXT,")
                .append("enable        INTEGER)");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
