/*
 * Defines the SQLite table that stores PushMsg records: its column names, its create statement and
 * a single upgrade step. The column names match the keys PushMsg uses in JSON. allMsgPushColumns
 * lists them in create order, with AUTHID last at index 7.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * PushMsg encapsulation in a DB table.
 *
 */
public class PushMsgTable {
	 
	/** Table name.*/
	public static final String TABLE_PUSHMSG = "pushmsgs";

	public static final String ID = "id";
	public static final String MSG = "msg";
	public static final String IMGURL = "imgurl";
	public static final String TITLE = "title";
	public static final String TOKEN = "token";
	public static final String TYPE = "type";
	public static final String CREATIONDATE = "creationdate";
	public static final String AUTHID= "authid";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_PUSHMSG + "("+ID+" integer primary key autoincrement, "
			+ MSG +" text not null,"
			+ IMGURL +" text not null,"
			+ TITLE +" text not null,"
			+ TOKEN +" text not null,"
			+ TYPE+" integer,"
			+ CREATIONDATE +" date,"
			+ AUTHID +" text not null"
			
			+");";

	/** Columns of the table, used to perform transaction like select all. */
	public static String[] allMsgPushColumns =
			{	ID,MSG,IMGURL,TITLE, TOKEN,TYPE,CREATIONDATE,AUTHID};

	public static void onCreate(SQLiteDatabase database) {
		Log.i("YAI","creating db:"+DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * authid was added at version 2. A version 1 table gets it with a default, as SQLite needs for
	 * a NOT NULL column added to existing rows. No later version changes this table.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w("YAI", "Upgrading database from version " + oldVersion + " to " + newVersion + ", no new");
		if (oldVersion < 2) {
			database.execSQL("ALTER TABLE " + TABLE_PUSHMSG + " ADD COLUMN "+AUTHID+" text not null default \"\" " );

		}
			}
}
