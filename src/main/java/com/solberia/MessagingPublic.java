/*
 * Runs a public multi-user chat room screen: onCreate reads the signed-in user from preferences
 * and the channel from intent extras, loads or creates the room row in local storage, binds stored
 * messages into a shared static list, and joins the XMPP room through Smack when a live connection
 * exists. Typed text goes to the room, to that list and to local storage, while incoming text
 * arrives through a "gettingChatMessage" broadcast receiver registered from onCreate or onResume
 * until onPause. Camera, gallery and hold-to-record audio files are written to external storage,
 * previewed in popVerify, listed as pending rows, and sent by UploadFileAsync, whose result in
 * statusWhenFinish replaces the row and posts a media link to the room. An emoticon popup, sized
 * from the measured soft keyboard, inserts smileys into the input field. Static fields (message
 * list, adapter, list view, room, storage handler) let the static callbacks reach the current
 * screen.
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
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberia.adapter.ChatMessagesPublic;
import com.solberia.adapter.EmoticonsGridAdapter;
import com.solberia.adapter.EmoticonsPagerAdapter;
import com.solberia.chat.IMControl;
import com.solberia.push.ConnectionDetector;
import com.solberia.push.WakeLocker;
import com.solberia.service.Alarm;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.MessageText;
import com.solberia.types.Room;
import com.solberia.utility.ImageLoaderProfile;
import com.solberia.utility.MyMultipartEntity;
import com.solberia.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the emoticon grid's KeyClickListener so the pager adapter built in enablePopUpView
 * can call keyClickedIndex with the chosen smiley key.
 */
