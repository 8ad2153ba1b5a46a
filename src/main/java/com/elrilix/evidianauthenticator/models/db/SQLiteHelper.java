package com.elrilix.evidianauthenticator.models.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database holding the accounts, events, encryptedkeys and pushmsgs tables. The
 * version is the highest step any table's onUpgrade knows (EventTable: 9).
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "authenticator.db";
	private static final int DATABASE_VERSION = 9;

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		AccountTable.onCreate(database);
		EventTable.onCreate(database);
		EncryptedKeyTable.onCreate(database);
		PushMsgTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		AccountTable.onUpgrade(database, oldVersion, newVersion);
		EventTable.onUpgrade(database, oldVersion, newVersion);
		EncryptedKeyTable.onUpgrade(database, oldVersion, newVersion);
		PushMsgTable.onUpgrade(database, oldVersion, newVersion);
	}
}
