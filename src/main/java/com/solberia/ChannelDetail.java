/*
 * Fills a channel screen from intent extras, but only when a connection is present; offline it
 * just shows a toast, leaving the views empty and the buttons without listeners. The extras are
 * copied both into views and into fields. The start-chat handler forwards those fields to
 * Messaging, or to MessagingPublic when "t" is "4". The clear handler asks for confirmation, then
 * wipes the channel's stored messages through LocalStorageHandler and records the time in
 * "lastmsgdate". The bid TextView holds the channel id, and both handlers read it back from there.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberia.adapter.ChannelsAdapter;
import com.solberia.helper.JSONParser;
import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.utility.ImageLoader;
import com.solberia.utility.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Shows one channel from the extras sent by Messaging and MessagingPublic ("tvname", "d", "i", "p",
 * "channelid", "t").
 * From here the user can open its chat or clear its stored messages.
 */
public class ChannelDetail extends AbstractActivity {
    public int uid;
    public String tvname;
    //alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();

    //connection detector
    ConnectionDetector cd;
    EditText txtMessage;
    // Create JSON Parser instance
    JSONParser jsonParser = new JSONParser();

    // profiles JSONArray
    JSONArray profiles = null;
    int count = 0;
    boolean loadMore = false;
    String profile_id;
    int sstate;
    ChannelsAdapter adapter;
    private int channelid;
    private LocalStorageHandler localstoragehandler;
    TextView txtcid;
    String desc, logo, points, type;
    /**
     * Formats the clear time as, for example, "yyyy-MM-dd HH:mm:ss" with a 24-hour clock. The
     * English locale keeps the digits ASCII whatever the device language is.
     */
    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    // loader class object
    public ImageLoader imageLoader;

    /**
     * Returns the same layout that onCreate passes straight to setContentView.
     */
    protected int getContentLayoutId() {
        return R.layout.channeldetail;
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.channeldetail);
        // This is the same "MyPref" file from which the other screens read "uid".
        mSharedPreferences = getSharedPreferences(
                "MyPref", MODE_PRIVATE);
        getActionBar().setLogo(R.drawable.channels);
        cd = new ConnectionDetector(getApplicationContext());

        // Check if Internet present
        if (!cd.isConnectingToInternet()) {
            // Internet Connection is not present
            Utils.toastMsg(getApplicationContext(), "Please connect to working Internet connection");
        }

        else {
            // From here on, extras and the views exist only in the online branch, so the click
            // listeners below are attached only when connected.
            Bundle extras = getIntent().getExtras();
            System.out.println("chid cdetail" + getIntent().getStringExtra("channelid"));

            // loader object
            imageLoader = new ImageLoader(getApplicationContext());

            TextView txtChannel = (TextView) findViewById(R.id.txtChannel);
            TextView txtDesc = (TextView) findViewById(R.id.txtDesc);
            TextView txtPoints = (TextView) findViewById(R.id.txtPoints);
            ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
            txtcid = (TextView) findViewById(R.id.bid);

            Intent intent = getIntent();


            System.out.println("cname" + extras.getString("tvname"));
            if (intent.hasExtra("tvname")) {
                txtChannel.setText(intent.getStringExtra("tvname"));
            }
            if (intent.hasExtra("p")) {
                txtPoints.setText(intent.getStringExtra("p"));
            }
            if (intent.hasExtra("d")) {
                txtDesc.setText(intent.getStringExtra("d"));
            }
            if (intent.hasExtra("i")) {
                imageLoader.DisplayImage(intent.getStringExtra("i"), imgLogo);
            }


            // The channel id is kept as the text of the bid view, and both click handlers parse or
            // forward it from there.
            if (intent.hasExtra("channelid")) {
                txtcid.setText(intent.getStringExtra("channelid"));
            }

            tvname = intent.getStringExtra("tvname");
            // parseInt throws NumberFormatException when "channelid" is missing or not numeric;
            // for example, "12" gives 12.
            channelid = Integer.parseInt(intent.getStringExtra("channelid"));
            desc = intent.getStringExtra("d");
            logo = intent.getStringExtra("i");
            points = intent.getStringExtra("p");
            type = intent.getStringExtra("t");

            // Falls back to 0 when no user id has been stored.
            uid = mSharedPreferences.getInt("uid", 0);
            localstoragehandler = new LocalStorageHandler(this);


            // Title and subtitle are taken from the views, so they stay blank when "tvname" or "d"
            // were not supplied.
            getActionBar().setTitle(txtChannel.getText());
            getActionBar().setSubtitle(txtDesc.getText());
            TextView btnStartChat = (TextView) findViewById(R.id.txtStartChat);


            // open the chat screen for this channel
            btnStartChat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(ChannelDetail.this, Messaging.class);
                    // type comes from the "t" extra; the value "4" selects the public messaging
                    // screen and anything else keeps Messaging.
                    if (type.toString().equals("4")) {
                        i = new Intent(ChannelDetail.this, MessagingPublic.class);
                    }
                    // CLEAR_TOP reuses an existing chat activity of that class by removing the
                    // activities above it, instead of stacking a second copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The id is forwarded as the view's CharSequence, and the channel type travels
                    // under the key "type", not "t".
                    i.putExtra("channelid", txtcid.getText());
                    i.putExtra("tvname", tvname);
                    i.putExtra("d", desc);
                    i.putExtra("i", logo);
                    i.putExtra("p", points);
                    i.putExtra("type", type);

                    startActivity(i);
                }

            });
            final TextView txtClear = (TextView) findViewById(R.id.txtClear);
            
            txtClear.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // ask before deleting all messages of this channel
                    new AlertDialog.Builder(ChannelDetail.this)
                            .setTitle("Delete All Conversation")
                            .setMessage("Do you really want to Clear Conversation?")
                            .setIcon(android.R.drawable.ic_input_delete)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // This reads the same value that was set into txtcid from the
                                    // "channelid" extra.
                                    int cid = Integer.parseInt(txtcid.getText().toString());
                                    // Messages are deleted first, and then the room's stored last
                                    // message is reset to empty, so no old text remains for this
                                    // channel.
                                    localstoragehandler.deleteRoomMessages(cid);
                                    localstoragehandler.updateLastRoomMsgToEmpty(cid);
                                    SharedPreferences.Editor e = mSharedPreferences.edit();
                                    // Stores the time of clearing under "lastmsgdate" in the
                                    // pattern of originalFormat.
                                    e.putString("lastmsgdate", originalFormat.format(new Date()));
                                    // commit writes synchronously on the UI thread before the
                                    // dialog closes.
                                    e.commit();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }

            });


        }
    }


}
