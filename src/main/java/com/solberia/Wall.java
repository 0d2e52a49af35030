/*
 * Fetches a list of wall channels with a background POST, turns each JSON object into a
 * SectionListItem and shows them in a sectioned list. Tapping a row opens a messaging screen for
 * that channel. onCreate checks connectivity, reads uid and mobile from the MyPref preferences,
 * starts loadWall and registers the click listener. loadWall sends the launching intent's pid, s
 * and c extras, the start offset and the uid. On success it attaches a StandardArrayAdapter
 * wrapped in a SectionListAdapter; otherwise it closes this screen and opens errorActivity.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberia.adapter.ChannelsAdapter;
import com.solberia.adapter.SectionListAdapter;
import com.solberia.chat.IMControl;
import com.solberia.chat.data.AccountInfo;
import com.solberia.helper.JSONParser;
import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;
import com.solberia.types.SectionListItem;
import com.solberia.utility.ImageLoader;
import com.solberia.utility.SectionListView;
import com.solberia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wall extends AbstractActivity {
	ChannelsAdapter adapter;
	ConnectionDetector cd;
	AlertDialogManager alert;
	/**
	 * The response from this endpoint is parsed as a JSON array of channel objects.
	 */
	private static final String URL_PROFILES  = "https://backend.example/app/getwallcost.aspx";
	JSONParser jsonParser = new JSONParser();
	private ProgressDialog pDialog;
	JSONArray profiles = null;
	int sstate;
	private StandardArrayAdapter arrayAdapter;
	String profile_id;
	/**
	 * Offset sent to the server as start. While it is 0, the loading dialog is shown.
	 */
	int count = 0;
	boolean loadMore = false;

	/**
	 * These are filled from preferences only when a connection is present. uid becomes "0" when
	 * none is stored.
	 */
	String uid="";String mobile="";
	
	private SectionListView listView;
	private AccountInfo account;
	private IMControl control;
	private SectionListAdapter sectionAdapter;

	SharedPreferences mSharedPreferences;
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		mSharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		getActionBar().setTitle("Wall");
		getActionBar().setLogo(R.drawable.wall);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.walllistview);
		
		ImageView imgWall = (ImageView) findViewById(R.id.imgWall);
		imgWall.setImageResource(R.drawable.wall_s);
		

		cd = new ConnectionDetector(getApplicationContext());
		// Check if Internet present
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			Utils.toastMsg(getApplicationContext(),"Please connect to working Internet connection");

		}
		else {
			
			uid = String.valueOf(mSharedPreferences.getInt("uid", 0));
			mobile = mSharedPreferences.getString("mobile", "");
			
			System.out.println("mobile-"+mobile);
			System.out.println("uid-"+uid);
			new loadWall().execute();
			// The list is found by resource name. onPostExecute repeats the same lookup when it
			// attaches the adapter.
			SectionListView lst = (SectionListView) findViewById(this.getResources().getIdentifier("section_list_view",  "id",  this.getClass().getPackage().getName()));
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(android.widget.AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// These are the hidden and visible fields that getView filled for this row.
					// The handler reads its values back from them, so both must use the same view
					// ids.
					TextView channel = (TextView)arg1.findViewById(R.id.txtChannel);
					TextView txtDesc = (TextView)arg1.findViewById(R.id.txtDesc);
					TextView txtPoints = (TextView)arg1.findViewById(R.id.txtPoints);
					TextView txtLogo = (TextView)arg1.findViewById(R.id.txtLogo);
					TextView txtcid = (TextView)arg1.findViewById(R.id.bid);
					TextView typeid = (TextView)arg1.findViewById(R.id.typeid);
					TextView allowattach = (TextView)arg1.findViewById(R.id.txtallowattach);
					// typeid is null when the tapped view has no such child. In that case the tap
					// does nothing.
					if (typeid!=null)
					{
						System.out.println("type id"+typeid.getText().toString());
						Intent i = null;
						// A type id of "4" opens MessagingPublic. Any other value, for example
						// "2", opens Messaging.
						if (typeid.getText().toString().equals("4")){
							i = new Intent(Wall.this,MessagingPublic.class);
						}
						else {
							i = new Intent(Wall.this,Messaging.class);
						}
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("channelid", txtcid.getText());
						i.putExtra("tvname", channel.getText());
						i.putExtra("d", txtDesc.getText());
						// The row stores only the logo file name, so the full image address is
						// built here.
						i.putExtra("i", "https://backend.example/images/channels/" + txtLogo.getText());
						i.putExtra("p", txtPoints.getText());
						i.putExtra("type", typeid.getText());
						i.putExtra("allowattach", allowattach.getText());
						System.out.println("attach-"+allowattach.getText());
						startActivity(i);
					}
				}
			});



		}
	}
	 



	/**
	 * Runs the wall request off the UI thread. It returns "" when a JSON array was parsed. It
	 * returns null when there is no response body or the body is not a JSON array; onPostExecute
	 * uses that to choose between the list and the error screen.
	 */
	class loadWall extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog appears only for the first page, when the offset is 0.
			if (count==0){
				pDialog = new ProgressDialog(Wall.this);
				pDialog.setMessage(getResources().getString(R.string.pleasewait));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		protected String doInBackground(String... args) {
			// Building Parameters
			Intent j = getIntent();

			if (j.hasExtra("s"))
			{
				Log.d("params s",j.getStringExtra("s"));
			}
			if (j.hasExtra("d"))
			{
				Log.d("params d",j.getStringExtra("d"));
			}
			Log.d("Profiles count: ", "count:" + String.valueOf(count));
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("profile_id", j.getStringExtra("pid")));
			params.add(new BasicNameValuePair("start", String.valueOf(count)));
			params.add(new BasicNameValuePair("s",j.getStringExtra("s")));
			params.add(new BasicNameValuePair("c", j.getStringExtra("c")));
			// The uid is read again from the preferences; 0 is sent when none is stored.
			params.add(new BasicNameValuePair("u",String.valueOf(mSharedPreferences.getInt("uid", 0))));
			// getting JSON string from URL
			try {
				String json = jsonParser.makeHttpRequest(URL_PROFILES, "POST", params);
				if (json != null) {
					Log.d("json", json);
			
					// A body that is not a JSON array throws JSONException. That exception is
					// caught below and leads to the null return.
					profiles = new JSONArray(json);
					return "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			pDialog.dismiss();

			// A null result finishes this activity and opens errorActivity instead of showing a
			// list.
			if (file_url != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (profiles != null) {
							Log.d("Profiles: ", "Post Execute");
							loadMore = false;
							// The array has one slot per response element. If an object lacks any
							// of the nine keys, getString throws, the row is skipped and its slot
							// stays null.
							SectionListItem[] array = new SectionListItem[profiles.length()];
							for (int i = 0; i < profiles.length(); i++) {
								SectionListItem item;
								try {

									JSONObject obj = profiles.getJSONObject(i);
									
									item = new SectionListItem(
											obj.getString("id").toString()
											,obj.getString("channel").toString()
											,obj.getString("description").toString()
											,obj.getString("image").toString()
											,obj.getString("cost").toString()
											,obj.getString("service_type").toString()
											,obj.getString("logoh").toString()
											,obj.getString("typeId").toString()
											,obj.getString("allowattach").toString()
											);
									array[i]=item;


								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// getView is overridden and inflates its own row layout, so the id
							// passed here only satisfies the ArrayAdapter constructor.
							arrayAdapter = new StandardArrayAdapter(Wall.this, R.id.txtChannel, array);
							sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter);

							listView = (SectionListView) findViewById(
									getResources().getIdentifier("section_list_view" , "id", getClass().getPackage().getName()));
							listView.setAdapter(sectionAdapter);
						}
						else {
							Utils.toastMsg(Wall.this, "Oops Something went wrong! Please try again later!");
						}
					}
				});


			}
			else {
				Wall.this.finish();
				Intent i = new Intent(Wall.this, errorActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}

	}

	/**
	 * Binds each SectionListItem into the wall row layout, reusing convertView when one is given.
	 * It keeps the array itself so getView can index it directly.
	 */
	private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {
		public ImageLoader imageLoader; 
		private final SectionListItem[] items;
		public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			imageLoader = new ImageLoader(context);
		}

		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.wall, null);
			}
			// A null slot, left by a row that failed to parse, returns the view without filling
			// it.
			SectionListItem i = items[position];
			if (i != null) {
				
				System.out.println("asdf" +i.points);
				TextView channel = (TextView)v.findViewById(R.id.txtChannel);
				TextView txtDesc = (TextView)v.findViewById(R.id.txtDesc);
				TextView txtPoints = (TextView)v.findViewById(R.id.txtPoints);
				TextView txtLogo = (TextView)v.findViewById(R.id.txtLogo);
				ImageView imgLogo = (ImageView) v.findViewById(R.id.imgLogo);
				TextView txtcid = (TextView)v.findViewById(R.id.bid);
				TextView typeid = (TextView)v.findViewById(R.id.typeid);
				TextView allowattach = (TextView)v.findViewById(R.id.txtallowattach);
				
				// The cost decides the icon: "0" shows the free icon and "5" the paid one. A cost
				// that is not an integer string throws NumberFormatException.
				if (Integer.valueOf(i.points)>0){
					imgLogo.setImageResource(R.drawable.paid);
				}
				else {
					imgLogo.setImageResource(R.drawable.free);
				}
				channel.setText(i.channel.toString());
				txtDesc.setText(i.desc.toString());
				txtPoints.setText(i.points.toString());
				// These hidden fields carry the channel id, type id and attach flag that the click
				// listener forwards as extras.
				txtcid.setText(i.item.toString());
				txtLogo.setText(i.logo.toString());
				typeid.setText(i.typeid);
				allowattach.setText(i.allowattach);
			}
			return v;

		}
	}
}
