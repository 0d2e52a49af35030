/*
 * Shows the user's purchase history. onCreate starts LoadProfiles, which posts the stored uid to
 * the history service off the UI thread and parses the reply as a JSON array. On success the grid
 * is filled through PurchaseAdapter, and the balance and transfer labels come from the first
 * element. A null reply or unparseable JSON closes this screen and opens errorActivity.
 */
package com.solberia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;
import android.widget.TextView;

import com.solberia.adapter.PurchaseAdapter;
import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistory extends AbstractActivity {

	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	/**
	 * Written in doInBackground and read in onPostExecute, so it carries the result between the
	 * two threads.
	 */
	JSONArray profiles = null;
	private static final String URL_PROFILES = "https://portal.example/service/purchasehistory.aspx";
	int sstate;
	GridView gridView;
	PurchaseAdapter adapter;
	boolean loadMore = false;
	String profile_id;
	ConnectionDetector cd;
	int count = 0;
	SharedPreferences mSharedPreferences;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = getApplicationContext().getSharedPreferences(
				"MyPref", Context.MODE_PRIVATE);
		setContentView(R.layout.purchasehistory);
		new LoadProfiles().execute();
	}

	/**
	 * Background Async Task to load the purchase history by making an HTTP request
	 * */
	class LoadProfiles extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (count == 0) {
				pDialog = new ProgressDialog(PurchaseHistory.this);
				pDialog.setMessage(getResources().getString(R.string.pleasewait));
				pDialog.setIndeterminate(false);
				// A non-cancelable dialog blocks input until onPostExecute dismisses it.
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		protected String doInBackground(String... args) {
			Log.d("Profiles count: ", "count" + String.valueOf(count));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sends uid 0 if none was ever saved.
			params.add(new BasicNameValuePair("u", String
					.valueOf(mSharedPreferences.getInt("uid", 0))));
			Log.d("uid", String.valueOf(mSharedPreferences.getInt("uid", 0)));

			try {
				String json = jsonParser.makeHttpRequest(URL_PROFILES, "POST",
						params);
				if (json != null) {
					Log.d("json", json);
					profiles = new JSONArray(json);
					// An empty string signals success. Null, from a missing reply or a JSON error,
					// makes onPostExecute take the error path.
					return "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String data) {
			pDialog.dismiss();
			if (data != null) {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
				// right away.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// updating UI from Background Thread
						if (profiles != null) {
							Log.d("Profiles: ", "Post Execute");
							JSONObject c;
							GridView gridview = (GridView) findViewById(R.id.gridview);
							gridview.setAdapter(new PurchaseAdapter(
									PurchaseHistory.this, profiles));

							TextView txtbalance = (TextView) findViewById(R.id.txtbalance);
							TextView txttransfer= (TextView) findViewById(R.id.txttransfer);


							Log.d("Check", "Balance");
							try {
								// Balance and transfer points come only from the first element. An
								// empty array throws a JSONException that is caught, leaving the
								// labels unset while the grid stays filled.
								c = profiles.getJSONObject(0);
								Log.d("Balance", c.getString("balance"));
								txtbalance.setText(c.getString("balance"));
								txttransfer.setText(c.getString("transpoints"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							Utils.toastMsg(PurchaseHistory.this,
									"Oops Something went wrong! Please try again later!");
						}
					}
				});
			} else {
				finish();
				Intent i = new Intent(PurchaseHistory.this, errorActivity.class);
				// CLEAR_TOP removes any activities above an existing errorActivity in the stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}
}
