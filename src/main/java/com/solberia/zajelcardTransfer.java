/*
 * Collects a phone number, password and amount, checks them, asks for confirmation and then posts
 * a transfer to a fixed service URL. The send button's listener validates in order and writes the
 * first failing message into err. When all checks pass it opens the popVerify confirmation, whose
 * OK button starts the startTransfer task. That task sends the form fields plus the uid and mobile
 * stored in the MyPref preferences, maps the reply code to a message, and always starts
 * updateBalance afterwards. The form is wired only when a connection exists at creation; otherwise
 * a toast is shown and the button gets no listener.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class zajelcardTransfer extends AbstractActivity {

	EditText txtPhoneNo, txtPassword, txtAmount, txtMessage;

	private ProgressDialog pDialog;
	private static final String tranferURL = "https://service.example/tele/zajelcardtransfer.aspx";
	private static int uid = 0;
	/**
	 * This is a shared message slot: the click listener resets and fills it during validation, and
	 * onPostExecute fills it from the reply code before its toast.
	 */
	private String err = "";
	String regId = "android";
	LinearLayout layStep1, layStep2;

	Button btnSendSMS;
	ConnectionDetector cd;
	ArrayAdapter adapter;
	String[] array_spinner;

	/**
	 * Holds the sender's uid and mobile number, which are read with defaults of 0 and "0" when not
	 * stored.
	 */
	SharedPreferences mSharedPreferences;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zajelcardtransfer);
		getActionBar().setTitle(R.string.zajelcardtransfer);
		getActionBar().setLogo(R.drawable.addfund);
		mSharedPreferences = getApplicationContext().getSharedPreferences(
				"MyPref", MODE_PRIVATE);
		cd = new ConnectionDetector(getApplicationContext());
		// With no connection the views are never looked up and the listener is never attached, so
		// the button does nothing until the activity is created again.
		if (!cd.isConnectingToInternet()) {
			Utils.toastMsg(getApplicationContext(),
					"Please connect to working Internet connection");
		} else {

			btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
			txtPhoneNo = (EditText) findViewById(R.id.txtmobileno);
			txtPassword = (EditText) findViewById(R.id.txtpassword);
			txtAmount = (EditText) findViewById(R.id.txtAmount);

			final View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {

					err = "";
					// Checks stop at the first failure: empty phone, then empty password, then
					// empty amount, then an amount under 10. Each failure writes its own message
					// to err.
					if (txtPhoneNo.getText().toString().trim().length() == 0) {
						err = getApplicationContext().getResources().getString(
								R.string.allreq);
					} else if (txtPassword.getText().toString().trim().length() > 0) {

						if (txtAmount.getText().toString().trim().length() > 0) {

							// The minimum amount is 10. For example, 9 shows the minimum-amount
							// message and 10 opens the confirmation; an amount that is no int
							// shows the minimum-amount message too.
							int amount = 0;
							try {
								amount = Integer.parseInt(txtAmount.getText().toString()
										.trim());
							} catch (NumberFormatException e) {
							}
							if (amount >= 10) {

								new popVerify("").onClick(v);

							} else {
								err = getApplicationContext()
										.getResources()
										.getString(R.string.atleastamountzajel);
							}

						} else {
							err = getApplicationContext().getResources()
									.getString(R.string.enteramount);
						}
					} else {
						err = getApplicationContext().getResources().getString(
								R.string.enterpassword);
					}
					// Only a non-empty err is shown; the passing path leaves it empty and opens
					// the dialog instead.
					if (err.trim().length() > 0) {
						Utils.toastMsg(getApplicationContext(), err);
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

			};

			// Listening to send button click
			btnSendSMS.setOnClickListener(listener);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pausing the activity
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class popVerify implements View.OnClickListener {

		private final String pid;

		public popVerify(String pid) {
			Log.d("pidonclick", pid);
			this.pid = pid;
		}

		public void onClick(View v) {
			Log.d("imgurl2", pid);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					zajelcardTransfer.this);

			TextView input = new TextView(zajelcardTransfer.this);
			String msg = getApplicationContext().getResources().getString(
					R.string.zajeltransfer);
			// The three placeholders in the string resource are filled with the typed phone, the
			// typed amount and the stored mobile. The result is parsed as HTML, so the resource
			// can carry markup.
			msg = msg.replace("##zajelnumber##", txtPhoneNo.getText()
					.toString());
			msg = msg.replace("##amount##", txtAmount.getText().toString());
			input.setText(Html.fromHtml(msg.replace("##teletxtnumber##",
					String.valueOf(mSharedPreferences.getString(
							"mobile", "0")))));
			input.setPadding(30, 10, 0, 0);
			builder.setView(input);
			// Edit only closes the dialog; the fields keep their text so the user can correct them
			// and press send again.
			builder.setNegativeButton("Edit",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							new startTransfer().execute();
						}
					});

			builder.show();
		}
	}

	class startTransfer extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(zajelcardTransfer.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(false);
			// Because it is not cancelable, the dialog stays until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String param_mobile = txtPhoneNo.getText().toString();

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uname", param_mobile));
			params.add(new BasicNameValuePair("pass", txtPassword.getText()
					.toString()));
			// u and d come from preferences, falling back to 0 and "0" when missing. a holds the
			// amount text as typed, not the parsed int.
			params.add(new BasicNameValuePair("u", String
					.valueOf(mSharedPreferences.getInt("uid", 0))));
			params.add(new BasicNameValuePair("d", String
					.valueOf(mSharedPreferences.getString(
							"mobile", "0"))));
			params.add(new BasicNameValuePair("a", txtAmount.getText()
					.toString()));
			// getting response string from URL
			JSONParser jParser = new JSONParser();
			String json = jParser.makeHttpRequest(tranferURL, "POST", params);
			System.out.println("JSOn" + json);
			// Trimmed so the exact matches against "1", "0" and "2" in onPostExecute are not
			// broken by surrounding whitespace. A failed request gives an empty reply.
			return json == null ? "" : json.trim();
		}

		/**
		 * After completing background task Dismiss the progress dialog **
		 */

		@Override
		protected void onPostExecute(String json) {
			// dismiss the dialog
			pDialog.dismiss();

			// Reply codes are 1 for success, which also clears the three fields, 0 for an unknown
			// mobile and 2 for too little balance. Any other reply leaves err as the click left
			// it, empty, so the raw reply is toasted.
			if (json.equals("1")) {
				err = getApplicationContext().getResources().getString(
						R.string.successtransfered);
				txtPhoneNo.setText("");
				txtAmount.setText("");
				txtPassword.setText("");
			} else if (json.equals("0")) {
				err = getApplicationContext().getResources().getString(
						R.string.mobilenotexist);
			} else if (json.equals("2")) {
				err = getApplicationContext().getResources().getString(
						R.string.nobalance);
			}
			// Runs for every reply, not only on success, so the balance is refreshed either way.
			new updateBalance().execute();
			// show the mapped message, or the raw response when it is unknown
			Utils.toastMsg(getApplicationContext(),
					err.trim().length() > 0 ? err : json);
		}
	}

	/**
	 * Item OnTouch Listener
	 */
	private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
		// On ACTION_UP it closes this screen and opens CountryTransfer with NEW_TASK and
		// CLEAR_TOP. Returning true consumes every touch, including DOWN and MOVE.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				finish();
				Intent i = new Intent(getApplicationContext(),
						CountryTransfer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			return true;
		}
	};
}
