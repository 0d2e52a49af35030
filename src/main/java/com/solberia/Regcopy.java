/*
 * Runs a two-step mobile-number verification screen. The user picks a country code and enters a
 * number, confirms it in a dialog, and the reguser task posts the number with device and network
 * details to the registration endpoint. On success the screen switches to a waiting step, where a
 * countdown timer fills a progress bar and, when time runs out, asks the server to resend the SMS.
 * A local "smsrecived" broadcast marks the number as verified: it stores the active flag, posts an
 * activation request on a worker thread and opens Channels. Launching with the "changemobile"
 * extra reuses the flow with the stored uid, and the "MyPref" preferences carry uid, mobile,
 * credit, name and pic between steps.
 */
package com.solberia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.countrypicker.Country;
import com.google.android.gcm.GCMRegistrar;
import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.push.WakeLocker;
import com.solberia.utility.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Regcopy extends Activity {
	Button btnSendSMS;
	EditText txtPhoneNo;
	TextView txtMobile;
	TextView txtTrying;
	EditText txtCode, txtMessage;
	CountDownTimer mCountDownTimer;
	LinearLayout layStep1;
	LinearLayout layStep2;
	ProgressBar pbTimeLeft;
	/**
	 * Counts timer ticks for the progress bar. It is static, so every instance shares it, and it
	 * is reset to 0 in onEditClick, onStop and when the verification broadcast arrives.
	 */
	private static int progressStatus = 0;
	SharedPreferences mSharedPreferences;
	Spinner spinner;
	String[] array_spinner;
	ArrayAdapter adapter;
	private List<Country> allCountriesList;
	private static final String reguser = "https://messaging.example/tele/reg.aspx";

	/**
	 * GCM registration id sent as "a". It starts as "android" and is replaced by
	 * GCMRegistrar.getRegistrationId each time one of the registration blocks runs without
	 * throwing.
	 */
	static String regId = "android";
	/**
	 * Guards unregistering in onPause and onStop, so the receivers are unregistered only while
	 * this flag is true.
	 */
	public boolean receiversRegistered = false;
	ConnectionDetector cd;
	private ProgressDialog pDialog;
	/**
	 * Display name of the chosen country, sent as the "country" parameter in both registration and
	 * activation requests.
	 */
	private static String country = "";
	/**
	 * Server user id. It is parsed from the registration response, or read from preferences in
	 * change-number mode, and sent as "u" in the activation request.
	 */
	private static int uid = 0;
	private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Set only in onCreate when the "changemobile" extra is present. Nothing in this class sets it
	 * back to false, and because it is static it stays true for later instances in the same
	 * process.
	 */
	public static boolean changemobile = false;
	/**
	 * SMS attempts left. Starting at 1, the first timer expiry drops it to 0, so the resend branch
	 * is skipped and the screen closes to Channels.
	 */
	private int trial = 1;
	/**
	 * Raw body of the last registration response, "0" until one arrives. sendSMS skips its request
	 * while this is still "0" in change-number mode.
	 */
	String regResponse = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WakeLocker.acquire(getApplicationContext());
		System.out.println("changemobile " + intent.hasExtra("changemobile"));
		// The extra switches the screen into change-number mode: up navigation, a visible title
		// and a forced overflow menu.
		if (intent.hasExtra("changemobile")) {
			System.out.println("changemobile " + intent.hasExtra("changemobile"));
			changemobile = true;
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setDisplayUseLogoEnabled(true);
			this.getOverflowMenu();
		}
		// Preferences must be loaded before the branch below reads "active" and "mobile".
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		setContentView(R.layout.reg);
		// In change-number mode with an active account, the stored number is shown. Otherwise the
		// welcome text and the verification title are set.
		if (changemobile && mSharedPreferences.getInt("active", 0) == 1) {
			((TextView)findViewById(R.id.txtCurrent)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtCurrent)).setText("Current Mobile#: " + mSharedPreferences.getString("mobile", ""));
		} else {
			((TextView)findViewById(R.id.txtwelcometeletxt)).setText(R.string.welcometeletxt);
			getActionBar().setTitle(R.string.verifymobiletitle);
		}

		// The SMS receiver is registered here for the push display action, and onResume registers
		// it again for "smsrecived".
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiverSMS, new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));

		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);
		txtMobile = (TextView) findViewById(R.id.txtMobile);
		txtTrying = (TextView) findViewById(R.id.txtTring);
		txtCode = (EditText) findViewById(R.id.txtCode);
		layStep1 = (LinearLayout) findViewById(R.id.layStep1);
		layStep2 = (LinearLayout) findViewById(R.id.layStep2);
		pbTimeLeft = (ProgressBar) findViewById(R.id.time);
		spinner = (Spinner) findViewById(R.id.ddlType2);
		// The spinner is backed by a one-element array. Its text is swapped in place and the
		// adapter notified, so the spinner only ever shows one entry.
		array_spinner = new String[1];
		array_spinner[0] = "Choose Country";
		// Extras "name" and "code" prefill the country and dialing code, and the phone field gets
		// focus.
		if (getIntent().hasExtra("name")) {
			txtCode.setText(getIntent().getStringExtra("code"));
			array_spinner[0] = getIntent().getStringExtra("name");
			country = getIntent().getStringExtra("name");
			txtPhoneNo.setFocusableInTouchMode(true);
			txtPhoneNo.requestFocus();
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);
		spinner.setAdapter(adapter);
		spinner.setOnTouchListener(Spinner_OnTouch);
		cd = new ConnectionDetector(getApplicationContext());
		// Without connectivity onCreate returns here, so the text watcher, the send button, GCM
		// setup and the country list are never set up.
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			Utils.toastMsg(getApplicationContext(), "Please connect to working Internet connection");
			return;
		}
		// Typed codes are compared exactly against the country list's keys. If the list holds key
		// "44", typing "44" shows that key's name; no match shows "Invalid Code", which the send
		// button rejects.
		txtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("textchanged" + s);
				boolean flag = false;
				for (Country obj : allCountriesList) {
					if (obj.getCode().equals(s.toString())) {
						System.out.println("true");
						array_spinner[0] = obj.getName();
						adapter.notifyDataSetChanged();
						flag = true;
						break;
					}
				}
				if (!flag) {
					System.out.println("false");
					array_spinner[0] = "Invalid Code";
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Checks run in a fixed order: spinner text, code, number present, then number length.
		// Only the first failure is reported.
		btnSendSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String err = "";

				System.out.println(spinner.getSelectedItem().toString());
				// Drop a leading zero from the number
				if (txtPhoneNo.getText().toString().trim().length() > 0)
					if ("0".equalsIgnoreCase(txtPhoneNo.getText().toString().substring(0, 1)))
						txtPhoneNo.setText(txtPhoneNo.getText().toString()
										.substring(1, txtPhoneNo.getText().length()));
				if (!spinner.getSelectedItem().toString().equals("Invalid Code")) {
					if (txtCode.getText().toString().trim().length() > 0) {
						if (txtPhoneNo.getText().toString().trim().length() > 0) {
							// The trimmed number must be longer than six characters: "1234567"
							// passes and "123456" gives "Invalid Mobile Number!".
							if (txtPhoneNo.getText().toString().trim().length() > 6) {
								// The popVerify listener is invoked directly to show the
								// confirmation dialog. Registration starts only when its OK button
								// is pressed.
								new popVerify("").onClick(v);
							} else {
								err = "Invalid Mobile Number!";
							}
						} else {
							err = "Please Enter Mobile Number!";
						}
					} else {
						err = "Please Choose Country!";
					}
				} else {
					err = "Invalid Country Code!";
				}
				if (err.trim().length() > 0) {
					Utils.toastMsg(getApplicationContext(), err);
				}
			}
		});
		// Make sure the device has the proper dependencies.
		try {
			// Any GCM failure is swallowed, so the screen still works on devices where these
			// checks throw.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
			// Get GCM registration id
			regId = GCMRegistrar.getRegistrationId(this);
			Log.d("regid", regId);

			// Check if regid already presents
			if (regId.equals("")) {
				// Registration is not present, register now with GCM
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch (Exception e) {
		}
		// Set even when the try block above threw before registering the receiver.
		receiversRegistered = true;

		// The country list must be loaded before setDefaultCountry searches it.
		getAllCountries();
		if (!getIntent().hasExtra("name")) {
			setDefaultCountry();
		}
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Register straight away when the SIM reports its own number
		if (Reg.hasPermissions(this, Manifest.permission.READ_PHONE_STATE) && tMgr.getLine1Number() != null && tMgr.getLine1Number().length() > 3 && !changemobile)
			new reguser().execute();

	}

	/**
	 * Matches the device's dialing code, compared as a string, against the country list. For
	 * example, 91 matches key "91" and fills both the name and the code. The code field is
	 * disabled in both outcomes, so the code can be changed only through the country picker.
	 */
	public void setDefaultCountry() {
		int zip = Utils.GetCountryZipCode(this);
		System.out.println(String.valueOf(zip));
		boolean flag = false;
		for (Country obj : allCountriesList) {
			if (obj.getCode().equals(String.valueOf(zip))) {
				System.out.println("true");
				array_spinner[0] = obj.getName();
				country = obj.getName();
				txtCode.setText(obj.getCode());
				adapter.notifyDataSetChanged();
				flag = true;
				txtCode.setEnabled(false);
				spinner.setEnabled(true);
				break;
			}
		}
		if (!flag) {
			System.out.println("false");
			array_spinner[0] = "Choose Country";
			adapter.notifyDataSetChanged();
			txtCode.setEnabled(false);
			spinner.setEnabled(true);
		}
	}

	// Touching the country spinner opens the country picker instead
	private final View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
		// On ACTION_UP this screen finishes and CountryReg starts. Returning true consumes every
		// touch, so the spinner's own dropdown never opens.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				finish();
				Intent intent = new Intent(getApplicationContext(), CountryReg.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			return true;
		}
	};

	/**
	 * Parses a JSON object whose keys are dialing codes and whose values are country names. The
	 * list is returned only on the first successful parse; later calls, and a failed parse, return
	 * null. Callers here ignore the return value and use the field.
	 */
	public List<Country> getAllCountries() {
		if (allCountriesList == null) {
			try {
				allCountriesList = new ArrayList<Country>();

				String allCountriesString = Utils.readFileAsString(this);
				JSONObject jsonObject = new JSONObject(allCountriesString);
				String key;
				for (Iterator<?> iter = jsonObject.keys(); iter.hasNext();) {
					key = (String) iter.next();
					Country country = new Country();
					country.setCode(key);
					country.setName(jsonObject.getString(key));
					allCountriesList.add(country);
				}

				return allCountriesList;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Stops the countdown and returns to step one. A registration request already running is not
	 * cancelled.
	 */
	public void onEditClick(View pressed) {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		progressStatus = 0;
		layStep1.setVisibility(View.VISIBLE);
		layStep2.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiverSMS, new IntentFilter("smsrecived"));
		registerReceiver(mHandleMessageReceiver, new IntentFilter("smsrecived"));
		receiversRegistered = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiversRegistered) {
			unregisterReceiver(mHandleMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiverSMS);
			receiversRegistered = false;
		}

	}

	@Override
	protected void onStop() {
		progressStatus = 0;
		if (receiversRegistered) {
			unregisterReceiver(mHandleMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiverSMS);
			receiversRegistered = false;
		}
		super.onStop();
	}

	/**
	 * Background registration request. Its result is "0", "" or a uid or status string, which
	 * onPostExecute maps to a toast or to step two.
	 */
	class reguser extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Regcopy.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Registers or updates the mobile number on the server
		 * */

		protected String doInBackground(String... args) {
			try {
				GCMRegistrar.checkDevice(Regcopy.this);
				GCMRegistrar.checkManifest(Regcopy.this);

				registerReceiver(mHandleMessageReceiver, new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));

				regId = GCMRegistrar.getRegistrationId(Regcopy.this);
				Log.d("regid", regId);

				// Check if regid already presents
				if (regId.equals("")) {
					// Registration is not present, register now with GCM
					GCMRegistrar.register(Regcopy.this, "YOUR_GCM_SENDER_ID");
				}
			} catch (Exception e) {

			}
			// uidtoreg, sent as "u", is the stored uid in change-number mode and 0 otherwise.
			if (changemobile) {
				uid = mSharedPreferences.getInt("uid", 0);
			}
			int uidtoreg = mSharedPreferences.getInt("uid", 0);
			if (!changemobile)
				uidtoreg = 0;
			// The code and number are joined without a plus sign, for example "44" and
			// "7700900123" give "447700900123".
			String mobile = txtCode.getText().toString() + txtPhoneNo.getText().toString();
			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			boolean phoneState = Reg.hasPermissions(Regcopy.this, Manifest.permission.READ_PHONE_STATE);

			// With phone-state permission and a SIM number longer than 3 characters outside
			// change-number mode, the SIM number replaces the typed one.
			if (phoneState && tMgr.getLine1Number() != null && tMgr.getLine1Number().length() > 3 && !changemobile)
				mobile = tMgr.getLine1Number();

			System.out.println("add/update mobile " + mobile + " " + String.valueOf(uidtoreg));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String PhoneModel = Build.MODEL;
			String AndroidVersion = Build.VERSION.RELEASE;

			// "s" is "1" in this request and "2" in the activation request. Without phone-state
			// permission, "ph", "sim" and "im" are sent as null.
			params.add(new BasicNameValuePair("s", "1"));
			params.add(new BasicNameValuePair("u", String.valueOf(uidtoreg)));
			params.add(new BasicNameValuePair("m", mobile));
			params.add(new BasicNameValuePair("v", PhoneModel + "," + AndroidVersion));
			params.add(new BasicNameValuePair("c", txtCode.getText().toString()));
			params.add(new BasicNameValuePair("a", regId));
			params.add(new BasicNameValuePair("country", country));
			params.add(new BasicNameValuePair("nc", tMgr.getNetworkCountryIso()));
			params.add(new BasicNameValuePair("no", tMgr.getNetworkOperatorName()));
			params.add(new BasicNameValuePair("sc", tMgr.getSimCountryIso()));
			params.add(new BasicNameValuePair("so", tMgr.getSimOperator()));
			params.add(new BasicNameValuePair("ph", phoneState ? tMgr.getLine1Number() : null));
			params.add(new BasicNameValuePair("sim", phoneState ? tMgr.getSimSerialNumber() : null));
			params.add(new BasicNameValuePair("im", phoneState ? tMgr.getDeviceId() : null));

			JSONParser jsonParser = new JSONParser();

			System.out.println("uidtoreg" + uid);
			System.out.println("changemobile" + changemobile);
			// A null response becomes "", which makes the JSONArray parse throw, so the task
			// returns "" and shows the failure toast.
			String res = jsonParser.makeHttpRequest(reguser, "POST", params);
			if (res == null)
				res = "";
			regResponse = res;

			System.out.println("JSOn" + res.trim());
			try {
				pDialog.dismiss();
				// The response is read as a JSON array, and every field comes from its first
				// object.
				JSONArray array = new JSONArray(res.trim());
				JSONObject subObject = array.getJSONObject(0);
				System.out.println("has uid" + subObject.has("uid"));

				// In change-number mode the server's "status" string is returned unchanged and no
				// preferences are written.
				if (changemobile)
					return subObject.getString("status");
				else if (subObject.has("uid") || changemobile) {
					SharedPreferences.Editor edit = mSharedPreferences.edit();

					// When "active" is present, the active flag, credit from "bal", the name
					// ("Guest" if empty) and the pic without ".jpg" are stored. Otherwise the
					// account is stored as inactive.
					if (subObject.has("active")) {
						edit.putInt("active", Integer.parseInt(subObject.getString("active")));
						edit.putString("credit", subObject.getString("bal"));
						String uname = "Guest";
						if (subObject.getString("name").length() > 0)
							uname = subObject.getString("name");
						edit.putString("name", uname);
						edit.putString("pic", subObject.getString("pic").replace(".jpg", ""));
					} else {
						edit.putInt("active", 0);
					}
					uid = Integer.parseInt(subObject.getString("uid"));
					edit.putInt("uid", uid);
					edit.putString("profileid", subObject.getString("username"));
					edit.putString("mobile", mobile);
					edit.putString("sim", subObject.getString("sim"));
					edit.commit();
					// An already active account goes straight to Channels.
					if (subObject.has("active") && subObject.getString("active").equals("1")) {
						Intent intent = new Intent(getApplicationContext(), Channels.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getApplicationContext().startActivity(intent);
					}

					// When the SIM reports its own number, this broadcast triggers
					// mHandleMessageReceiverSMS at once, without waiting for an SMS.
					String ph = phoneState ? tMgr.getLine1Number() : null;
					if (ph != null && ph.length() > 3 && !changemobile) {
						Intent intent = new Intent("smsrecived");
						LocalBroadcastManager.getInstance(Regcopy.this).sendBroadcast(intent);
					}

					// A uid of 0 returns "0", which onPostExecute reports as an existing number.
					// Any other uid leads to step two.
					return String.valueOf(uid);
				} else
					return "0";

			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * Shows the verification step, or an error when registration failed
		 * **/
		protected void onPostExecute(String file_url) {
			// "0" means the number already exists and "" means failure. Any other value, including
			// a change-number status, shows step two with the entered number.
			Log.d("result", file_url);
			System.out.println("update uid" + uid + "regid" + regId);
			if (file_url.equals("0")) {
				Utils.toastMsg(getApplicationContext(), "Mobile Number already exist!");
			} else if (file_url.length() == 0) {
				Utils.toastMsg(getApplicationContext(), "Registration failed! Please try again.");
			} else {
				layStep2.setVisibility(View.VISIBLE);
				layStep1.setVisibility(View.GONE);
				txtMobile.setText(txtCode.getText().toString() + txtPhoneNo.getText().toString());
			}
		}
	}

	/**
	 * Resend request. It posts only the joined number as "m", and its result is discarded because
	 * there is no onPostExecute.
	 */
	class sendSMS extends AsyncTask<String, String, String> {
		/**
		 * Asks the server to send the activation SMS again
		 * */

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("m", txtCode.getText().toString() + txtPhoneNo.getText().toString()));
			JSONParser jsonParser = new JSONParser();

			// `&` evaluates both operands. "OK" is returned without a request only when no
			// registration response has arrived yet in change-number mode.
			if ("0".equals(regResponse) & changemobile)
				return "OK";
			else
				return jsonParser.makeHttpRequest("https://messaging.example/tele/sendsms.aspx", "POST", params);

		}
	}

	/**
	 * Receiver for push messages; does nothing
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Registered in onCreate, onResume, reguser and the SMS receiver, and unregistered in
		// onPause and onStop.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	/**
	 * Activates the account once the verification message has arrived
	 * */
	private final BroadcastReceiver mHandleMessageReceiverSMS = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				GCMRegistrar.checkDevice(Regcopy.this);
				GCMRegistrar.checkManifest(Regcopy.this);
				registerReceiver(mHandleMessageReceiver, new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
				regId = GCMRegistrar.getRegistrationId(Regcopy.this);
				Log.d("regid", regId);
				// Check if regid already presents
				if (regId.equals("")) {
					// Registration is not present, register now with GCM
					GCMRegistrar.register(Regcopy.this, "YOUR_GCM_SENDER_ID");
				}
			} catch (Exception e) {

			}
			Log.d("New message reg activity", "New message reg activity");
			// In change-number mode the uid comes from preferences; otherwise it is the one
			// reguser parsed.
			if (changemobile) {
				uid = mSharedPreferences.getInt("uid", 0);
			}
			System.out.println("update uid" + uid + "regid" + regId);
			// The account is marked active and the number stored, with "+" removed from the code,
			// before the activation request runs, so these values stay even if that request fails.
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			edit.putInt("active", 1);
			edit.putString("mobile", txtCode.getText().toString().replace("+", "") + txtPhoneNo.getText().toString());
			if (!changemobile)
				edit.putString("uname", "Guest");
			edit.commit();
			// The activation request runs on a plain thread because it uses the network. On
			// success it refreshes the profile preferences, releases the wake lock, finishes this
			// screen and opens Channels. A JSON failure is only printed and the screen stays open.
			final Runnable r = new Runnable() {
				public void run() {
					String mobile = txtCode.getText().toString() + txtPhoneNo.getText().toString();
					Log.d("mobile", mobile);
					TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					Log.d("phone", String.valueOf(tMgr.getLine1Number()));
					if (Reg.hasPermissions(Regcopy.this, Manifest.permission.READ_PHONE_STATE) && tMgr.getLine1Number() != null && tMgr.getLine1Number().length() > 3 && !changemobile)
						mobile = tMgr.getLine1Number();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// "s" is "2" with "active" set to "1", unlike the registration request.
					params.add(new BasicNameValuePair("s", "2"));
					params.add(new BasicNameValuePair("u", String.valueOf(uid)));
					params.add(new BasicNameValuePair("active", "1"));
					params.add(new BasicNameValuePair("m", mobile));
					params.add(new BasicNameValuePair("c", txtCode.getText().toString()));
					params.add(new BasicNameValuePair("a", regId));
					params.add(new BasicNameValuePair("country", country));

					JSONParser jsonParser = new JSONParser();
					String res = jsonParser.makeHttpRequest(reguser, "POST", params);
					if (res == null)
						res = "";
					Log.d("update active", res);

					try {
						JSONArray array = new JSONArray(res.trim());
						JSONObject subObject = array.getJSONObject(0);
						System.out.println("has uid" + subObject.has("uid"));
						String uname = subObject.getString("name");
						String pic = subObject.getString("pic");
						String bal = subObject.getString("bal");
						String profileid = subObject.getString("username");
						if (uname.toString().trim().length() <= 0)
							uname = "Guest";
						System.out.println("new balance " + bal);
						SharedPreferences.Editor edit = mSharedPreferences.edit();
						edit.putString("credit", bal);
						edit.putString("mobile", mobile);
						edit.putString("name", uname);
						edit.putString("profileid", profileid);
						edit.putString("sim", subObject.getString("sim"));
						edit.putString("pic", pic.replace(".jpg", ""));
						edit.commit();

						WakeLocker.release();
						finish();
						Intent intent = new Intent(getApplicationContext(), Channels.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getApplicationContext().startActivity(intent);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			// The countdown is stopped so that no resend fires after the message has arrived.
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
			progressStatus = 0;
			new Thread(r).start();
		}
	};

	/**
	 * Confirmation dialog for the entered number. pid is only logged.
	 */
	public class popVerify implements View.OnClickListener {
		private final String pid;

		public popVerify(String pid) {
			Log.d("pidonclick", pid);
			this.pid = pid;
		}

		@Override
		public void onClick(View v) {
			Log.d("imgurl2", pid);

			AlertDialog.Builder builder = new AlertDialog.Builder(Regcopy.this);
			TextView ti = new TextView(Regcopy.this);

			// The placeholder becomes "+", the code and the number, and Html.fromHtml renders the
			// bold text and line breaks.
			String msg = "<br/><b>Is this your correct number ? <br/><br/>##phonenumber##<br/><br/> An SMS with your activation code will be sent to this number.";

			ti.setText(Html.fromHtml(msg.replace("##phonenumber##", "   +" + txtCode.getText().toString() + txtPhoneNo.getText().toString())));
			ti.setPadding(30, 10, 0, 0);
			builder.setView(ti);

			// "Edit" only closes the dialog, so the user can correct the fields.
			builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Registration and the countdown start together. 300000 ms with 3000 ms ticks
					// gives about 100 ticks over five minutes, each adding one to the progress
					// bar.
					new reguser().execute();
					// Wait for the activation SMS, resending it when the time runs out
					mCountDownTimer = new CountDownTimer(300000, 3000) {
						@Override
						public void onTick(long millisUntilFinished) {
							progressStatus++;
							pbTimeLeft.setProgress(progressStatus);
						}

						@Override
						public void onFinish() {
							System.out.println("Timer finished");
							// With trial at 1 this becomes 0, so the resend branch is skipped and
							// the second branch runs.
							trial--;
							txtTrying.setText("Trying Again... Please Wait..");
							if (trial > 0) {
								progressStatus = 0;
								// start() restarts this same timer for another five minutes, with
								// progress back at 0.
								start();
								WakeLocker.acquire(getApplicationContext());
								new sendSMS().execute();
							}
							if (trial <= 0) {
								txtTrying.setText("Please Contact Us at support@messaging.example");
								finish();
								Intent channelsIntent = new Intent(getApplicationContext(), Channels.class);
								channelsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getApplicationContext().startActivity(channelsIntent);
							}
						}
					};
					mCountDownTimer.start();
				}
			});
			builder.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only change-number mode adds items. Ids 1 and 2 match the cases in
		// onOptionsItemSelected.
		if (changemobile) {
			menu.add(Menu.NONE, 1, Menu.FIRST, "Add Funds").setIcon(R.drawable.points).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 2, 2, "Settings").setIcon(R.drawable.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		Log.d("1home", "1home" + String.valueOf(item.getItemId()));
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(getApplicationContext(), AddFunds.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 2:
			Intent intent2 = new Intent(getApplicationContext(), Settings.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;
		// The up arrow, enabled in change-number mode, behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the wake lock acquired in onCreate and, on retries, in the timer.
		WakeLocker.release();
		System.out.println("I m destroying");
	}

	/**
	 * Forces the overflow menu to show even on devices with a hardware menu key
	 */
	private void getOverflowMenu() {
		// Uses reflection to set ViewConfiguration's private static "sHasPermanentMenuKey" to
		// false. If the field does not exist, the exception is printed and the menu key behaviour
		// is unchanged.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
