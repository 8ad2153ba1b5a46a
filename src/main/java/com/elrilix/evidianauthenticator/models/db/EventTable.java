/*
 * Defines the SQLite table that stores Event records: its column names, its create statement and
 * the steps that bring an older table up to the current column set. The column names are the same
 * strings as the JSON keys Event writes and reads. onCreate builds the full current schema in one
 * statement, while onUpgrade adds the later columns one version step at a time.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Authentication event to reference authentication on DB.
 *
 */

public class EventTable {
	 
	/** Table name.*/
	public static final String TABLE_EVENT = "events";

	/**
	 * allEventColumns lists these in create order, so a query using it returns ID at index 0 and
	 * DATECREATE at index 28.
	 */
	public static final String ID = "id";
	public static final String AUTHID = "authid";
	public static final String GCMID = "gcmid";
	public static final String TYPE = "type";

	public static final String NAME = "name";
	public static final String ACCOUNTNAME = "accountname";
	public static final String COMMENT = "comment";
	public static final String SERVERNAME = "servername";
	public static final String SERVICENAME= "servicename";
	public static final String URL= "url";

	public static final String EVENTDATE = "eventdate";
	public static final String ENDDATE= "enddate";
	public static final String AUTHTYPE = "authtype";
	public static final String USEPIN= "usepin";
	public static final String REPLIED= "replied";
	public static final String MSG = "msg";
	public static final String TOKEN = "token";
	public static final String ISSUCCESS = "issuccess";
	public static final String LEVELALERT = "levelalert";

	/**
	 * Every column from here down was added after the first schema, and onUpgrade adds it to older
	 * tables.
	 */
	public static final String GEOIP = "geoip";
	public static final String IP = "ip";
	public static final String DISPLAYLOGIN = "displaylogin";
	public static final String USERAGENT = "useragent";
	public static final String ACTIONURL = "actionurl";
	public static final String IMGURL = "imgurl";
	public static final String NOTIFTYPE = "notiftype";
	public static final String MSGINFO = "msginfo";
	public static final String ISNEW= "isnew";
	public static final String DATECREATE= "datecreate";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_EVENT + "("+ID+" integer primary key autoincrement, "

			+ AUTHID +" text not null,"
			+ GCMID +" text not null,"
			+ TYPE+" integer,"

			+ NAME+" text not null,"
			+ ACCOUNTNAME+" text not null,"
			+ COMMENT +" text not null,"
			+ SERVERNAME +" text not null,"
			+ SERVICENAME +" text not null,"
			+ URL +" text not null,"

			+ EVENTDATE +" date,"
			+ ENDDATE +" date,"
			+ AUTHTYPE +" integer,"
			+ USEPIN +" integer,"
			+ REPLIED +" integer,"
			+ MSG +" text not null,"
			+ TOKEN +" text not null,"
			+ ISSUCCESS+" long,"
			+ LEVELALERT+" integer,"
			+ GEOIP+" text not null,"
			+ IP+" text not null,"
			+ DISPLAYLOGIN+" text not null,"
			+ USERAGENT+" text not null,"
			+ ACTIONURL+" text not null,"
			+ IMGURL+" text not null,"
			+ NOTIFTYPE+" integer,"
			+ MSGINFO+" text not null,"
			+ ISNEW+" integer,"
			+ DATECREATE+" date"

			+");";

	/** Columns of the table, used to perform transaction like select all. */
	public static String[] allEventColumns =
			{	ID,AUTHID,GCMID,TYPE,
				NAME,ACCOUNTNAME,COMMENT,SERVERNAME,SERVICENAME,URL,
				EVENTDATE,ENDDATE,AUTHTYPE,USEPIN,REPLIED,MSG,TOKEN,ISSUCCESS,LEVELALERT,
				GEOIP,IP,DISPLAYLOGIN,USERAGENT,ACTIONURL,IMGURL,NOTIFTYPE,MSGINFO,ISNEW,DATECREATE

			};

	/**
	 * The create statement already has every column the upgrade steps add, so a new table needs
	 * none of them.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.i("YAI","creating db:"+DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The checks are separate ifs rather than else-ifs, so every step above oldVersion runs in
	 * order. For example, oldVersion 4 runs the <5, <6 and <9 steps and adds msginfo, isnew and
	 * datecreate. newVersion is only logged.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w("YAI", "Upgrading database from version " + oldVersion + " to " + newVersion + ", no new");
		if (oldVersion < 3) {
		    //add geoip, ip and displaylogin
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + GEOIP + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + IP + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + DISPLAYLOGIN + " text not null default \"\" ");
		}
		if (oldVersion < 4) {
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + USERAGENT + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + ACTIONURL + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + IMGURL + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN "+NOTIFTYPE+" integer default 0 " );
		}
		if (oldVersion < 5) {
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN " + MSGINFO + " text not null default \"\" ");
		}
		if (oldVersion < 6) {
			// Existing rows get 0 here, while a new Event object starts with isnew set to 1.
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN "+ISNEW+" integer default 0 " );
		}
		if (oldVersion < 9) {
			// No default is given, so rows that existed before this step hold NULL in datecreate.
			database.execSQL("ALTER TABLE " + TABLE_EVENT + " ADD COLUMN "+DATECREATE+" date "  );
		}
	}
}
