/*
 * Keeps chat messages and chat-room summaries in a local SQLite database with two tables. One is a
 * message log keyed by an autoincrement id, and the other is a room table keyed by room id that
 * holds the latest message, its date and unread counters. Callers store messages with insert and
 * read them back newest-first for a sender/receiver pair. addRoom inserts or updates a room row
 * depending on a type code, and getAllRooms lists the rooms that have a last message. Several
 * methods close the database handle after use, so the next call reopens it through
 * getWritableDatabase or getReadableDatabase.
 */
package com.solberia.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.solberia.types.Room;

import java.util.ArrayList;
import java.util.List;

public class LocalStorageHandler extends SQLiteOpenHelper
{
private static final String TAG = LocalStorageHandler.class.getSimpleName();
	
	// Die Version der Datenbank.
	// Wenn sich das Schema der Tabelle ändert, muss der Wert erhöht werden.
	private static final int DATABASE_VERSION = 1;
	
	// Der Datenbank-Dateiname
	private static final String DATABASE_NAME = "AndroidIM.db";
	
	// Der Name der Tabelle mit den IM-Nachrichten
	private static final String TABLE_NAME_MESSAGES = "androidim_message";
	private static final String TABLE_NAME_ROOM = "androidim_rooms";
	
	// Nachrichten-Table-Felder
	// Empfänger, Absender, Nachricht und Datum/Zeit
	public static final String MESSAGE_RECEIVER = "receiver";
	public static final String MESSAGE_SENDER = "sender";
	public static final String ROOM_ID = "roomid";
	public static final String ROOM_NAME = "name";
	private static final String MESSAGE_MESSAGE = "message";
	private static final String MESSAGE_TIME = "senttime";
	private static final String MESSAGE_FROM = "msgfrom"; 
	private static final String TYPE_ID = "typeid"; 
	private static final String UID = "uid";
	private static final String _ID = "_id";
	private static final String COST = "cost"; 
	private static final String error = "error";
	private static final String ROOM_LOGO = "logo";
	private static final String ROOM_DESC = "desc";
	/**
	 * These literals become the stored column names, so renaming one changes the schema and needs
	 * a higher DATABASE_VERSION so that onUpgrade rebuilds the tables.
	 */
	private static final String LASTMSG = "lasgmsg"; 
	private static final String LASTMSG_DATE = "lsgmsgdate"; 
	private static final String READ = "read";
	private static final String TOTALUNREAD = "totalunread";
	
	  
	private static final String TABLE_MESSAGE_DROP =
		"DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES;
	
	private static final String TABLE_ROOM_DROP =
			"DROP TABLE IF EXISTS " + TABLE_NAME_ROOM;
		
//Konstruktor der DB-Klasse
 public LocalStorageHandler(Context context)
 {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	
	}
 @Override
	public void onCreate(SQLiteDatabase db)
	{
		// Erzeugen der Table für Nachrichten
		String TABLE_MESSAGE_CREATE = "CREATE TABLE " + TABLE_NAME_MESSAGES + " (" +
		                              _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		                              MESSAGE_RECEIVER + " VARCHAR(25), " +
		                              MESSAGE_SENDER + " VARCHAR(25), " +
		                              MESSAGE_MESSAGE + " VARCHAR(255), "+
		                              MESSAGE_FROM + " VARCHAR(255), "+
		                              error + " VARCHAR(255), "+
		                              MESSAGE_TIME + " VARCHAR(35)"+
		                              ");";
		
		db.execSQL(TABLE_MESSAGE_CREATE);

		   // The column order here fixes the cursor indices that getAllRooms reads, from roomid at
		   // 0 to totalunread at 10. COST is declared without a type, so SQLite keeps values in
		   // whatever type they are inserted with.
		   String TABLE_ROOM_CREATE = "CREATE TABLE " + TABLE_NAME_ROOM + " (" +
                   ROOM_ID + " INTEGER PRIMARY KEY, " +
                   ROOM_NAME + " VARCHAR(255) , " +
                   ROOM_DESC + " VARCHAR(1255) , " +
                   ROOM_LOGO + " VARCHAR(255) " +
          " , " +
          LASTMSG + " VARCHAR(5255) " +
                  " , " + LASTMSG_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
           
          ", " + TYPE_ID + " VARCHAR(5) " +
          " , " + COST + " DEFAULT 0 " +
          " , " + UID + " INTEGER  DEFAULT 0" +
         ", " + READ + " INTEGER DEFAULT 1 " +
        ", " + TOTALUNREAD + " INTEGER DEFAULT 0 " +
          " );";
      db.execSQL(TABLE_ROOM_CREATE);
	}
	
