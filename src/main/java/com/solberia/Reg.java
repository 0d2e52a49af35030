/*
 * Runs the phone-number registration screen. The user picks a country dialing code and enters a
 * number, then confirms it in a dialog. The app then posts device and number details to a
 * registration endpoint and waits for an activation signal before opening Channels. Country codes
 * come from a JSON file loaded once into allCountriesList, which both the code field's text
 * watcher and setDefaultCountry search. Confirming starts the reguser task and a countdown that
 * resends the SMS once through sendSMS before giving up. Activation arrives as a local
 * "smsrecived" broadcast handled by mHandleMessageReceiverSMS, and the static changemobile flag
 * switches the screen into a number-change mode that reuses the stored uid.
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
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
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

public class Reg extends Activity {

	Spinner spinner;
	Button btnSendSMS;
	ArrayAdapter adapter;
	String[] array_spinner;
	ConnectionDetector cd;
	EditText txtPhoneNo;
	TextView txtMobile;
	EditText txtCode;
	LinearLayout layStep1;
	LinearLayout layStep2;
	TextView txtTrying;
	/**
	 * Count of timer ticks shown on pbTimeLeft. It is static, so it outlives this instance, and it
	 * is reset to 0 by onEditClick, onStop, the timer's retry and the activation receiver.
	 */
	private static int progressStatus = 0;
	CountDownTimer mCountDownTimer;
	ProgressBar pbTimeLeft;
	private static final String reguser = "https://sms-service.example/tele/regmultinew.aspx";
	private ProgressDialog pDialog;

	/**
	 * Lets onPause and onStop unregister the receivers only once. It is set true in onCreate (when
	 * online) and in onResume.
	 */
	public boolean receiversRegistered = false;
	/**
	 * GCM registration id sent as parameter "a". It is refreshed from GCMRegistrar in onCreate, in
	 * reguser and in the activation receiver.
	 */
	static String regId = "android";
	/**
	 * Country name sent as parameter "country". It is set from the "name" extra or by
	 * setDefaultCountry when a code matches.
	 */
	private static String country = "";
	/**
	 * User id from the server or, in change mode, from preferences. The activation update sends it
	 * as "u".
	 */
	private static int uid = 0;
	private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Set true when the activity starts with a "changemobile" extra. Nothing here sets it back to
	 * false, so it stays true for later instances in the same process.
	 */
	public static boolean changemobile = false;

	/**
	 * Raw body of the last reguser reply, "0" until one completes. sendSMS skips its request while
	 * this is still "0" in change mode.
	 */
	String regResponse = "0";

	SharedPreferences mSharedPreferences;

	/**
	 * Returns false as soon as one permission is not granted. Below Android M, or with a null
	 * context or array, it returns true without checking, since runtime grants exist only from M
	 * on.
	 */
	public static boolean hasPermissions(Context context,
			String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int PERMISSION_ALL = 1;
		String[] PERMISSIONS = { Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.GET_TASKS };

		// The request is asynchronous and onCreate carries on without waiting. reguser checks
		// READ_PHONE_STATE again before reading phone details.
		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		}
		Intent i = getIntent();

		// Held until onDestroy or a successful activation update releases it. The timer's retry
		// acquires it again.
		WakeLocker.acquire(getApplicationContext());
		System.out.println("changemobile " + i.hasExtra("changemobile"));
		if (i.hasExtra("changemobile")) {
			System.out.println("changemobile " + i.hasExtra("changemobile"));
			changemobile = true;
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setDisplayUseLogoEnabled(true);
			getOverflowMenu();
		}
		mSharedPreferences = getApplicationContext().getSharedPreferences(
				"MyPref", Context.MODE_PRIVATE);

		setContentView(R.layout.reg);

		// In change mode with an already active account the stored number is shown. Otherwise the
		// welcome text and verify title are used.
		if (changemobile && mSharedPreferences.getInt("active", 0) == 1) {
			((TextView) findViewById(R.id.txtCurrent)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtCurrent)).setText("Current Mobile#: "
					+ mSharedPreferences.getString("mobile", ""));
		} else {
			((TextView) findViewById(R.id.txtwelcometeletxt))
					.setText(R.string.welcometeletxt);
			getActionBar().setTitle(R.string.verifymobiletitle);
		}

		// The activation receiver is also registered locally for the display-message action.
		// onResume adds a second registration for the "smsrecived" action.
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiverSMS, new IntentFilter(
				"com.androidhive.pushnotifications.DISPLAY_MESSAGE"));

		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);

		txtMobile = (TextView) findViewById(R.id.txtMobile);
		txtTrying = (TextView) findViewById(R.id.txtTring);
		txtCode = (EditText) findViewById(R.id.txtCode);
		layStep1 = (LinearLayout) findViewById(R.id.layStep1);
		layStep2 = (LinearLayout) findViewById(R.id.layStep2);
		pbTimeLeft = (ProgressBar) findViewById(R.id.time);
		spinner = (Spinner) findViewById(R.id.ddlType2);
		// The spinner holds a single entry whose text is swapped in place and refreshed with
		// notifyDataSetChanged, so the selected item is always this label.
		this.array_spinner = new String[1];
		array_spinner[0] = "Choose Country";

		// The "name" and "code" extras preselect the country and code, and in that case
		// setDefaultCountry is skipped further down.
		if (getIntent().hasExtra("name")) {
			txtCode.setText(getIntent().getStringExtra("code"));
			array_spinner[0] = getIntent().getStringExtra("name");
			country = getIntent().getStringExtra("name");
			txtPhoneNo.setFocusableInTouchMode(true);
			txtPhoneNo.requestFocus();
		}

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array_spinner);
		spinner.setAdapter(adapter);
		spinner.setOnTouchListener(Spinner_OnTouch);
		cd = new ConnectionDetector(getApplicationContext());

		// Check if Internet present
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			Utils.toastMsg(getApplicationContext(),
					"Please connect to working Internet connection");
		} else {

			// Reached only when online. Offline, the watcher, button handler, GCM setup and
			// country loading are all skipped, so the button does nothing.
			txtCode.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					System.out.println("textchanged" + s);
					boolean flag = false;

					// Exact match of the typed text against loaded codes. Typing "4" then "44"
					// shows "Invalid Code" after "4" if no entry has code "4", then the matching
					// name for "44" if one exists.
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
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			btnSendSMS.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String err = "";
					System.out.println(spinner.getSelectedItem().toString());
					// A leading zero is dropped before validation. For example, "07123456" becomes
					// "7123456", whose 7 characters pass the length check, while "0712345" becomes
					// 6 characters and is rejected.
					if (txtPhoneNo.getText().toString().trim().length() > 0
							&& "0".equalsIgnoreCase(txtPhoneNo.getText()
									.toString().substring(0, 1))) {
						txtPhoneNo.setText(txtPhoneNo
								.getText()
								.toString()
								.substring(1, txtPhoneNo.getText().length()));
					}
					// Checks run in order: the label must not be "Invalid Code", the code field
					// must be non-empty, and the number must exceed 6 characters. Only the first
					// failing check's message is toasted.
					if (!spinner.getSelectedItem().toString()
							.equals("Invalid Code")) {
						if (txtCode.getText().toString().trim().length() > 0) {
							if (txtPhoneNo.getText().toString().trim().length() > 6) {
								// The dialog listener is invoked directly with an empty id instead
								// of being attached to a view.
								new popVerify("").onClick(v);
							} else {
								err = "Invalid Mobile Number!";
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

			// Any exception from the GCM checks or registration is swallowed, leaving regId at its
			// previous value.
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
				regId = GCMRegistrar.getRegistrationId(this);

				Log.d("regid", regId);
				if (regId.equals("")) {
					// register is asynchronous, so the id read straight after can still be empty.
					// reguser and the activation receiver read it again later.
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					regId = GCMRegistrar.getRegistrationId(this);
				}

			} catch (Exception e) {
			}

			receiversRegistered = true;
			// Must run before setDefaultCountry, which searches the list this fills.
			getAllCountries();
			if (getIntent().hasExtra("name")) {

			} else {
				setDefaultCountry();
			}

		}
	}

	/**
	 * Matches the device's dialing code from Utils.GetCountryZipCode against the loaded list. On a
	 * match the code field and spinner are both disabled, locking the country. With no match the
	 * label reads "Choose Country" and only the spinner stays enabled; a disabled view does not
	 * pass touches to its touch listener, so the spinner is then the only way to change country.
	 * Setting txtCode also fires the text watcher, which finds the same entry.
	 */
	public void setDefaultCountry() {
		@SuppressWarnings("deprecation")
		int zip = Utils.GetCountryZipCode(this);
		System.out.println(String.valueOf(zip));

		boolean flag = false;

		for (Country obj : allCountriesList) {
			if (obj.getCode().equals(String.valueOf(zip))) {
				System.out.println("true");
				array_spinner[0] = obj.getName();
				country = obj.getName();
				txtCode.setText(obj.getCode());
				txtCode.setEnabled(false);
				spinner.setEnabled(false);
				adapter.notifyDataSetChanged();
				flag = true;
				break;
			}
		}
		if (!flag) {
			System.out.println("false");
			array_spinner[0] = "Choose Country";
			txtCode.setEnabled(false);
			spinner.setEnabled(true);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * List of dialing code and country name pairs, null until getAllCountries first runs.
	 */
	private List<Country> allCountriesList;

	/**
	 * Each key of the JSON object becomes a Country code and its string value the name. The list
	 * is filled only on the first call, which returns it; later calls and a failed first load
	 * return null, so callers here use the field instead. The list is assigned before parsing, so
	 * a parse error leaves it non-null with whatever entries were read.
	 */
	public List<Country> getAllCountries() {

		if (allCountriesList == null) {
			try {
				allCountriesList = new ArrayList<Country>();

				String allCountriesString = Utils.readFileAsString(this);
				JSONObject jsonObject = new JSONObject(allCountriesString);

				for (@SuppressWarnings("unchecked")
				Iterator<String> it = jsonObject.keys(); it.hasNext();) {
					String code = it.next();

					Country country = new Country();
					country.setCode(code);
					country.setName(jsonObject.getString(code));

					allCountriesList.add(country);
				}

				return allCountriesList;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Send attempts left. Each timer expiry decrements it, so starting from 2 the SMS is resent
	 * once and the second expiry gives up.
	 */
	private int trial = 2;

	/**
	 * Shows a confirmation dialog with the full number and, on OK, starts registration and the
	 * countdown. pid is only logged.
	 */
	public class popVerify implements View.OnClickListener {
		private final String pid;

		public popVerify(String id) {
			Log.d("pidonclick", id);
			this.pid = id;

		}

		@Override
		public void onClick(View view) {

			Log.d("imgurl2", pid);

			AlertDialog.Builder builder = new AlertDialog.Builder(Reg.this);
			final TextView input = new TextView(Reg.this);
			// The placeholder becomes "+", the code and the number. For example, code "44" and
			// number "7123456" display as "+447123456".
			String msg = "<br/><b>Is this your correct number ? <br/><br/>##phonenumber##<br/><br/> An SMS with your activation code will be sent to this number.";

			input.setText(Html.fromHtml(msg
					.replace("##phonenumber##",
							"   +" + txtCode.getText().toString()
									+ txtPhoneNo.getText().toString())));
			input.setPadding(30, 10, 0, 0);
			builder.setView(input);

			builder.setNegativeButton("Edit",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// reguser runs alongside the timer. The timer is cancelled by the
							// activation receiver or by onEditClick.
							new reguser().execute();
							// 200000 ms with a 2000 ms interval gives about 100 ticks per round,
							// each adding 1 to progressStatus.
							mCountDownTimer = new CountDownTimer(200000, 2000) {

								@Override
								public void onTick(long millisUntilFinished) {
									progressStatus += 1;
									pbTimeLeft.setProgress(progressStatus);
								}

								@Override
								public void onFinish() {
									System.out.println("Timer finished");
									// Starting from 2, the first expiry leaves 1, resets progress,
									// restarts this timer and resends the SMS. The second expiry
									// leaves 0, finishes this activity and opens Channels.
									trial--;
									txtTrying.setText("Trying Again... Please Wait..");
									if (trial > 0) {
										progressStatus = 0;
										start();
										WakeLocker
												.acquire(getApplicationContext());
										new sendSMS().execute();
									}
									if (trial <= 0) {
										txtTrying
												.setText("Please Contact Us at support@sms-service.example");
										finish();
										Intent iintent = new Intent(
												getApplicationContext(),
												Channels.class);
										iintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										getApplicationContext()
												.startActivity(iintent);
									}

								}
							}.start();

						}
					});
			builder.show();
		};
	}

	/**
	 * Does nothing on receipt. It is registered with the platform in onCreate, reguser, the
	 * activation receiver and onResume, and unregistered in onPause and onStop.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Assumes the countdown has already been created. It cancels it, clears progress and switches
	 * back to the number-entry layout.
	 */
	public void onEditClick(View v) {
		mCountDownTimer.cancel();
		progressStatus = 0;
		layStep1.setVisibility(View.VISIBLE);
		layStep2.setVisibility(View.GONE);
	};

	/**
	 * Posts the registration and maps the reply to a result for onPostExecute. In change mode that
	 * is the server's "status"; otherwise it is the uid as text, "" on unparseable JSON, or "0"
	 * when the reply has no uid.
	 */
	class reguser extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user cannot act while the request runs. doInBackground
			// dismisses it before parsing.
			pDialog = new ProgressDialog(Reg.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {

			try {
				GCMRegistrar.checkDevice(Reg.this);
				GCMRegistrar.checkManifest(Reg.this);
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
				regId = GCMRegistrar.getRegistrationId(Reg.this);

				Log.d("regid", regId);
				if (regId.equals("")) {
					GCMRegistrar.register(Reg.this, "YOUR_GCM_SENDER_ID");
					regId = GCMRegistrar.getRegistrationId(Reg.this);
				}

			} catch (Exception e) {
			}
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			boolean phoneState = hasPermissions(Reg.this, Manifest.permission.READ_PHONE_STATE);
			// uidtoreg is the stored uid only in change mode, so a fresh registration sends 0.
			if (changemobile) {
				uid = mSharedPreferences.getInt("uid", 0);
			}
			int uidtoreg = mSharedPreferences.getInt("uid", 0);
			if (!changemobile) {
				uidtoreg = 0;
			}
			String mobile = txtCode.getText().toString()
					+ txtPhoneNo.getText().toString();
			// The SIM's own number replaces the typed one only with phone-state permission,
			// outside change mode, with more than 6 characters, and with only digits once "+" is
			// removed. For example, "+1234567890" passes and is sent with its "+".
			if (phoneState && tManager.getLine1Number() != null
					&& tManager.getLine1Number().length() > 6
					&& !changemobile
					&& tManager.getLine1Number().replace("+", "")
							.matches("^[0-9]+$") && !changemobile)
				mobile = tManager.getLine1Number();

			System.out.println("add/update mobile " + mobile + " "
					+ String.valueOf(uidtoreg));

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String PhoneModel = android.os.Build.MODEL;
			String AndroidVersion = android.os.Build.VERSION.RELEASE;
			params.add(new BasicNameValuePair("app", "1"));
			params.add(new BasicNameValuePair("s", "1"));
			params.add(new BasicNameValuePair("u", String.valueOf(uidtoreg)));
			params.add(new BasicNameValuePair("m", mobile));
			params.add(new BasicNameValuePair("v", PhoneModel + ","
					+ AndroidVersion));
			params.add(new BasicNameValuePair("c", txtCode.getText().toString()));
			params.add(new BasicNameValuePair("a", regId));
			params.add(new BasicNameValuePair("country", country));

			params.add(new BasicNameValuePair("nc", tManager
					.getNetworkCountryIso()));
			params.add(new BasicNameValuePair("no", tManager
					.getNetworkOperatorName()));
			params.add(new BasicNameValuePair("sc", tManager.getSimCountryIso()));
			params.add(new BasicNameValuePair("so", tManager.getSimOperator()));
			// These three values are null when READ_PHONE_STATE is not granted.
			params.add(new BasicNameValuePair("ph", phoneState ? tManager.getLine1Number() : null));
			params.add(new BasicNameValuePair("sim", phoneState ? tManager
					.getSimSerialNumber() : null));
			params.add(new BasicNameValuePair("im", phoneState ? tManager.getDeviceId() : null));

			JSONParser jsonParser = new JSONParser();
			System.out.println("Danareg");
			System.out.println("uidtoreg" + Reg.uid);
			System.out.println("changemobile" + changemobile);
			// A null reply becomes empty, so the JSONArray parse fails into the "" result instead
			// of a null dereference.
			String json = jsonParser.makeHttpRequest(reguser, "POST", params);
			if (json == null)
				json = "";
			// Stored before parsing, so sendSMS sees the raw body whatever its content.
			regResponse = json;
			System.out.println("JSOn" + json.trim());
			try {
				pDialog.dismiss();
				JSONArray c = new JSONArray(json.trim());
				JSONObject finalobj = c.getJSONObject(0);
				System.out.println("Dana1" + finalobj.optString("uid"));
				System.out.println("has uid" + finalobj.has("uid"));

				// In change mode the server's status is returned unchanged and nothing is saved.
				// onPostExecute treats a "0" status as the number already existing.
				if (changemobile) {
					return finalobj.getString("status");
				} else if (finalobj.has("uid") || changemobile) {

					SharedPreferences.Editor editor = mSharedPreferences
							.edit();
					// Profile fields are saved only when "active" is present; otherwise the
					// account is stored as inactive. An empty name is saved as "Guest", and ".jpg"
					// is stripped from the picture name.
					if (finalobj.has("active")) {
						editor.putInt("active",
								Integer.parseInt(finalobj.getString("active")));
						editor.putString("credit", finalobj.getString("bal"));
						String uname= "Guest";
						if(finalobj.getString("name").length()>0)
						{
							uname = finalobj.getString("name");
						}
						editor.putString("name", uname);

						editor.putString("pic",
								finalobj.getString("pic").replace(".jpg", ""));
					} else
						editor.putInt("active", 0);

					// uid and username are read even without "active". If the server returns uid
					// 0, the result is "0" and onPostExecute shows the already-exists message.
					uid = Integer.parseInt(finalobj.getString("uid"));
					editor.putInt("uid", uid);
					editor.putString("profileid", finalobj.getString("username"));
					editor.putString("mobile", mobile);
					editor.commit();
					// An already active account opens Channels here, and onPostExecute opens it
					// again for any result other than "0" or "".
					if (finalobj.has("active")
							&& finalobj.getString("active").equals("1")) {

						Intent iintent = new Intent(getApplicationContext(),
								Channels.class);
						iintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getApplicationContext().startActivity(iintent);
					}

					// A valid SIM number lets the activation skip the SMS step
					String mn = phoneState ? tManager.getLine1Number() : null;
					if (mn != null)
						mn = mn.replace("+", "");
					// Same SIM-number checks as for the request. When they pass, this posts the
					// local broadcast that mHandleMessageReceiverSMS handles.
					if (mn != null && mn.length() > 6 && !changemobile
							&& mn.matches("^[0-9]+$") && !changemobile) {
						Intent smsintent = new Intent("smsrecived");
						LocalBroadcastManager.getInstance(Reg.this).sendBroadcast(smsintent);
					}
					return String.valueOf(uid);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			return "0";
		}

		/**
		 * "0" means the number is taken and "" means failure. Anything else opens Channels.
		 */
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Utils.toastMsg(getApplicationContext(),
						"Mobile Number already exist!");
			} else if (result.length() == 0) {
				Utils.toastMsg(getApplicationContext(),
						"Registration failed! Please try again.");
			} else {
				Intent iintent = new Intent(getApplicationContext(),
						Channels.class);
				iintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplicationContext().startActivity(iintent);
			}
		}

	}

	/**
	 * Asks the server to send the SMS to the code plus number, and its result is not used. In
	 * change mode it returns "OK" without a request while regResponse is still "0".
	 */
	class sendSMS extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("m", txtCode.getText().toString()
					+ txtPhoneNo.getText().toString()));

			JSONParser jsonParser = new JSONParser();
			// "&" evaluates both sides, but with two booleans it gives the same result as "&&".
			if ("0".equals(regResponse) & changemobile)
				return "OK";
			else
				return jsonParser.makeHttpRequest("https://sms-service.example/tele/sendsms.aspx", "POST", params);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers both receivers for the "smsrecived" action. The local one is what reguser's
		// broadcast reaches.
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiverSMS, new IntentFilter("smsrecived"));
		registerReceiver(mHandleMessageReceiver, new IntentFilter("smsrecived"));
		receiversRegistered = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag guard keeps onStop, which follows onPause, from unregistering a second time.
		if (receiversRegistered) {
			unregisterReceiver((mHandleMessageReceiver));
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiverSMS);
			receiversRegistered = false;
		}

	}

	@Override
	protected void onStop() {
		// Clears the progress count so a later visit starts from zero.
		progressStatus = 0;
		if (receiversRegistered) {
			unregisterReceiver((mHandleMessageReceiver));
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiverSMS);
			receiversRegistered = false;
		}
		super.onStop();
	}

	/**
	 * Activation handler. It refreshes the GCM id and marks the account active locally, then posts
	 * an update on a background thread and opens Channels once the reply parses.
	 */
	private final BroadcastReceiver mHandleMessageReceiverSMS = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				GCMRegistrar.checkDevice(Reg.this);
				GCMRegistrar.checkManifest(Reg.this);
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
				regId = GCMRegistrar.getRegistrationId(Reg.this);

				Log.d("regid", regId);
				if (regId.equals("")) {
					GCMRegistrar.register(Reg.this, "YOUR_GCM_SENDER_ID");
					regId = GCMRegistrar.getRegistrationId(Reg.this);
				}

			} catch (Exception e) {
			}

			Log.d("New message reg activity", "New message reg activity");
			// In change mode uid is reloaded from preferences, the same value reguser uses.
			if (changemobile) {
				uid = mSharedPreferences.getInt("uid", 0);
			}
			System.out.println("update uid" + uid + "regid" + regId);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("active", 1);
			// Saved before the network update, so the account counts as active even if the update
			// fails. The update's success path overwrites "mobile" with the number it sent.
			editor.putString("mobile",
					txtCode.getText().toString().replace("+", "")
							+ txtPhoneNo.getText().toString());
			if (!changemobile)
				editor.putString("uname", "Guest");
			editor.commit();

			// Runs off the main thread because it makes a blocking request. It finishes the screen
			// and starts Channels only after a successful parse; on a JSON error the screen stays.
			Runnable updateTask = new Runnable() {
				public void run() {
					String mobile = txtCode.getText().toString()
							+ txtPhoneNo.getText().toString();
					TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

					if (hasPermissions(Reg.this, Manifest.permission.READ_PHONE_STATE)
							&& tManager.getLine1Number() != null
							&& tManager.getLine1Number().length() > 6
							&& !changemobile
							&& tManager.getLine1Number().replace("+", "")
									.matches("^[0-9]+$") && !changemobile)
						mobile = tManager.getLine1Number();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// "s" is 2 here versus 1 in reguser, and "active" is sent as 1, against the
					// same endpoint.
					params.add(new BasicNameValuePair("s", "2"));
					params.add(new BasicNameValuePair("u", String.valueOf(uid)));
					params.add(new BasicNameValuePair("active", "1"));
					params.add(new BasicNameValuePair("m", mobile));
					params.add(new BasicNameValuePair("c", txtCode.getText()
							.toString()));
					params.add(new BasicNameValuePair("a", regId));
					params.add(new BasicNameValuePair("country", country));

					JSONParser jsonParser = new JSONParser();
					String json = jsonParser.makeHttpRequest(reguser, "POST",
							params);
					if (json == null)
						json = "";
					Log.d("update active", json);

					JSONArray c;
					try {
						c = new JSONArray(json.trim());

						JSONObject finalobj = c.getJSONObject(0);
						System.out.println("has uid" + finalobj.has("uid"));

						// getString throws when any of these fields is missing, which skips saving
						// and navigation through the catch below.
						String balance = finalobj.getString("bal");
						String name = finalobj.getString("name");
						String picname = finalobj.getString("pic");
						String profileid = finalobj.getString("username");
						if (name.toString().trim().length() <= 0)
							name = "Guest";
						System.out.println("new balance " + balance);
						SharedPreferences.Editor editor = mSharedPreferences
								.edit();
						editor.putString("credit", balance);
						editor.putString("mobile", mobile);
						editor.putString("name", name);
						editor.putString("profileid", profileid);
						editor.putString("pic", picname.replace(".jpg", ""));
						editor.commit();
						WakeLocker.release();
						finish();
						Intent iintent = new Intent(getApplicationContext(),
								Channels.class);
						iintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getApplicationContext().startActivity(iintent);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			};
			// The timer is cancelled first so it cannot resend the SMS or close the screen after
			// activation.
			if (mCountDownTimer != null)
				mCountDownTimer.cancel();
			progressStatus = 0;
			new Thread(updateTask).start();
		}
	};

	/**
	 * Consumes every touch, so the spinner's own dropdown never opens. Lifting the finger finishes
	 * this screen and opens CountryReg instead.
	 */
	private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				finish();
				Intent intent = new Intent(getApplicationContext(),
						CountryReg.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Reg.this.startActivity(intent);
			}
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items 1 and 2 exist only in change mode, matching the cases in onOptionsItemSelected.
		if (changemobile) {

			menu.add(Menu.NONE, 1, Menu.FIRST, "Add Funds")
					.setIcon(R.drawable.points)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 2, 2, "Settings")
					.setIcon(R.drawable.about)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d("1home", "1home" + item.getItemId());
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:

			// The action bar home button acts as back.
			this.onBackPressed();

			break;
		case 1:
			Intent addintent = new Intent(getApplicationContext(),
					AddFunds.class);
			addintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(addintent);
			break;

		case 2:
			Intent infointent = new Intent(getApplicationContext(),
					Settings.class);
			infointent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(infointent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the wake lock taken in onCreate or by a timer retry.
		WakeLocker.release();
		System.out.println("I m destroying");
	}

	// Forces the overflow menu to show even on devices with a hardware menu key
	private void getOverflowMenu() {

		// Failures such as the field not existing are printed and ignored, leaving the default
		// menu behaviour.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
