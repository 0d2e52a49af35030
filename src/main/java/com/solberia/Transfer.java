/*
 * Lets the user send credit to another mobile number. When there is a network, onCreate finds the
 * views, loads the country list from a JSON file, and keeps the spinner's single label in step
 * with the country code typed by the user. The send button runs local checks in a fixed order.
 * When they pass, a confirmation dialog (popVerify) is shown, and its OK button starts
 * startTransfer, which POSTs the full number, the user id and the amount, turns the one-character
 * reply into a message, and then starts updateBalance. Without a connection only a toast is shown,
 * and no field or listener is set up.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.countrypicker.Country;
import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.utility.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Transfer extends AbstractActivity {
	EditText txtPhoneNo,  txtCode,txtAmount;
	EditText txtMessage;
	private static String country = "";
	private String err = "";
	String regId = "android";
	
	private static int uid = 0;
	TextView txtMobile;
	Button btnSendSMS;
	SharedPreferences mSharedPreferences;
	String[] array_spinner;
	LinearLayout layStep1, layStep2;
	private ProgressDialog pDialog;
	ConnectionDetector cd;
	private static final String tranferURL = "https://backend.example/app/transfer.aspx";
	ArrayAdapter adapter;
	@SuppressLint("NewApi")
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.transfer);
		getActionBar().setTitle(R.string.transfercredit);
		getActionBar().setLogo(R.drawable.fund);
		// "MyPref" supplies the user's own "mobile", used by the self-transfer check, and "uid",
		// sent with the transfer.
		mSharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		cd = new ConnectionDetector(getApplicationContext());

		// Check if Internet present
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			Utils.toastMsg(getApplicationContext(),"Please connect to working Internet connection");

		} else {
			btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
			
			txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);
			txtMobile = (TextView) findViewById(R.id.txtMobile);
			txtCode = (EditText) findViewById(R.id.txtCode);
			
			txtAmount = (EditText) findViewById(R.id.txtAmount);
			
			final Spinner spinner = (Spinner) findViewById(R.id.ddlType2);

			// This has to run before setDefaultCountry and the TextWatcher, which both iterate
			// allCountriesList. The list is created before the file is read, so after this call it
			// is not null even if parsing failed part way.
			getAllCountries();
			
			// The spinner is backed by a one-element array. The code changes the label by
			// overwriting element 0 and calling notifyDataSetChanged.
			array_spinner=new String[1];
			array_spinner[0]=getResources().getString(R.string.choosecountry);
	        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);

			spinner.setAdapter(adapter);

			spinner.setOnTouchListener(Spinner_OnTouch);

			btnSendSMS.setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View arg0) {
							err="";
														
							// Exactly one leading zero is dropped from the phone field, so
							// "0791234" becomes "791234" and "00791234" becomes "0791234".
							if (txtPhoneNo.getText().toString().trim().length()>0 && "0".equalsIgnoreCase(txtPhoneNo.getText().toString().substring(0, 1)))
							{
								txtPhoneNo.setText(txtPhoneNo.getText().toString().substring(1,txtPhoneNo.getText().length()));
							}

							

							// Checks run as country code, phone, not own number, amount. Only the
							// first one that fails sets err, so the user sees one message at a
							// time.
							if (txtCode.getText().toString().trim().length()>0){

								if (txtPhoneNo.getText().toString().trim().length()>0){
									// The code and the phone are joined without a "+" (for example
									// "44" and "791234" give "44791234") and compared with the
									// stored "mobile", which defaults to "0".
									if(!(new StringBuilder(String.valueOf(txtCode.getText().toString().trim())).append(txtPhoneNo.getText().toString().trim())).toString().equals(mSharedPreferences.getString("mobile", "0")))
									{
										if (txtAmount.getText().toString().trim().length()>0){
											int amount = 0;
											try {
												// Text that is not a number, or is too large for an
												// int, leaves amount at 0, so it gets the same "at
												// least" message as a zero entry.
												amount = Integer.parseInt(txtAmount.getText().toString().trim());
											} catch (NumberFormatException e) {
											}
											if(amount>0) {
												// The dialog is opened directly, with an empty id
												// that popVerify only logs.
												new popVerify("").onClick(arg0);
												}
											else {
												err=getApplicationContext().getResources().getString(
														R.string.atleastamount);
											}
										}
										else {
											err=getApplicationContext().getResources().getString(
													R.string.enteramount);
										}
									}
									else {
										err=getApplicationContext().getResources().getString(
												R.string.selftransfer);
									}

								}
								else {
									err=getApplicationContext().getResources().getString(
											R.string.entermobile);
								}
							}
							else {
								err=getApplicationContext().getResources().getString(
										R.string.plschoosecountry);
							}

							// err stays empty when every check passes, so the dialog is shown
							// without a toast.
							if (err.trim().length() >0 ) {
								Utils.toastMsg(
										getApplicationContext(),err);
							}

						}
					}
					);

			// Extras "name" and "code", when present, preselect the country. The label is set by
			// hand here because the TextWatcher is only added below, so setting txtCode at this
			// point does not fire it.
			if (getIntent().hasExtra("name"))
			{
				txtCode.setText(getIntent().getStringExtra("code"));
				array_spinner[0]=getIntent().getStringExtra("name");
				country  = getIntent().getStringExtra("name");
			}
			else {
				setDefaultCountry();
			}

			// Each edit looks up the whole code text as an exact key. A partial code can therefore
			// match another country, or none, in which case the label shows "Invalid Code".
			txtCode.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					System.out.println("textchanged"+s);
					boolean found = false;
					for(Country obj : allCountriesList){
						if(obj.getCode().equals(s.toString())){
							System.out.println("true");
							array_spinner[0]=obj.getName();
							adapter.notifyDataSetChanged();
							found = true;
							break;
						}
					}
					if(!found){
						System.out.println("false");
						array_spinner[0]="Invalid Code";
						adapter.notifyDataSetChanged();
					}

				}
				public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
				public void  onTextChanged (CharSequence s, int start, int before, int count){}
			});

		}
	}
	/**
	 * The device's numeric country code is compared as a string with the JSON keys. On a match the
	 * label and txtCode are both filled. Otherwise the label becomes "Choose Country" and txtCode
	 * is left as it was.
	 */
	public void setDefaultCountry(){
		int zipCode = Utils.GetCountryZipCode(this);
		System.out.println(String.valueOf(zipCode));
		boolean found = false;
		for(Country obj : allCountriesList){
			if(obj.getCode().equals(String.valueOf(zipCode))){
				System.out.println("true");
				array_spinner[0]=obj.getName();
				txtCode.setText(obj.getCode());
				adapter.notifyDataSetChanged();

				found = true;
				break;

			}
		}
		if(!found){
			System.out.println("false");
			array_spinner[0]="Choose Country";
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returning true consumes every touch, so the spinner never opens its own dropdown. On
	 * ACTION_UP this screen finishes and CountryTransfer is started in its place.
	 */
	private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {

		public boolean onTouch(View arg0, MotionEvent arg1) //redirect to another form
		{
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				finish();  
				Intent i = new Intent(getApplicationContext(), CountryTransfer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			return true;
		}
	};
	private List<Country> allCountriesList;

	/**
	 * The list is built once per instance from a JSON object whose keys become codes and whose
	 * values become names. Only the call that builds it returns the list; a later call or an
	 * exception returns null, which is why the code here reads allCountriesList directly.
	 */
	public List<Country> getAllCountries() {
		try {
			//create the objects
			if(allCountriesList == null){
				allCountriesList = new ArrayList<Country>();

				String countriesJSON = Utils.readFileAsString(this);

				JSONObject jsonObject = new JSONObject(countriesJSON);


				Iterator<?> keys = jsonObject.keys();

				while( keys.hasNext() ){
					String key = (String)keys.next();

					Country cnt = new Country();
					cnt.setCode(key);
					cnt.setName(jsonObject.getString(key));

					allCountriesList.add(cnt);
				}
				return allCountriesList;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public class popVerify implements View.OnClickListener {
		private final String pid;
		public popVerify(String id) {
			Log.d("pidonclick",id);
			pid = id;
		}
		public void onClick(View v) {
			Log.d("imgurl2",pid);
			AlertDialog.Builder alert = new AlertDialog.Builder(Transfer.this);

			TextView input = new TextView(Transfer.this);
			
			String msg = getApplicationContext().getResources().getString(
					R.string.wetransfering);
			// The resource string holds the placeholders ##phonenumber## and ##amount##, and the
			// result is read as HTML. For example, code "44" and phone "791234" are shown as
			// "+44791234".
			msg = msg.replace("##phonenumber##", "+"+
						txtCode.getText().toString()+txtPhoneNo.getText().toString());
			
			input.setText(Html.fromHtml(msg.replace("##amount##", txtAmount.getText().toString())));
			input.setPadding(30, 10, 0, 0);

			alert.setView(input);

			// "Edit" only closes the dialog and leaves the fields as typed.
			alert.setNegativeButton("Edit",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// A new task is created on every OK, since an AsyncTask instance can
							// be executed only once.
							new startTransfer().execute();

						}
					});
			alert.show();
		}
	}


	class startTransfer extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the user stays on it until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(Transfer.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// "m" is the code with any "+" removed, followed by the phone ("+44" and "791234" give
			// "44791234"). "u" is the stored uid, default 0, and "a" is the amount text as typed.
			params.add(new BasicNameValuePair("m", new StringBuilder(String.valueOf(txtCode.getText().toString().replace("+",""))).append(txtPhoneNo.getText().toString()).toString()));
			params.add(new BasicNameValuePair("u",String.valueOf(mSharedPreferences.getInt("uid", 0))));
			params.add(new BasicNameValuePair("a", txtAmount.getText().toString()));

			JSONParser jsonParser = new JSONParser();

			String json = jsonParser.makeHttpRequest(tranferURL, "POST", params);

			System.out.println("JSOn" + json);

			// A failed or non-2xx request arrives as null and becomes "", so the equals calls in
			// onPostExecute never meet null.
			return json == null ? "" : json.trim();
		}

		protected void onPostExecute(String json) {
			pDialog.dismiss();

			// "1" means sent, "0" an unknown number and "2" not enough balance. Any other reply,
			// including "", leaves err as the empty string set at the click, so the toast shows no
			// text.
			if (json.equals("1")) {
				err=getApplicationContext().getResources().getString(
						R.string.successtransfered);
				// The inputs are cleared only after a successful transfer, so a failed one can be
				// resent unchanged.
				txtPhoneNo.setText("");
				txtAmount.setText("");
				
			}
			else if (json.equals("0")) {
				err=getApplicationContext().getResources().getString(
						R.string.mobilenotexist);
			}
			else if (json.equals("2")) {
				err=getApplicationContext().getResources().getString(
						R.string.nobalance);
			}
			
			// The balance refresh runs after every reply, whether the transfer succeeded or not.
			new updateBalance().execute();
			Utils.toastMsg(
					getApplicationContext(),err);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