public class MessagingPublic extends AbstractActivityCustom implements
		EmoticonsGridAdapter.KeyClickListener {

	/**
	 * The intent must carry extras, since getExtras() is used without a null check, and
	 * "channelid" and "p" must be decimal strings because both go through Integer.parseInt. Views,
	 * storage and the receiver are set up in an order that later steps rely on: emoticonsCover is
	 * looked up before setupEmotions, and btnMedia is looked up before setupMedia.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is cleared on entering the room. onResume clears it again.
		notificationManager.cancel(0);
        // start is the Load More paging offset. Setting newinstance true makes the first onResume
        // after this skip the rebind, because bindData below already fills the list.
        start=0;
		newinstance = true;
		super.onCreate(savedInstanceState);
		mSharedPreferences = this.getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		mSharedPreferencesChannels = getSharedPreferences("MyChannels",
				Context.MODE_PRIVATE);

		setContentView(R.layout.chatbar);
		imControl = IMControl.getInstance();
		conn = imControl.getConnection();
		mSendButton = (ImageView) findViewById(R.id.chat_send_message);

		mInputField = (EditText) findViewById(R.id.chat_input);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		imageLoader = new ImageLoaderProfile(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		// Falls back to uid 0 and the name "Guest" when nothing is stored.
		uid = mSharedPreferences.getInt("uid", 0);
		username = mSharedPreferences.getString("name", "Guest");
		tvname = extras.getString("tvname");
		channelid = Integer.parseInt(extras.getString("channelid"));
		desc = extras.getString("d");
		logo = extras.getString("i");
		cost = extras.getString("p");
		type = extras.getString("type");
		// The admin flag drives two things. With 0, the media and voice buttons are hidden and the
		// send handler's link filter applies. With 1, both buttons stay and links pass.
		attach = mSharedPreferences.getInt("admin", 0);
		System.out.println("I m in messagin public kk" + attach);
		if (attach == 0) {
			btnMedia = (ImageView) findViewById(R.id.btnMedia);
			btnMedia.setVisibility(View.GONE);
			chat_send_voice = (ImageView) findViewById(R.id.chat_send_voice);
			chat_send_voice.setVisibility(View.GONE);
		}
		localstoragehandler = new LocalStorageHandler(this);
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		// The room cursor is read by column index: 1 title, 2 description, 3 logo, 6 type, 7 cost.
		dbCursor = localstoragehandler.getRoom(String.valueOf(channelid));
		DiscussionHistory history = new DiscussionHistory();
		Date lastMsgDate = new Date();
		totalrecords = localstoragehandler.countMessages(String.valueOf(uid),
				String.valueOf(channelid));

		// For a stored room, its stored logo, description, cost and type override the intent
		// extras. Otherwise a full room row is built from the extras.
		if (dbCursor != null && dbCursor.getCount() > 0) {
			System.out.println("got from db");
			dbCursor.moveToFirst();
			((TextView) findViewById(R.id.txtTitle)).setText(Utils.subString(
					dbCursor.getString(1), 20));
			((TextView) findViewById(R.id.txtSubTitle)).setText(Utils
					.subString(dbCursor.getString(2), 25));
			if (dbCursor.getString(3) != null) {
				imageLoader.DisplayImage(dbCursor.getString(3).toString(),
						imgLogo);
				logo = dbCursor.getString(3);
			}

			imageLoader.DisplayImage(logo, imgLogo);
			localstoragehandler.addRoom(new Room(channelid, 1, 0), 0);
			desc = dbCursor.getString(2);
			cost = dbCursor.getString(7);
			type = dbCursor.getString(6);

		} else {
			((TextView) findViewById(R.id.txtTitle)).setText(tvname);
			((TextView) findViewById(R.id.txtSubTitle)).setText(Utils
					.subString(desc, 25));
			imageLoader.DisplayImage(logo, imgLogo);
			// Integer.parseInt(cost) and logo.toString() both need a numeric cost and a non-null
			// logo extra here, or onCreate throws.
			localstoragehandler.addRoom(new Room(channelid, tvname, desc, logo
					.toString(), "", "", type, Integer.parseInt(cost), uid, 1,
					0), 1);

		}

		LinearLayout layAction = (LinearLayout) findViewById(R.id.layAction);
		layAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();

			}
		});

		LinearLayout layTitle = (LinearLayout) findViewById(R.id.layTitle);
		layTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDetail();

			}
		});

		LinkedHashMap<String, Integer> emoticons = Utils.getSmiley();

		mMessagesListAdapter = new ChatMessagesPublic(this, mListMessages,
				tvname, emoticons);
		mMessagesListView = (ListView) findViewById(R.id.chat_messages);
		// mListMessages is static and outlives any single screen, so it is emptied before
		// rebinding. The adapter holds this same list object, which is why later adds show up
		// after notifyDataSetChanged.
		mListMessages.clear();

		View header = View.inflate(this, R.layout.messages_header, null);
		Button btnLoadmore = new Button(this);
		btnLoadmore.setText("Load More");
		mMessagesListView.addHeaderView(header);
		layLoad = (LinearLayout) header.findViewById(R.id.layLoad);
		// The Load More header starts hidden. bindData and bindDataLoad show it when totalrecords
		// exceeds the number of rows read so far.
		layLoad.setVisibility(View.GONE);
		layLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					System.out.println("start" + start);
					// Each click advances the offset by 300 and asks storage for the page at that
					// offset. For example, the first click moves start from 0 to 300, and
					// bindDataLoad then prepends that page.
					start = start + 300;

					dbCursor = localstoragehandler.get(String.valueOf(uid),
							String.valueOf(channelid), start);

					bindDataLoad();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		mMessagesListView.setAdapter(mMessagesListAdapter);
		pic = mSharedPreferences.getString("pic", "0");
		// Builds the sender identity "uid-channelid-name-pic". For example, uid 7, channel 12,
		// name Ann and pic "0" give "7-12-Ann-0". The receiver splits this shape on "-" and reads
		// index 1 as the channel and index 2 as the nick.
		from = String.valueOf(uid) + "-" + String.valueOf(channelid) + "-"
				+ String.valueOf(username) + "-" + pic;
		System.out.println("lastdate " + lastMsgDate.toString());

		btnMedia = (ImageView) findViewById(R.id.btnMedia);
		// setupMedia builds the picker dialog and attaches it to btnMedia, so the lookup on the
		// previous line has to come first.
		setupMedia();

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				System.out
						.println("block"
								+ mSharedPreferences.getString("block", "0")
										.equals("1"));
				try {
					// cd is assigned near the end of onCreate. Clicks can only arrive after
					// onCreate returns, so by then it is set.
					if (cd.isConnectingToInternet() == false) {
						// Internet Connection is not present
						Utils.toastMsg(getApplicationContext(),
								"Please connect Internet");

					} else {
						// While the "block" preference is "1", pressing send does nothing at all.
						if (mSharedPreferences.getString("block", "0").equals(
								"1")) {

						} else {
							if (mInputField.getText().length() > 0) {
								String lowerText = mInputField.getText()
										.toString().toLowerCase();
								if ((attach == 1)
										|| (!lowerText.contains("http")
												&& !lowerText
														.contains("www")
												&& !lowerText
														.contains(".com")
												&& !lowerText
														.contains(".ae") && !lowerText
													.contains(".net"))) {
									System.out.println("Outside If");
									// The room send comes first. If it throws, the outer catch
									// skips the list, storage and room-summary updates below.
									publicRoom.sendMessage(mInputField
											.getText().toString());

									// These locals shadow the static pic and from and are rebuilt
									// from the current preferences on every send.
									String pic = mSharedPreferences.getString(
											"pic", "0");

									String from = String.valueOf(uid) + "-"
											+ String.valueOf(channelid) + "-"
											+ String.valueOf(username) + "-"
											+ pic;

									// Own text is listed as not-error with status "OK", stamped in
									// originalFormat ("yyyy-MM-dd HH:mm:ss"). The same values are
									// stored on the next statement.
									mListMessages
											.add(new MessageText(
													from,
													String.valueOf(channelid),
													mInputField.getText()
															.toString(),
													false,
													originalFormat
															.format(new Date()),
													"OK"));

									localstoragehandler.insert(
											String.valueOf(uid),
											String.valueOf(channelid),
											mInputField.getText().toString(),
											from, "OK", originalFormat
													.format(new Date()));

									mMessagesListAdapter.notifyDataSetChanged();

									mMessagesListView
											.setSelection(mMessagesListAdapter
													.getCount() - 1);

									// Rewrites the room row with this text as its last message and
									// the current time as its last activity.
									localstoragehandler
											.addRoom(
													new Room(channelid,
															tvname,
															desc,
															logo.toString(),
															mInputField
																	.getText()
																	.toString(),
															originalFormat
																	.format(new Date()),
															type, Integer
																	.parseInt(cost),
															uid, 1, 0), 1);
									// Trimmed input equal to "exit" in any case, or to the other
									// listed keyword, leaves the room. It resets the channel
									// preference under both the spaced and the space-stripped
									// name, deletes the room row, and opens Chat with the back
									// stack cleared above it.
									if (mInputField
											.getText()
											.toString()
											.trim()
											.equalsIgnoreCase("exit")
											|| mInputField.getText().toString()
													.trim().equals("خروج")) {
										System.out.println("Inside If");
										// Failures while leaving are ignored, so the local cleanup
										// still runs.
										try {
											publicRoom.leave();
										} catch (Exception e) {

										}
										SharedPreferences.Editor e = mSharedPreferencesChannels
												.edit();
										e.putString(
												tvname.replaceAll("\\s+", ""),
												"0");
										e.putString(tvname, "0");
										e.commit();
										localstoragehandler
												.deleteRoom(channelid);
										Intent i = new Intent(
												getApplicationContext(),
												Chat.class);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}

									// The input is cleared only after the exit check, because that
									// check reads the same text.
									mInputField.setText("");
								} else {
									Utils.toastMsg(getApplicationContext(),
											"Links are not allowed");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Shows the send button while there is text and the voice button while the field is empty.
		// The voice button stays hidden for non-admins whatever the field holds.
		mInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				chat_send_voice = (ImageView) findViewById(R.id.chat_send_voice);

				if (mInputField.getText().length() > 0) {
					System.out.println("key pressed 1");
					mSendButton.setVisibility(View.VISIBLE);
					chat_send_voice.setVisibility(View.GONE);

				} else {
					mSendButton.setVisibility(View.GONE);
					chat_send_voice.setVisibility(View.VISIBLE);

				}
				if (attach == 0) {
					chat_send_voice.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		{
			// Maps the room title to its channel id in MyChannels. Leaving the room writes "0"
			// under the same key.
			SharedPreferences.Editor e = mSharedPreferencesChannels.edit();
			e.putString(tvname, String.valueOf(channelid));
			e.commit();
		}

		// registerflag records this registration, so onPause unregisters only once and onResume
		// registers again only after an unregister.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"gettingChatMessage"));
		registerflag = true;

		// With no live connection, Alarm.connect is asked to reconnect and the connection is read
		// again. The join below checks IMControl's connection once more, and skips joining if it
		// is still down.
		if (conn == null || (!conn.isConnected())) {
			Alarm.connect();
			conn = imControl.getConnection();
		}

		bindData();

		cd = new ConnectionDetector(getApplicationContext());
		if (!cd.isConnectingToInternet()) {

			// Internet Connection is not present

		} else {

			// Join history is limited to the last 10 stanzas. lastMsgDate is moved one second
			// ahead.
			lastMsgDate.setSeconds(lastMsgDate.getSeconds() + 1);
			System.out.println("lastMsgDate" + lastMsgDate);
			history.setMaxStanzas(10);

			// Not connected yet: the room is not joined, the rest of the screen is set up.
			if (IMControl.getInstance().getConnection() != null
					&& IMControl.getInstance().getConnection().isConnected()) {
				// The room address is the title with all whitespace removed plus the conference
				// domain. For example, "My Room" becomes "MyRoom@" followed by that domain.
				publicRoom = new MultiUserChat(conn,
						tvname.replaceAll("\\s+", "")
								+ "@conference.mediahost.example");

				try {
					System.out.println("Join Room ...Here we go");
					Log.d("Join Room", "Hi");
					// The nickname has the same uid-channel-name-pic shape as from, except that
					// the name part goes through Utils.getBase64.
					publicRoom.join(
							String.valueOf(uid) + "-"
									+ String.valueOf(channelid) + "-"
									+ Utils.getBase64(username) + "-" + pic,
							"", history,
							SmackConfiguration.getPacketReplyTimeout());

				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}

		}
		mSendButton.setEnabled(true);
		localstoragehandler.close();

		parentLayout = (LinearLayout) findViewById(R.id.list_parent);
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		setupEmotions();

		// The screen width is kept for the slide-to-cancel distance test in mOnTouchListener.
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		width = size.x;
		chat_send_voice = (ImageView) findViewById(R.id.chat_send_voice);
		laySlide = (LinearLayout) findViewById(R.id.laySlide);
		txtSlide = (TextView) findViewById(R.id.txtSlide);
		txtTimer = (TextView) findViewById(R.id.txtTimer);

		// Remembers the slide label's starting x. ACTION_DOWN re-reads it once, through flagPos,
		// after layout has run.
		txtpos = txtSlide.getX();
		System.out.println("txtpos " + txtpos);
		chat_send_voice.setOnTouchListener(mOnTouchListener);

		// The countdown runs for up to one hour and ticks once a second, but onTick counts elapsed
		// time upward. For example, after 75 ticks min is 1 and sec is 15, shown as "01:15". sec
		// and min are reset on ACTION_UP, not when the timer starts.
		mCountDownTimer = new CountDownTimer(60 * 60 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				sec++;
				if (sec >= 60) {

					min++;
					sec = 0;
				}
				String time = (min < 10 ? "0" + min : min) + ":"
						+ (sec < 10 ? "0" + sec : sec);
				txtTimer.setText(String.valueOf(time));
			}

			@Override
			public void onFinish() {
			}
		};

		// A "message" extra is sent and recorded at once, with the same steps as the send button.
		// Here a failed room send is caught on its own, so the row is still listed and stored.
		if (extras.getString("message") != null
				&& extras.getString("message").length() > 0) {
			if (extras.getString("message").length() > 0) {

				try {
					publicRoom.sendMessage(extras.getString("message"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				mListMessages.add(new MessageText(from, String
						.valueOf(channelid), extras.getString("message")
						.toString(), false, originalFormat.format(new Date()),
						"OK"));
				localstoragehandler.insert(String.valueOf(uid),
						String.valueOf(channelid),
						extras.getString("message").toString(), from, "OK",
						originalFormat.format(new Date()));
				mMessagesListAdapter.notifyDataSetChanged();
				mMessagesListView.setSelection(mMessagesListAdapter.getCount() - 1);
				localstoragehandler.addRoom(new Room(channelid, tvname, desc,
						logo.toString(), extras.getString("message"),
						originalFormat.format(new Date()), type, Integer
								.parseInt(cost), uid, 1, 0), 1);
			}
		}
	}

	/**
	 * Swaps between the recording slide and the normal input row. For non-admins the media button
	 * ends up hidden in both cases.
	 */
	public void showVoice(boolean show) {
		if (show) {
			laySlide.setVisibility(View.VISIBLE);
			btnMedia.setVisibility(View.GONE);
			emoticonsButton.setVisibility(View.GONE);
			mInputField.setVisibility(View.GONE);

		} else {
			laySlide.setVisibility(View.GONE);
			btnMedia.setVisibility(View.VISIBLE);
			emoticonsButton.setVisibility(View.VISIBLE);
			mInputField.setVisibility(View.VISIBLE);

		}
		if (attach == 0) {
			btnMedia.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on the initialization
	 */
	public void setupEmotions() {
		// Takes the initial popup height from the keyboard_height dimension. This has to run
		// before enablePopUpView, which creates the popup with keyboardHeight.
		float popUpheight = getResources().getDimension(
				R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);

		emoticonsButton = (ImageView) findViewById(R.id.emoticons_button);
		emoticonsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the cover only when the soft keyboard is hidden. The cover reserves
				// keyboard-height space under the list, so the popup at the bottom does not hide
				// the input.
				if (!popupWindow.isShowing()) {

					popupWindow.setHeight(keyboardHeight);

					if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(LinearLayout.GONE);
					} else {
						emoticonsCover.setVisibility(LinearLayout.VISIBLE);
					}
					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0,
							0);
				} else {
					popupWindow.dismiss();
				}
			}
		});

		// The popup is created before the layout listener is added, because that listener may call
		// popupWindow.dismiss on any layout pass.
		enablePopUpView();
		checkKeyboardHeight(parentLayout);
		enableFooterView();
		// Touching the list closes the popup. Returning false lets the list still handle the touch
		// and scroll.
		mMessagesListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});
	}

	/**
	 * Walks the page from its first row to its last, inserting each row at index 0, so the
	 * cursor's last row ends up on top. This matches the orientation bindData gets by appending
	 * from last to first. Only rows whose status column (5) contains "OK" are added, yet msgcount
	 * counts every row read. Columns used: 3 text, 4 sender, 5 status, 6 date.
	 */
	public void bindDataLoad() {
		if (dbCursor.getCount() > 0) {

			int noOfScorer = 0;
			dbCursor.moveToFirst();
			while (!dbCursor.isAfterLast() && noOfScorer < dbCursor.getCount()) {
				noOfScorer++;
				msgcount++;
				boolean err = false;
				try {

					if (dbCursor.getString(5).contains("OK")) {

						mListMessages.add(0, new MessageText(dbCursor
								.getString(4), username, dbCursor.getString(3)
								.toString(), err, dbCursor.getString(6),
								dbCursor.getString(5)));
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				dbCursor.moveToNext();
			}

			mMessagesListAdapter.notifyDataSetChanged();
			System.out.println("pos" + start);
			mMessagesListView.setSelection(mMessagesListAdapter.getCount() - 1);
		}

		// Shows the header while stored messages exceed the rows counted so far. Nothing here
		// hides it again.
		if (totalrecords > msgcount) {
			layLoad.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Resets the list, msgcount and the paging offset, then loads the page at offset 0.
	 */
	public void bindData() {
		System.out.println("bind data");
		mListMessages.clear();
		msgcount = 0;
		start = 0;
		dbCursor = localstoragehandler.get(String.valueOf(uid),
				String.valueOf(channelid), 0);
		if (dbCursor.getCount() > 0) {

			int noOfScorer = 0;
			dbCursor.moveToLast();
			// The noOfScorer bound caps the loop at the cursor's row count, on top of the
			// isBeforeFirst test.
			while (!dbCursor.isBeforeFirst()
					&& noOfScorer < dbCursor.getCount()) {
				noOfScorer++;
				msgcount++;
				boolean err = false;
				try {

					// The "OK" test is case-sensitive. Media rows stored with status "ok" are
					// therefore listed with err set to true.
					if (!dbCursor.getString(5).contains("OK")) {
						err = true;
					}
					mListMessages.add(new MessageText(dbCursor.getString(4),
							username, dbCursor.getString(3).toString(), err,
							dbCursor.getString(6), dbCursor.getString(5)));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				dbCursor.moveToPrevious();
			}

			// lastMsgDate comes from the date column of the cursor's first row. If parsing fails,
			// the previous value is kept.
			dbCursor.moveToFirst();
			try {
				lastMsgDate = originalFormat.parse(dbCursor.getString(6));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			mMessagesListAdapter.notifyDataSetChanged();

		}

		if (totalrecords > msgcount) {
			layLoad.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Enables an event on click on chat box input filed to remove pop up
	 */
	private void enableFooterView() {
		EditText content = (EditText) findViewById(R.id.chat_input);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Dismisses the emoticons popup if it is showing, otherwise uses the
	 * default key handling
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup shows, any key just dismisses it and returns false without calling the
		// superclass. Exceptions, for example when popupWindow is still null, are swallowed and
		// also return false.
		try {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * On every layout pass the keyboard height is estimated as the root view height minus the
	 * visible frame's bottom. For example, root 1920 and bottom 1100 give 820. That is over 100,
	 * so the keyboard counts as visible and the emoticon height becomes 820. A drop of more than
	 * 50 from the previous pass, as when the keyboard closes, dismisses the popup.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight =
						parentLayout.getRootView().getHeight();
						int heightDifference = screenHeight - (r.bottom);

						if (previousHeightDiffrence - heightDifference > 50) {
							popupWindow.dismiss();
						}

						previousHeightDiffrence = heightDifference;
						if (heightDifference > 100) {

							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);

						} else {

							isKeyBoardVisible = false;

						}

					}
				});

	}

	/**
	 * change height of emoticons keyboard according to height of actual
	 * keyboard
	 * 
	 * @param height
	 *            minimum height by which we can make sure there actual keyboard
	 *            is open or not
	 */
	private void changeKeyboardHeight(int height) {

		// Heights of 100 or less are ignored, so a closed keyboard never shrinks the cover or
		// popup to almost nothing.
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			emoticonsCover.setLayoutParams(params);
		}
	}

	/**
	 * Defines all the functions related to emoticons pop up
	 */
	private void enablePopUpView() {
		ViewPager pager = (ViewPager) popUpView
				.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);

		emoticons = Utils.getSmiley();
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this,
				emoticons, this);
		pager.setAdapter(adapter);

		// The popup is created non-focusable, so the input field keeps focus and the soft
		// keyboard.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,
				keyboardHeight, false);

		ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
		backSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Backspace sends one synthetic KEYCODE_DEL down event to the input field, which
				// deletes like a soft-keyboard key.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				mInputField.dispatchKeyEvent(event);

			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Hiding the cover on dismiss gives its reserved space back to the list.
				emoticonsCover.setVisibility(LinearLayout.GONE);

			}
		});
	}

	/**
	 * Calls when item on pop up is clicked
	 */
	@Override
	public void keyClickedIndex(final String index) {
		emoticons = Utils.getSmiley();
		Spannable spannable = Utils.getSmiledText(this, index, emoticons);
		int cursorPosition = mInputField.getSelectionStart();
		// Inserts the smiley span at the cursor rather than appending it.
		mInputField.getText().insert(cursorPosition, spannable);
	}

	/**
	 * Opens the channel detail screen
	 */
	public void showDetail() {
		try {
			Intent i = new Intent(this, ChannelDetail.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			System.out.println("chidshowdetail" + channelid);
			i.putExtra("channelid", String.valueOf(channelid));
			i.putExtra("tvname", tvname);
			i.putExtra("d", desc);
			i.putExtra("i", logo);
			// The "p" extra is always "0" here, whatever cost holds.
			i.putExtra("p", "0");
			i.putExtra("t", type);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 14 is the one onOptionsItemSelected handles as leaving the room.
		menu.add(0, 14, 14, "Leave this Room")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem p_item) {
		Log.d("1home", "1home" + String.valueOf(p_item.getItemId()));
		switch (p_item.getItemId()) {
		// Leaves with the same steps as typing the exit keyword: a room leave whose errors are
		// ignored, "0" under both forms of the title, room row deleted, then Chat with the stack
		// cleared above it.
		case 14:
			try {
				publicRoom.leave();
			} catch (Exception e) {

			}
			System.out.println("Before::"
					+ mSharedPreferencesChannels.getString(
							tvname.replaceAll("\\s+", ""), "BeforeSpace"));
			System.out.println("Before"
					+ mSharedPreferencesChannels.getString(tvname, "Before"));
			{
				SharedPreferences.Editor e = mSharedPreferencesChannels.edit();
				e.putString(tvname.replaceAll("\\s+", ""), "0");
				e.putString(tvname, "0");
				e.commit();
			}
			System.out.println("After"
					+ mSharedPreferencesChannels.getString(tvname, "AfterSpace"));
			System.out.println("After"
					+ mSharedPreferencesChannels.getString(
							tvname.replaceAll("\\s+", ""), "After"));
			localstoragehandler.deleteRoom(channelid);

			Intent i = new Intent(getApplicationContext(), Chat.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(p_item);
		}
	}

	PacketListener myListener;

	private void setupMedia() {
		// Dialog indexes map to actions: 0 captures a photo, 1 picks an image, and any other index
		// picks a video.
		String items[] = { "Take from camera", "Select Picture",
				"Select Video" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select Media");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// cacheDir is reassigned only when external storage is mounted.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
						cacheDir = new File(
								android.os.Environment
										.getExternalStorageDirectory(),
								"SolbeRia Images");
					if (!cacheDir.exists())
						cacheDir.mkdirs();

					// The file name is a timestamp to the second, formatted in a US locale.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
					String dt = sdf.format(new Date());

					imgPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ "SolbeRia Images"
							+ File.separator + dt + ".jpg";

					// The capture writes to this URI. mImageCaptureUri is kept for the crop step
					// in onActivityResult.
					mImageCaptureUri = Uri.fromFile(new File(imgPath));

					System.out.println("path"+mImageCaptureUri.getPath());
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

					try {
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else if (item == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,
							"Complete action using"), PICK_FROM_FILE);
				} else {
					Intent intent = new Intent();
					intent.setType("video/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,
							"Complete action using"), PICK_VIDEO);
				}
			}
		});

		dialog = builder.create();

		btnMedia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				try {
					dialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Request codes checked in onActivityResult. PICK_FROM_FILE and PICK_VIDEO are both routed to
	 * its case 5.
	 */
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	private static final int PICK_VIDEO = 4;
	private Uri mImageCaptureUri;

	private static final String url = "https://mediahost.example/api/savefile.aspx";
	public int attach;
	private File cacheDir;
	public ImageLoaderProfile imageLoader;
	/**
	 * imgPath is the single slot for the latest captured, picked or recorded file. popVerify, the
	 * voice listener and the uploads all read it, so a newer file replaces an unsent one.
	 */
	private static String imgPath = "";
	private static String httpPath = "";
	private AlertDialog dialog = null;
	ImageView btnMedia;
	private long totalSize;
	/**
	 * Shared with the adapter and the static callbacks, and it outlives a single screen, which is
	 * why onCreate and bindData clear it.
	 */
	public static final List<MessageText> mListMessages = new ArrayList<MessageText>();
	public static ListView mMessagesListView;
	private static String from;
	private static String pic;

	/**
	 * Runs on the UI thread from onPostExecute. position is the list size at the moment the upload
	 * started. For example, 5 rows gives index 4, which is replaced with a finished row (last
	 * argument false). A non-empty oldpathh rewrites the stored path. When StatusID is not "0" and
	 * oldpathh is empty, a link built from the file name is sent to the room.
	 */
	public static void statusWhenFinish(int position, String resServer,
			String pathh, String oldpathh, String fromnew, String nicknew) {
		int i = position - mMessagesListView.getFirstVisiblePosition();
		System.out.println("posss updating.. " + (position - 1));

		if (oldpathh.length() > 0) {
			localstoragehandler.updateMessage(oldpathh, pathh);
		}

		try {
			// If the list changed size since the upload began, set can throw. The catch drops the
			// row update, but the status handling below still runs.
			mListMessages.set(
					position - 1,
					new MessageText(fromnew, Utils.gettalkNameSlash(nicknew),
							pathh, true, originalFormat.format(new Date()),
							"ok", false));

			mMessagesListAdapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
		JSONObject c;
		String strStatusID = "0";
		String Error = "0";

		// Takes the text after the last "/". For example, "/sdcard/dir/x.jpg" gives "x.jpg", which
		// is appended to the media link.
		String fname = pathh.substring(pathh.lastIndexOf("/") + 1,
				pathh.length());
		try {
			// A response that fails to parse leaves StatusID at "0", so no link is sent.
			c = new JSONObject(resServer);
			strStatusID = c.getString("StatusID");
			Error = c.getString("Error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!strStatusID.equals("0")) {
			try {
				if (oldpathh.length() == 0) {
					// we had sent file,we have to send url
					publicRoom.sendMessage("https://mediahost.example/images/media/"
							+ fname);
				}
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}
		}
	}

	private static final int PICK_FROM_CAMERA = 1;

	/**
	 * Takes params [0], the row position as a decimal string, and [1], the local file path. It
	 * returns a small JSON status string for onPostExecute.
	 */
	public class UploadFileAsync extends AsyncTask<String, Void, String> {
		int position;
		String path;

		String resServer;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String res;

			// position is parsed outside the try block, so a non-numeric value throws from
			// doInBackground instead of producing a "Fail" result.
			position = Integer.parseInt(params[0]);
			try {
				path = params[1];
				System.out.println("imgpath upload starting " + path);
				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are 10,000,000 ms, about 2.8 hours.
				int timeoutConnection = 10000000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 10000000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);

				client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(url);

				MultipartEntity entity = new MyMultipartEntity(
						new MyMultipartEntity.ProgressListener() {
							// Progress is only logged, against totalSize, which is set just before
							// execute.
							public void transferred(long num) {
								Log.d("DEBUG", num + " - " + totalSize);
							}
						});

				String fname = path.substring(path.lastIndexOf("/") + 1,
						path.length());

				File file = new File(path.replace(fname, ""), fname);

				// The main file is always sent as part "file1" with type image/jpeg, whatever its
				// extension.
				ContentBody cbFile = new FileBody(file, "image/jpeg");
				entity.addPart("file1", cbFile);

				// For ".mp4" files, a mini video thumbnail is written as a JPEG at quality 100
				// into the cache directory, named after the video with ".jpg", and sent as
				// "file2".
				if (fname.contains(".mp4")) {
					String tfname = fname.replace(".mp4", ".jpg");
					System.out.println("i m attaching thumb " + tfname);
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Video.Thumbnails.MINI_KIND);

					File file2 = new File(context.getCacheDir(), tfname);
					file2.createNewFile();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();

					FileOutputStream fos = new FileOutputStream(file2);
					fos.write(bitmapdata);
					bos.close();

					fos.close();

					ContentBody cbFile2 = new FileBody(file2, "image/jpeg");
					entity.addPart("file2", cbFile2);

				}

				totalSize = entity.getContentLength();
				post.setEntity(entity);
				HttpResponse response = client.execute(post);

				int statusCode = response.getStatusLine().getStatusCode();
				// Only HTTP 200 counts as success, and the body is just logged. Success maps to a
				// fixed JSON with StatusID "1". Other codes and protocol or IO errors map to
				// StatusID "0" with Error "Fail".
				if (statusCode == 200) {
					String fullRes = EntityUtils.toString(response.getEntity());
					res = "{\"StatusID\":\"1\",\"Error\":\"\"}";

					Log.d("DEBUG", fullRes);
				} else {
					Log.d("DEBUG", "HTTP Fail, Response Code: " + statusCode);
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
		protected void onPostExecute(String res) {
			// Passes an empty oldpathh, so a successful upload sends the media link to the room.
			MessagingPublic.statusWhenFinish(position, res, path, "", from,
					username);
		}
	}

	private HttpClient client;
	/**
	 * This Handler is created together with the activity, on the main thread, so posted work runs
	 * on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Requires internet. Shows the pending file: a video thumbnail for ".mp4" paths, otherwise the
	 * file as an image URI. Cancel deletes the file. Send lists it as a pending row (last argument
	 * true), stores it with status "ok", updates the room summary and starts the upload.
	 */
	public void popVerify() {
		if (cd.isConnectingToInternet() == false) {
			// Internet Connection is not present
			Utils.toastMsg(getApplicationContext(), "Please connect Internet");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			System.out.println("imgpath verify " + imgPath);
			ImageView input = new ImageView(this);

			input.setImageURI(Uri.parse(imgPath));

			if (imgPath.contains(".mp4")) {
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imgPath,
						MediaStore.Video.Thumbnails.MINI_KIND);
				input.setImageBitmap(bitmap);
			} else {
				input.setImageURI(Uri.parse(imgPath));
			}

			input.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDP(
					this, 100), Utils.getDP(this, 100)));
			// Padding is in raw pixels, while the size above goes through Utils.getDP.
			input.setPadding(30, 10, 0, 0);
			builder.setView(input);

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							File file = new File(imgPath);
							boolean deleted = file.delete();
							System.out.println("deleted " + deleted);
							dialog.cancel();
						}

					});
			builder.setPositiveButton("Send",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							mListMessages
									.add(new MessageText(
											from,
											Utils.gettalkNameSlash(username),
											imgPath, true, originalFormat
													.format(new Date()), "ok",
											true));

							localstoragehandler
									.insert(String.valueOf(uid),
											String.valueOf(channelid), imgPath,
											from, "ok", originalFormat
													.format(new Date()));
							mMessagesListAdapter.notifyDataSetChanged();

							mMessagesListView
									.setSelection(mMessagesListAdapter
											.getCount() - 1);
							// The summary label follows the extension. A ".mp4" path gives
							// "Video", ".aac" gives "Audio", and anything else gives "Image", for
							// example "x.aac" becomes "Audio".
							String msg = "Image";
							if (imgPath.contains(".mp4")) {
								msg = "Video";

							} else if (imgPath.contains(".aac")) {
								msg = "Audio";

							}

							localstoragehandler.addRoom(new Room(channelid,
									tvname, desc, logo.toString(), msg,
									originalFormat.format(new Date()), type,
									Integer.parseInt(cost), uid, 1, 0), 1);

							// Passing the new list size makes statusWhenFinish target index
							// size-1, the row just added, as long as no other row is appended
							// before it finishes.
							startUpload(mListMessages.size(), imgPath);

						}
					});
			builder.show();
		}
	}

	/**
	 * The worker thread only posts back to the UI handler, where the row is marked and the
	 * AsyncTask is started on the UI thread. List positions count the header as 0 and messages
	 * from 1, so position (the list size) is the last message's list position. Subtracting the
	 * first visible position gives its child index.
	 */
	public void startUpload(final int position, final String pathh) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				handler.post(new Runnable() {

					@Override
					public void run() {
						System.out.println("upload pos" + position);
						View v = mMessagesListView.getChildAt(position
								- mMessagesListView.getFirstVisiblePosition());
						// The row is no child while it is not laid out or is scrolled away.
						if (v != null) {
							((TextView) v.findViewById(R.id.chatmessagetext))
									.setText("uploading");
							ProgressBar progress = (ProgressBar) v
									.findViewById(R.id.progressBar);
							progress.setVisibility(View.VISIBLE);
						}
						new UploadFileAsync().execute(
								String.valueOf(position), pathh);

					}
				});
			}
		};
		new Thread(runnable).start();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("-1-" + requestCode);
		// While the "block" preference is "1", results are ignored. For picks, the original
		// request code is kept in reqCodeOrg to choose the folder and extension after both codes
		// collapse to 5.
		if (!mSharedPreferences.getString("block", "0").equals("1")) {
			int reqCodeOrg = requestCode;
			if (requestCode == PICK_FROM_FILE || requestCode == PICK_VIDEO)
				requestCode = 5;

			if (resultCode == RESULT_OK) {
				switch (requestCode) {

				case PICK_FROM_CAMERA:
					// The captured file is handed to Utils.doCrop, with this activity passed in.
					Utils.doCrop(getApplicationContext(), mImageCaptureUri,
							this);
					break;
				case CROP_FROM_CAMERA:
					Bundle extras = data.getExtras();
					
					Bitmap photo = extras.getParcelable("data");

					Log.d("file", mImageCaptureUri.getPath());
					popVerify();
					break;

				// Copies the picked file into a new timestamped file under the Images or Videos
				// folder. If a file with that name already exists, nothing happens. Copies over
				// 9,500,000 bytes are deleted with a toast, and smaller ones go to the preview.
				case 5:

					System.out.println("i m here!");
					mImageCaptureUri = data.getData();
					Log.d("file3", mImageCaptureUri.getPath());
					String ext = ".jpg";
					if (reqCodeOrg == PICK_VIDEO)
						ext = ".mp4";

					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
						cacheDir = new File(
								android.os.Environment
										.getExternalStorageDirectory(),
								"SolbeRia " + (reqCodeOrg == PICK_VIDEO?"Videos" :"Images"));
					if (!cacheDir.exists())
						cacheDir.mkdirs();

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
					String dt = sdf.format(new Date());

					imgPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ "SolbeRia "
							+  (reqCodeOrg == PICK_VIDEO?"Videos" :"Images")
							+ File.separator + dt + ext;

	
					System.out.println(imgPath);
					File f = new File(imgPath);
			 
					if (!f.exists()) {
						try {
							f.createNewFile();

							if (data.getData() != null) {
								copyFile(new File(getRealPathFromURI(data
										.getData())), f);
								
								System.out.println("File size"+f.length());
								
								if(f.length() > 9500000){
									Utils.toastMsg(context, "Maximum allowed file size 9.5MB");									
									f.delete();
								}
								else
								popVerify();

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					break;

				}
			}
		}
	}

	/**
	 * When the source is missing, nothing is copied and the destination keeps its current
	 * contents. Both channels are closed only if transferFrom returns normally.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		if (sourceFile.exists()) {
			FileChannel source = new FileInputStream(sourceFile).getChannel();
			FileChannel destination = new FileOutputStream(destFile)
					.getChannel();
			if (destination != null && source != null) {
				destination.transferFrom(source, 0, source.size());
			}
			if (source != null)
				source.close();

			if (destination != null)
				destination.close();
		}

	}

	/**
	 * Resolves a content URI to a filesystem path by reading the media DATA column of the first
	 * row from managedQuery.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private Cursor dbCursor;
	public String desc;
	public String cost;
	LinkedHashMap<String, Integer> emoticons = new LinkedHashMap<String, Integer>();
	private boolean isKeyBoardVisible;
	private LinearLayout parentLayout;
	private int keyboardHeight;
	private LinearLayout emoticonsCover;
	private PopupWindow popupWindow;
	private View popUpView;
	ImageView emoticonsButton;
	public String logo;
	private XMPPConnection conn;
	private IMControl imControl;
	/**
	 * Static so that startDownload can build its folder name from the title.
	 */
	public static String tvname;
	public static String username;

	public int uid;

	private int channelid;

	EditText mInputField;
	ImageView mSendButton;

	public String mobile;

	ConnectionDetector cd;
	public String type;

	/**
	 * Static so that statusWhenFinish can post the media link. It is null until a join has been
	 * attempted.
	 */
	static MultiUserChat publicRoom;
	DateFormat targetFormat2 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
	DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
	/**
	 * Static so that statusWhenFinish can update stored paths.
	 */
	private static LocalStorageHandler localstoragehandler;
	/**
	 * One format for every timestamp written to the list and to storage, and the one bindData
	 * parses back.
	 */
	static DateFormat originalFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Paging state: start is the Load More offset, msgcount counts rows read, and totalrecords is
	 * the stored total read in onCreate.
	 */
	private static int start = 0;
	private static int msgcount = 0;
	private static int totalrecords = 0;

	SharedPreferences mSharedPreferences;
	SharedPreferences mSharedPreferencesChannels;
	private static boolean registerflag = false;
	public static ChatMessagesPublic mMessagesListAdapter;
	private final int limit = 500;

	LinearLayout layLoad;

	CountDownTimer mCountDownTimer;
	MediaRecorder mediarecorder;
	static Date lastMsgDate;
	/**
	 * flag is true while no recording runs and set to false once the recorder starts. flagPos lets
	 * ACTION_DOWN capture txtpos only once.
	 */
	static boolean flag = true;
	static boolean flagPos = true;
	static TextView txtTimer;
	public static boolean newinstance = false;
	int idx = 0;

	int sec = 0;
	int min = 0;
	int previousHeightDiffrence = 0;
	static int width;
	ImageView chat_send_voice;
	int alpha = 200;
	LinearLayout laySlide;
	TextView txtSlide;
	static float txtpos;
	Bitmap Photomain;
	/**
	 * Hold-to-record. ACTION_DOWN, when idle and online, starts the counter and a recorder writing
	 * AAC into a 3GPP container at a timestamped ".aac" path, then shows the slide. Each
	 * ACTION_MOVE fades and moves the label, and can cancel. ACTION_UP stops the recorder and
	 * sends the clip if it is long enough. Returning isDrag tells the view whether the event was
	 * consumed.
	 */
	public final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isDrag = false;
			Log.d("", "onTouch entered");
			float eventX = event.getX();
			float eventY = event.getY();

			if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d("", "ACTION_UP");
				mCountDownTimer.cancel();
				if (!flag) {

					try {
						// MediaRecorder.stop throws RuntimeException when no valid audio was
						// captured. In that case the output file is deleted, and the finally block
						// still releases the recorder.
						mediarecorder.stop();
					} catch (RuntimeException e) {

						File file = new File(imgPath);
						file.delete();
					} finally {
						mediarecorder.reset();
						mediarecorder.release();
						mediarecorder = null;
						alpha = 200;
					}

				}

				// The clip is sent only when the counter shows more than 00:01. For example,
				// release at 00:02 sends, while 00:01 does not.
				if (min > 0 || sec > 1) {

					// flag is still false only if recording started and was not cancelled by
					// ACTION_MOVE, which sets it back to true.
					if (!flag) {
						mListMessages.add(new MessageText(from, Utils
								.gettalkNameSlash(username), imgPath, true,
								originalFormat.format(new Date()), "ok", true));

						localstoragehandler.insert(String.valueOf(uid),
								String.valueOf(channelid), imgPath, from, "ok",
								originalFormat.format(new Date()));

						mMessagesListAdapter.notifyDataSetChanged();
						mMessagesListView.setSelection(mMessagesListAdapter.getCount() - 1);
						localstoragehandler
								.addRoom(new Room(channelid, tvname, desc, logo
										.toString(), "Audio",
										originalFormat.format(new Date()),
										type, Integer.parseInt(cost), uid, 1,
										0), 1);

						startUpload(mListMessages.size(), imgPath);
						System.out.println(httpPath);

					}

				}
				sec = 0;
				min = 0;
				isDrag = true;
				showVoice(false);
				flag = true;
				alpha = 200;

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (flagPos) {
					flagPos = false;

					txtpos = txtSlide.getX();

				}
				if (flag) {
					if (!cd.isConnectingToInternet()) {
						// Internet Connection is not present
						Utils.toastMsg(getApplicationContext(),
								"Please connect Internet");
						// Without internet the touch is not consumed and no recording starts.
						return false;
					} else {
						mCountDownTimer.start();
						mediarecorder = new MediaRecorder();
						mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediarecorder
								.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mediarecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED))
							cacheDir = new File(
									android.os.Environment
											.getExternalStorageDirectory(),
									"SolbeRia Audios");
						if (!cacheDir.exists())
							cacheDir.mkdirs();

						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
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

							flag = false;

						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (laySlide.getVisibility() == View.GONE) {
					System.out.println("txtpos " + txtpos);

					showVoice(true);

					// Shifts the slide label 100 pixels right of its remembered start when the
					// slide appears.
					txtSlide.setX(txtpos + 100);

				}
				Log.d("", "ACTION_DOWN X:" + (eventX) + "Y : " + eventY);
				isDrag = true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				Log.d("", "ACTION_CANCEL X:" + (eventX) + "Y : " + eventY);

				isDrag = false;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				int divider = width / 255;

				// Each move lowers alpha by one, so after 200 moves from the reset value the label
				// is invisible and recording is cancelled.
				alpha--;

				Log.d("",
						"ACTION_DOWN X:" + (eventX) + "Y : " + eventY
								+ "Alpha " + alpha + "divi " + divider
								+ "distance" + (width + (int) eventX));

				txtSlide.setTextColor(Color.argb(alpha, 255, 0, 0));
				txtSlide.setX((int) (eventX) + 50);

				// Cancels when alpha reaches 0 or the finger moves far left of the button, where
				// eventX is negative. For example, width 1080 and eventX -840 give 240, which is
				// under 250, so recording is cancelled.
				if (alpha <= 0 || (width + (int) eventX) < 250) {

					System.out.println("dispatching");
					showVoice(false);
					chat_send_voice.setOnTouchListener(mOnTouchListener);
					// A cancelled recording is stopped, released and its file deleted, so
					// ACTION_UP then finds flag true and sends nothing.
					if (!flag && mediarecorder != null) {
						try {
							mediarecorder.stop();
						} catch (RuntimeException e) {

						} finally {
							mediarecorder.reset();
							mediarecorder.release();
							mediarecorder = null;
							File file = new File(imgPath);
							boolean deleted = file.delete();

							alpha = 200;
						}
					}
					flag = true;
					isDrag = false;
				} else {
					isDrag = true;
				}
			}
			return isDrag;
		}
	};

	/**
	 * Its Looper is that of the thread that first initializes this class.
	 */
	static Handler handler2 = new Handler();

	/**
	 * Called with the list size after a row was appended, so the task receives position-1, the row
	 * index. Its folder argument is the title in lowercase without whitespace, for example "My
	 * Room" becomes "myroom". The row view is located from mListMessages.size(), not from
	 * position.
	 */
	public static void startDownload(final int position, final String pathh,
			final String from, final String nick) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				handler2.post(new Runnable() {

					@Override
					public void run() {
						System.out.println("upload pos" + position);
						View v = mMessagesListView
								.getChildAt(mListMessages.size()
										- mMessagesListView
												.getFirstVisiblePosition());

						if (v != null) {
							ProgressBar progress = (ProgressBar) v
									.findViewById(R.id.progressBar);
							progress.setVisibility(View.VISIBLE);
							((TextView) v.findViewById(R.id.txtSize))
									.setVisibility(View.GONE);
						}

						new ChatMessagesPublic.DownloadFileAsync()
								.execute(String.valueOf(position - 1), pathh,
										MessagingPublic.tvname.toLowerCase()
												.replaceAll("\\s+", ""), from,
										nick);

					}
				});
			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Holds a wake lock while handling each broadcast and releases it in finally. Any parsing
	 * error, such as a "from" value with fewer than three dash-separated parts, is caught and
	 * logged.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			try {

				// The sender string is split on "-". Index 1 is the channel id compared below, and
				// index 2 is the nick.
				final String[] parts = Utils.gettalkNameSlash(
						i.getStringExtra("from")).split("-");
				String chid = parts[1];
				System.out.println(chid + channelid);
				String msg = i.getStringExtra("message");

				// Messages for this channel are appended to the list. Messages for other channels
				// only raise a notification.
				if (chid.equals(String.valueOf(channelid))) {
					String s = i.getStringExtra("from")
							+ " msg "
							+ i.getStringExtra("message");
					Log.d("New message reg activity broadcast send",
							"New message reg activity broadcast send" + s
									+ i.getStringExtra("dt"));

					mListMessages.add(new MessageText(Utils
							.gettalkNameSlash(i.getStringExtra("from")), Utils
							.gettalkNameSlash(i.getStringExtra("from")), msg,
							false, i.getStringExtra("dt"), "OK"));

					mMessagesListAdapter.notifyDataSetChanged();
					mMessagesListView.setSelection(mMessagesListAdapter.getCount() - 1);

					// Auto-download runs on Wi-Fi for any media link. On mobile data it runs only
					// when the text contains ".jpg". In both cases the text must start with the
					// media host prefix.
					if (Utils.isUsingWiFi(getApplicationContext())
							|| (Utils
									.isUsingMobileData(getApplicationContext()) && msg
									.contains(".jpg"))) {
						if (msg.startsWith("https://mediahost.example/")) {

							startDownload(mListMessages.size(), msg,
									i.getStringExtra("from"), parts[2]);
						}
					}

				} else {

					Utils.generateNotification(getApplicationContext(), msg,
							String.valueOf(uid), chid, "4",
							i.getStringExtra("tvname"), parts[2]);

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				WakeLocker.release();
			}

		}
	};

	@Override
	protected void onPause() {
		// Clearing newinstance makes the next onResume rebind from storage, picking up messages
		// stored while this screen was paused.
		newinstance = false;
		if (registerflag) {
			registerflag = false;
			unregisterReceiver(mHandleMessageReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		System.out.println("onresum chat" + newinstance);
		super.onResume();
		mMessagesListAdapter.notifyDataSetChanged();
		// After a pause, the list is rebuilt from page 0 and the room row is passed to addRoom
		// again in its short form.
		if (newinstance == false) {
			System.out.println("onresum chat not new isntace" + newinstance);
			bindData();
			localstoragehandler.addRoom(new Room(channelid, 1, 0), 0);
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);

		// Registers the receiver again only when onPause removed it, so it is never registered
		// twice.
		if (!registerflag) {
			if (mHandleMessageReceiver != null) {
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"gettingChatMessage"));
			}
			registerflag = true;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
