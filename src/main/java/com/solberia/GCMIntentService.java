/*
 * Handles incoming push messages and routes each one by its "t" extra. The "active",
 * "admin"/"user", "block"/"unblock" and "transaction" types update flags in the "MyPref" shared
 * preferences and post a notification. Block and transaction messages are also stored, and their
 * room entry updated, through LocalStorageHandler. Any other type is a chat message: it is stored,
 * shortened to a media label when it links to a media file, and then either broadcast to an open
 * messaging screen or shown as a notification. The registration and error callbacks only log.
 */
package com.solberia;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.Room;
import com.solberia.utility.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GCMIntentService extends GCMBaseIntentService {
    @SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
    /**
     * Every stored message and room timestamp uses this zero-padded 24-hour pattern with an
     * English locale, so the strings do not depend on the device language.
     */
    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public GCMIntentService() {
    	super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Log.i(TAG, "Received message");
        // Keys are short: "price" carries the message text (the mobile number on activation), "c"
        // the channel id, "u" a user id (the credit amount for transactions), "t" the type and
        // "tv" the label prefixed to room previews.
        String message = intent.getExtras().getString("price");
        String cid = intent.getExtras().getString("c");
        String uid = intent.getExtras().getString("u");
        String type = intent.getExtras().getString("t");
        String tv = intent.getExtras().getString("tv");
        
        System.out.println("channel" + cid+  "uid-"+ uid+ "msg"+message);
        
        LocalStorageHandler localstoragehandler = new LocalStorageHandler(context);
        
        // The "t" extra must be present, because a missing type makes equals throw a
        // NullPointerException before any branch runs.
        if(type.equals("active")){
        	
    	    // Saving msisdn,uid
        	System.out.println("active");
        	SharedPreferences mSharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE); 
            SharedPreferences.Editor e =  mSharedPreferences.edit();
            e.putInt("active",1);
            // "u" must be numeric or parseInt throws. The saved uid is read back later by the
            // block and transaction branches as the local user id.
            e.putInt("uid",Integer.parseInt(uid));
            e.putString("mobile", message);
            e.commit(); 
            
            Utils.generateNotification(context, "Your mobile has been activated", uid, "31", type,"ChatHub","ChatHub");
        	
        }else if(type.equals("admin") || type.equals("user")) {
   		 System.out.println("admin");
   		 
   	    // Saving admin flag
       	SharedPreferences mSharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE); 
        SharedPreferences.Editor e =  mSharedPreferences.edit();
   		// Stores the admin flag as int 1 or 0; for example, type "user" gives "0" and the
   		// notification text "user".
   		String admin = type.equals("admin")? "1":"0";
   		String msg = (admin=="1")? "admin":"user";
   		
        e.putInt("admin",Integer.parseInt(admin));
        e.commit(); 
        
        Utils.generateNotification(context, "Your have now "+" "+ msg + " " +"privilages on chat", uid, "31", type,"ChatHub","ChatHub");
        
        }else if(type.equals("block") || type.equals("unblock")){
   		 
  	    // Saving block state
       	SharedPreferences mSharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE); 
        SharedPreferences.Editor e =  mSharedPreferences.edit();
        // Unlike the other flags, block is stored as a string, "1" for block and "0" for unblock,
        // so readers must use getString.
        String s = type.equals("unblock")? "0":"1";
        System.out.println("block" + s);
        e.putString("block", s);
        e.commit(); 
        
        Utils.generateNotification(context, message, uid, cid, type,"ChatHub","ChatHub");
        // Stores the system message in channel cid under the locally saved uid, which is 0 if
        // activation never happened, then refreshes the room with a "tv : message" preview.
        localstoragehandler.insert(String.valueOf(cid),String.valueOf(mSharedPreferences.getInt("uid",0)), message, "ChatHub","OK", originalFormat.format(new Date()));
        localstoragehandler.addRoom(new Room(Integer.parseInt(cid),"","","",tv +" : "+message ,originalFormat.format(new Date()),"0",0,Integer.parseInt(cid),0,1),3);
        
   	}else if(type.equals("transaction")){
        
        Utils.generateNotification(context, message, uid, cid, type,"ChatHub","ChatHub");
        
        //Setting SharedPreferences
        SharedPreferences mSharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e =  mSharedPreferences.edit();
        localstoragehandler.insert(String.valueOf(cid),String.valueOf(mSharedPreferences.getInt("uid",0)), message, "ChatHub","OK", originalFormat.format(new Date()));
        // Credit is kept as a string: the stored value (default "0", trimmed) is parsed and the
        // "u" extra is added, so "120" plus u "30" gives "150". Non-numeric values throw before
        // commit.
        e.putString("credit", String.valueOf(Integer.valueOf(mSharedPreferences.getString("credit","0").trim())+Integer.valueOf(uid)));
        System.out.println(String.valueOf(Integer.valueOf(mSharedPreferences.getString("credit","0").trim())+Integer.valueOf(uid)));
        e.commit();
        
       localstoragehandler.addRoom(new Room(Integer.parseInt(cid),"","","",tv+" : "+message,originalFormat.format(new Date()),"0",0,Integer.parseInt(cid),0,1),3);
	    	
        }else{
        	
        	 // Chat messages are stored under the sender's uid from the payload, not the local
        	 // one.
        	 localstoragehandler.insert(String.valueOf(cid),String.valueOf(uid), message, "ChatHub","OK", originalFormat.format(new Date()));
             localstoragehandler.close();
             
             String msgtemp = message;
        	 // Only links on the media host with the listed extensions become "Image", "Video" or
        	 // "Audio". The label is used only for the notification and room preview; the stored
        	 // message keeps the full text.
        	 if(message.contains("https://media.example") && (message.endsWith(".gif") || message.endsWith(".jpg"))){
        		  msgtemp = "Image";
              }else if(message.contains("https://media.example") && message.endsWith(".mp4")){
            	  msgtemp = "Video";
              }else if(message.contains("https://media.example") && (message.endsWith(".aac") || message.endsWith(".mp3"))){
            	  msgtemp = "Audio";
              }
             // Notification handling
             int read = 0;
             // Both values go into the Room. They stay 0 and 1 unless a messaging screen is in
             // front, in which case they become 1 and 0.
             int totalread = 1;
             ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
             // Only the front task is asked for, and its top activity decides where the message
             // goes. get(0) assumes the list is not empty.
             List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
             System.out.println("CURRENT Activity ::"
        	     + taskInfo.get(0).topActivity.getClassName());
             
             // With a messaging screen on top, the message goes to it as a "gettingChatMessage"
             // broadcast limited to this app's package. A notification is still raised when the
             // screen is off, so the user learns of it.
             if (taskInfo.get(0).topActivity.getClassName().contains("com.solberia.Messaging")) {
            	 read = 1;
            	 totalread = 0;
            	 Intent i = new Intent("gettingChatMessage");
		  		i.putExtra("u", uid);
		  		i.putExtra("c", cid);
		  		i.putExtra("msg", message);
		  		i.putExtra("tv",tv);
		  		i.putExtra("type", type);
		  		i.setPackage(context.getPackageName());
		  		context.sendBroadcast(i);		    
		  		 
		  		// Checking Screen state - Locked or Unlocked
		  		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		  		boolean isScreenOn = pm.isScreenOn();

		  		if(!isScreenOn){
		  			Utils.generateNotification(context, msgtemp, uid, cid, type,tv,tv);
		  		}
             }else{
            	 Utils.generateNotification(context, msgtemp, uid, cid, type,tv,tv);
             }
             
            
            // The room preview shows the media label rather than the raw link.
            localstoragehandler.addRoom(new Room(Integer.parseInt(cid),"","","",tv+" : "+ msgtemp,originalFormat.format(new Date()),"0",0,Integer.parseInt(cid),read,totalread),3);
            // A screen whose class name contains "com.solberia.Chat" refreshes its room list on
            // this broadcast.
            if (taskInfo.get(0).topActivity.getClassName().contains("com.solberia.Chat")) {
            	Intent i = new Intent("gettingUpdates");
            	context.sendBroadcast(i);
           }
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // Formats the count of messages the server discarded into the gcm_deleted string resource.
        String message = getString(R.string.gcm_deleted, total);
        Utils.generateNotification(context, message,"","","","","");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }
}
