/*
 * Shows the list of TV channels and manages GCM registration for the device. When no id is saved
 * under "andid", onCreate registers with GCM and sends the id to the server through updateRegID,
 * which saves it only after a reply. Setup stops early if Utils.checkReg returns true. On the
 * first ever load, "firstload" is set to 1 and updateBalance runs. When online, LoadProfiles posts
 * the "pid", "s" and "c" extras and fills the list through ChannelsAdapter, and a row tap opens
 * Messaging with that row's texts as extras. If loading fails, the "firstload" preference allows
 * one relaunch of this screen before errorActivity is shown.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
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

public class Channels extends AbstractActivity{

    /**
     * Returns the channel list as a JSON array. It is posted with the profile id, start offset,
     * "s", "c" and the user id.
     */
    private static final String URL_PROFILES = "https://service.example/api/getchannelscost.aspx";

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
     * count is sent as the "start" offset. This class never changes it, so it stays "0" and every
     * load rebuilds the adapter.
     */
    int count = 0;
    boolean loadMore = false;
    String profile_id;
    int sstate;
    ChannelsAdapter adapter;
    /**
     * Static, so the id obtained in onCreate is still available to updateRegID when it uploads and
     * saves it.
     */
    static String regId = "";




    /**
     * The check runs only on API 23 and above with a non-null context and permission list;
     * otherwise it returns true without checking. On API 23+ it returns false at the first
     * permission not granted, for example camera denied gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public  void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mSharedPreferences = getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);
        // An empty value means no registration id has been uploaded and saved yet, which triggers
        // the registration block.
        String rgid = mSharedPreferences.getString("andid", "");
        Log.d("regid26", rgid);


        if (rgid.length() == 0) {
            try {


                // checkDevice and checkManifest throw on unsupported devices or a bad manifest.
                // The empty catch below swallows this, so the channel list still loads.
                GCMRegistrar.checkDevice(this);

                // Check if manifest permission are set correctly
                GCMRegistrar.checkManifest(this);

                // The receiver is registered only in this branch, and onDestroy tolerates the case
                // where it never was.
                registerReceiver(mHandleMessageReceiver, new IntentFilter(
                        "com.androidhive.pushnotifications.DISPLAY_MESSAGE"));

                //Get RegistrationId
                regId = GCMRegistrar.getRegistrationId(this);
                Log.d("regid27", regId);

                // Check if regid already presents
                if (regId.equals("")) {
                    // Registration is not present, register now with GCM
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                    regId = GCMRegistrar.getRegistrationId(this);
                }

                if (regId.length() != 0) {

                    updateRegID p = new updateRegID();

                    // The id is saved once the upload to the server succeeds.
                    p.execute();

                }
            } catch (Exception e) {

            }
        }
        setContentView(R.layout.activity_profiles2);
        // When checkReg returns true, the title, balance refresh and list setup are all skipped.
        if (Utils.checkReg(this)) {

            return;
        }


        getActionBar().setTitle("TV Channels");
        getActionBar().setLogo(R.drawable.channels);
        // Values of firstload: 0 means never loaded, 1 means loaded before, and 2 means the single
        // automatic retry after a failed load has been used.
        int firstload = mSharedPreferences.getInt("firstload", 0);
        if (firstload == 0) {
            //if this is first time load
            SharedPreferences.Editor e = mSharedPreferences.edit();
            e.putInt("firstload", 1);
            e.commit();
            // The balance is refreshed only on this very first load.
            updateBalance a = new updateBalance();
            a.execute();


        }
        ImageView imgtv = (ImageView) findViewById(R.id.imgTV);
        imgtv.setImageResource(R.drawable.tv_s);


        // creating connection detector class instance
        cd = new ConnectionDetector(getApplicationContext());

        // get Internet status
        boolean isInternetPresent = cd.isConnectingToInternet();

        // check for Internet status
        if (!isInternetPresent) {
            // Internet Connection is not present
            Utils.toastMsg(getApplicationContext(), "Please connect to working Internet connection");
        } else {


            // Loading profiles in Background Thread
            new LoadProfiles().execute();




            // Get listview
            ListView lv = (ListView) findViewById(R.id.list);

            // open the chat screen of the selected channel
            lv.setSelector(R.drawable.list_selector);
            // The extras come from the TextViews of the tapped row, as filled by ChannelsAdapter,
            // so they carry whatever text the adapter put there.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Starting new intent
                    Intent i = new Intent(Channels.this, Messaging.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // getting values from selected ListItem
                    TextView txtChannel = (TextView) view.findViewById(R.id.txtChannel);
                    TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
                    TextView txtPoints = (TextView) view.findViewById(R.id.txtPoints);
                    TextView txtLogo = (TextView) view.findViewById(R.id.txtLogo);
                    TextView txtcid = (TextView) view.findViewById(R.id.bid);
                    TextView txtTypeID = (TextView) view.findViewById(R.id.txtTypeID);
                    i.putExtra("channelid", txtcid.getText());
                    i.putExtra("tvname", txtChannel.getText());
                    i.putExtra("d", txtDesc.getText());
                    i.putExtra("i", txtLogo.getText());
                    i.putExtra("p", txtPoints.getText());
                    i.putExtra("type",txtTypeID.getText());
                    Log.d("description", (String) txtDesc.getText());

                    startActivity(i);
                }
            });

        }
        // End of Else Block - Check if Internet present
    }


    


    /**
     * Background Async Task to Load all profile by making HTTP Request
     */
    class LoadProfiles extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With count always 0 here, the dialog is created on every load, matching the
            // unconditional dismiss in onPostExecute.
            if (count == 0) {
                pDialog = new ProgressDialog(Channels.this);
                pDialog.setMessage(getResources().getString(R.string.pleasewait));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        /**
         * getting All profile from url
         */
        protected String doInBackground(String... args) {

            // Reads this activity's launch intent; a missing "pid", "s" or "c" extra is sent as a
            // null value.
            Intent intent = getIntent();
            if (intent.hasExtra("s")) {
                Log.d("params s", intent.getStringExtra("s"));
            }
            if (intent.hasExtra("d")) {
                Log.d("params d", intent.getStringExtra("d"));
            }
            Log.d("Profiles count: ", "count" + String.valueOf(count));
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("profile_id", intent.getStringExtra("pid")));
            params.add(new BasicNameValuePair("start", String.valueOf(count)));
            params.add(new BasicNameValuePair("s", intent.getStringExtra("s")));
            params.add(new BasicNameValuePair("c", intent.getStringExtra("c")));
            params.add(new BasicNameValuePair("u", String
                    .valueOf(mSharedPreferences.getInt("uid", 0))));


            try {

                String json = jsonParser.makeHttpRequest(URL_PROFILES,
                        "POST", params);
                if (json != null) {
                    Log.d("json2", json);
                    Log.d("jsonif", json);
                    // A reply that is not a JSON array throws JSONException, is caught, and falls
                    // through to the null return that triggers the retry or error path.
                    profiles = new JSONArray(json);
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
                runOnUiThread(new Runnable() {


                    public void run() {
                        if (profiles != null) {
                            Log.d("Profiles: ", "Post Execute");

                            ListView list = (ListView) findViewById(R.id.list);
                            loadMore = false;
                            // The first visible row is captured before the adapter is set, so it
                            // can be restored when paging past the start.
                            int currentPosition = list.getFirstVisiblePosition();

                            // At count 0 a fresh adapter is built from the new array; the
                            // setAdapter after this block applies that same adapter again.
                            if (profiles != null && count == 0) {

                                adapter = new ChannelsAdapter(Channels.this, profiles);
                                list.setAdapter(adapter);

                            }

                            list.setAdapter(adapter);

                            // When count is not 0, the list scrolls one row past the position seen
                            // before; for example, first visible row 10 puts row 11 at the top.
                            if (count != 0)
                                list.setSelectionFromTop(currentPosition + 1, 0);
                        } else {
                            Utils.toastMsg(Channels.this, "Oops Something went wrong! Please try again later!");
                        }
                    }
                });
            } else {

                finish();
                Intent i;
                // Trace: a failure when firstload is 0 or 1 stores 2 and reopens Channels. Any
                // later failure sees 2 and goes to errorActivity. This class only ever raises the
                // value, so one retry is allowed in total.
                if (mSharedPreferences.getInt("firstload", 0) <= 1) {
                    // retry once by reopening this screen
                    SharedPreferences.Editor e = mSharedPreferences.edit();
                    e.putInt("firstload", 2);
                    e.commit();


                    // The reopened screen gets this screen's extras, so pid, s and c are sent
                    // again on the retry.
                    i = new Intent(Channels.this,
                            Channels.class);
                    i.putExtras(getIntent());
                } else {
                    i = new Intent(Channels.this,
                            errorActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                }


                startActivity(i);
            }
        }
    }


    /**
     * onReceive is empty, so broadcasts of the display action are accepted and ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onDestroy() {
        // The receiver is registered only while no registration id is saved.
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was not
            // registered, and that exception is ignored here.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    // Background Async Task to send the GCM registration id to the server
    class updateRegID extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... args) {


            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sends the static regId captured in onCreate together with the stored user id, which
            // defaults to 0.
            params.add(new BasicNameValuePair("aid", regId));
            params.add(new BasicNameValuePair("u", String
                    .valueOf(mSharedPreferences.getInt("uid", 0))));


            // The content of the reply is not read; only whether it is null decides the result.
            String json = jsonParser.makeHttpRequest("https://service.example/api/updateaid.aspx",
                    "POST", params);
            if (json != null) {
                Log.d("json2", json);
                Log.d("jsonif", json);
                return "";
            } else {
                return null;
            }



        }

        protected void onPostExecute(String data) {
            // "andid" is saved only when the server answered; otherwise it stays empty and the next
            // launch registers and uploads again.
            if (data != null && regId.length() != 0) {

                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.putString("andid", regId);
                // Once "andid" is saved, later launches skip GCM registration and this receiver
                // entirely.
                e.commit();
            }
        }
    }
}
