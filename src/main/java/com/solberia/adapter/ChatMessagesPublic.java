/*
 * Turns a list of chat messages into rows for a public chat, choosing for each message whether to
 * show plain text with emoticons, a file already on the device, or remote media with a thumbnail,
 * size label and download button. getView fills each row and, for remote media, calls
 * startDownload, which posts to the shared handler and runs DownloadFileAsync to save the file to
 * external storage and report its local path through MessagingPublic.statusWhenFinish. A
 * getFileSize task per row fetches a remote file's length or a local audio file's duration, and
 * writes its result only if the row's tag still holds the same message. The static tvname is set
 * by the constructor and read by startDownload and by the full-screen click handler, so an adapter
 * must exist before either runs.
 */
package com.solberia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberia.FullScreenViewActivity;
import com.solberia.MessagingPublic;
import com.solberia.R;
import com.solberia.types.MessageText;
import com.solberia.utility.ImageLoaderProfile;
import com.solberia.utility.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ChatMessagesPublic extends BaseAdapter {

	private static final String url = "https://chat-server.example/tele/savefile.aspx";

	private Activity activity;
	private Context mContext;
	private static LayoutInflater inflater = null;
	private HttpClient client;
	private long totalSize;
	public String type;
	/**
	 * Kept by reference, so getCount and getItem reflect any change the owner makes to the list
	 * before the view is refreshed.
	 */
	private final List<MessageText> list;

	public ImageLoaderProfile imageLoader;
	/**
	 * String-to-resource-id map passed to Utils.getSmiledText when a plain text row is rendered.
	 */
	LinkedHashMap<String, Integer> emotions;
	/**
	 * Static, so the most recently built adapter sets it for all instances; startDownload
	 * lower-cases it and strips whitespace to pass as argument [2], and the full-screen viewer
	 * gets it with whitespace stripped as its dirname.
	 */
	static String tvname;
	/**
	 * Read on every getView for "fontsize" (0 small, 1 or missing medium, 2 large) and "uid", the
	 * local user's id with default 0.
	 */
	SharedPreferences mSharedPreferences;

	/**
	 * Created with the no-argument constructor when the class loads, so it is bound to the looper
	 * of that thread; startDownload posts to it so the spinner and the AsyncTask start happen
	 * there.
	 */
	static Handler handler = new Handler();
	
	/**
	 * Permits every operation on the calling thread through StrictMode, so the file decoding that
	 * getView does on this thread is not reported.
	 */
	public ChatMessagesPublic(Activity a, List<MessageText> list, String name, LinkedHashMap<String, Integer> e) {
		this.activity = a;
		this.mContext = a.getApplicationContext();
		this.list = list;
		this.emotions = e;
		tvname = name;
		imageLoader = new ImageLoaderProfile(activity);
		mSharedPreferences = a.getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * Every timestamp must match this pattern; when one does not, the ParseException is only
	 * printed and the separator or time label keeps whatever text the recycled row last had.
	 */
	DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			java.util.Locale.ENGLISH);
	/**
	 * Time label under each message, for example 14:05:00 is shown as 02:05 PM.
	 */
	DateFormat targetFormat2 = new SimpleDateFormat("hh:mm a",
			java.util.Locale.ENGLISH);
	/**
	 * Day key used both as the separator text and to compare a message with the one before it.
	 */
	DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy",
			java.util.Locale.ENGLISH);
	static Date lastMsgDate;

	/**
	 * Reuses convertView when given, so every step below resets visibility, sizes and listeners
	 * that a recycled row may still carry from an earlier message.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View sv = convertView;

		if (convertView == null) {

			LayoutInflater inflater = activity.getLayoutInflater();
			sv = inflater.inflate(R.layout.chat_msg_row_public, null);
		}

		TextView msgText = (TextView) sv.findViewById(R.id.chatmessagetext);
		TextView txtSize = (TextView) sv.findViewById(R.id.txtSize);
		TextView chatmessagename = (TextView) sv
				.findViewById(R.id.chatmessagename);
		ImageView iv_photo = (ImageView) sv.findViewById(R.id.iv_photo);
		ImageView imgDowload = (ImageView) sv.findViewById(R.id.imgDowload);
		ImageView imgVid = (ImageView) sv.findViewById(R.id.imgVid);
		ImageView imgError = (ImageView) sv.findViewById(R.id.imgError);
		
		RelativeLayout layout = (RelativeLayout) sv.findViewById(R.id.layChat);
		LinearLayout layChatMain = (LinearLayout) sv
				.findViewById(R.id.layChatMain);
		TextView dateSep = (TextView) sv.findViewById(R.id.datesep);

		// Medium is applied first so a recycled row returns to medium when fontsize is 1 or
		// absent; 0 and 2 then override it.
		msgText.setTextAppearance(mContext, R.style.CustomFontStyle_medium);
		if (mSharedPreferences.getInt("fontsize", 1) == 0) {
			msgText.setTextAppearance(mContext, R.style.CustomFontStyle_small);
		}
		else if (mSharedPreferences.getInt("fontsize", 1) == 2)
			
			msgText.setTextAppearance(mContext, R.style.CustomFontStyle_larg);

		MessageText msg = list.get(position);
		// The message text becomes the row tag, which getFileSize compares against before writing
		// its result.
		sv.setTag(msg.getMessage());
		System.out.println(msg.getMessage() + "Running status " + position
				+ "  status" + msg.isRunning());
		ProgressBar progress = (ProgressBar) sv.findViewById(R.id.progressBar);
		if (msg.isRunning()) {
			imgError.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			imgError.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		if (position == 0) {
			// Show date for the first message in the list
			try {
				dateSep.setText(targetFormat.format(originalFormat.parse(msg
						.getTimestamp())));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			dateSep.setVisibility(View.VISIBLE);
		} else {
			// A separator appears only where the day differs from the previous message's day, so
			// messages at 23:59 and at 00:01 the next day get a separator before the second.
			MessageText msg2 = list.get(position - 1);
			try {
				if (!targetFormat.format(originalFormat.parse(msg.getTimestamp()))
						.equals(targetFormat.format(originalFormat.parse(msg2
								.getTimestamp())))) {
					dateSep.setText(targetFormat.format(originalFormat.parse(msg
							.getTimestamp())));
					dateSep.setVisibility(View.VISIBLE);
				} else {
					dateSep.setVisibility(View.GONE);
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		imgVid.setVisibility(View.GONE);
		// The converted jid is split on '-': field 0 is the user id, field 2 the nick and field 3
		// the picture name, so "12-a-nick-p7" gives uid 12, nick "nick" and picture p7; with fewer
		// fields the nick stays empty and the picture falls back to field 0.
		String jid = msg.getBareJid();
		String[] muid = Utils.gettalkNameSlash(jid).split("-");
		String uid = "";
		if (muid.length > 0)
			uid = muid[0];

		String nick2 = "";
		if (muid.length > 2)
			nick2 = muid[2];
		final String nick = nick2;

		// Reset to 60dp on every bind because audio rows shrink it to 30dp and the row may be
		// recycled.
		imgDowload.getLayoutParams().width = Utils.getDP(mContext, 60);
		imgDowload.getLayoutParams().height = Utils.getDP(mContext, 60);
		chatmessagename.setText(nick + " :");

		// Rows whose uid field equals the stored "uid" preference get a white background and all
		// others the alternate colour; with the default 0 only a uid of "0" matches.
		if (String.valueOf(mSharedPreferences.getInt("uid", 0)).equals(uid))
			layChatMain.setBackgroundResource(R.color.white);
		else
			layChatMain.setBackgroundResource(R.color.alternatecolor);

		String pic = muid[0];
		if (muid.length > 3)
			pic = muid[3];

		// The profile picture address is built from the pic field with a .jpg suffix.
		imageLoader.DisplayImage("https://chat-server.example/images/profiles/" + pic
				+ ".jpg", iv_photo);

		final ImageView iv = (ImageView) sv.findViewById(R.id.imgPIC);
		System.out.println("message " + msg.getMessage());
		TextView msgDate = (TextView) sv.findViewById(R.id.chatmessagedate);
		if (msg.getTimestamp() != null) {
			try {
				msgDate.setText(targetFormat2.format(originalFormat.parse(msg
						.getTimestamp())));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

		}

		// Defaults to a 200x170dp dotted frame; any message containing .aac shrinks it to 64dp and
		// drops the background.
		iv.setBackgroundResource(R.drawable.dotted);
		iv.getLayoutParams().width = Utils.getDP(mContext, 200);
		iv.getLayoutParams().height = Utils.getDP(mContext, 170);

		// for audio
		if (msg.getMessage().contains(".aac")) {
			iv.getLayoutParams().width = Utils.getDP(mContext, 64);
			iv.getLayoutParams().height = Utils.getDP(mContext, 64);
			iv.setBackgroundResource(0);
		}

		txtSize.setTextColor(Color.YELLOW);

		msgText.setTextColor(Color.BLACK);
		// Remote media URL. typecontent picks the "SolbeRia <type>" folder: ".mp4" means Videos,
		// ".aac" means Audios, anything else means Images.
		if (msg.getMessage().startsWith("https://chat-server.example/images/media")) {

			String typecontent = "Images";
			if (msg.getMessage().endsWith(".mp4"))
				typecontent = "Videos";
			else if (msg.getMessage().endsWith(".aac"))
				typecontent = "Audios";
			imgDowload.setVisibility(View.VISIBLE);

			// fname is everything after the last slash, so a URL ending in /a1.mp4 gives a1.mp4.
			String fname = msg.getMessage().substring(
					msg.getMessage().lastIndexOf("/") + 1,
					msg.getMessage().length());

			msgText.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.VISIBLE);
			// Cleared so a recycled row does not keep the local-file click handler while this item
			// is still remote.
			iv.setOnClickListener(null);
			if (msg.getMessage().contains(".mp4")) {
				imgVid.setVisibility(View.VISIBLE);
				txtSize.setVisibility(View.VISIBLE);
				txtSize.setText("");

				// The size label starts empty and is filled by getFileSize only if this row still
				// shows the same URL when the task ends.
				getFileSize task = new getFileSize(sv);
				task.execute(msg.getMessage());
			} else {
				txtSize.setVisibility(View.GONE);

			}

			if (msg.getMessage().contains(".aac")) {

				imgDowload.getLayoutParams().width = Utils.getDP(mContext, 30);
				imgDowload.getLayoutParams().height = Utils.getDP(mContext, 30);

				iv.getLayoutParams().width = Utils.getDP(mContext, 64);
				iv.getLayoutParams().height = Utils.getDP(mContext, 64);

				iv.setBackgroundResource(0);
				iv.setImageResource(R.drawable.audio);
			} else {
				// The thumbnail URL prefixes fname with thumbs_ and swaps .mp4 for .jpg, so a1.mp4
				// loads thumbs_a1.jpg.
				imageLoader.DisplayImage(
						msg.getMessage()
								.replace(fname, "thumbs_" + fname)
								.replace(".mp4", ".jpg"), iv);

			}

			// Downloads start on their own on Wi-Fi for any media type, and on mobile data only
			// when the URL contains .jpg; in every other case the user taps imgDowload.
			if (Utils.isUsingWiFi(mContext)
					|| (Utils.isUsingMobileData(mContext) && msg.getMessage()
							.contains(".jpg"))) {

				imgDowload.setVisibility(View.GONE);
				txtSize.setVisibility(View.GONE);
				startDownload(position, msg.getMessage(), sv,
						msg.getBareJid(), nick, typecontent);

			}
			final View view = sv;

			imgDowload.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					txtSize.setVisibility(View.GONE);
					imgDowload.setVisibility(View.GONE);
					// Recomputed here because the outer typecontent is reassigned and so cannot be
					// captured by the listener.
					String typecontent = "Images";
					if (msg.getMessage().endsWith(".mp4"))
						typecontent = "Videos";
					else if (msg.getMessage().endsWith(".aac"))
						typecontent = "Audios";

					startDownload(position, msg.getMessage(), view,
							msg.getBareJid(), nick, typecontent);

				}
			});

		} else {
			imgDowload.setVisibility(View.GONE);
			// A path containing "/solberia" in any case is a file already on the device, so it is
			// shown from disk rather than the network.
			if (msg.getMessage().toString().toLowerCase().contains("/solberia")) {

				// Decoded for every local path before the extension is checked; for .mp4 the
				// result is replaced by a MINI_KIND video thumbnail, and for .aac it is never
				// shown.
				Bitmap bitmap = Utils.decodeFile(new File(msg.getMessage().toString()));
				txtSize.setVisibility(View.GONE);
				imgVid.setVisibility(View.GONE);
				if (msg.getMessage().endsWith(".mp4")) {
					bitmap = ThumbnailUtils.createVideoThumbnail(
							msg.getMessage(), MediaStore.Video.Thumbnails.MINI_KIND);
					imgVid.setVisibility(View.VISIBLE);
				} 
				if (msg.getMessage().endsWith(".jpg")
						|| msg.getMessage().endsWith(".mp4"))
					iv.setImageBitmap(bitmap);

				msgText.setVisibility(View.INVISIBLE);
				if (msg.getMessage().endsWith(".aac")) {
					iv.setImageResource(R.drawable.audio);
					// For local audio, getFileSize reads the duration with MediaPlayer and writes
					// it into msgText instead of a size.
					getFileSize task = new getFileSize(sv);
					task.execute(msg.getMessage());
				}
				// Video and audio open in an external ACTION_VIEW app by file Uri; anything else
				// opens FullScreenViewActivity with the file name, the whitespace-stripped tvname
				// as dirname and index 0.
				iv.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (msg.getMessage().endsWith(".mp4")) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							File file = new File(msg.getMessage());
							intent.setDataAndType(Uri.fromFile(file), "video/*");
							activity.startActivity(intent);
						} 
						else if (msg.getMessage().endsWith(".aac")) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							File file = new File(msg.getMessage());
							intent.setDataAndType(Uri.fromFile(file), "audio/*");
							activity.startActivity(intent);
						}
						else {
							Intent i = new Intent(activity,
									FullScreenViewActivity.class);

							// The list is read at click time, so if it changed since binding the
							// viewer gets whatever message is now at that position.
							i.putExtra("filename", list.get(position)
									.getMessage());
							i.putExtra("dirname", tvname.replaceAll("\\s+", ""));
							i.putExtra("position", 0);
							activity.startActivity(i);
						}

					}
				});
				iv.setVisibility(View.VISIBLE);

			} else {
				System.out.println("I m here wriging message "
						+ msg.getMessage());
				iv.setVisibility(View.GONE);
				// Plain text goes through Utils.getSmiledText with the emotions map to become a
				// Spanned.
				Spanned cs = Utils.getSmiledText(mContext, msg.getMessage().toString(),
						emotions);
				msgText.setText(cs);
				txtSize.setVisibility(View.GONE);
				msgText.setVisibility(View.VISIBLE);
			}
		}

		return sv;
	}

	/**
	 * Starts a thread whose only job is to post back to handler, so the spinner and
	 * DownloadFileAsync.execute run on the handler's looper thread; the arguments are passed as
	 * position, URL, normalized tvname, from, nick and typec, matching the indices
	 * DownloadFileAsync reads.
	 */
	public static void startDownload(final int position, final String pathh,
			final View v, String from, String nick, String typec) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() { // This thread runs in the UI
					@Override
					public void run() {
						System.out.println("upload pos" + position);
						TextView view = (TextView) v
								.findViewById(R.id.chatmessagetext);

						ProgressBar progress = (ProgressBar) v
								.findViewById(R.id.progressBar);
						progress.setVisibility(View.VISIBLE);

						new DownloadFileAsync()
								.execute(
										String.valueOf(position),
										pathh, tvname.toLowerCase()
												.replaceAll("\\s+", ""),
										from, nick, typec);
					}
				});
			}

		};
		new Thread(runnable).start();
	}

	/**
	 * Arguments are [0] position, [1] URL, [3] from and [4] nick. The content type is recomputed
	 * from the URL's extension. The file is saved as "<external storage>/SolbeRia <type>/<fname>".
	 */
	public static class DownloadFileAsync extends AsyncTask<String, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute, so each task instance serves one
		 * download.
		 */
		int position;
		String newpath, from, nick, resServer;
		String path;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... aurl) {

			// Parsed outside the try, so a non-numeric position is thrown out of doInBackground
			// rather than logged.
			position = Integer.parseInt(aurl[0]);
			try {
				path = aurl[1];
				from = aurl[3];
				nick = aurl[4];
				String typecontent = "Images";
				if (path.endsWith(".mp4"))
					typecontent = "Videos";
				else if (path.endsWith(".aac"))
					typecontent = "Audios";
				// The folder is Images, Videos or Audios under external storage; if mkdirs fails,
				// opening the output file throws an IOException and the catch below leaves newpath
				// null.
				File root = Environment.getExternalStorageDirectory();
				File dir = new File(root.getAbsolutePath() + "/SolbeRia "
						+ typecontent);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String fname = path.substring(path.lastIndexOf("/") + 1,
						path.length());

				// Same path as file, for example the external storage root followed by the Videos
				// folder and a1.mp4.
				newpath = root.getAbsolutePath() + "/SolbeRia " + typecontent
						+ "/" + fname;

				URL url = new URL(path);
				File file = new File(dir, fname);

				long startTime = System.currentTimeMillis();
				Log.d("DownloadManager", "download begining");
				Log.d("DownloadManager", "download url:" + url);
				Log.d("DownloadManager", "downloaded file name:" + fname);

				/* Open a connection to that URL. */
				URLConnection ucon = url.openConnection();

				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/*
				 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				// Reads one byte at a time into a growable buffer that starts at 5000 bytes, so
				// the whole file is held in memory and an error while reading leaves nothing
				// written.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				/* Write the downloaded bytes to the file. */
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
					fos.flush();
				} finally {
					fos.close();
				}
				Log.d("DownloadManager", "download ready in"
						+ ((System.currentTimeMillis() - startTime) / 1000) + " sec");

			} catch (IOException e) {
				Log.d("DownloadManager", "Error: " + e);
				// No file was written, so the row keeps the remote URL.
				newpath = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// Only on success, reports position + 1, a status JSON with StatusID 1 and an empty
			// Error, the local path, the original URL, from and nick.
			if (newpath != null)
				MessagingPublic.statusWhenFinish(position + 1,
						"{\"StatusID\":\"1\",\"Error\":\"\"}", newpath, path, from,
						nick);
		}
	}

	/**
	 * Returns text for one row: for a path not ending in .aac, the Content-Length of a connection
	 * to it; for .aac, the MediaPlayer duration as minutes and seconds, each passed through
	 * Utils.minTwoDigits, so 125000 ms gives 2 and 125 - 120 = 5. Any failure returns "0".
	 */
	class getFileSize extends AsyncTask<String, Void, String> {

		public getFileSize(View target) {
			v = target;
		}

		private View v;
		private String url;

		@Override
		protected String doInBackground(String... arg) {
			try {
				url = arg[0];
				if (!url.endsWith(".aac")) {
					URL myUrl = new URL(arg[0]);
					URLConnection connection = myUrl.openConnection();
					// -1 when the server sends no length; that value is still returned and then
					// formatted by Utils.getFileSize.
					int length = connection.getContentLength();
					System.out.println(String.valueOf(length));

					return String.valueOf(length);
				} else {

					try {
						// MediaPlayer.create returns null when the source cannot be prepared; the
						// resulting exception is swallowed here and "0" is returned below.
						MediaPlayer mp = MediaPlayer.create(mContext,
								Uri.parse(url));
						int duration = mp.getDuration();
						mp.release();
						return String
								.format("  %s : %s ",
										Utils.minTwoDigits(TimeUnit.MILLISECONDS
												.toMinutes(duration)),
										Utils.minTwoDigits(TimeUnit.MILLISECONDS
												.toSeconds(duration)
												- TimeUnit.MINUTES
														.toSeconds(TimeUnit.MILLISECONDS
																.toMinutes(duration))));

					} catch (Exception e) {
					}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String length) {
			System.out.println("on post " + length);
			// A row scrolled away meanwhile shows another message now.
			if (!url.equals(v.getTag()))
				return;
			
			// Remote media gets a formatted size in txtSize; audio gets its duration in bold blue
			// in msgText.
			if (!url.endsWith(".aac")) {
				TextView txtSize = (TextView) v.findViewById(R.id.txtSize);
				txtSize.setText(Utils.getFileSize(Integer.parseInt(length)));
				txtSize.setVisibility(View.VISIBLE);
			} else {
				TextView msgText = (TextView) v
						.findViewById(R.id.chatmessagetext);
				msgText.setVisibility(View.VISIBLE);
				msgText.setText(Html.fromHtml("&nbsp;<b>" + length + "</b>"));
				msgText.setTextColor(Color.BLUE);
			}
		}

	}

}
