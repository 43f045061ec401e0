/*
 * Keeps the device records in a single SQLite table, one row per group or light. toValues maps a
 * DeviceRecord to columns, leaving out id so SQLite assigns it on insert and update keeps it.
 * queryAll reads every row back in position order. update and delete find rows by id, and clear
 * empties the table.
 */
package wl.smartled.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import wl.smartled.beans.DeviceRecord;

/**
 * Stores DeviceManager's records: the groups and the lights in them.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME   = "devices.db";
    /**
     * Version 1 with an empty onUpgrade; the schema is only ever created, never migrated.
     */
    private static final int    VERSION         = 1;
    private static final String TABLE           = "records";

    public DeviceDatabase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is AUTOINCREMENT, so ids removed by delete or clear are not handed out
        // again.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, name TEXT, "
                + "group_id INTEGER, group_name TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The id is left out, so insert lets SQLite choose it and update never changes it.
     */
    private ContentValues toValues(DeviceRecord record) {
        ContentValues values = new ContentValues();
        values.put("address", record.getAddress());
        values.put("name", record.getName());
        values.put("group_id", record.getGroupId());
        values.put("group_name", record.getGroupName());
        values.put("position", record.getPosition());
        return values;
    }

    /**
     * Every record ordered by position, ascending; null while nothing is stored.
     */
    public List<DeviceRecord> queryAll() {
        // Stays null when the table has no rows, so callers must check for null rather than for an
        // empty list.
        List<DeviceRecord> records = null;
        // Ascending position puts group rows first, higher group ids before lower: -3, -2, -1.
        // Then come group 0's lights (0, 1, ...) and group 1's lights (65536, ...).
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"id", "address", "name", "group_id", "group_name", "position"},
                null, null, null, null, "position ASC");
        try {
            while (cursor.moveToNext()) {
                if (null == records) {
                    records = new ArrayList<>();
                }
                // The column indexes follow the projection order: 0 id, 1 address, 2 name, 3
                // group_id, 4 group_name, 5 position.
                DeviceRecord record = new DeviceRecord(cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4), cursor.getInt(5));
                record.setId(cursor.getInt(0));
                records.add(record);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return records;
    }

    /**
     * Returns the new record's id.
     */
    public int insert(DeviceRecord record) {
        // SQLiteDatabase.insert returns the new row id as a long, or -1 on error. The cast keeps
        // the low 32 bits.
        return (int) getWritableDatabase().insert(TABLE, null, toValues(record));
    }

    public void update(DeviceRecord record) {
        // Matches on the record's id, so a record that was never inserted (id 0) updates nothing.
        getWritableDatabase().update(TABLE, toValues(record), "id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void delete(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public void clear() {
        // Removes every row and keeps the table itself.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
