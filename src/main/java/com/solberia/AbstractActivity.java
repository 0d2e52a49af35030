/*
 * Base activity that the app's screens extend: it loads the "MyPref" preferences, sets up the
 * action bar and overflow menu, and builds a shared options menu whose item 3 shows the stored
 * credit. On create it runs updateRooms, a time-throttled background download of the channel list
 * into local storage, and starts XMPPService when a user id is stored and the service is not
 * running. The compose dialog sends a shortcode to the server through composeMessage and opens a
 * messaging screen for the channel it returns. The preferences, the last built menu and the
 * storage handler are static, so updateRooms and updateBalance work through whatever the most
 * recently created activity set up.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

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

/**
 * This abstract class contains the commonly used methods for all the
 * extending classes
 */
public abstract class AbstractActivity extends Activity {

	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Replaced with a new detector on every updateRooms call.
	 */
	static ConnectionDetector cd;

	Context context;

	/**
	 * Static and reassigned on every onCreate, so the sync thread writes through the handler of
	 * the most recently created activity.
	 */
	private static LocalStorageHandler localstoragehandler;
	/* Progress Dialog */
	private ProgressDialog pDialog;
	// result of the shortcode lookup
	JSONArray profiles = null;
	/**
	 * Last menu built by onCreateOptionsMenu; updateBalance edits its credit item in place.
	 */
	static Menu menu;
	/**
	 * Used both to write and to parse the "lastupdate" preference, so the stored string always
	 * round-trips through this one pattern.
	 */
	static DateFormat originalFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * Text of the last message accepted by the compose dialog; composeMessage forwards it as the
	 * "message" extra.
	 */
	String message = "";
	String data = "";

	@SuppressLint("Recycle")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before updateRooms and the service check below, which both read it.
		mSharedPreferences = getApplicationContext().getSharedPreferences(
				"MyPref", MODE_PRIVATE);
		context = getApplicationContext();

