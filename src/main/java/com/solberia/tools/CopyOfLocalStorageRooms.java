/*
 * Keeps chat rooms in a local SQLite table inside AndroidIM.db at version 1, one row per insert,
 * with id, name, description, logo and last-message fields. The helper creates the table on first
 * open; on a version change it drops and recreates it, losing every row. Callers add rows with
 * insert, change name, description and logo by room id with update, read all rows newest first
 * with get, and empty the table with deleteAll, each opening the writable database.
 */
package com.solberia.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CopyOfLocalStorageRooms extends SQLiteOpenHelper {
	/**
	 * Room Id
	 */
	public static final String ROOM_ID = "roomid";

	/**
	 * Room name
	 */
	public static final String ROOM_NAME = "name";
	private static final String ROOM_DESC = "desc";
	private static final String ROOM_LOGO = "logo";
	private static final String LASTMSG = "lasgmsg";
	private static final String LASTMSG_DATE = "lsgmsgdate";

	private static final String TAG = CopyOfLocalStorageRooms.class
			.getSimpleName();

	private static final String DATABASE_NAME = "AndroidIM.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME_ROOM = "androidim_rooms";
	private static final String _ID = "_id";
	/**
	 * _id autoincrements, so ordering on it descending lists the latest inserts first; roomid has
	 * no unique constraint, so inserting one id twice gives two rows.
	 */
	private static final String TABLE_ROOM_CREATE = "CREATE TABLE "
			+ TABLE_NAME_ROOM + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + ROOM_ID + " VARCHAR(25), "
			+ ROOM_NAME + " VARCHAR(255), " + ROOM_DESC + " VARCHAR(1255), "+ ROOM_LOGO + " VARCHAR(255), "+ LASTMSG + " VARCHAR(5255), "+ LASTMSG_DATE + " VARCHAR(35)" + ");";

	private static final String TABLE_ROOM_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME_ROOM;

	/**
	 * Konstruktor der Datenbanktabelle
	 * 
	 * @param context CONTEXT
	 */
	public CopyOfLocalStorageRooms(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(TABLE_ROOM_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade der DB von V: " + oldVersion + " zu V:"
				+ newVersion + "; Alle Daten werden gelöscht!");

		// The drop must come first, since the CREATE TABLE in onCreate fails if the table still
		// exists.
		db.execSQL(TABLE_ROOM_DROP);
		onCreate(db);
	}
	
	public void insert(String sid, String room, String desc, String logo, String lastmsg, String lastmsgdate) {

		// Stays -1 if an SQLiteException is caught, and db.insert itself also returns -1 on
		// failure, so the log shows -1 in both cases.
		long rowId = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ROOM_ID, sid);
			values.put(ROOM_NAME, room);
			values.put(ROOM_DESC, desc);
			values.put(ROOM_LOGO, logo);
			values.put(LASTMSG, lastmsg);
			values.put(LASTMSG_DATE, lastmsgdate);
			
			rowId = db.insert(TABLE_NAME_ROOM, null, values);

		} catch (SQLiteException e) {
			Log.e(TAG, "insert()", e);
		} finally {
			Log.d(TAG, "insert(): rowId=" + rowId + "s=" + sid + "r=" + room);
		}
	}

	public void update(String sid, String room, String desc, String logo, String lastmsg, String lastmsgdate) {
		long rowId = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Only name, description and logo are written; lastmsg and lastmsgdate keep their
			// inserted values.
			values.put(ROOM_NAME, room);
			values.put(ROOM_DESC, desc);
			values.put(ROOM_LOGO, logo);

			// an unbound parameter is NULL, so a null id matches no row
			rowId = db.update(TABLE_NAME_ROOM, values, ROOM_ID + "=?", sid == null ? null : new String[] { sid });

		} catch (SQLiteException e) {
			Log.e(TAG, "insert()", e);
		} finally {
			// Here rowId holds the number of rows changed, or -1 if the call threw.
			Log.d(TAG, "update(): rowId=" + rowId + "s=" + sid + "r=" + room);
		}
	}
	
	/**
	 * Gibt alle Räume zurück, neueste zuerst.
	 * 
	 * @return Cursor mit allen Räumen.
	 */
	public Cursor get() {
		SQLiteDatabase db = this.getWritableDatabase();
		String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_ROOM + " " + " ORDER BY " + _ID + " DESC";
		// The cursor is left open and the caller must close it.
		return db.rawQuery(SELECT_QUERY, null);
	}

	/**
	 * Löscht alle Räume.
	 * 
	 * @return Anzahl der gelöschten Zeilen.
	 */
	public int deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause is what makes this remove every row.
		return db.delete(TABLE_NAME_ROOM, null, null);
		 
	}
	

}
