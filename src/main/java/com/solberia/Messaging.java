/*
 * Runs a single chat channel screen. Stored messages are loaded from local storage into a static
 * list that backs the ListView adapter, and new text is sent through a background GET request
 * whose reply becomes that row's status. Photos, gallery images, videos and held-down voice
 * recordings are first copied or recorded into folders on external storage. They are then
 * confirmed in popVerify or on release, added to the list and to storage, and posted by
 * UploadFileAsync, which sends the resulting server path as a message. Broadcasts on
 * "gettingChatMessage" append rows for this channel or raise notifications, and remote media rows
 * are fetched by DownloadFileAsync. Both tasks report back through statusWhenFinish, which
 * rewrites the matching row.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberia.helper.JSONParser;
import com.solberia.push.ConnectionDetector;
import com.solberia.push.WakeLocker;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.MessageText;
import com.solberia.types.Room;
import com.solberia.utility.ImageLoader;
import com.solberia.utility.MyMultipartEntity;
import com.solberia.utility.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Messaging extends AbstractActivityCustom {

    /**
     * Request codes for startActivityForResult. onActivityResult also accepts a bare 5, which the
     * gallery and video cases fall through to.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private static final int	PICK_VIDEO	= 4;

    /**
     * Channel details come from the launching Intent or from the stored room row. cost is later
     * passed to Integer.parseInt, so it must hold digits whenever a message is sent.
     */
    public ImageLoader imageLoader;
    public String desc;
    public String logo;
    public String tvname;
    public String type;
    public String cost;
    public String mobile;
    /**
     * Built once in setupMedia and only shown from the media button, so setupMedia must run before
     * that listener can fire.
     */
    private AlertDialog dialog = null;
    /**
     * Reused by onCreate and bindData, and each closes it after reading.
     */
    private Cursor dbCursor;

    /**
     * Static so the static statusWhenFinish can write to storage. bindData replaces it with a
     * fresh handler and closes that handler when it finishes.
     */
    private static LocalStorageHandler localstoragehandler;

    // UI references.
    private static ListView mMessagesListView;
    EditText mInputField;
    ImageView mSendButton;
    ImageView btnMedia;
    LinearLayout laySlide;
    TextView txtSlide;
    /**
     * List, adapter and list view are static so the static helpers and nested tasks can reach the
     * live screen. List index i is adapter position i, and upload and download code passes
     * positions that are one higher than that.
     */
    private static MessagesListAdapter mMessagesListAdapter;
    /**
     * Outlives any one activity instance because it is static, which is why onCreate clears it
     * first.
     */
    private static final List<MessageText> mListMessages = new ArrayList<MessageText>();
    /**
     * targetFormat2 renders the time on a row and targetFormat renders the day used for date
     * separators. originalFormat is the storage and timestamp format every row must parse with; it
     * is static because statusWhenFinish uses it.
     */
    DateFormat targetFormat2 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    static DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public TextView messageHistoryText;

    public String username;
    ConnectionDetector cd;
    SharedPreferences mSharedPreferences;
    private String channelid;
    private File cacheDir;

    /**
     * Counts recording time upward, with sec and min advanced by its ticks and reset on release.
     */
    CountDownTimer mCountDownTimer;
    int sec = 0;
    int min = 0;
    /**
     * Path of the media item currently being captured, picked or recorded. Camera capture, gallery
     * copy, voice recording, popVerify and the upload all read it, so only one item can be in
     * progress at a time.
     */
    private static String imgPath = "";
    /**
     * Server-side path built from the uploaded file name, which the upload sends as the chat
     * message on success.
     */
    private static String httpPath = "";
    /**
     * Tracks whether mHandleMessageReceiver is registered, so onPause and onResume never
     * unregister twice or register twice.
     */
    private static boolean registerflag = true;
    /**
     * True while no recording is active. It turns false only after MediaRecorder.start succeeds
     * and returns to true on release or slide-cancel.
     */
    static boolean flag = true;
    /**
     * Lets the first touch capture the slide hint's original x position once, into txtpos.
     */
    static boolean flagPos = true;
    ImageView chat_send_voice;
    MediaRecorder mediarecorder;
    static float txtpos;
    /**
     * Screen width in pixels, used by the slide-to-cancel distance test.
     */
    static int width;
    static TextView txtTimer;

    public int uid = 0;

    Bitmap Photomain;
    LinearLayout layLoad;

    /**
     * Created when the class loads, so it posts to the looper of the thread that first loaded
     * Messaging. startUpload and startDownload rely on this to get back from their worker threads.
     */
    static Handler handler = new Handler();

    private Uri mImageCaptureUri;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears any posted notification with id 0 when the chat opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);



        super.onCreate(savedInstanceState);

        localstoragehandler = new LocalStorageHandler(this);
        mSharedPreferences = getApplicationContext().getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE);
        System.out.println("I m in messaginhooo  ");
        setContentView(R.layout.chatbar);
        ImageView emoticonsbutton = (ImageView) findViewById(R.id.emoticons_button);
        emoticonsbutton.setVisibility(View.GONE);

        imageLoader = new ImageLoader(getApplicationContext());
        mMessagesListAdapter = new MessagesListAdapter();
        mMessagesListView = (ListView) findViewById(R.id.chat_messages);
        // The static list may still hold a previous instance's rows, so it is emptied before the
        // adapter is attached.
        mListMessages.clear();
        mMessagesListView.setAdapter(mMessagesListAdapter);
        mSendButton = (ImageView) findViewById(R.id.chat_send_message);
        btnMedia = (ImageView) findViewById(R.id.btnMedia);
        mInputField = (EditText) findViewById(R.id.chat_input);
        chat_send_voice = (ImageView) findViewById(R.id.chat_send_voice);
        laySlide = (LinearLayout) findViewById(R.id.laySlide);
        // Stores the display width for the ACTION_MOVE cancel threshold.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        txtSlide = (TextView) findViewById(R.id.txtSlide);
        txtTimer = (TextView) findViewById(R.id.txtTimer);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A launch with a data URI takes the channel id from the first path segment and blanks the
        // other details. For example, a path of /42/x gives channelid "42". Otherwise the extras
        // bundle must exist and supply every field.
        Uri data = getIntent().getData();

        Bundle bundle = getIntent().getExtras();

        if(data!=null){
            List<String> params = data.getPathSegments();
            channelid = params.get(0);
            // cost is not set on this branch. It is only filled in if the room row below is found
            // with a logo.
            tvname = desc = logo = type = "";
        }else{
            tvname = bundle.getString("tvname");
            channelid = bundle.getString("channelid");
            desc = bundle.getString("d");
            logo = bundle.getString("i");
            cost = bundle.getString("p");
            type = bundle.getString("type");
        }

        // Hold-to-record is driven entirely by mOnTouchListener on the voice button.
        chat_send_voice.setOnTouchListener(mOnTouchListener);

        System.out.println("Logo"+logo);
        System.out.println("Type "+type);
        username = mSharedPreferences.getString("uname", "You");
        // uid 0 is the fallback when no user id was saved. Rows whose sender equals this uid are
        // drawn as "Me".
        uid = mSharedPreferences.getInt("uid", 0);


        setTitle("" + tvname);
        System.out.println(tvname + "- " + channelid);


        // Registered here and flagged, so the first onPause can unregister it.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "gettingChatMessage"));
        registerflag = true;

        final ImageView imgLogo = (ImageView)findViewById(R.id.imgLogo) ;

        LinearLayout layAction = (LinearLayout)findViewById(R.id.layAction) ;
        layAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                onBackPressed();

            }
        });

        LinearLayout layTitle = (LinearLayout)findViewById(R.id.layTitle) ;
        layTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showDetail();

            }
        });




        // Stored room columns read here are 1 name, 2 description, 3 logo, 6 type and 7 cost. The
        // stored values replace the Intent values only when the logo column is non-null.
        dbCursor = localstoragehandler.getRoom(channelid);
        if (dbCursor.getCount() > 0) {
            System.out.println("got from db ");
            dbCursor.moveToFirst();
            ((TextView) findViewById(R.id.txtTitle)).setText(Utils.subString(dbCursor.getString(1), 40));
            if(dbCursor.getString(3)!=null){
                desc = dbCursor.getString(2);
                logo = dbCursor.getString(3);
                cost = dbCursor.getString(7);
                type = dbCursor.getString(6);
                tvname= dbCursor.getString(1);
                imageLoader.DisplayImage(dbCursor.getString(3).toString(), imgLogo);
                // Writes the room back using the short Room constructor with mode 0, whereas sends
                // use the full constructor with mode 1.
                localstoragehandler.addRoom(new Room(Integer.parseInt(channelid), 1, 0),0);
            }


        }else{

            ((TextView) findViewById(R.id.txtTitle)).setText(Utils.subString(tvname, 40));
            imageLoader.DisplayImage(logo, imgLogo);

        }
        dbCursor.close();


        mSendButton.setOnClickListener(new View.OnClickListener() {
            CharSequence message;

            @Override
            public void onClick(View arg0) {


                try {
                    // cd is assigned further down in onCreate. Clicks can only arrive after
                    // onCreate returns, so it is set by then.
                    if (cd.isConnectingToInternet()) {

                        message = mInputField.getText();
                        System.out.println("sending message "+message);
                        // Empty input is ignored. The field is cleared before sending, and the
                        // room row is updated with this text as its latest message and the current
                        // timestamp.
                        if (message.length() > 0) {
                            mInputField.setText("");
                            localstoragehandler.addRoom(new Room(Integer.parseInt(channelid), tvname, desc, logo.toString(), message.toString(), originalFormat.format(new Date()), type, Integer.parseInt(cost), uid, 1, 0),1);
                            // The row itself is added to the list only when the server reply
                            // arrives, in sendMessage.onPostExecute.
                            new sendMessage().execute(message.toString());

                        }
                    } else {
                        Utils.toastMsg(getApplicationContext(),
                                "Please connect Internet");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        System.out.println("Type compare "+type+ "- "+ type.equals("0"));


        // Must precede the btnMedia listener so that dialog is non-null when it is shown.
        setupMedia();
        btnMedia.setVisibility(View.VISIBLE);
        btnMedia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        cd = new ConnectionDetector(getApplicationContext());
        mSendButton.setEnabled(true);
        // Loads stored rows first, then a header row is put at index 0 so it always draws first.
        bindData();
        Date dt = new Date();
        // Date.setMonth normalises out-of-range months. For example, month index 1 minus 3 gives
        // -2, which becomes month 10 of the previous year. The backdated timestamp gives the
        // header row its own date separator.
        dt.setMonth(dt.getMonth()-3);
        // The header uses the channel id as sender, so it never matches uid and is drawn with the
        // alternate background and the channel name.
        mListMessages.add(0,new MessageText(String.valueOf(channelid),tvname, desc, true,
                originalFormat.format(dt),"ok"));

        // A message handed over in the extras is sent at once, following the same room-update and
        // send path as the send button.
        if(bundle!=null && bundle.getString("message")!=null && bundle.getString("message").length()>0){
            localstoragehandler.addRoom(new Room(Integer.parseInt(channelid), tvname, desc, logo.toString(), bundle.getString("message").toString(), originalFormat.format(new Date()), type, Integer.parseInt(cost), uid, 1, 0),1);
            new sendMessage().execute(bundle.getString("message").toString());
        }
        // Runs for up to one hour with one-second ticks and counts elapsed time rather than
        // remaining time. After 75 ticks sec has wrapped once at 60, so min is 1, sec is 15 and
        // the label reads "01:15".
        mCountDownTimer = new CountDownTimer(3600000, 1000) {

            public void onTick(long millisUntilFinished) {
                sec++;
                if(sec>=60){
                    min++;
                    sec = 0;
                }

                String time = (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
                txtTimer.setText(String.valueOf(time));
            }

            public void onFinish() {

            }
        };

        // Shows the send button while there is text and the voice button while the field is empty.
        mInputField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (mInputField.getText().length() > 0) {
                    System.out.println("key pressed 1");

                    mSendButton.setVisibility(View.VISIBLE);
                    chat_send_voice.setVisibility(View.GONE);
                } else {
                    mSendButton.setVisibility(View.GONE);
                    chat_send_voice.setVisibility(View.VISIBLE);
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });



        // Keeps only the first word of the channel name, so "Sports One" becomes "Sports". It is
        // static because the static startDownload passes it to downloads.
        tvnamenew = tvname;
        if(tvnamenew.lastIndexOf(" ")!=-1)
            tvnamenew = tvname.substring(0, tvname.indexOf(" "));

    }

    public static String tvnamenew;


    public void bindData() {

        localstoragehandler = new LocalStorageHandler(this);
        // Fetches this user's stored messages for the channel with the third argument 0.
        dbCursor = localstoragehandler.get(String.valueOf(uid),String.valueOf(channelid),0);
        if (dbCursor.getCount() > 0) {
            int noOfScorer = 0;
            // Walks the cursor from last row to first, so rows are appended in reverse cursor
            // order. noOfScorer also stops the loop after getCount rows.
            dbCursor.moveToLast();
            while (!dbCursor.isBeforeFirst() && noOfScorer < dbCursor.getCount()) {
                noOfScorer++;
                boolean err = false;
                try {
                    // Column 5 is the stored status. Only an exact "OK" leaves err false, and the
                    // same text is passed as the row's error string, which the adapter compares to
                    // "ok" ignoring case.
                    if (!dbCursor.getString(5).equals("OK")) {
                        err = true;
                    }

                    // Columns used are 2 sender, 3 message text and 6 timestamp. A row that
                    // throws, for example with a null column, is skipped and the loop moves on.
                    mListMessages.add(new MessageText(dbCursor.getString(2), gettalkNameSlash(username), dbCursor.getString(3).toString(), err, dbCursor.getString(6),dbCursor.getString(5)));

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                dbCursor.moveToPrevious();
            }

            // Notifies once after all rows are added, rather than once per row.
            mMessagesListAdapter.notifyDataSetChanged();
        }
        dbCursor.close();
        // Closes the handler created at the start of this method, which is the one the static
        // field now points to.
        localstoragehandler.close();
    }

    public void showDetail(){
        try {
            Intent i = new Intent(this, ChannelDetail.class);
            // FLAG_ACTIVITY_NEW_TASK lets the detail screen start in its own task. The extras
            // reuse the short keys d, i and p, but the type goes under "t", not "type".
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("channelid",channelid);
            i.putExtra("tvname", tvname);
            i.putExtra("d",desc);
            i.putExtra("i",logo);
            i.putExtra("p",cost);
            i.putExtra("t",type);
            startActivity(i);
        }catch( Exception e){e.printStackTrace();}



    }

    // select media

    private void setupMedia() {
        // The dialog item index selects the action: 0 is the camera, 1 is the image picker and any
        // other index is the video picker.
        final String[] items = new String[] { "Take from camera", "Select Picture","Select Video" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Media");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);

                    // cacheDir is reassigned only when external storage is mounted. Otherwise it
                    // keeps its earlier value for the exists check.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        cacheDir = new File(
                                Environment.getExternalStorageDirectory(),
                                "SolbeRia Images/");
                    }
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd-HHmmss", Locale.ENGLISH);
                    String dt = sdf.format(new Date());
                    // The capture target is a timestamped .jpg in the images folder. imgPath and
                    // mImageCaptureUri are set before launching because onActivityResult and
                    // popVerify read them back afterwards.
                    imgPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/"
                            + "SolbeRia Images"
                            + File.separator
                            + dt
                            + ".jpg";

                    mImageCaptureUri = Uri.fromFile(new File(imgPath));

                    System.out.println("path"
                            + mImageCaptureUri.getPath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            mImageCaptureUri);
                    try {
                        // EXTRA_OUTPUT makes the camera write to mImageCaptureUri, and
                        // "return-data" additionally asks for a bitmap in the result extras.
                        intent.putExtra("return-data", true);
                        // A device with no camera app throws ActivityNotFoundException here, which
                        // is printed and otherwise ignored.
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {

                        e.printStackTrace();
                    }
                }

                else if (item == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The gallery image and video pickers return a content URI that
                    // onActivityResult copies into the app's own folder.
                    startActivityForResult(Intent.createChooser(intent,
                            "Complete action using"), PICK_FROM_FILE);
                }
                else {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,
                            "Complete action using"),PICK_VIDEO);
                }
            }
        });
        dialog = builder.create();

    }

    /**
     * Shows a preview of imgPath with Send and Cancel. It works only when online; otherwise a
     * toast is shown and the picked file is left in place.
     */
    public void popVerify() {
        if (!cd.isConnectingToInternet()) {

            Utils.toastMsg(getApplicationContext(),
                    "Please connect Internet");


        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            System.out.println("imgpath verify " + imgPath);

            ImageView input = new ImageView(this);
            // Immediately replaced by the branch below, which picks a video thumbnail for .mp4 and
            // the image itself for anything else.
            input.setImageURI(Uri.parse(
                    imgPath));

            if(imgPath.contains(".mp4")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imgPath, MediaStore.Video.Thumbnails.MINI_KIND);
                input.setImageBitmap(bitmap);
            }else{
                input.setImageURI(Uri.parse(imgPath));
            }

            // The preview is a 100 dp square, with the dp value converted to pixels by
            // Utils.getDP.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.getDP(Messaging.this,100), Utils.getDP(Messaging.this,100));
            input.setLayoutParams(lp);
            input.setPadding(30, 10, 0, 0);
            builder.setView(input);

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Cancel deletes the local copy or capture, so an abandoned pick
                            // leaves no file behind.
                            File file = new File(imgPath);
                            boolean deleted = file.delete();
                            System.out.println("deleted " + deleted);
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton("Send",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The row is added right away with the local path and a trailing true,
                            // which statusWhenFinish replaces with false once the upload ends.
                            mListMessages.add(new MessageText(String.valueOf(uid), Utils.gettalkNameSlash(username), imgPath, true, originalFormat.format(new Date()), "ok",true));
                            localstoragehandler.insert(String.valueOf(uid),String.valueOf(channelid), imgPath,String.valueOf(uid), "ok", originalFormat.format(new Date()));
                            mMessagesListAdapter.notifyDataSetChanged();
                            mMessagesListView.setSelection(mMessagesListAdapter
                                    .getCount() - 1);
                            // The room preview text is a label rather than the path: Video for
                            // .mp4, Audio for .aac or .mp3, and Image otherwise.
                            String msg = "Image";
                            if(imgPath.contains(".mp4")){
                                msg = "Video";
                            }else if(imgPath.endsWith(".aac") || imgPath.endsWith(".mp3")){
                                msg = "Audio";
                            }
                            localstoragehandler.addRoom(new Room(Integer.parseInt(channelid), tvname, desc, logo.toString(), msg, originalFormat.format(new Date()), type, Integer.parseInt(cost), uid, 1, 0),1);
                            // The position passed is the list size after the add, which is the
                            // 1-based position of the row just added.
                            startUpload(mListMessages.size(), imgPath);

                        }
                    });

            builder.show();

        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        System.out.println("-1-"
                + requestCode);
        // Keeps the original request code, because the fall-through below overwrites requestCode
        // and the folder and extension choice still depend on it.
        int reqCodeOrg = requestCode;
        // Cancelled or failed results are ignored entirely.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    // Hands the captured image to Utils.doCrop together with the capture URI.
                    Utils.doCrop(getApplicationContext(),mImageCaptureUri,Messaging.this);
                    break;
                // No break statements here: gallery picks and video picks both fall through into
                // case 5 and share the copy logic. The assignments to requestCode do not affect
                // which case runs.
                case PICK_FROM_FILE:
                    requestCode = 5;
                case PICK_VIDEO:
                    requestCode = 5;
                case 5:
                    System.out.println("i m here!");
                    mImageCaptureUri = data.getData();

                    Log.d("file3",
                            mImageCaptureUri.getPath());


                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        cacheDir = new File(
                                Environment.getExternalStorageDirectory(),
                                "SolbeRia " + (reqCodeOrg==PICK_VIDEO?"Videos":"Images"));
                    }
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd-HHmmss", Locale.ENGLISH);
                    String dt = sdf.format(new Date());
                    String ext = ".jpg";
                    if(reqCodeOrg==PICK_VIDEO)
                        ext = ".mp4";
                    // The copy gets a fresh timestamp name with .mp4 for video or .jpg otherwise,
                    // whatever the picked file's real type.
                    imgPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/"
                            + "SolbeRia "+(reqCodeOrg==PICK_VIDEO?"Videos":"Images")
                            + File.separator
                            + dt
                            + ext;

                    System.out.println(imgPath);
                    File f = new File(imgPath);
                    // The copy happens only when no file of that name exists yet. A second pick
                    // within the same second is therefore skipped silently.
                    if (!f.exists())
                        try {

                            f.createNewFile();
                            // Resolves the picked content URI to a filesystem path through the
                            // MediaStore DATA column, then copies that file into the new one.
                            copyFile(new File(getRealPathFromURI(data.getData())),f);
                            System.out.println("File size"+f.length());
                            // The limit is 9,500,000 bytes. A larger copy is deleted after a
                            // toast, and anything smaller goes on to the Send/Cancel preview.
                            if(f.length()>9500000){
                                Utils.toastMsg(context,
                                        "Maximum allowed file size 9.5MB");
                                f.delete();
                            }else{
                                popVerify();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    break;
                case CROP_FROM_CAMERA:
                    // The returned bitmap is read but discarded, because the preview and upload
                    // use the file at imgPath from the camera step.
                    Bundle extras = data.getExtras();
                    extras.getParcelable("data");

                    Log.d("file",
                            mImageCaptureUri.getPath());

                    popVerify();
                    break;

            }
        }
    }

    /**
     * Posts a file that is already on disk at path. The stored sender field is composed as
     * "uid-channelid-username", and the upload is started at the new row's 1-based position.
     */
    public void saveImage(String path) {

        System.out.println("Final image path"+path);
        String from = String.valueOf(uid) + "-"+ String.valueOf(channelid) + "-" + String.valueOf(username);
        mListMessages.add(new MessageText(String.valueOf(uid), gettalkNameSlash(username), path, true, originalFormat.format(new Date()), "ok"));
        localstoragehandler.insert(String.valueOf(uid),String.valueOf(channelid), path,from, "ok", originalFormat.format(new Date()));
        mMessagesListAdapter.notifyDataSetChanged();
        mMessagesListView.setSelection(mMessagesListAdapter
                .getCount() - 1);
        startUpload(mListMessages.size(), path);

    }

    /**
     * Copies the whole source through FileChannel.transferFrom. When the source is missing nothing
     * is written and the destination keeps whatever it held.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {

            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = new FileOutputStream(destFile).getChannel();
            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size());
            }
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }

        }
    }

    /**
     * Queries the given URI for the MediaStore DATA column and returns its value from the first
     * row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Returns the text after the last '/'. For example, "a/b" gives "b", and a name with no slash
     * gives the whole string, because lastIndexOf returns -1 and the substring starts at 0.
     */
    private String gettalkNameSlash(String fullname) {
        return fullname.substring(fullname.lastIndexOf('/') + 1, fullname.length());
    }

    @Override
    protected void onPause() {
        // The static flag stops a second unregister, which would throw IllegalArgumentException.
        if (registerflag) {
            registerflag = false;
            unregisterReceiver(mHandleMessageReceiver);
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();



        // Redraws rows in case the static list changed while the screen was paused.
        mMessagesListAdapter.notifyDataSetChanged();
        System.out.println("i m in on resume " + broadcastflag);
        broadcastflag = false;
        // Re-registers only if onPause removed the receiver, keeping registration one-to-one.
        if (!registerflag) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "gettingChatMessage"));
            registerflag = true;
        }

    }

    /**
     * Handles chat pushes carrying the extras c (channel), u, tv and msg.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent i) {
            broadcastflag = true;
            // Holds a wake lock while the broadcast is handled, and the finally block always
            // releases it.
            WakeLocker.acquire(getApplicationContext());
            try {
                String cid = i.getExtras().getString("c");
                String uid = i.getExtras().getString("u");
                String tv = i.getExtras().getString("tv");
                String msg = i.getExtras().getString("msg");
                System.out.println(cid);
                System.out.println(uid);
                System.out.println(tv);
                System.out.println(msg);

                // A push for the open channel is appended and scrolled to, using the tv extra as
                // the row's sender. Pushes for any other channel become a system notification
                // instead.
                if (cid.equals(String.valueOf(channelid))) {

                    mListMessages.add(new MessageText(tv , uid, msg, true, originalFormat.format(new Date()), "ok"));
                    mMessagesListAdapter.notifyDataSetChanged();
                    mMessagesListView.setSelection(mMessagesListAdapter
                            .getCount() - 1);
                } else {

                    Utils.generateNotification(context, msg, uid,cid, "0",tv,uid);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                WakeLocker.release();
            }
        }
    };

    boolean broadcastflag = false;
    int alpha = 200;

    public void appendToMessageHistory(String username, String message) {
        Log.d("appendmsg", username + ":" + message);
        // A null message is skipped. Otherwise the text is appended to messageHistoryText as one
        // line.
        if (message != null) {
            messageHistoryText
                    .append(message + "\n");
        }
    }

    // Upload Started begins

    public void startUpload(final int position,final String path) {
        // The worker thread only posts to the static handler, which then posts to the list view.
        // This runs the row lookup on the UI thread after the list has laid out the row just
        // added.
        Runnable runnable = new Runnable() {

            public void run() {
                handler.post(new Runnable() {

                    public void run() {
                        mMessagesListView.post(new Runnable() {

                            public void run() {
                                int wantedPosition = position - 1; // Whatever position you're looking for
                                int firstPosition = mMessagesListView.getFirstVisiblePosition();
                                // Converts the 1-based position to an on-screen child index. For
                                // example, position 11 is list index 10, and with first visible
                                // position 8 that is child 2.
                                int wantedChild = wantedPosition - firstPosition;
                                // Say, first visible position is 8, you want position 10, wantedChild will now be 2
                                // So that means your view is child #2 in the ViewGroup:
                                ProgressBar progress = (ProgressBar) mMessagesListView.getChildAt(wantedChild)
                                        .findViewById(R.id.progressBar);
                                progress.setVisibility(View.VISIBLE);
                                // The progress bar is shown before the upload starts. The task
                                // receives the 1-based position as text along with the file path.
                                new UploadFileAsync().execute(String.valueOf(position),path);
                            }
                        });
                    }
                });
            }
        };
        new Thread(runnable).start();
    }
    // Upload Started end

    public class UploadFileAsync extends AsyncTask<String, Void, String> {
        String path;
        String resServer;
        int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the 1-based row position and params[1] is the local file path.
            position = Integer.parseInt(params[0]);
            String res = "";
            try {
                path = params[1];
                System.out.println("imgpath upload starting "
                        + path);
                HttpParams httpParameters = new BasicHttpParams();

                // Both the connect and read timeouts are 10,000,000 ms, roughly 2.8 hours.
                int timeoutConnection = 10000000;
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);

                int timeoutSocket = 10000000;
                HttpConnectionParams
                        .setSoTimeout(httpParameters, timeoutSocket);
                client = new DefaultHttpClient(httpParameters);

                HttpPost post = new HttpPost(url);

                MultipartEntity entity = new MyMultipartEntity(
                        new MyMultipartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Logs the bytes sent so far against totalSize, which is set from
                                // the entity length before the request starts.
                                Log.d("DEBUG", num + " - " + totalSize);
                            }
                        });
                String fname = path.substring(path.lastIndexOf("/") + 1,
                        path.length());
                // The parent directory is rebuilt by removing the file name from the path, and the
                // file is attached as part "file1" with type image/jpeg whatever its real type.
                File file = new File(path.replace(fname, ""), fname);
                ContentBody cbFile = new FileBody(file,
                        "image/jpeg");

                entity.addPart("file1", cbFile);
                // The server path is the fixed media base followed by the same file name. It is
                // stored in a shared static, so the last upload to set it wins.
                httpPath = "https://chatserver.example/images/media/" + fname ;
                // For a video, a MINI_KIND thumbnail is written as a full-quality JPEG with the
                // same base name into the cache directory. It is attached as part "file2", which
                // is the .jpg name the adapter later loads for remote videos.
                if(fname.contains(".mp4")){
                    String tfname = fname.replace(".mp4", ".jpg");
                    System.out.println("i m attaching thumb "+tfname);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    File file2 = new File(context.getCacheDir(), tfname);
                    file2.createNewFile();

//Convert bitmap to byte array
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
                    FileOutputStream fos = new FileOutputStream(file2);
                    fos.write(bitmapdata);
                    bos.close();
                    fos.close();
                    ContentBody cbFile2 = new FileBody(file2,
                            "image/jpeg");

                    entity.addPart("file2", cbFile2);
                }
                totalSize = entity.getContentLength();
                post.setEntity(entity);

                HttpResponse response = client.execute(post);

                int statusCode = response.getStatusLine().getStatusCode();
                // Only HTTP 200 counts as success. The server body is logged but not parsed; a
                // fixed success JSON is returned and the media path is sent as a chat message.
                if (statusCode == 200) {
                    // Server response

                    String fullRes = EntityUtils.toString(response.getEntity());
                    res = "{\"StatusID\":\"1\",\"Error\":\"\"}";
                    Log.d("DEBUG", fullRes);
                    new sendMessage().execute(httpPath);

                } else {
                    Log.d("DEBUG", "HTTP Fail, Response Code: " + statusCode);
                    // Non-200 responses, protocol errors and I/O errors all yield the same failure
                    // JSON, whose Error text "Fail" is what the row will display.
                    res = "{\"StatusID\":\"0\",\"Error\":\"Fail\"}";
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                res = "{\"StatusID\":\"0\",\"Error\":\"Fail\"}";
            } catch (IOException e) {
                e.printStackTrace();
                res = "{\"StatusID\":\"0\",\"Error\":\"Fail\"}";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // Reports back with an empty oldPath, so storage is left untouched and only the list
            // row is rewritten.
            statusWhenFinish(position, result, path, "", String.valueOf(uid),
                    username);

        }
    }

    /**
     * position is 1-based and is written to list index position-1. For example, an upload started
     * at position 3 rewrites index 2.
     */
    public static void statusWhenFinish(final int position, String resServer,
                                        String path, String oldPath, String fromnew, String nicknew) {
        System.out.println("posss updating.. "
                + (position - 1));
        // A non-empty oldPath renames the stored message from oldPath to path. Downloads use this
        // to swap the remote address for the local file.
        if (oldPath.length() > 0) {
            localstoragehandler.updateMessage(oldPath, path);
        }
        try {
            // First marks the row as finished with status "ok". An index that no longer exists,
            // for example after the list was cleared, is silently ignored.
            mListMessages.set(position - 1,
                    new MessageText(fromnew, Utils.gettalkNameSlash(nicknew), path, true,
                            originalFormat.format(new Date()), "ok", false));
            mMessagesListAdapter.notifyDataSetChanged();
        } catch (Exception es) {

        }

        try {
            JSONObject c = new JSONObject(resServer);
            String strStatusID = c.getString("StatusID");
            String Error = c.getString("Error");
            // A StatusID of "0" replaces the row again with the Error text, which the adapter
            // shows in red with the failure icon.
            if(strStatusID.equals("0")){
                mListMessages.set(position - 1,
                        new MessageText(fromnew, Utils.gettalkNameSlash(nicknew), path, true,
                                originalFormat.format(new Date()), Error, false));
                mMessagesListAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

// for voice

    public final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean dispatch = false;

            Log.d("", "onTouch entered");
            float eventX = event.getX();
            float eventY = event.getY();
            // Release ends the recording. A recording kept for 2 or more ticks is posted;
            // otherwise it is dropped.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d("", "ACTION_UP");
                mCountDownTimer.cancel();
                //start voice code
                if(!flag){

                    try{
                        // MediaRecorder.stop throws RuntimeException when stopped too soon after
                        // start. In that case the file is deleted, and the recorder is always
                        // reset and released.
                        mediarecorder.stop();
                    } catch (RuntimeException stopException) {
                        //handle cleanup here
                        File file = new File(imgPath);
                        file.delete();
                    } finally {
                        mediarecorder.reset();
                        mediarecorder.release();
                        mediarecorder = null;
                        alpha = 200;
                    }
                }
                // Requires at least a minute or more than one second. With sec 1 and min 0 nothing
                // is posted, while with sec 2 the recording is added, stored, marked "Audio" on
                // the room and uploaded.
                if(min>0 || sec>1){
                    if(!flag) {

                        mListMessages.add(new MessageText(String.valueOf(uid), Utils.gettalkNameSlash(username), imgPath, true, originalFormat.format(new Date()), "ok",true));
                        localstoragehandler.insert(String.valueOf(uid), String.valueOf(channelid), imgPath, String.valueOf(uid), "ok", originalFormat.format(new Date()));
                        mMessagesListAdapter.notifyDataSetChanged();
                        mMessagesListView.setSelection(mMessagesListAdapter
                                .getCount() - 1);
                        localstoragehandler.addRoom(new Room(Integer.parseInt(channelid), tvname, desc, logo.toString(), "Audio", originalFormat.format(new Date()), type, Integer.parseInt(cost), uid, 1, 0),1);
                        startUpload(mListMessages.size(), imgPath);
                        System.out.println(httpPath);
                    }
                }


                //end voice code
                sec = 0;
                min =0;
                showVoice(false);
                flag = true;
                alpha = 200;
                dispatch = true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                // The hint's starting x is captured on the very first press only, so later offsets
                // are measured from its layout position.
                if(flagPos){
                    flagPos = false;
                    txtpos = txtSlide.getX();
                }
                if(flag){
                    // Returning false when offline means the view does not consume the press, so
                    // no further events of this gesture reach the listener.
                    if (!cd.isConnectingToInternet()) {

                        Utils.toastMsg(getApplicationContext(),
                                "Please connect Internet");
                        return false;
                    }
                    mCountDownTimer.start();
                    //start voice code
                    mediarecorder = new MediaRecorder();
                    mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // Records AAC audio inside a 3GPP container, although the file name ends in
                    // .aac.
                    mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        cacheDir = new File(
                                Environment.getExternalStorageDirectory(),
                                "SolbeRia Audios");
                    }
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd-HHmmss", Locale.ENGLISH);
                    String dt = sdf.format(new Date());
                    String ext = ".aac";
                    imgPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/"
                            + "SolbeRia Audios"
                            + File.separator
                            + dt
                            + ext;
                    mediarecorder.setOutputFile(imgPath);

                    try {
                        mediarecorder.prepare();
                        mediarecorder.start();
                        // flag turns false only when prepare and start both succeed. On failure
                        // the recorder is released, and release will not try to stop it.
                        flag = false;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        mediarecorder.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediarecorder.release();
                    }
                }

                //end voice code

                if(laySlide.getVisibility()==View.GONE){
                    System.out.println("txtpos "+txtpos);
                    showVoice(true);
                    // Shows the slide-to-cancel bar with the hint shifted 100 px right of its
                    // original position.
                    txtSlide.setX(txtpos+100);
                }


                Log.d("", "ACTION_DOWN X:" + eventX + "Y : " + eventY);
                dispatch = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d("", "ACTION_CANCEL X:" + eventX + "Y : " + eventY);

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                dispatch = true;
                // divi is only logged.
                int divi = width/255;
                // Each move event lowers the red hint's alpha by one from 200. After 200 moves it
                // reaches 0 and cancels.
                alpha = alpha - 1;
                Log.d("", "ACTION_MOVE X:" + eventX + "Y : " + eventY + "Alpha "+alpha+ "divi " + divi  + "distance" + (width+(int)eventX));
                txtSlide.setTextColor(Color.argb(alpha, 255, 0, 0 ));
                txtSlide.setX((int)eventX+50);
                // Also cancels once the finger is far enough left: eventX is relative to the
                // button, so with width 1080 and eventX -850 the sum 230 is below 250.
                if(alpha<=0 || width+(int)eventX<250){
                    System.out.println("dispatching");
                    showVoice(false);
                    chat_send_voice.setOnTouchListener(mOnTouchListener);
                    // Returning false releases the gesture. Any active recording is stopped,
                    // released and its file deleted, so nothing is posted.
                    dispatch = false;
                    //start voice code
                    if(!flag && mediarecorder!=null){
                        try{
                            mediarecorder.stop();
                        } catch (RuntimeException stopException) {
                        } finally {
                            mediarecorder.reset();
                            mediarecorder.release();
                            mediarecorder = null;
                            File file = new File(imgPath);
                            file.delete();
                            alpha = 200;

                        }
                    }
                    flag = true;
                    //end voice code
                }
            }
            return dispatch;
        }

    };

    /**
     * true shows the slide-to-cancel bar and hides the media button and text field; false restores
     * them.
     */
    public void showVoice(boolean flag){
        if(flag){
            laySlide.setVisibility(View.VISIBLE);
            btnMedia.setVisibility(View.GONE);
            mInputField.setVisibility(View.GONE);
        }else{
            laySlide.setVisibility(View.GONE);
            btnMedia.setVisibility(View.VISIBLE);
            mInputField.setVisibility(View.VISIBLE);
        }
    }

    // Messages Adapter Class Begins

    private class MessagesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Always reflects the static list directly, so changes there need notifyDataSetChanged
            // to appear.
            return mListMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mListMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply the list index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View sv = convertView;
            // Rows are recycled, which is why the visibility of the video overlay and download
            // icon is reset on every bind below.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                sv = inflater.inflate(R.layout.chat_msg_row, null);
            }

            final MessageText msg = mListMessages.get(position);

            ImageView iv = (ImageView) sv.findViewById(R.id.imgPIC);
            TextView msgname = (TextView) sv.findViewById(R.id.chatmessagename);
            ImageView imgVid = (ImageView) sv.findViewById(R.id.imgVid);

            TextView msgtext = (TextView) sv.findViewById(R.id.chatmessagetext);
            TextView msgdate = (TextView) sv.findViewById(R.id.chatmessagedate);
            TextView txtError = (TextView) sv.findViewById(R.id.txtError);
            ImageView imgError = (ImageView) sv.findViewById(R.id.imgError);
            final ImageView imgDowload = (ImageView) sv.findViewById(R.id.imgDowload);
            LinearLayout layChatMain = (LinearLayout) sv.findViewById(R.id.layChatMain);
            TextView datesep = (TextView) sv.findViewById(R.id.datesep);
            msgtext.setText(msg.getMessage());

            imgVid.setVisibility(View.GONE) ;
            imgDowload.setVisibility(View.GONE) ;

            msgtext.setTextAppearance(getApplicationContext(),R.style.CustomFontStyle_medium);

            // Font size preference: 0 gives the small style, 2 the large style, and any other
            // value keeps the medium style (the default is 1).
            if(mSharedPreferences.getInt("fontsize",1) == 0){
                msgtext.setTextAppearance(getApplicationContext(),R.style.CustomFontStyle_small);
            }else if(mSharedPreferences.getInt("fontsize",1) == 2){
                msgtext.setTextAppearance(getApplicationContext(),R.style.CustomFontStyle_larg);
            }

            ProgressBar progress = (ProgressBar) sv.findViewById(R.id.progressBar);

            // Rows whose running flag is false show the error icon slot and hide the progress bar;
            // running rows show progress.
            if (!msg.isRunning()) {
                imgError.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            } else {
                imgError.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            // Rows sent by the current uid get a white background and "Me:", and all others get
            // the alternate colour and the channel name.
            if (String.valueOf(uid).equals(msg.getBareJid())) {
                layChatMain.setBackgroundResource(R.color.white);//   white
            }else{
                layChatMain.setBackgroundResource(R.color.alternatecolor);
            }
            // The first row always shows its date. Later rows show a separator only when their
            // day, formatted as dd-MM-yyyy, differs from the previous row's. Unparseable
            // timestamps leave the separator as it was.
            if (position == 0) {
                try {
                    datesep.setText(targetFormat.format(originalFormat.parse(msg.getTimestamp())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                datesep.setVisibility(View.VISIBLE);
            } else {
                MessageText msg2 = mListMessages.get(position - 1);
                try {


                if (!targetFormat.format(originalFormat.parse(msg.getTimestamp())).equals(targetFormat.format(originalFormat.parse(msg2.getTimestamp())))) {
                    datesep.setText(targetFormat.format(originalFormat.parse(msg.getTimestamp())));
                    datesep.setVisibility(View.VISIBLE);
                } else {
                    datesep.setVisibility(View.GONE);
                }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            System.out.println("from"
                    + msg.getBareJid());
            if (String.valueOf(uid).equals(msg.getBareJid())) {
                msgname.setText("Me:");
            } else {
                msgname.setText(tvname + ":");
            }

            // Chooses the local folder for a download: Videos for .mp4, Audios for .aac, and
            // Images otherwise.
            String typecontent = "Images";
            if(msg.getMessage().endsWith(".mp4")){
                typecontent = "Videos";
            }else if (msg.getMessage().endsWith(".aac")){
                typecontent = "Audios";
            }
            // Messages holding a remote media address are drawn as media with a download icon
            // instead of text.
            if (msg.getMessage().contains("https://mediastore.example/")) {

                imgDowload.setVisibility(View.VISIBLE);
                String fname = msg.getMessage().substring(msg.getMessage().lastIndexOf("/") + 1,
                        msg.getMessage().length());


                msgtext.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                // Remote audio shows a fixed icon at 64 dp with a 30 dp download icon. Other media
                // load through ImageLoader, with .mp4 swapped for .jpg to fetch the uploaded
                // thumbnail.
                if(msg.getMessage().endsWith(".aac") || msg.getMessage().endsWith(".mp3")){
                    imgDowload.getLayoutParams().width = Utils.getDP(getApplicationContext(),30);
                    imgDowload.getLayoutParams().height = Utils.getDP(getApplicationContext(),30);
                    iv.getLayoutParams().width = Utils.getDP(getApplicationContext(),64);
                    iv.getLayoutParams().height = Utils.getDP(getApplicationContext(),64);
                    iv.setBackgroundResource(0);
                    iv.setImageResource(R.drawable.audio);
                }else{
                    imageLoader
                            .DisplayImage(msg.getMessage().replace(fname, "" + fname).replace(".mp4", ".jpg"),
                                    iv);

                }

                // Auto-downloads when the row's status is "ok" and the device is on Wi-Fi, or on
                // mobile data for .jpg and .gif only. Everything else waits for a tap on the
                // download icon.
                if ("ok".equalsIgnoreCase(msg.getError()) && (Utils.isUsingWiFi(getApplicationContext())
                        || (Utils.isUsingMobileData(getApplicationContext()) && (msg.getMessage().contains(".jpg") || msg.getMessage().contains(".gif"))))) {
                    imgDowload.setVisibility(View.GONE);

                    // The position passed is 0-based here; DownloadFileAsync adds one before
                    // statusWhenFinish subtracts it again.
                    startDownload(position,msg.getMessage(),sv,msg.getBareJid(),tvnamenew,typecontent);

                }
                final View view = sv;
                imgDowload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String typecontent = "Images";
                        if(msg.getMessage().endsWith(".mp4")){
                            typecontent = "Videos";
                        }else if (msg.getMessage().endsWith(".aac")){
                            typecontent = "Audios";
                        }

                        imgDowload.setVisibility(View.GONE);
                        startDownload(position,msg.getMessage(),view,msg.getBareJid(),tvnamenew,typecontent);

                    }
                });
            } else {
                imgDowload.setVisibility(View.GONE);
                iv.setBackgroundResource(R.drawable.dotted);
                iv.getLayoutParams().width = Utils.getDP(getApplicationContext(),200);
                iv.getLayoutParams().height =Utils.getDP(getApplicationContext(),170);
                // A path containing "/solberia", matched case-insensitively, is treated as a local
                // media file; anything else is shown as plain text.
                if (msg.getMessage().toString().toLowerCase().contains("/solberia")) {

                    Bitmap bitmap = null;


                    bitmap = Utils.decodeFile(new File(msg.getMessage().toString()));
                    imgVid.setVisibility(View.GONE) ;

                        // A video uses a MINI_KIND thumbnail with the play overlay, replacing the
                        // bitmap decoded above.
                        if(msg.getMessage().endsWith(".mp4")){
                            bitmap = ThumbnailUtils.createVideoThumbnail(msg.getMessage(),
                                    MediaStore.Video.Thumbnails.MINI_KIND);
                            imgVid.setVisibility(View.VISIBLE) ;
                        }

                        if(msg.getMessage().endsWith(".jpg") || msg.getMessage().endsWith(".mp4") || msg.getMessage().endsWith(".gif"))
                            iv.setImageBitmap(bitmap);
                        msgtext.setVisibility(View.GONE);
                        // Local audio shows a 64 dp audio icon instead of a bitmap.
                        if(msg.getMessage().endsWith(".aac") || msg.getMessage().endsWith(".mp3")){
                            iv.getLayoutParams().width = Utils.getDP(getApplicationContext(),64);
                            iv.getLayoutParams().height = Utils.getDP(getApplicationContext(),64);
                            iv.setImageResource(R.drawable.audio);
                            iv.setBackgroundResource(0);
                        }


                    // A tap opens the file in an external viewer with a video, audio or image MIME
                    // type chosen by extension.
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if(msg.getMessage().endsWith(".mp4")){
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                File file = new File(msg.getMessage());
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                startActivity(intent);

                            }else if (msg.getMessage().endsWith(".aac") || msg.getMessage().endsWith(".mp3")){
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                File file = new File(msg.getMessage());
                                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                startActivity(intent);

                            }else{
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse("file://" +
                                        msg.getMessage()), "image/*");
                                startActivity(intent);
                            }
                        }
                    });
                    iv.setVisibility(View.VISIBLE);

                } else {
                    iv.setVisibility(View.GONE);
                    msgtext.setText((msg.getMessage()));
                    msgtext.setVisibility(View.VISIBLE);
                }

                txtError.setText("");

                // The time and the error state below are set only for rows that are not remote
                // media.
                if (msg.getTimestamp() != null) {
                    try {
                        msgdate.setText(targetFormat2.format(originalFormat
                                .parse((msg.getTimestamp())))
                                + "");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                System.out.println(msg.getError());
                System.out.println( !msg.getError().toLowerCase()
                        .trim().matches("ok"));
                // Any status other than "ok", after lowercasing and trimming, turns the text red,
                // shows the failure icon and prints the status, such as "Fail" or a server reply.
                if ( !msg.getError().toLowerCase()
                        .trim().matches("ok")) {
                    msgtext.setTextColor(Color.RED);
                    imgError.setImageResource(R.drawable.fail);
                    txtError.setText(msg.getError());
                }

            }

            return sv;
        }
    }


    // Message Adapter class end

    public static void startDownload(final int position,final String path,final View v,final String from,String nick, final String type){
        // Uses the same worker-thread-to-handler hop as startUpload, so that the progress bar on v
        // is shown on the UI thread.
        Runnable runnable = new Runnable() {

            public void run() {
                handler.post(new Runnable() {

                    public void run() {
                        System.out.println("upload pos"+position+"Path"+path);
                        TextView msgtext = (TextView) v.findViewById(R.id.chatmessagetext);
                        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);
                        progress.setVisibility(View.VISIBLE);
                        // The parameters are position, remote URL, lowercased channel word with
                        // whitespace removed, sender, channel word and folder type. Only indexes
                        // 0, 1, 3, 4 and 5 are read by the task.
                        new DownloadFileAsync().execute(String.valueOf(position),path,tvnamenew.toLowerCase().replaceAll("\\s+", ""),from,tvnamenew,type);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    public static class DownloadFileAsync extends AsyncTask<String, Void, Void> {
        int position;
        String path,newpath,from,nick;
        /**
         * Starts as the success JSON and is switched to the failure JSON only if the download
         * throws.
         */
        String resServer = "{\"StatusID\":\"1\",\"Error\":\"\"}";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            position = Integer.parseInt(params[0]);
            try {

                path = params[1];
                from = params[3];
                nick = params[4];
                File root = Environment.getExternalStorageDirectory();
                // The target folder is the app's Images, Videos or Audios folder, chosen by
                // params[5], and is created if missing. The file keeps its remote name.
                File dir = new File(root.getAbsolutePath()+"/SolbeRia "+params[5]);
                if(!dir.exists())
                {
                    dir.mkdirs();
                }
                URL url;
                String fname = path.substring(path.lastIndexOf("/") + 1,
                        path.length());
                newpath = root.getAbsolutePath()+"/SolbeRia "+params[5] + "/" + fname;
                url = new URL(path);
                File file = new File(dir, fname);
                long startTime = System.currentTimeMillis();
                Log.d("DownloadManager", "download begining");
                Log.d("DownloadManager", "download url:" + url);
                Log.d("DownloadManager", "downloaded file name:" + fname);




                URLConnection ucon = url.openConnection();



                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                int current = 0;
                // Reads the whole response one byte at a time into a growable buffer starting at
                // 5000 bytes, then writes it to the file in a single call.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                bis.close();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.flush();
                fos.close();
                Log.d("DownloadManager", "download ready in"
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");

            } catch (IOException e) {
                Log.d("DownloadManager", "Error: " + e);
                resServer = "{\"StatusID\":\"0\",\"Error\":\"Fail\"}";
                // On failure newpath falls back to the remote address, so the row still points at
                // the server and stays a remote row.
                newpath = path;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Adds one because the adapter passed a 0-based position. Passing the remote path as
            // oldPath makes statusWhenFinish rename the stored message to the local file, so later
            // binds take the local branch.
            statusWhenFinish(position + 1, resServer,newpath,path,from,nick);

        }
    }



    /**
     * Total multipart length, set before each upload and read only by the progress log.
     */
    private long totalSize;

    private static final String	url	= "https://chatserver.example/tele/savefile.aspx";






    /**
     * Replaced by a new client on every upload.
     */
    private	 HttpClient	client;


    class sendMessage extends AsyncTask<String, String, String> {


        protected String doInBackground(String... args) {

            // Sends channel id, user id, identity and the text as GET parameters. The formatted
            // line below is only printed.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("channelId", String.valueOf(channelid)));
            params.add(new BasicNameValuePair("userId", String.valueOf(uid)));
            params.add(new BasicNameValuePair("identity", "YOUR_IDENTITY"));
            params.add(new BasicNameValuePair("message", args[0]));

            String line = String.format("https://chatserver.example/apps/channelsnew.aspx?channelId=%s&userId=%s&message=%s&identity=YOUR_IDENTITY", String.valueOf(channelid), String.valueOf(mSharedPreferences.getInt("uid", 0)), args[0]);
            System.out.println(line);

            JSONParser jParser = new JSONParser();

            // getting JSON string from URL
            String json = jParser.makeHttpRequest(
                    "https://chatserver.example/apps/channelsnew.aspx",
                    "GET", params);

            System.out.println(json);
            // Joins the server reply and the sent text with a marker so onPostExecute can recover
            // both. Text containing the marker would be cut at its first occurrence.
            return json + "split#message" + args[0];

        }


        @Override
        protected void onPostExecute(String result) {

            String[] parts = result.split("split#message");
            String part1 = parts[0];
            String part2 = parts[1];

            // An upload's media path already has its row, so only ordinary text is added and
            // stored here. The raw server reply becomes that row's status, and the adapter shows
            // it in red unless it equals "ok".
            if(!part2.contains("https://chatserver.example/images/media/")){
                mListMessages.add(new MessageText(String.valueOf(uid), gettalkNameSlash(username), part2, true, originalFormat.format(new Date()), part1));
                localstoragehandler.insert(String.valueOf(uid),String.valueOf(channelid), part2,"", part1, originalFormat.format(new Date()));
                mMessagesListAdapter.notifyDataSetChanged();
                mMessagesListView.setSelection(mMessagesListAdapter
                        .getCount() - 1);
            }
            // Every send, text or media, ends by starting updateBalance with the user id.
            new updateBalance().execute(String.valueOf(uid));

        }

    }

}
