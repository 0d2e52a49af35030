/*
 * Shows the favorite chat rooms held in local storage as a list and keeps that list current.
 * onCreate loads the rooms through getRooms into a ChatAdapter and registers a receiver for the
 * "gettingUpdates" broadcast. That receiver and onResume both refill the adapter from storage.
 * onPause unregisters the receiver and onResume registers it again, with registerflagchat
 * recording whether it is registered so the two calls stay paired. Tapping a row opens a messaging
 * screen carrying that row's data.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberia.adapter.ChatAdapter;
import com.solberia.helper.JSONParser;
import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;
import com.solberia.push.WakeLocker;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.Room;
import com.solberia.utility.Utils;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class Chat extends AbstractActivity {

	private LocalStorageHandler localstoragerooms;
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	ConnectionDetector cd;
	AlertDialogManager alert;
	private static final String URL_PROFILES = "https://chatapp.example/tele/getwallcost.aspx";
	private boolean registerflagchat = false;
	JSONArray profiles = null;
	int count = 0;
	boolean loadMore = false;

	ArrayAdapter<Room> adapter;
	List<Room> rooms;
	String profile_id;
	Cursor dbCursor;
	int sstate;

	@SuppressLint("NewApi")
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profiles2);

		getActionBar().setTitle("Favorite");
		getActionBar().setLogo(R.drawable.chating);

		// An optional "msg" extra from the launching intent is shown once as a toast.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if ((extras != null) && (extras.containsKey("msg"))) {
				Utils.toastMsg(this.getApplicationContext(), extras.getString("msg"));
			}
		}

		localstoragerooms = new LocalStorageHandler(this);
		ImageView home = (ImageView) findViewById(R.id.imgChat);
		home.setImageResource(R.drawable.chat_s);
		ListView lv = (ListView) findViewById(R.id.list);
		// The list is filled from local storage before the adapter is built, and the emoticon map
		// from Utils.getSmiley is handed to the adapter along with it.
		rooms = getRooms();

		LinkedHashMap<String, Integer> emoticons = Utils.getSmiley();
		adapter = new ChatAdapter(this, rooms, emoticons);

		// Registering here and setting the flag means the onResume that follows onCreate sees true
		// and does not register the same receiver a second time.
		registerReceiver(mHandleMessageReceiver,new IntentFilter("gettingUpdates"));
		registerflagchat = true;
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Row data is read back from text views inside the tapped row view, not from the
				// rooms list. The type text picks the target: a row whose type reads "4" opens
				// MessagingPublic, and every other value opens Messaging.
				TextView txtTypeID = (TextView) view.findViewById(R.id.txtTypeID);
				if(txtTypeID.getText().toString().equals("4")){
					intent = new Intent(Chat.this, MessagingPublic.class);
				}else{
					intent = new Intent(Chat.this, Messaging.class);
				}
				// With CLEAR_TOP, if the target is already in the task, the activities above it
				// are removed instead of another copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TextView tvname = (TextView) view.findViewById(R.id.txtChannel);
				TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
				TextView txtPoints = (TextView) view.findViewById(R.id.txtPoints);
				TextView txtLogo = (TextView) view.findViewById(R.id.txtLogo);
				// The channelid, tvname, d, i, p and type extras carry the row's text exactly as
				// displayed; allowattach is always "0" from this screen.
				intent.putExtra("channelid", ((TextView) view.findViewById(R.id.bid)).getText());
				intent.putExtra("tvname", tvname.getText());
				intent.putExtra("d", txtDesc.getText());
				intent.putExtra("i", txtLogo.getText());
				intent.putExtra("p", txtPoints.getText());
				intent.putExtra("type", txtTypeID.getText());
				intent.putExtra("allowattach", "0");
				startActivity(intent);
			}
		});
	}

	/**
	 * receiver reload rooms adapter
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Runs for each "gettingUpdates" broadcast while the receiver is registered: it holds a
		// wake lock, swaps the adapter contents for a fresh read of storage and redraws the list.
		// The release sits in finally, so the lock is dropped even when the reload throws.
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(getApplicationContext());
				try {
					System.out.println("chat broadcasted");
					// add all
					adapter.clear();
					adapter.addAll(getRooms());
					adapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					WakeLocker.release();
				}
		}
	};

	/**
	 * Reads every stored room through LocalStorageHandler.getAllRooms and logs id, name, unread
	 * total and last message date for each before returning that same list; an empty store gives
	 * an empty list and logs nothing.
	 */
	public List<Room> getRooms() {
		List<Room> rooms = localstoragerooms.getAllRooms();
		for (Room cn : rooms) {
			String log = "Id: " + cn.cid + " ,Name: " + cn.name + "Total-" + cn.totalunread + "date " + cn.lastmsgdate;
			// Writing rooms to log
			Log.d("Name: ", log);
		}
		return rooms;
	}

	/**
	 * Reloads from storage each time the screen returns, so changes made while it was paused show
	 * up. The receiver is registered again only when onPause has removed it.
	 */
	protected void onResume() {
		System.out.println("on resuem");
		adapter.clear();
		adapter.addAll(getRooms());
		adapter.notifyDataSetChanged();		
		if (!registerflagchat) {
			registerReceiver(mHandleMessageReceiver,
					new IntentFilter("gettingUpdates"));
			registerflagchat = true;
		}
		super.onResume();
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * the flag guards the call and is cleared to let onResume register again.
	 */
	protected void onPause() {
		if (registerflagchat) {
			
			registerflagchat = false;
			unregisterReceiver(mHandleMessageReceiver);
		}
		super.onPause();		
	}
	
    protected void onStop() {
        super.onStop();
	}

}
