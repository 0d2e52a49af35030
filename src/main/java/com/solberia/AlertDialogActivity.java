/*
 * Looks up the result of the user's most recent payment and reports it as a toast, then moves on
 * to another screen. onCreate reads the "MyPref" preferences and starts LoadProfiles. Its
 * background step posts the stored user id and parses the reply into the shared profiles field,
 * then returns "" on success or null on failure. onPostExecute uses that value to choose a path. A
 * parsed reply gives a success or failure message, starts updateBalance, and opens AddFunds. No
 * reply or an unparsable one leads to errorActivity.
 */
package com.solberia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solberia.adapter.ChannelsAdapter;
import com.solberia.helper.AlertDialogManager;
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

//Shows the result of the user's last payment and returns to AddFunds
public class AlertDialogActivity extends AbstractActivity {

    /**
     * Receives the "u" parameter, and its reply must be a JSON array whose first object has
     * "status", "description" and "points".
     */
    private static final String URL_PROFILES = "https://service.example/api/lastpayment.aspx";
    ChannelsAdapter adapter;
    // alert dialog manager
    AlertDialogManager alert;
    // Connection detector
    ConnectionDetector cd;
    SharedPreferences mSharedPreferences;
    private ProgressDialog pDialog;
    // Create JSON Parser instance
    JSONParser jsonParser = new JSONParser();
    // profiles JSONArray
    JSONArray profiles = null;
    /**
     * Nothing in this class changes count, so it stays 0 and onPreExecute creates and shows the
     * progress dialog on every run.
     */
    int count = 0;
    boolean loadMore = false;
    String profile_id;
    int sstate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);
        setContentView(R.layout.main);
        // The request runs in the background, and onPostExecute decides which screen comes next.
        new LoadProfiles().execute();
    }

    class LoadProfiles extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog is created only inside this branch, and onPostExecute dismisses it without a
            // check, so the two depend on count still being 0.
            if (count == 0) {
                pDialog = new ProgressDialog(AlertDialogActivity.this);
                pDialog.setMessage(getResources().getString(R.string.pleasewait));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... args) {
            Log.d("Profiles count: ", "count" + String.valueOf(count));
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // If no "uid" was ever stored, getInt falls back to 0 and "0" is sent as the user id.
            params.add(new BasicNameValuePair("u", String
                    .valueOf(mSharedPreferences.getInt("uid", 0))));
            Log.d("uid", String.valueOf(mSharedPreferences.getInt("uid", 0)));

            try {

                // The return value signals the outcome: "" means profiles now holds the parsed
                // array, and null means no usable reply.
                String json = jsonParser.makeHttpRequest(URL_PROFILES,
                        "POST", params);
                if (json != null) {
                    Log.d("json", json);
                    // A reply that is not a JSON array throws JSONException here, which is caught
                    // below and ends in the null return.
                    profiles = new JSONArray(json);
                    return "";
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null result sends onPostExecute to the errorActivity branch instead of showing a
            // message.
            return null;
        }

        protected void onPostExecute(String data) {
            pDialog.dismiss();
            if (data != null) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        if (profiles != null) {
                            Log.d("Profiles: ", "Post Execute");
                            String status, description;
                            try {
                                // Only the first element is read. An empty array throws
                                // JSONException here, and the catch leaves the screen open without
                                // navigating anywhere.
                                JSONObject c = profiles
                                        .getJSONObject(0);
                                status = c.getString("status");
                                description = c.getString("description");
                                String points = c.getString("points");

                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        AlertDialogActivity.this).create();
                                Log.d("test", "test");
                                // Setting Dialog Title
                                alertDialog.setTitle("Add Funds");
                                Log.d("Status: ", status);

                                // The check uses contains, so "1", "10" or "21" all count as
                                // success. With status "1" and points "50" the toast reads "50
                                // points were added successfully.", while status "0" with
                                // description "card declined" gives "Failed card declined".
                                if (status.contains("1")) {
                                    description = points + " points were added successfully.";
                                    alertDialog.setIcon(R.drawable.tick);
                                } else {
                                    alertDialog.setIcon(R.drawable.fail);
                                    description = "Failed " + description;
                                }
                                // The balance refresh is started before this activity finishes.
                                new updateBalance().execute();


                                Toast.makeText(getApplicationContext(), description,
                                        Toast.LENGTH_SHORT).show();


                                // Finishing first removes this screen from the back stack, so Back
                                // from AddFunds does not return here.
                                finish();
                                Intent i = new Intent(AlertDialogActivity.this,
                                        AddFunds.class);

                                startActivity(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Utils.toastMsg(AlertDialogActivity.this, "Oops Something went wrong! Please try again later!");
                        }
                    }
                });
            } else {
                finish();
                Intent i = new Intent(AlertDialogActivity.this,
                        errorActivity.class);
                // CLEAR_TOP together with NEW_TASK clears any activities above an existing
                // errorActivity instance before it is shown.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }
}
