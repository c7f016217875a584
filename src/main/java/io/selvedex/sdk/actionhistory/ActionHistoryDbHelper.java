/*
 * Stores action-history records in one SQLite table and reads them back as ActionHistory objects.
 * Rows are upserted by HistoryId, and reads select them by a list of action types, either all at
 * once or one page at a time. The IsServerSynced flag divides rows into synced and unsynced.
 * getLastServerTimeStamp reports the newest synced timestamp, and deleteOutdatedPushData takes a
 * timestamp of that kind and removes unsynced rows older than it. The database opens lazily
 * through SQLiteOpenHelper, so the first read or write creates the table.
 */
package io.selvedex.sdk.actionhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionHistoryDbHelper extends SQLiteOpenHelper {
    public static class Placeholder {
        public Placeholder() {
        }
    }

    public Placeholder placeholder = new Placeholder();

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    /**
     * File name that SQLiteOpenHelper opens. With DATABASE_VERSION it decides whether onCreate,
     * onUpgrade or onDowngrade runs on open.
     */
    private static final String DATABASE_NAME = "ActionHistory.db";

    public static final String TABLE_NAME = "ActionHistory";
    public static final String COLUMN_HISTORY_ID = "HistoryId";
    public static final String COLUMN_ACTION_TYPE = "ActionType";
    public static final String COLUMN_CONTENTS = "Contents";
    public static final String COLUMN_TIME_STAMP = "TimeStamp";
    public static final String COLUMN_GROUP_CODE = "GroupCode";
    public static final String COLUMN_IS_SERVER_SYNCED = "IsServerSynced";
    public static final String COLUMN_CAMPAIGN_ID = "CampaignId";
    public static final String COLUMN_CAMPAIGN_REVISION_NO = "CampaignRevisionNO";
    public static final String COLUMN_STEP_ID = "StepId";
    public static final String COLUMN_CYCLE_TIME = "CycleTime";
    public static final String COLUMN_IS_READ = "IsRead";
    /**
     * HistoryId is the only constrained column, and its UNIQUE constraint is what lets
     * CONFLICT_REPLACE in insertActionHistory replace an older row with the same id. No primary
     * key is declared, so rows rely on SQLite's implicit rowid. The two flag columns hold 0 or 1
     * and default to 0.
     */
    private static final String SQL_CREATE_ACTION_HISTORY_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COLUMN_HISTORY_ID + " TEXT UNIQUE, "
                    + COLUMN_ACTION_TYPE + " TEXT ,"
                    + COLUMN_TIME_STAMP + " INT, "
                    + COLUMN_STEP_ID + " TEXT, "
                    + COLUMN_CYCLE_TIME + " TEXT, "
                    + COLUMN_CONTENTS + " TEXT, "
                    + COLUMN_CAMPAIGN_REVISION_NO + " INT, "
                    + COLUMN_CAMPAIGN_ID + " TEXT, "
                    + COLUMN_GROUP_CODE + " TEXT, "
                    + COLUMN_IS_SERVER_SYNCED + " INT DEFAULT 0, "
                    + COLUMN_IS_READ + " INT DEFAULT 0)";

    /**
     * Opens nothing yet; the database file is created or opened on the first getWritableDatabase
     * or getReadableDatabase call.
     */
    public ActionHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Writes one row with all eleven columns. The two query methods read back only seven of them,
     * leaving out CampaignId, CampaignRevisionNO, StepId and CycleTime.
     */
    public void insertActionHistory(String historyId, String actionType,
                                    String contentStr, long timeStamp,
                                    String campaignId, int campaignRevision,
                                    String stepId, String cycleTime, String groupCode, boolean isServerSynced,
                                    boolean isRead) throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(COLUMN_HISTORY_ID, historyId);
        values.put(COLUMN_ACTION_TYPE, actionType);
        values.put(COLUMN_CONTENTS, contentStr);
        values.put(COLUMN_TIME_STAMP, timeStamp);
        values.put(COLUMN_CAMPAIGN_ID, campaignId);
        values.put(COLUMN_CAMPAIGN_REVISION_NO, campaignRevision);
        values.put(COLUMN_STEP_ID, stepId);
        values.put(COLUMN_CYCLE_TIME, cycleTime);
        values.put(COLUMN_GROUP_CODE, groupCode);
        // ContentValues binds the booleans as 1 or 0, which is why the readers test the stored
        // value with == 1.
        values.put(COLUMN_IS_SERVER_SYNCED, isServerSynced);
        values.put(COLUMN_IS_READ, isRead);

        // A second insert with the same HistoryId deletes the earlier row, including its sync and
        // read flags, and writes the new one. insertWithOnConflict reports failure as -1, which is
        // turned into a thrown Exception for the caller.
        long newRowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("Insert to ActionHistoryTable fail", true);
            throw new Exception("Insert to ActionHistoryTable fail");
        } else {
            AbxLog.d("Insert Success, newRowId in ActionHistoryTable : " + newRowId, true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes this statement harmless when onUpgrade or onDowngrade runs it on a
        // database that still has the table.
        db.execSQL(SQL_CREATE_ACTION_HISTORY_TABLE);
        AbxLog.d("ActionHistory Database onCreate", true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version decrease discards every stored row and rebuilds an empty table. Any failure is
        // logged and swallowed, so opening the database continues.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            // Re-Create the TABLE
            db.execSQL(SQL_CREATE_ACTION_HISTORY_TABLE);

            db.setVersion(DATABASE_VERSION);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: any version increase drops all rows and recreates the table
        // through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
        AbxLog.d("ActionHistory Database onUpgrade", true);
    }

    /**
     * Returns one page of rows whose ActionType is in actionTypes. For example, offset 20 and
     * limit 10 append "LIMIT 10 OFFSET 20". With no ORDER BY, which rows fall on a page follows
     * SQLite's scan order. An empty list yields "IN ()", which SQLite accepts and which matches no
     * rows.
     */
    public List<ActionHistory> getActionHistoriesWithPaging(int offset, int limit, List<String> actionTypes) {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder typeListBuilder = new StringBuilder();
        List<ActionHistory> actionHistories = new ArrayList<>();

        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            // Each type becomes a quoted SQL literal with inner quotes doubled, so ["push","it's"]
            // builds 'push', 'it''s'. String.valueOf turns a null entry into the literal 'null'.
            typeListBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(actionType)));
            if (i < actionTypes.size() - 1) {
                typeListBuilder.append(", ");
            }
        }

        // limit and offset are ints and are inserted as plain numbers.
        String getActionHistoryQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ACTION_TYPE + " IN (" + typeListBuilder.toString() + ") LIMIT " + limit + " OFFSET " + offset;

        AbxLog.d("getActionHistoryQuery: " + getActionHistoryQuery, true);

        try (Cursor cursor = db.rawQuery(getActionHistoryQuery, null)) {
            while (cursor.moveToNext()) {
                ActionHistory actionHistory;
                // GroupCode passes through CommonUtils.convertNullStringToNull before it is stored
                // on the object. The two flags become true only when the column holds exactly 1.
                actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex(COLUMN_HISTORY_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ACTION_TYPE)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CONTENTS)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_STAMP)),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_CODE))),
                        cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SERVER_SYNCED)) == 1,
                        cursor.getInt(cursor.getColumnIndex(COLUMN_IS_READ)) == 1);

                actionHistories.add(actionHistory);
            }
        }
        return actionHistories;
    }

    /**
     * Same type filter and row mapping as the paged query, but it returns every matching row.
     */
    public List<ActionHistory> getActionHistoriesByTypes(List<String> actionTypes) {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder typeListBuilder = new StringBuilder();
        List<ActionHistory> actionHistories = new ArrayList<>();

        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            typeListBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(actionType)));
            if (i < actionTypes.size() - 1) {
                typeListBuilder.append(", ");
            }
        }

        String getActionHistoryQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ACTION_TYPE + " IN (" + typeListBuilder.toString() + ")";

        AbxLog.d("getActionHistoryQuery: " + getActionHistoryQuery, true);

        try (Cursor cursor = db.rawQuery(getActionHistoryQuery, null)) {
            while (cursor.moveToNext()) {
                ActionHistory actionHistory;
                actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex(COLUMN_HISTORY_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ACTION_TYPE)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CONTENTS)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_STAMP)),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_CODE))),
                        cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SERVER_SYNCED)) == 1,
                        cursor.getInt(cursor.getColumnIndex(COLUMN_IS_READ)) == 1);

                actionHistories.add(actionHistory);
            }
        }
        return actionHistories;
    }

    public void deleteActionHistory(String historyId, long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();
        // A row is deleted only when its id and timestamp both match and it is already marked
        // synced, so an unsynced row with the same id stays. No match simply yields a count of 0.
        String selection = COLUMN_HISTORY_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(historyId)) + " AND " + COLUMN_TIME_STAMP + " = " + timeStamp + " AND " + COLUMN_IS_SERVER_SYNCED + " = 1";

        int deletedRowCount = db.delete(TABLE_NAME, selection, null);

        AbxLog.d("deleteActionHistory: Deleted row count = " + deletedRowCount, true);
    }

    public long getLastServerTimeStamp() {
        SQLiteDatabase db = getReadableDatabase();
        // MAX over synced rows only. When no row is synced, SQL MAX still returns one row, holding
        // NULL.
        String getLastServerTimeStampQuery = "SELECT MAX(" + COLUMN_TIME_STAMP + ") FROM " + TABLE_NAME + " WHERE " + COLUMN_IS_SERVER_SYNCED + " = 1";

        AbxLog.d("getLastServerTimeStampQuery: " + getLastServerTimeStampQuery, true);

        try (Cursor cursor = db.rawQuery(getLastServerTimeStampQuery, null)) {
            if (cursor != null) {
                cursor.moveToFirst();

                return cursor.getLong(0);
            }
        }
        // Reached only when rawQuery gives no cursor.
        return 0;
    }

    public void deleteOutdatedPushData(long lastServerTimeStamp) {
        SQLiteDatabase db = getWritableDatabase();
        // The comparison is strict: with lastServerTimeStamp 1000, an unsynced row at 999 is
        // deleted and one at 1000 is kept. Synced rows are never touched here.
        String selection = COLUMN_IS_SERVER_SYNCED + " = 0 AND " + COLUMN_TIME_STAMP + " < " + lastServerTimeStamp;

        int deletedRowCount = db.delete(TABLE_NAME, selection, null);

        AbxLog.d("deleteOutdatedPushData: Deleted row count = " + deletedRowCount, true);
    }
}
