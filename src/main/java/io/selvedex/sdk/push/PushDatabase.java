/*
 * Keeps reserved local pushes in a push_store table inside a SQLite database file named per SDK
 * instance. insertPushEvent adds one row with is_stacked set to 0, and getPushEvents reads every
 * row back in ascending id order as a JSON array of id, eventId, notification_time, title and
 * content. Both are synchronized on the helper, so reads and inserts through one instance do not
 * interleave. Schema creation, upgrade and downgrade all go through onCreate, either directly or
 * after dropping the table.
 */
package io.selvedex.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDatabase extends SQLiteOpenHelper implements PushStorage {
    public static PushDatabase mDbInstance = null;
    public File dbFile;

    /**
     * An instance rejected by CommonUtils.isNullOrEmpty, or "default_instance", maps to the
     * default name; any other value, e.g. "shop", becomes the prefix constant followed by "_shop".
     */
    public static String getDatabaseName(String instance) {
        if(CommonUtils.isNullOrEmpty(instance) || instance.equals("default_instance"))
            return PushStorage.DATABASE_NAME_DEFAULT_INSTANCE;
        return (PushStorage.DATABASE_NAME_PREFIX +"_"+ instance);
    }

    public PushDatabase(Context context, String instance) {
        super(context, getDatabaseName(instance), null, DATABASE_VERSION);
        // The file path is kept so deleteDatabase can remove the database file after a failed
        // read.
        dbFile = context.getDatabasePath(getDatabaseName(instance));
    }

    public synchronized JSONArray getPushEvents() throws JSONException {
        Cursor cursor = null;

        JSONArray values = new JSONArray();
        try {
            cursor = this.getReadableDatabase().query("push_store", new String[]{
                    COLUMN_ID,
                    COLUMN_EVENT_ID,
                    COLUMN_RESERVED_TIME,
                    COLUMN_TITLE,
                    COLUMN_CONTENT,
                    COLUMN_IS_STACKED
            }, null, null, null,null, COLUMN_ID + " ASC", null);

            // Cursor indices follow the projection order above, not the table's column order; an
            // empty table yields an empty array.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int eventId = cursor.getInt(1);
                long reservedTime = cursor.getLong(2);
                String title = cursor.getString(3);
                String content = cursor.getString(4);
                // is_stacked is read but not exported
                cursor.getInt(5);
                JSONObject data = new JSONObject();
                data.put("id", id);
                data.put("eventId", eventId);
                data.put("notification_time", reservedTime);
                data.put("title", title);
                data.put("content", content);
                values.put(data);
            }
        } catch(SQLiteException e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", "push_store", e.getMessage()), true);
            // A SQLite error or stack overflow while reading deletes the database file and returns
            // whatever rows were collected before the failure; other exceptions are only logged.
            deleteDatabase();
        } catch(StackOverflowError e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", "push_store", e.getMessage()), true);
            deleteDatabase();
        } catch(Exception e) {
            AbxLog.w(e, true);
        } finally {
            CommonUtils.close(cursor);
        }
        return values;
    }

    /**
     * Stores one reserved local push; reservedTime is its alarm time in epoch milliseconds.
     * Returns the new row id, or -1 on failure.
     */
    public synchronized long insertPushEvent(int eventId, long reservedTime, String title, String content) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT_ID, eventId);
        values.put(COLUMN_RESERVED_TIME, reservedTime);
        values.put(COLUMN_IS_STACKED, 0);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_CONTENT, content);
        try {
            // The id column is AUTOINCREMENT, so each new row gets a larger id than any before it,
            // which keeps the ascending order in getPushEvents equal to insertion order.
            return this.getWritableDatabase().insert("push_store", null, values);
        } catch (Exception e) {
            AbxLog.w(e, true);
            return -1;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // IF NOT EXISTS lets onUpgrade call this on a database that already holds the table
        // without an error.
        builder.append("CREATE TABLE IF NOT EXISTS ").append("push_store").append(" (");
        // Column order here differs from the order of the COLUMN_ constants. Reads select by name, so the order
        // does not affect queries.
        builder.append(PushStorage.COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");    // ID
        builder.append(PushStorage.COLUMN_EVENT_ID).append(" INTEGER,");    // EVENT_ID
        builder.append(PushStorage.COLUMN_RESERVED_TIME).append(" INTEGER,");    // RESERVED_TIME
        builder.append(PushStorage.COLUMN_IS_STACKED).append(" INTEGER,");    // IS STACKED
        builder.append(PushStorage.COLUMN_TITLE).append(" TEXT,");       // TITLE
        builder.append(PushStorage.COLUMN_CONTENT).append(" TEXT);");      // CONTENT
        db.execSQL(builder.toString());
    }

    /**
     * An upgrade from version 1 only creates push_store if it is missing: version 1 is the legacy
     * data.DatabaseHelper's, which opens this same file and sets it back to 1 on every start. Any
     * other upgrade, and the inverted-version case, drops push_store and recreates it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            AbxLog.e("onUpgrade() with invalid oldVersion and newVersion", true);
            recreateTable(db);
            return;
        }

        // Targets at or below version 1 leave the schema untouched.
        if (newVersion <= 1) return;

        // For example oldVersion 1 and newVersion 2 keep existing rows and only add push_store if
        // absent, while oldVersion 2 and newVersion 3 would drop every stored push.
        if (oldVersion == 1) {
            onCreate(db);
            return;
        }
        recreateTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping and recreating discards all stored pushes before the version is set to
            // DATABASE_VERSION; any failure is only logged.
            recreateTable(db);
            db.setVersion(DATABASE_VERSION);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public final void recreateTable(SQLiteDatabase db) {
        // All rows are lost; onCreate rebuilds an empty table with the current columns.
        db.execSQL("DROP TABLE IF EXISTS push_store");
        onCreate(db);
    }

    public final void deleteDatabase() {
        try {
            // The catch logs errors that delete throws; a false return from delete is not logged.
            dbFile.delete();
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
