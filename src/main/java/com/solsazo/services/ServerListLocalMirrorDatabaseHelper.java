/*
 * Creates and upgrades the SQLite table that mirrors lists fetched from the server, one row per
 * list with its original XML, creator, creation time, server id, name, optional merge conflict
 * report and time stamp. onCreate builds the whole table in one statement, while onUpgrade only
 * adds the time stamp column. The file name and version are whatever the constructor's caller
 * passes in.
 */
package com.solsazo.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ServerListLocalMirrorDatabaseHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "serverlistlocalmirror.db";
	public static final int DATABASE_VERSION = 2;
	public static final String SERVERLISTS_TABLE = "serverlistlocalmirror";
	
	public static final String KEY_ID = "_id";
	public static final String ORIGINAL_XML_CONTENT_ID = "originalxmlcontentid";
	public static final String SERVER_ORIGINAL_XML_CONTENT = "serveroriginalxmlcontent";
	public static final String CREATE_BY = "createdby";
	public static final String CREATE_DATETIME = "createddatetime";
	public static final String SERVER_LIST_ID = "serverlistid";
	public static final String LIST_NAME = "listname";
	
	public static final String MERGE_CONFLICT_REPORT = "mergeconflictreport";
	
	public static final String HAS_BEEN_SHARED_ALREADY = "hasbeensharedalready";

	public static final String CURRENT_TIMESTAMP = "currenttimestamp";
	
	private static final String TAG = "ServerListLocalMirrorDatabaseHelper";
	
	/**
	 * The not-null columns must be given on every insert or SQLite rejects the row; the cache
	 * column is text and defaults to the string 'true' when omitted.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ SERVERLISTS_TABLE + " (" 
			+ KEY_ID + " integer primary key autoincrement, "
			
			+ ORIGINAL_XML_CONTENT_ID + " TEXT not null, " 
			+ SERVER_ORIGINAL_XML_CONTENT + " TEXT not null, "
			+ CREATE_BY + " TEXT not null, " 
			+ CREATE_DATETIME + " TEXT not null, "
						
			+ SERVER_LIST_ID + " TEXT not null, " 
			+ LIST_NAME + " TEXT not null, "
			+ MERGE_CONFLICT_REPORT + " TEXT, "
			+ "cache TEXT DEFAULT 'true', "
			+ CURRENT_TIMESTAMP + " TEXT " //change this for upgrade to version 2
			+ ")";
	
	public ServerListLocalMirrorDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG, 
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// Runs for any version increase and works only when the existing table lacks the time
		// stamp column; on a table made by the current onCreate it fails with a duplicate column
		// error.
		db.execSQL("ALTER TABLE " + SERVERLISTS_TABLE + " ADD COLUMN "
				+ CURRENT_TIMESTAMP +" TEXT");
	}

}
