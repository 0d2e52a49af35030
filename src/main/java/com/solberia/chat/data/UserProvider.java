/*
 * Keeps saved login records in USER_INFO, and every lookup, update and delete selects rows by the
 * IMTYPE column. Insert and update build SQL text, escaping strings with
 * DatabaseUtils.sqlEscapeString. They write the two remember flags as quoted 'true' or 'false'
 * text, which getUserInfo turns back into booleans with Boolean.parseBoolean. All statements go
 * through a DatabaseHelper the provider creates, and closeConnection closes that helper.
 */
package com.solberia.chat.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserProvider {
	public static final String TABLE_NAME = "USER_INFO";
    private static final String LOG_TAG = "UserProvider";
    
    /**
     * Read back in getUserInfo, but never supplied in addUserInfo's column list.
     */
    public static final String KEY_USERID = "ID";
    public static final String KEY_USERNAME = "USERNAME";
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final String KEY_IMTYPE = "IMTYPE";
    public static final String KEY_REMEMBERNAME = "REMEMBERNAME";
    public static final String KEY_REMEMBERPASS = "REMEMBERPASS";
    
    private DatabaseHelper  dbHelper = null;
    public UserProvider(Context context)
    {  
        Log.v(LOG_TAG, "context=" + context.toString());
        dbHelper = new DatabaseHelper(context);
    }
    
    public SQLiteDatabase getConnection()
    {
        return dbHelper.getWritableDatabase();
    }
 
    public void closeConnection()
    {
        dbHelper.close();
    }
    
    public void addUserInfo(User user)
    {
        // Only the three string fields are checked; the flags are primitive booleans and cannot be
        // null.
        if (user.getUsername() != null && user.getPassword() != null && user.getImtype() != null){
        String sql = "insert into " + UserProvider.TABLE_NAME 
                + "(" + UserProvider.KEY_USERNAME + ", "
                + UserProvider.KEY_PASSWORD + ", " 
                + UserProvider.KEY_IMTYPE+ ","
                + UserProvider.KEY_REMEMBERNAME + ", "
                + UserProvider.KEY_REMEMBERPASS
                + ") values("
                + DatabaseUtils.sqlEscapeString(user.getUsername()) + ","
                + DatabaseUtils.sqlEscapeString(user.getPassword()) + ","
                + DatabaseUtils.sqlEscapeString(user.getImtype()) + ",'"
        		+ Boolean.toString(user.isRememberName()) + "','"
        		+ Boolean.toString(user.isRememberPass()) + "')";
        dbHelper.insert(sql);
        }else 
        	Log.v(LOG_TAG, "Cannot add user information, because user has null value!");
    }
    
    /**
     * Returns null when no row has this imtype. When several rows match, only the first cursor row
     * is used.
     */
    public User getUserInfo(String imtype)
    {
        User user = null;
        String sql = "select * from " + UserProvider.TABLE_NAME + " where " + UserProvider.KEY_IMTYPE + "=?";
        // A null imtype becomes the text "null" via String.valueOf, and it is bound through the
        // placeholder rather than escaped.
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery(sql, new String[] { String.valueOf(imtype) });
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            // parseBoolean gives true only for "true" in any letter case; any other stored text,
            // including null, reads as false.
            user = new User(cursor.getInt(cursor.getColumnIndex(UserProvider.KEY_USERID)),
                    cursor.getString(cursor.getColumnIndex(UserProvider.KEY_USERNAME)),
                    cursor.getString(cursor.getColumnIndex(UserProvider.KEY_PASSWORD)),
                    cursor.getString(cursor.getColumnIndex(UserProvider.KEY_IMTYPE)),
                    Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(UserProvider.KEY_REMEMBERNAME))),
                    Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(UserProvider.KEY_REMEMBERPASS))));
            Log.v(LOG_TAG, user.getUsername());
            Log.v(LOG_TAG, user.getImtype());
        }
        cursor.close();
        return user;
    }
    
    public void removeUserInfo(String imtype)
    {
        // Deletes every row with this imtype. The value is escaped inline, and a null imtype
        // matches the literal text "null".
        String sql = "DELETE FROM " + TABLE_NAME +" WHERE " + UserProvider.KEY_IMTYPE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(imtype));
        dbHelper.delete(sql);
    	
    }
 
    /**
     * Matches rows by imtype and rewrites username, password and both flags, leaving IMTYPE itself
     * unchanged. If no row matches, the UPDATE changes nothing and adds no row.
     */
    public void updateUserInfo(User user)
    {
        // The same three non-null checks as addUserInfo; on failure only a verbose log line is
        // written.
        if (user.getUsername() != null && user.getPassword() != null && user.getImtype() != null){
        String sql = "update " + UserProvider.TABLE_NAME 
                + " set "+ UserProvider.KEY_USERNAME + "=" + DatabaseUtils.sqlEscapeString(user.getUsername()) 
                + ", " + UserProvider.KEY_PASSWORD + "=" + DatabaseUtils.sqlEscapeString(user.getPassword())
                + ", " + UserProvider.KEY_REMEMBERNAME + "='" + Boolean.toString(user.isRememberName())
                + "', " + UserProvider.KEY_REMEMBERPASS + "='" + Boolean.toString(user.isRememberPass())
                + "' where " + UserProvider.KEY_IMTYPE + "=" + DatabaseUtils.sqlEscapeString(user.getImtype()); 
        dbHelper.update(sql);
        }else
        	Log.v(LOG_TAG, "Cannot udpate user information, because user has null value!");
    }
}