	/**
	 * Both tables are dropped and recreated, so every stored message and room is lost on any
	 * version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Warn that all stored data will be discarded
		Log.w(TAG, "Upgrade der DB von V: " + oldVersion + " zu V:" + newVersion +
		           "; Alle Daten werden gelöscht!");
		
		// Tabelle löschen und neu erstellen
		db.execSQL(TABLE_ROOM_DROP);
		db.execSQL(TABLE_MESSAGE_DROP);

		onCreate(db);
	}
	
	
	/**
	 * SQLite errors are caught and logged rather than thrown, so callers get no signal of failure;
	 * rowId stays -1 in the debug log when the insert did not happen.
	 */
	public void insert(String sender, String receiver, String message, String msgfrom,String errorinsert,String dt)
	{
		long rowId = -1;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(MESSAGE_RECEIVER, receiver);
			values.put(MESSAGE_SENDER, sender);
			values.put(MESSAGE_MESSAGE, message);
			values.put(MESSAGE_FROM, msgfrom);
			values.put(error, errorinsert);
			values.put(MESSAGE_TIME, dt.toString());
			rowId = db.insert(TABLE_NAME_MESSAGES, null, values); 
		}
		catch (SQLiteException e)
		{
			Log.e(TAG, "insert()", e);
		}
		finally
		{
			Log.d(TAG, "insert(): rowId=" + rowId + "s=" + sender + "r=" + receiver);
		}
	}
	

	public Cursor get(String sender, String receiver, int offset)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		// AND binds tighter than OR, so rows match in either direction, A to B or B to A. Pages
		// hold 300 rows newest-first, so offset 300 returns the 301st to 600th most recent
		// messages.
		String SELECT_QUERY =
			"SELECT * FROM " + TABLE_NAME_MESSAGES +
			" WHERE " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" OR " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" ORDER BY " + _ID + " DESC limit 300 offset "+offset;

		System.out.println(SELECT_QUERY);
		return db.rawQuery(SELECT_QUERY, new String[] { String.valueOf(sender), String.valueOf(receiver),
				String.valueOf(receiver), String.valueOf(sender) });
	}

	/**
	 * Uses the same two-direction condition and argument order as get, so the count equals the
	 * number of rows get could page through.
	 */
	public int countMessages(String sender, String receiver)
	{
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT count(*) FROM " + TABLE_NAME_MESSAGES +
			" WHERE " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" OR " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" ORDER BY " + _ID + " DESC");
		stmt.bindAllArgsAsStrings(new String[] { String.valueOf(sender), String.valueOf(receiver),
				String.valueOf(receiver), String.valueOf(sender) });
		
		System.out.println(stmt);
		int count = (int) stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	
	/**
	 * Removes every message in which the given id appears as either sender or receiver, then
	 * closes the database handle.
	 */
	public void deleteRoomMessages(int cid){
		SQLiteDatabase db = getWritableDatabase();
		
		String SELECT_QUERY =
			"DELETE FROM " + TABLE_NAME_MESSAGES +
			" WHERE " + MESSAGE_SENDER + "="+cid +" OR  " + MESSAGE_RECEIVER + "="+cid;
			

		System.out.println(SELECT_QUERY);
		db.execSQL(SELECT_QUERY);
		db.close();
		
	}
	
	/**
	 * Deletes only the room row; its messages stay until deleteRoomMessages is called.
	 */
	public void deleteRoom(int cid){
		SQLiteDatabase db = getWritableDatabase();
		
		String SELECT_QUERY =
			"DELETE FROM " + TABLE_NAME_ROOM +
			" WHERE " + ROOM_ID + "="+cid;
			

		System.out.println(SELECT_QUERY);
		db.execSQL(SELECT_QUERY);
		db.close();
		
	}
	
	
	public int deleteAllMessages()
	{
		return getWritableDatabase().delete(TABLE_NAME_MESSAGES, null, null);
	}


	
	// Latest message exchanged between the two users
	
	public Cursor LastRow(String sender, String receiver)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		String SELECT_QUERY =
			"SELECT * FROM " + TABLE_NAME_MESSAGES +
			" WHERE " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" OR " + MESSAGE_SENDER + " LIKE ?" +
			" AND " + MESSAGE_RECEIVER + " LIKE ?" +
			" ORDER BY " + _ID + " DESC LIMIT 1";
		return db.rawQuery(SELECT_QUERY, new String[] { String.valueOf(sender), String.valueOf(receiver),
				String.valueOf(receiver), String.valueOf(sender) });
	}
	
	
	/**
	 * Resets one room to read with no unread messages. The last message becomes a single space,
	 * not '', so getAllRooms, which filters only '', still lists this room.
	 */
	public void updateLastRoomMsgToEmpty(int cid){
		SQLiteDatabase db = getWritableDatabase();

		String SELECT_QUERY =
			"UPDATE " + TABLE_NAME_ROOM +
			" SET " +  LASTMSG + "=' ', "+TOTALUNREAD+"=0,"+READ+"=1" +
			" WHERE " + ROOM_ID+"="+cid;
			 

		System.out.println(SELECT_QUERY);
		db.execSQL(SELECT_QUERY);
		db.close();
		
	}
	
	/**
	 * Replaces the text of every message whose text equals oldpath exactly, across all
	 * conversations.
	 */
	public void updateMessage(String oldpath, String newpath){
		SQLiteDatabase db = getWritableDatabase();

		String SELECT_QUERY =
			"UPDATE " + TABLE_NAME_MESSAGES +
			" SET " +  MESSAGE_MESSAGE + "=?" +
			" WHERE " + MESSAGE_MESSAGE+"=?";

		System.out.println(SELECT_QUERY);
		db.execSQL(SELECT_QUERY, new Object[] { String.valueOf(newpath), String.valueOf(oldpath) });
		db.close();
		
	}
	
	/**
	 * Applies to every room. Because the last message becomes '', getAllRooms returns an empty
	 * list until new messages are stored.
	 */
	public void updateLastMsgToEmpty(){
		SQLiteDatabase db = getWritableDatabase();

		String SELECT_QUERY =
			"UPDATE " + TABLE_NAME_ROOM +
			" SET " +  LASTMSG + "='', "+TOTALUNREAD+"=0,"+READ+"=1" ;
			 

		System.out.println(SELECT_QUERY);
		db.execSQL(SELECT_QUERY);
		db.close();
		
	}
		
   
	
	/**
	 * The id is bound as text and compared with LIKE against the integer key, returning at most
	 * one row; the caller must close the cursor.
	 */
	public Cursor getRoom(String cid)
	{

		SQLiteDatabase db = getWritableDatabase();
		
		String SELECT_QUERY =
			"SELECT * FROM " + TABLE_NAME_ROOM +
			" WHERE " + ROOM_ID + " LIKE ?" +
			" limit 1";

		System.out.println(SELECT_QUERY);
		return db.rawQuery(SELECT_QUERY, new String[] { String.valueOf(cid) });
	}
	
	
	// Adding new Room
	public void addRoom(Room room,int type) {
		// Builds an UPDATE SET clause with its bound args and, in parallel, ContentValues for an
		// INSERT. Every type except 4 sets read, types 1 and 4 set name, description, type id,
		// cost and logo, and types 1 and 3 set the last message and its date. For type 3, qry
		// becomes "read=?, lasgmsg=?, lsgmsgdate=?" followed by the unread clause.
		SQLiteDatabase db = getWritableDatabase();
		System.out.println("rooom id" + room.cid);
		System.out.println("  type" + type);
		System.out.println("rooom messagee" + room.lasgmsg);
		 
		ContentValues values = new ContentValues();
		String qry = ""; 
		// Values bound to the placeholders of the update query, in order
		List<Object> args = new ArrayList<Object>();
		values.put(ROOM_ID, room.cid); 
		values.put(READ, room.read);
 
		// Rooms whose description contains "[{type" in any letter case are skipped entirely, so
		// nothing is inserted or updated for them.
		if(room.desc == null || !room.desc.toLowerCase().contains("[{type")){
		
		if (type != 4) {
			qry = READ + "=?";
			args.add(String.valueOf(room.read));
		}
		
			if (type == 1 || type == 4) {
				qry = qry + ", " + ROOM_NAME + "=?, "
						+ ROOM_DESC + "=?  , " + TYPE_ID + "=?, " + COST
						+ "=?, " + ROOM_LOGO + "=?"; 
				args.add(room.name);
				args.add(room.desc);
				args.add(room.typeid);
				args.add(String.valueOf(room.cost));
				args.add(room.logo);
				values.put(ROOM_NAME, room.name); 
				values.put(ROOM_DESC, room.desc); 
				values.put(ROOM_LOGO, room.logo); 
				values.put(TYPE_ID, room.typeid);
				values.put(COST, room.cost);
			}
			
			 
				if (type == 1 || type == 3) {
					qry = qry + ", " + LASTMSG + "=?, "
							+ LASTMSG_DATE + "=?";
					args.add(room.lasgmsg);
					args.add(String.valueOf(room.lastmsgdate));
					System.out.println("i m updating msg");

					values.put(LASTMSG, room.lasgmsg);
					values.put(LASTMSG_DATE, room.lastmsgdate.toString());
					
					// uid is only ever stored through the insert path; the update clause never
					// touches it.
					values.put(UID, room.uid);

				}
			
				// For type 4, read was not added, so qry begins with ", "; dropping the first
				// character removes that leading comma.
				if (type == 4)
				qry = qry.substring(1, qry.length());

				// A totalunread of 1 increments the stored counter, and any other value resets it
				// to 0. This clause has no placeholder, so args stays aligned with the question
				// marks.
				if (type != 4) {
					if (room.totalunread == 1)
						qry = qry + ", " + TOTALUNREAD + "=totalunread + 1";
					else
						qry = qry + ", " + TOTALUNREAD + "=" + "0";
				}

				// Whether the room already exists decides between UPDATE and INSERT. On insert,
				// totalunread is not put in values, so the column default 0 applies.
				Cursor c = getRoom(String.valueOf(room.cid));
				System.out.println(String.valueOf(c.getCount()));
				if (c.getCount() > 0) { // room exist in db

					String SELECT_QUERY = "UPDATE " + TABLE_NAME_ROOM + " SET " + qry + " WHERE " + ROOM_ID + "="
							+ room.cid;

					System.out.println(SELECT_QUERY);
					db.execSQL(SELECT_QUERY, args.toArray());
				} else {
					System.out.println(db.insert(TABLE_NAME_ROOM, null, values));

				}
				c.close();
			db.close(); // Closing database connection
		}
	}
	
	// Getting all rooms that have a last message, newest first
		public List<Room> getAllRooms() {
			List<Room> RoomList = new ArrayList<Room>();
			// Only rooms with a non-empty last message are listed, newest first. Dates that
			// datetime() cannot parse become NULL and sort last in descending order.
			String selectQuery = "SELECT  * FROM "+TABLE_NAME_ROOM+" where "+LASTMSG+"!=''  ORDER BY datetime("+LASTMSG_DATE+") DESC";

			System.out.println(selectQuery);
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
 
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Room room = new Room();
					// The indices follow the column order of the room CREATE statement, so adding
					// or reordering columns there shifts every read below.
					room.cid = Integer.parseInt(cursor.getString(0));
					room.name = cursor.getString(1);
					room.desc = cursor.getString(2);
					room.logo = cursor.getString(3);
					room.lasgmsg = cursor.getString(4); 
					room.lastmsgdate = cursor.getString(5);
					room.typeid =cursor.getString(6);
					room.cost = Integer.parseInt(cursor.getString(7));
					
					room.uid = Integer.parseInt(cursor.getString(8));
					room.read = Integer.parseInt(cursor.getString(9));
					
					room.totalunread =Integer.parseInt(cursor.getString(10));
					
					// Adding room to list
					RoomList.add(room);
				} while (cursor.moveToNext());
			}
			cursor.close();
 
			// return room list
			return RoomList;
		}

	public int deleteAllRoom()
	{
		return getWritableDatabase().delete(TABLE_NAME_ROOM, null, null);
	}
	
	// Updating room
	public int updateRoom(Room room) {
		 
		
		// Uses the same "[{type" guard as addRoom and returns 0 when the room is skipped.
		// Otherwise only read and totalunread are written, and the return value is the number of
		// rows changed.
		if(!room.desc.toLowerCase().contains("[{type")){
						SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(READ, room.read);
		values.put(TOTALUNREAD, room.totalunread);
		// updating row
		return db.update(TABLE_NAME_ROOM, values, ROOM_ID + "=" + room.cid, null);
		}
		
		return 0;
	}

// Updating room
public int updateRoomNameDesc(Room room) {
	// Writes only name and description for the row with this room id and returns the number of
	// rows changed, 0 if the room is absent.
	SQLiteDatabase db = this.getWritableDatabase();

	ContentValues values = new ContentValues(); 
	values.put(ROOM_NAME, room.name);
	values.put(ROOM_DESC, room.desc);
	// updating row
	return db.update(TABLE_NAME_ROOM, values, ROOM_ID + "=" + room.cid, null);
}
	// Updating room
	public int updateRoomLastMsg(Room room) {
		// Unlike addRoom, this neither creates a missing room nor touches the unread counters.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues(); 
		values.put(LASTMSG, room.lasgmsg);
		values.put(LASTMSG_DATE, room.lastmsgdate);
		// updating row
		return db.update(TABLE_NAME_ROOM, values, ROOM_ID + "=" + room.cid, null);
	}

	

	// Getting rooms Count
	public int getRoomsCount() {
		// Fetches every room row just to read the cursor's row count.
		String countQuery = "SELECT  * FROM " + TABLE_NAME_ROOM;
		SQLiteDatabase db = this.getReadableDatabase(); 
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
 
		return count;
	}

}
