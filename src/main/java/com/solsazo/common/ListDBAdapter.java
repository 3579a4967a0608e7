/*
 * SQLite store of list_key and list_name pairs in the list_names table of the listManager
 * database. open must be called before any query and close after it, because every method uses the
 * handle that open sets. Nothing in the schema stops duplicate pairs, so callers check listExists
 * before inserting. A version change drops the table and recreates it empty.
 */
package com.solsazo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class ListDBAdapter
{
    private static final String LOG = "ListDBAdapter";
    //database version, database name
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "listManager";
    private final Context context;
    private dataDBOpenHelper dbHelper;
    private SQLiteDatabase db;

    //table name
    private static final String TABLE_LISTS = "list_names";

    //common column name
    private static final String KEY_ID = "id";

    private static final String KEY_LIST_KEY = "list_key";
    private static final String KEY_LIST_NAME = "list_name";

    private static final String CREATE_TABLE_LISTS = "CREATE TABLE " + TABLE_LISTS + "(" + KEY_ID
            + " INTEGER PRIMARY KEY,"+ KEY_LIST_KEY + " TEXT,"
            + KEY_LIST_NAME + " TEXT)";

    public ListDBAdapter(Context _context) {
        this.context = _context;
        dbHelper = new dataDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Needs a prior open(), since before that db is still null.
     */
    public void close() {
        db.close();
    }

    /**
     * Falls back to a read-only handle when a writable one can't be opened.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    //insert a list name
    public long insertListName(String listKey, String listName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LIST_KEY, listKey);
        initialValues.put(KEY_LIST_NAME, listName);
        return db.insert(TABLE_LISTS, null, initialValues);
    }

    //remove a list name
    public boolean removeListName(String listKey, String listName) {
        // Deletes every matching row, duplicates included, and reports true if at least one was
        // removed.
        return db.delete(TABLE_LISTS, KEY_LIST_KEY + "=? AND " + KEY_LIST_NAME + "=?", new String[]{listKey, listName}) > 0;
    }

    //remove all list names of a key
    public boolean removeListNamesByKey(String listKey) {
        // Removes every row of the key, and reports true if any existed.
        return db.delete(TABLE_LISTS, KEY_LIST_KEY + "=?", new String[]{String.valueOf(listKey)}) > 0;
    }

    //update a list name, insert it when the key has none
    public long updateListName(String listKey, String listName) {
        ContentValues args = new ContentValues();
        args.put(KEY_LIST_NAME, listName);

        // Renames every row of the key. With three rows, all three get listName.
        long result = db.update(TABLE_LISTS, args, KEY_LIST_KEY + "=?", new String[]{String.valueOf(listKey)});

        // No row was updated, so the name is inserted instead. The result is then a row id, or -1
        // on failure, rather than a count of rows.
        if (result <= 0)
            result = insertListName(listKey, listName);

        return result;
    }

    public boolean listExists(String listKey, String listName) {
        String[] result_columns = new String[] {
                KEY_ID, KEY_LIST_KEY, KEY_LIST_NAME
        };

        Cursor cursor = db.query(TABLE_LISTS, result_columns, KEY_LIST_KEY + "=? AND " + KEY_LIST_NAME + "=?", new String[]{listKey, listName}, null, null, null);

        // The first moveToNext on a fresh cursor succeeds only if the query matched at least one
        // row.
        boolean exists = (cursor != null && cursor.moveToNext());
        if (cursor != null)
            cursor.close();
        return exists;
    }

    public ArrayList<String> getListNames(String listKey) {
        ArrayList<String> listNames = new ArrayList<String>();

        String[] result_columns = new String[] {
                KEY_ID, KEY_LIST_KEY, KEY_LIST_NAME
        };

        Cursor cursor = db.query(TABLE_LISTS, result_columns, KEY_LIST_KEY + "=?", new String[]{String.valueOf(listKey)}, null, null, null);

        // Rows come back in the order the query returns them, with no sorting applied.
        while(cursor.moveToNext())
        {
            String listName = cursor.getString(cursor.getColumnIndex(KEY_LIST_NAME));
            listNames.add(listName);
        }
        cursor.close();

        return listNames;
    }

    private static class dataDBOpenHelper extends SQLiteOpenHelper {
        public dataDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_LISTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Upgrading keeps no data: the table is dropped and then recreated by onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
            onCreate(db);
        }
    }
}