		getOverflowMenu();
		localstoragehandler = new LocalStorageHandler(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(true);
		updateRooms(getApplicationContext());
		// A uid of 0 means no user id is stored, so the chat service is only started once a uid is
		// present.
		if (!isMyServiceRunning() && mSharedPreferences.getInt("uid", 0) != 0)
			startService(new Intent(this, XMPPService.class));

	}
	public String crnt = "";
	/**
	 * Scans the running services for one whose class name matches XMPPService.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(getApplicationContext().ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (XMPPService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing without a connection; otherwise it decides from "lastupdate", "uid" and
	 * "newuserc" whether to fetch the channel list on a new thread.
	 */
	public static void updateRooms(final Context context) {

		cd = new ConnectionDetector(context);
		if (cd.isConnectingToInternet()) {
			Date dtn = new Date();
			// Date.setHours(-1) rolls back to 23:xx of the previous day, so with no stored
			// timestamp the default lies one to twenty-four hours before now.
			dtn.setHours(-1);
			String lastdate = mSharedPreferences.getString("lastupdate",
					originalFormat.format(dtn).toString());
			Date dt;
			Date dt2;
			try {
				dt = originalFormat.parse(lastdate);
				// Formatting and re-parsing the current time drops milliseconds, so both dates
				// have the same precision as the stored string.
				dt2 = originalFormat.parse(originalFormat.format(new Date()));
				int diff = Utils.minutesDiff(dt, dt2);
				int newuser = mSharedPreferences.getInt("newuserc", 0);
				int uid = mSharedPreferences.getInt("uid", 0);
				System.out.println("dtcompare Abstract " + diff + ";;  newuserc:"
						+ String.valueOf(newuser));
				// Syncs after 30 minutes, or after only 2 when a uid exists but "newuserc" is
				// still 0. Example: diff 5, uid 42, newuserc 0 syncs; diff 5, newuserc 42 does
				// not.
				if (diff >= 30
						|| (uid > 0 && newuser == 0 && diff >= 2)) {
					System.out.println("Abstract insider if1");
					Thread thread = new Thread() {
						public void run() {
							System.out.println("Abstract  insider if2");

							final int uid = mSharedPreferences.getInt("uid", 0);
							int newusrc = mSharedPreferences.getInt(
									"newuserc", 0);
							// newusrc is read before "newuserc" is overwritten below, so the first
							// sync after a uid appears starts at once and later ones wait 15
							// seconds.
							int sec = 15000;
							if (newusrc == 0)
								sec = 0;

							// Writing the uid into "newuserc" stops the 2-minute branch of the
							// check above from firing again for that user.
							if (uid > 0) {
								System.out.println("Abstract  insider if3"
										+ String.valueOf(uid));
								SharedPreferences.Editor e = mSharedPreferences
										.edit();

								e.putInt("newuserc", uid);
								e.commit();
							} else {
								SharedPreferences.Editor e = mSharedPreferences
										.edit();

								e.putInt("newuserc", 0);
								e.commit();
							}
							int newuser = mSharedPreferences.getInt("newuserc",
									0);
							System.out.println("Abstract  inside if4"
									+ String.valueOf(newuser));

							// u2 carries the previous "newuserc" value and u3 the value just
							// written, so the server sees both.
							List<NameValuePair> params = new ArrayList<NameValuePair>();

							// Building Parameters
							params.add(new BasicNameValuePair("profile_id", ""));
							params.add(new BasicNameValuePair("start", "0"));
							params.add(new BasicNameValuePair("s", ""));
							params.add(new BasicNameValuePair("u", String
									.valueOf(uid)));
							params.add(new BasicNameValuePair("u2", String
									.valueOf(newusrc)));
							params.add(new BasicNameValuePair("u3", String
									.valueOf(newuser)));

							try {
								// Sleeps on this worker thread only, not on the UI thread.
								Thread.sleep(sec);
								// getting JSON string from URL
								JSONParser jsonParser = new JSONParser();
								String json = jsonParser
										.makeHttpRequest(
												"https://service.example/tele/getallchannelscost.aspx?u3="
														+ uid, "POST", params);
								if (json != null) {
									try {
										JSONArray profiles = new JSONArray(json);
										System.out.println("new balance "
												+ profiles.length());
										// looping through all channels
										for (int i = 0; i < profiles.length(); i++) {
											JSONObject c = profiles
													.getJSONObject(i);
											System.out.println("new balance "
													+ c.getString("channel")
													+ c.getString("image"));
											// Each channel's id and cost are parsed from strings
											// to int and its image name gets the images path
											// prefixed; the remaining fields are fixed values.
											localstoragehandler
													.addRoom(new Room(

															Integer.parseInt(c
																	.getString("id")), c
																	.getString("channel"),
															c.getString("description"),
															"https://service.example/images/channels/"
																	+ c.getString("image"),
															"",
															"",
															c.getString("typeId"),
															Integer.parseInt(c
																	.getString("cost")),
															0, 1, 0), 4);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}

						}
					};
					// "lastupdate" is stored as soon as the thread starts, not when the download
					// ends, so the throttle counts from the attempt even if the request fails.
					thread.start();
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString("lastupdate",
							originalFormat.format(new Date()));
					e.commit();

				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

		}

	}

	/**
	 * Sets ViewConfiguration's private sHasPermanentMenuKey flag to false through reflection, so
	 * the action bar shows an overflow button even on devices with a menu key; any exception is
	 * printed and ignored.
	 */
	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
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

	static SharedPreferences mSharedPreferences;

	/**
	 * Item ids match the cases in onOptionsItemSelected and the order values set position. Item 3
	 * has the stored credit as its title and no icon; it has no case of its own and falls to the
	 * default branch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
      
		String credit = mSharedPreferences.getString("credit", "0");
		System.out.println("credits : " + credit);
		menu.add(0, 1, 2, "Add Funds").setIcon(R.drawable.points)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 3, 3, credit).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 9, 1, "Write").setIcon(R.drawable.write).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 2, 9, "Settings").setIcon(R.drawable.about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 4, 4, "TV Channels").setIcon(R.drawable.about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 5, 5, "Wall").setIcon(R.drawable.about).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 6, 6, "Favorite").setIcon(R.drawable.about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 7, 7, "Credits").setIcon(R.drawable.about).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 8, 8, "Support").setIcon(R.drawable.about).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 10, 10, "Video").setIcon(R.drawable.about).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		// Saved in the static field so updateBalance can replace the credit item later.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		Log.d("1home", "1home" + String.valueOf(item.getItemId()));
		// Ids 1 and 7 both open AddFunds.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case 1:
			i = new Intent(getApplicationContext(), AddFunds.class);
			// CLEAR_TOP brings an existing instance of the target forward and removes the
			// activities above it instead of stacking a copy.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 2:
			i = new Intent(getApplicationContext(), Settings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 4:
			i = new Intent(getApplicationContext(), Channels.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 5:
			i = new Intent(getApplicationContext(), Wall.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 6:
			i = new Intent(getApplicationContext(), Chat.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 7:
			i = new Intent(getApplicationContext(), AddFunds.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 8:
			// Opens the fixed support channel with the same extras keys that composeMessage fills
			// from the server reply.
			i = new Intent(getApplicationContext(), Messaging.class);
			i.putExtra("channelid", "31");
			i.putExtra("tvname", "Support");
			i.putExtra("d", "");
			i.putExtra("i", "https://service.example/images/channels/public_chat530.png");
			i.putExtra("p", "0");
			i.putExtra("type", "6");

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;

		case 9:
			final View header = View.inflate(this, R.layout.compose, null);
			// Skips the dialog when the activity is finishing, since showing a dialog on a closing
			// window fails.
			if (!isFinishing()) {
				final Dialog dlg = new AlertDialog.Builder(this)
						.setTitle("Compose Message")
						.setIcon(android.R.drawable.ic_dialog_email)
						.setView(header)
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				// getButton returns the positive button only after show(), so the listener below
				// must be attached after this call.
				dlg.show();
				// replaces the default handler so the dialog stays open on invalid input
				final View okbtn = ((AlertDialog) dlg)
						.getButton(Dialog.BUTTON_POSITIVE);
				okbtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView txtShortcode = ((TextView) header
								.findViewById(R.id.txtShortcode));
						TextView txtMessage = ((TextView) header
								.findViewById(R.id.txtMessage));
						message = txtMessage.getText().toString();
						// Both the shortcode and the message must be non-blank; otherwise a toast
						// is shown and the dialog stays open.
						if (message.trim().length() > 0
								&& txtShortcode.getText().toString().trim()
										.length() > 0) {
							new composeMessage().execute(txtShortcode.getText()
									.toString());
							dlg.dismiss();
						} else {
							Utils.toastMsg(context,
									getResources().getString(R.string.allreq));
						}
					}
				});
			}
			return true;
		case 10:
			i = new Intent(getApplicationContext(), Video.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void onResume() {
		super.onResume();

	}

	/**
	 * Each of these four handlers opens its screen with the same NEW_TASK and CLEAR_TOP flags as
	 * the menu items.
	 */
	public void onImgTVClick(View v) {
		Log.d("1home", "1home tv clicked");
		Intent tvClick = new Intent(getApplicationContext(), Channels.class);
		tvClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tvClick);
	}

	public void onImgWallClick(View v) {
		Log.d("1home", "1home tv clicked");
		Intent tvClick = new Intent(getApplicationContext(), Wall.class);
		tvClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tvClick);
	}

	public void onImgChatClick(View v) {
		Log.d("1home", "1home tv clicked");
		Intent tvClick = new Intent(getApplicationContext(), Chat.class);
		tvClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tvClick);
	}

	public void onImgBalanceClick(View v) {
		Log.d("1home", "1home tv clicked");
		Intent tvClick = new Intent(getApplicationContext(), AddFunds.class);
		tvClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tvClick);
	}
	
	/**
	 * Inner class, so it uses the activity's pDialog, profiles, message and context fields.
	 */
	class composeMessage extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// The non-cancelable progress dialog blocks input until onPostExecute dismisses it.
			pDialog = new ProgressDialog(AbstractActivity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		// looks up the channel for the given shortcode
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// args[0] is the shortcode from the dialog; u is the stored uid, or 0 if none.
			params.add(new BasicNameValuePair("c", args[0]));
			params.add(new BasicNameValuePair("u", String
					.valueOf(mSharedPreferences.getInt("uid", 0))));
			String json = null;
			// getting JSON string from URL
			try {
				JSONParser jsonParser = new JSONParser();
				json = jsonParser.makeHttpRequest(
						"https://service.example/tele/getchannelfromsc.aspx",
						"POST", params);
				if (json != null) {
					Log.d("json", json);
					System.out.println(json.toString().trim().matches("NO"));
				}
				// The server replies "NO" for an unknown shortcode; that reply and a JSON parse
				// failure both return null, and profiles is only set on success.
				if ((json != null)
						&& (!json.toString().trim().equals("NO"))) {
					profiles = new JSONArray(json);
				} else
					json = null;

			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}

			return json;

		}

		/**
		 * After completing background task dismiss the progress dialog and show
		 * the data in UI
		 **/

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (file_url != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (profiles != null) {
							try {
								// Only the first channel in the reply is used; servicetype "4"
								// opens MessagingPublic and any other value opens Messaging.
								JSONObject c = profiles.getJSONObject(0);
								Intent i;
								if (c.getString("servicetype").toString()
										.equals("4"))
									i = new Intent(context,
											MessagingPublic.class);
								else
									i = new Intent(context, Messaging.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("channelid", c.getString("Id")
										.toString());
								i.putExtra("tvname", c.getString("channel")
										.toString());
								i.putExtra("d", c.getString("description")
										.toString());
								i.putExtra("i", "https://service.example/images/channels/"
										+ c.getString("image").toString());
								i.putExtra("p", c.getString("cost").toString());
								i.putExtra("type",
										c.getString("servicetype").toString());
								// Passes along the text typed in the compose dialog together with
								// the channel details.
								i.putExtra("message", message);
								startActivity(i);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Utils.toastMsg(
									context,
									"Oops Something went wrong! Please try again later!");
						}

					}

				});
			} else {
				// A null result covers a "NO" reply, a parse error and no response alike.
				Utils.toastMsg(context, "Shortcode does not Exist!");
			}
		}
	}
	/**
	 * invalidateOptionsMenu makes the activity call onCreateOptionsMenu again, which rebuilds the
	 * menu from the stored credit.
	 */
	static class VersionHelper {
		static void refreshActionBarMenu(Activity activity) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Static task that posts the stored uid and treats the raw response body as the new balance.
	 */
	static class updateBalance extends AsyncTask<String, String, String> {

		// fetches the current balance
		@Override
		public String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("u", String
					.valueOf(mSharedPreferences.getInt("uid", 0))));
			String json = null;
			// getting JSON string from URL
			JSONParser jsonParser = new JSONParser();
			json = jsonParser.makeHttpRequest(
					"https://service.example/tele/getbalance.aspx", "POST", params);
			if (json != null) {
				Log.d("json", json);
				System.out.println("new balance " + json);
			} else
				json = null;

			return json;

		}

		/**
		 * Stores the new balance and refreshes the credit menu item
		 **/
		@Override
		public void onPostExecute(String file_url) {
			System.out.println("new balance 2 "+file_url);
			SharedPreferences.Editor e = mSharedPreferences.edit();
			// The response is stored as "credit" and read straight back, so the value shown is the
			// one just committed.
			e.putString("credit", file_url);
			e.commit();
			String credit = mSharedPreferences.getString("credit", "0");
			System.out.println("credits : " + credit);
			// Removing id 3 and adding it again with the new title updates the balance without
			// rebuilding the whole menu; the re-added item gets order 2 instead of 3.
			menu.removeItem(3);
			menu.add(0, 3, 2, credit).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
}
