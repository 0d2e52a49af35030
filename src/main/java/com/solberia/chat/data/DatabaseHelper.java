/*
 * Opens "chatdata.db" and creates both tables from column names held as constants on UserProvider
 * and HistoryMessageProvider. When the version changes, onUpgrade drops both tables and recreates
 * them, so every stored row is lost. insert, delete and update only run the SQL they are given on
 * the writable database.
 */
package com.solberia.chat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat data base with the tables of UserProvider and HistoryMessageProvider.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "chatdata.db";
	/**
	 * Raising this number makes onUpgrade run, which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UserProvider.TABLE_NAME + " ("
				+ UserProvider.KEY_USERID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ UserProvider.KEY_USERNAME + " TEXT, "
				+ UserProvider.KEY_PASSWORD + " TEXT, "
				+ UserProvider.KEY_IMTYPE + " TEXT, "
				+ UserProvider.KEY_REMEMBERNAME + " TEXT, "
				+ UserProvider.KEY_REMEMBERPASS + " TEXT)");
		db.execSQL("CREATE TABLE " + HistoryMessageProvider.TABLE_NAME + " ("
				+ HistoryMessageProvider.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ HistoryMessageProvider.KEY_CHATWITH + " TEXT, "
				+ HistoryMessageProvider.KEY_TIME + " TEXT, "
				+ HistoryMessageProvider.KEY_MESSAGE + " TEXT, "
				+ HistoryMessageProvider.KEY_SPEAKER + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + UserProvider.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + HistoryMessageProvider.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * No arguments are bound, so all values must already be in the statement text. The three
	 * methods are identical, so the method name does not limit the kind of statement.
	 */
	public void insert(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public void delete(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public void update(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}
