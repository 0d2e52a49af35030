/*
 * Stores and reads chat history in the HISTORY_MESSAGE table through a DatabaseHelper that each
 * provider creates for itself. addHistoryMessage builds INSERT text from the four values, each
 * escaped with DatabaseUtils.sqlEscapeString, and hands it to dbHelper.insert. getHistroyMessage
 * runs a parameterized SELECT on CHATWITH and maps every row into a HistoryMessage. The KEY_
 * constants name the columns that both methods use.
 */
package com.solberia.chat.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HistoryMessageProvider {
	public static final String TABLE_NAME = "HISTORY_MESSAGE";
    private static final String LOG_TAG = "HistoryMessageProvider";
    
    public static final String KEY_ID = "ID";
    public static final String KEY_CHATWITH = "CHATWITH";
    public static final String KEY_TIME = "TIME";
    public static final String KEY_MESSAGE = "MESSAGE";
    public static final String KEY_SPEAKER = "SPEAKER";
    
    private DatabaseHelper  dbHelper = null;
    public HistoryMessageProvider(Context context)
    {  
        Log.v(LOG_TAG, "context=" + context.toString());
        dbHelper = new DatabaseHelper(context);
    }
    
    /**
     * Both this and closeConnection act through the same helper that the query and insert methods
     * use.
     */
    public SQLiteDatabase getConnection()
    {
        return dbHelper.getWritableDatabase();
    }
 
    public void closeConnection()
    {
        dbHelper.close();
    }
    
    public List<HistoryMessage> getHistroyMessage(String chatWith)
    {  
        List<HistoryMessage> historyMsg = new ArrayList<HistoryMessage>();
        // The ? placeholder is bound by rawQuery, so chatWith needs no escaping here.
        String sql = "SELECT * FROM " + HistoryMessageProvider.TABLE_NAME + " where " + HistoryMessageProvider.KEY_CHATWITH + " = ?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // String.valueOf on a null chatWith yields the text "null", so a null argument matches
        // only rows holding that literal text.
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(chatWith) });
        Log.v(LOG_TAG, sql);
        // With zero rows the loop is skipped, and an empty list is returned after the cursor
        // closes.
        int count = cursor.getCount();
        if (count > 0)
        {   
            cursor.moveToFirst();
            // Steps through exactly count rows from the first. The ID column is never read, so
            // every returned message keeps ID 0.
            for (int i = 0; i < count; i++) 
            { 
                HistoryMessage msg = new HistoryMessage();
                msg.setChatWith(cursor.getString(cursor.getColumnIndex(KEY_CHATWITH)));
                msg.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME)));
                msg.setSpeaker(cursor.getString(cursor.getColumnIndex(KEY_SPEAKER)));
                msg.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
                historyMsg.add(msg);
                Log.v(LOG_TAG, "get history message -- " + msg.toString());
                cursor.moveToNext();
            }
        }
        // Closed on both the empty and non-empty paths before returning.
        cursor.close();
        return historyMsg;
    }
    
    public void addHistoryMessage(HistoryMessage msg)
    {
        // All four fields must be non-null; otherwise nothing is written and only a verbose log
        // line records the skip.
        if (msg.getChatWith() != null && msg.getTime() != null && msg.getMessage() != null && msg.getSpeaker() != null){
    	    // sqlEscapeString quotes each value and doubles inner single quotes, so it's becomes
    	    // 'it''s'. ID is left out of the column list.
    	    String sql = "insert into " + HistoryMessageProvider.TABLE_NAME 
    	            + "(" + HistoryMessageProvider.KEY_CHATWITH + ", "
    	            + HistoryMessageProvider.KEY_TIME + ", "
    	            + HistoryMessageProvider.KEY_MESSAGE + ","
    	            + HistoryMessageProvider.KEY_SPEAKER 
    	            + ") values("
    	            + DatabaseUtils.sqlEscapeString(msg.getChatWith()) + ","
    	        	+ DatabaseUtils.sqlEscapeString(msg.getTime()) + ","
    	        	+ DatabaseUtils.sqlEscapeString(msg.getMessage()) + ","
    	        	+ DatabaseUtils.sqlEscapeString(msg.getSpeaker()) + ")"; 
    	    dbHelper.insert(sql);
        }else 
        	Log.v(LOG_TAG, "Cannot add history message, because of null value!");
    }
}
