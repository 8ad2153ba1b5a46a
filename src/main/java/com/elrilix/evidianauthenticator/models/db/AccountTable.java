/*
 * Defines the SQLite schema of the accounts table: the column names, a projection listing every
 * column, the statement that creates the table, and the steps that bring older databases up to
 * date. onCreate builds the current table in one statement. onUpgrade adds only the columns that
 * the old version lacks. Any column added to the create statement needs a matching ALTER step, so
 * that fresh and upgraded databases end up with the same columns.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountTable {
	
	// Database table
	  public static final String TABLE_ACCOUNT = "accounts";
	  public static final String ID = "id";
	  public static final String AUTHID = "authid";
	  public static final String GCMID = "gcmid";
	  public static final String NAME = "name";
	  public static final String ACCOUNTNAME = "accountname";
	  public static final String COMMENT = "comment";
	  public static final String SERVERNAME = "servername";
	  public static final String SERVICENAME = "servicename";
	  public static final String ENROLEMENTURL = "enrolementurl";
	  public static final String CREATIONDATE = "creationdate";
	  public static final String LASTUSAGEDATE = "lastusagedate";
	  public static final String TYPE = "type";
	  public static final String KEY = "key";
	  public static final String USEPIN = "usepin";
	  public static final String STORAGELABEL = "storagelabel";
	  public static final String KEYID = "keyid";
	  public static final String ENROLMENTDATE = "enrollmentdate";
	  public static final String USERID = "userid";
	  public static final String KEYUSAGE = "keyusage";
	  public static final String KEYTYPE = "keytype";
	  public static final String KEYPROTECTIONTYPE = "keyprotectiontype";
	  public static final String IMGURL = "imgurl";
	  public static final String SECRET = "secret";
	  public static final String COUNTER = "counter";
	  public static final String PERIOD = "period";
	  public static final String DIGITS = "digits";
	  public static final String ISSUER = "issuer";
	  public static final String ISSUERID = "issuerid";

	  /**
	   * Lists all 28 columns in the order the create statement declares them, so a query that uses
	   * this array gets them back in that order.
	   */
	  public static String[] allAccountColumns = { ID, AUTHID, GCMID, NAME, ACCOUNTNAME, COMMENT,
					  SERVERNAME, SERVICENAME, ENROLEMENTURL, CREATIONDATE, LASTUSAGEDATE,
					  TYPE, KEY, USEPIN, STORAGELABEL, KEYID, ENROLMENTDATE, USERID,
					  KEYUSAGE, KEYTYPE, KEYPROTECTIONTYPE, IMGURL, SECRET, COUNTER,
					  PERIOD, DIGITS, ISSUER, ISSUERID};

	// Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
			  + TABLE_ACCOUNT
			  + "(" + ID + " integer primary key autoincrement, "
			  + AUTHID + " text not null,"
			  + GCMID + " text not null,"
			  + NAME + " text not null,"
			  + ACCOUNTNAME + " text not null,"
			  + COMMENT + " text not null,"
			  + SERVERNAME + " text not null,"
			  + SERVICENAME + " text not null,"
			  + ENROLEMENTURL + " text not null,"
			  + CREATIONDATE + " date,"
			  + LASTUSAGEDATE + " date,"
			  + TYPE + " integer,"
			  + KEY + " text not null,"
			  + USEPIN + " integer,"
			  + STORAGELABEL + " text not null,"
			  + KEYID + " text not null,"
			  + ENROLMENTDATE + " date,"
			  + USERID + " text not null,"
			  + KEYUSAGE + " integer,"
			  + KEYTYPE + " integer,"
			  + KEYPROTECTIONTYPE + " integer,"
			  + IMGURL + " text not null,"
			  + SECRET + " text not null,"
			  + COUNTER + " integer,"
			  + PERIOD + " integer,"
			  + DIGITS + " integer,"
			  + ISSUER + " text not null,"
			  + ISSUERID + " integer"
			  + ");";

	  /**
	   * Runs once on a new database and creates the full current schema, OTP columns included, so
	   * none of the ALTER steps in onUpgrade are needed afterwards.
	   */
	  public static void onCreate(SQLiteDatabase database) {
	    Log.i("ELRILIX", "creating db:" + DATABASE_CREATE);
	    database.execSQL(DATABASE_CREATE);
	  }

	  /**
	   * The version checks add up rather than exclude each other. A database at version 3 runs all
	   * three blocks in order, one at version 7 runs only the issuerid block, and one at 8 or
	   * later runs none. newVersion is only logged.
	   */
	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			  int newVersion) {
		Log.w("ELRILIX", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", no new");
		if(oldVersion<4) {
			//add an imgurl column
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + IMGURL + " text not null default \"\" ");
		}
		if(oldVersion<7) {
			//add OTP columns
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + SECRET + " text not null default \"\" ");
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + COUNTER + " integer default 0 ");
			// Rows that existed before this step read back with period 0 and digits 0, not the 30
			// and 6 that a new Account starts with.
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + PERIOD + " integer default 0 ");
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + DIGITS + " integer default 0 ");
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + ISSUER + " text not null default \"\" ");
		}
		if(oldVersion<8) {
			//add an issuerid column
			database.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + ISSUERID + " integer default -1 ");
		}
	  }
}
