package com.elrilix.evidianauthenticator.models.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Encapsulation of an EncryptedKey in a DB table.
 *
 */

public class EncryptedKeyTable {
	/** Table name.*/
	public static final String TABLE_ENCRYPTEDKEY = "encryptedkeys";

	public static final String ID = "id";
	public static final String USAGE = "usage";
	public static final String USERID = "userid";
	public static final String BDATA = "bdata";
	public static final String CREATIONDATE = "creationdate";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_ENCRYPTEDKEY
			+ "("+ID+" integer primary key autoincrement, "
			+ USAGE+" text not null,"
			+ USERID+" text not null,"
			+ BDATA+" text not null,"
			+ CREATIONDATE+" date"
			+");";


	/** Columns of the table, used to perform transaction like select all. */
	public static String[] allEncryptedKeyTableColumns =
			{ID,USAGE,USERID,BDATA,CREATIONDATE};

	/**
	 * Creates the table on a fresh database. ID is autoincrement, so SQLite assigns it.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.i("YAI","creating db:"+DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * No version changes this table: an upgrade only logs, and the table and its rows stay as they
	 * are.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
								 int newVersion) {
		Log.w("YAI", "Upgrading database from version " + oldVersion + " to " + newVersion + ", no new");
	}
}
