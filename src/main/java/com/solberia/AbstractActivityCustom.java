/*
 * Base activity that, on creation, loads shared preferences into static fields, forces the
 * action-bar overflow menu, sets a custom action-bar view, refreshes the stored room list and
 * starts XMPPService when a user id is stored and the service is not already running. The static
 * updateRooms reads those static preferences and the local storage handler, so an instance's
 * onCreate must run before it is called. The options menu and the four image click handlers each
 * start another activity. The menu is kept in a static field so updateBalance can later replace
 * its credit item with the balance fetched from the server.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import com.solberia.helper.AlertDialogManager;
import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.service.XMPPService;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.Room;
import com.solberia.utility.Utils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractActivityCustom extends Activity {
	// Connection detector class
	static ConnectionDetector cd;
	// Alert dialog manager
	AlertDialogManager alert = new AlertDialogManager();

	public String crnt ="";
	/**
	 * Set by each onCreate and shared by all subclasses and the static helpers; the most recently
	 * created activity overwrites them.
	 */
	static Context context;
	private static Menu menu;
	static SharedPreferences mSharedPreferences;
	private static LocalStorageHandler localstoragehandler;

	/**
	 * The fixed English locale keeps the stored text the same whatever the device locale, so later
	 * parse calls read it back.
	 */
	static DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	@Override
	 @SuppressLint("Recycle")
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		 // Opened from the application context so every activity sees the same MyPref file.
		 mSharedPreferences = getApplicationContext().getSharedPreferences(
		            "MyPref", MODE_PRIVATE);
		 
		 context = getApplicationContext();


		getOverflowMenu();

		localstoragehandler = new LocalStorageHandler(this);
		// Showing the custom action bar view
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		getActionBar().setCustomView(R.layout.actionbar);
		 updateRooms(getApplicationContext());
		 Log.d("uidAlex", String.valueOf(mSharedPreferences.getInt("uid", 0)));
		// A uid of 0 means no user is stored, so the service starts only for a logged-in user and
		// only when isMyServiceRunning finds it absent.
		if (isMyServiceRunning() == false && mSharedPreferences.getInt("uid", 0)!=0)
			startService(new Intent(this, XMPPService.class));
	}

	 public static void updateRooms(Context context) {
		 
		 // Nothing happens while offline, so lastupdate only advances when a fetch is attempted.
		 cd = new ConnectionDetector(context);

			if(cd.isConnectingToInternet()){	
				Date dtn = new Date();
				// Setting the hour to -1 rolls the date back to 23:00 of the previous day, so with
				// no stored lastupdate the fallback lies over an hour in the past and the
				// 30-minute rule below passes on a first run.
				dtn.setHours(-1);
				String lastdate = mSharedPreferences.getString("lastupdate",originalFormat.format(dtn).toString());	
		
				try {
					
					Date dt = originalFormat.parse(lastdate);
					 // Round-tripping the current time through the same format drops milliseconds,
					 // so both dates have the stored precision.
					 Date dt2 = originalFormat.parse(originalFormat.format(new Date()));
					int dtcompare = Utils.minutesDiff(dt, dt2);
					int newuser = mSharedPreferences.getInt("newuserc", 0);
					int uid = mSharedPreferences.getInt("uid", 0);
					System.out.println("dtcompare custom " +dtcompare + ";;  newuserc:" + String.valueOf(newuser));
					// Refresh every 30 minutes, or after only 2 minutes while a logged-in user has
					// not yet been copied into newuserc; e.g. uid 42, newuserc 0 and 5 minutes
					// elapsed refreshes, but once the thread stores 42 only the 30-minute rule
					// applies.
					if(dtcompare>=30 || ( uid>0  && newuser ==0 && dtcompare>=2 )){
						System.out.println("Abstract Custom insider if1");
						Thread thread = new Thread() {
							public void run() {
								System.out.println("Abstract Custom insider if2");
								int uid = mSharedPreferences.getInt("uid", 0);
								int newuser = mSharedPreferences.getInt("newuserc", 0);
								// newuser was read before this thread rewrites newuserc, so the
								// 15-second delay applies only to a user already recorded; the
								// first fetch for a user starts at once.
								int sec = 15000;
								if (newuser == 0)
									sec =0;
								
								if(uid>0 ){
									System.out.println("Abstract Custom insider if3" + String.valueOf(uid));
									// Records the current uid, or 0 when logged out, so the next
									// call's 2-minute rule stops firing for this user.
									SharedPreferences.Editor e = mSharedPreferences.edit();
									e.putInt("newuserc", uid);
									e.commit();
								}
								else {
									SharedPreferences.Editor e = mSharedPreferences.edit();
									e.putInt("newuserc", 0);
									e.commit();
								}
								int newuser2 = mSharedPreferences.getInt("newuserc", 0);
								System.out.println("Abstract Custom insider if4" + String.valueOf(newuser2));
								
								List<NameValuePair> params = new ArrayList<NameValuePair>();
							
								params.add(new BasicNameValuePair("profile_id", ""));
								params.add(new BasicNameValuePair("start", "0"));
								params.add(new BasicNameValuePair("s", ""));
								params.add(new BasicNameValuePair("c",""));
								params.add(new BasicNameValuePair("u", String.valueOf(uid)));
								// u2 carries newuserc as it was before this run and u3 the value
								// just written; e.g. the first fetch for uid 42 sends u=42, u2=0,
								// u3=42.
								params.add(new BasicNameValuePair("u2", String.valueOf(newuser)));
								params.add(new BasicNameValuePair("u3", String.valueOf(newuser2)));
								// getting JSON string from URL
								try {
									Thread.sleep(sec);
									JSONParser jsonParser = new JSONParser();
									String json = jsonParser.makeHttpRequest("https://chat-service.example/tele/getallchannelscost.aspx?u="+uid, "POST", params);

									if(json!=null){
										// Getting Array of rooms
										JSONArray profiles;
										try {
											profiles = new JSONArray(json);

											System.out.println("new balance "+ profiles.length());
								
											// looping through all rooms
										for (int i = 0; i < profiles.length(); i++) {
											JSONObject c = profiles.getJSONObject(i);
											System.out.println("new balance "+c.getString("image"));
											// id and cost arrive as strings and are parsed to
											// integers; the image field is a file name appended to
											// the channels image URL.
											localstoragehandler.addRoom(new Room(Integer.parseInt(c.getString("id")), c.getString("channel"),
													c.getString("description"),"https://chat-service.example/images/channels/"+c.getString("image"), "", "", c.getString("typeId"),
													Integer.parseInt(c.getString("cost")), 0, 1, 0), 4);
											
											
									}
										
								}
								catch (JSONException e) {
									// A malformed response is printed and skipped; rooms added
									// before the bad entry stay stored.
									e.printStackTrace();
								}
								}
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						};
						thread.start();
						// lastupdate is written as soon as the thread starts, not when the fetch
						// finishes, so a slow or failed fetch still blocks new fetches until the
						// interval passes again.
						SharedPreferences.Editor e = mSharedPreferences.edit();
						e.putString("lastupdate", originalFormat.format(new Date()));
						e.commit();
					}
				
				} 
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	 private boolean isMyServiceRunning() {
		    ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		    // Integer.MAX_VALUE asks for every running service; a match is found by comparing
		    // against the XMPPService class name.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (XMPPService.class.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}

	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Forcing the private sHasPermanentMenuKey flag to false makes the action bar show the
			// overflow button even on devices with a hardware menu key; if the field does not
			// exist the exception is printed and the default behaviour stays.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Credit is whatever updateBalance last stored, or "0" before any fetch.
		String credit = mSharedPreferences.getString("credit", "0");
		System.out.println("credits : " + credit);
		
		menu.add(0, 1, 1, "Add Funds").setIcon(R.drawable.points).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Item id 3 shows the credit text; it has no case in onOptionsItemSelected and is the item
		// updateBalance removes and re-adds.
		menu.add(0, 3, 2, credit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Order 9 keeps Settings last in the overflow list, after items 4 to 8.
		menu.add(0, 2, 9, "Settings").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 4, 4, "TV Channels").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 5, 5, "Wall").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 6, 6, "Favorite").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 7, 7, "Credits").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 8, 8, "Support").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// Kept static so updateBalance.onPostExecute can reach it; that call needs this menu to
		// have been created first.
		AbstractActivityCustom.menu=menu;
		return super.onCreateOptionsMenu(menu);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent myIntent=null;
		 Log.d("1home","1home" + String.valueOf(item.getItemId()) );
		switch (item.getItemId()) {
		case 1:
		    myIntent = new Intent(getApplicationContext(), AddFunds.class);
		    // NEW_TASK with CLEAR_TOP brings an existing instance of the target forward, finishing
		    // activities above it, instead of stacking a duplicate.
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		    
		    break;
		    
		case 2:
		    myIntent = new Intent(getApplicationContext(), Settings.class);
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		   
		    break;
		    
		case 4:
		    myIntent = new Intent(getApplicationContext(), Channels.class);
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		    
		    break;
		    
		case 5:
		    myIntent = new Intent(getApplicationContext(), Wall.class);
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		   
		    break;
		    
		case 6:
		    myIntent = new Intent(getApplicationContext(), Chat.class);
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		   
		    break;
		    
		case 7:
		    // Credits opens the same AddFunds screen as the Add Funds button with id 1.
		    myIntent = new Intent(getApplicationContext(), AddFunds.class);
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		   
		    break;
		    
		case 8:
		    myIntent = new Intent(getApplicationContext(), Messaging.class);
		    // Opens the support channel directly, passing its id, name, description and image as
		    // extras.
		    myIntent.putExtra("channelid", "31");
		    myIntent.putExtra("tvname", "Support");
		    myIntent.putExtra("d", "الدعم الفني لتطبيق تلي تكست ، اذا كان لديك اي استفسار حول التطبيق أو أردت الحصول على المساعدة لا تتردد بالتواصل معنا هنا");
		    myIntent.putExtra("i", "https://chat-service.example/images/channels/public_chat530.png");
		    myIntent.putExtra("p", "0");
		    myIntent.putExtra("type", "6");
		    
		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		   
		    break;
		    
		case android.R.id.home:
		    // app icon in action bar clicked; go back
		   
		    onBackPressed();
		    return true;
		default:
		    // Any other id, including the credit item 3, falls through to the default handling.
		    return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	protected void onResume() {
		
		super.onResume();		
				
	}	
	
	/**
	 * The four click handlers take a View, matching the signature of layout onClick attributes,
	 * and each opens one screen with the same flags as the menu.
	 */
	public void onImgTVClick(View pressed) {
		Log.d("1home","1home tv clicked");
		Intent myIntent = new Intent(getApplicationContext(), Channels.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);		
	}
	public void onImgWallClick(View pressed) {
		Log.d("1home","1home tv clicked");
		Intent myIntent = new Intent(getApplicationContext(), Wall.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);		
	}
	public void onImgChatClick(View pressed) {
		Log.d("1home","1home tv clicked");
		Intent myIntent = new Intent(getApplicationContext(), Chat.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);		
	}
	
	public void onImgBalanceClick(View pressed) {
		Log.d("1home","1home tv clicked");
		Intent myIntent = new Intent(getApplicationContext(), AddFunds.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);		
	}
	/**
	 * Static so it holds no activity reference; it works through the static preferences and menu,
	 * so it must run after onCreate and onCreateOptionsMenu.
	 */
	static class updateBalance extends AsyncTask<String, String, String> {
	
		/**
		 * getting the user's balance from url
		 * */
		public String doInBackground(String... args) {

			// Returns the raw response body as the balance text, or null when the request gives
			// nothing back.
			int uid = mSharedPreferences.getInt("uid", 0);
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("u", String.valueOf(uid)));
			
			// getting JSON string from URL
			JSONParser jsonParser = new JSONParser();
			String json = jsonParser.makeHttpRequest("https://chat-service.example/tele/getbalance.aspx", "POST", params);

			if(json!=null){
				Log.d("json",json);
				System.out.println("new balance "+json);
				
			}else
			{
				json = null;
			}	
		
			return json;
		}
	
		
		/**
		 * After completing background task store the balance and refresh the credit menu item
		 * **/
		public void onPostExecute(String allBalance) {
		
			System.out.println("new balance 2 "+allBalance);
			
			SharedPreferences.Editor e = mSharedPreferences.edit();
			// Passing null to putString removes the key, so after a failed request credit reads
			// back as "0" below.
			e.putString("credit", allBalance);
			e.commit();
			String credit = mSharedPreferences.getString("credit", "0");
			System.out.println("credits : " + credit);
			
			// Removing and re-adding id 3 with order 2 keeps the credit item in the same place
			// with the new text.
			menu.removeItem(3);
			menu.add(0, 3, 2, credit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		

	}

}
