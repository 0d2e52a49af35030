/*
 * Loads a FAQ web page into a WebView with a progress bar, but only when ConnectionDetector
 * reports a connection; otherwise it shows a toast and leaves the view empty. The page URL carries
 * a time-based value from createID. When the activity is started with a data URI, it also opens a
 * compose dialog whose positive button starts composeMessage with the entered short code.
 */
package com.solberia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberia.push.ConnectionDetector;
import com.solberia.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FAQ extends AbstractActivity {
	ProgressBar progressBar;
	// Connection detector
	ConnectionDetector cd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("FAQ");
		setContentView(R.layout.faq);
		// creating connection detector class instance
		cd = new ConnectionDetector(getApplicationContext());
		// get Internet status
		if(!cd.isConnectingToInternet()){
			Utils.toastMsg(getApplicationContext(), "Please connect to working Internet connection");
		}else{
		String id = String.valueOf(createID());
		final WebView myWebView = (WebView) findViewById(R.id.webview);
		// The k parameter comes from createID, so the URL changes with each second of the clock.
		myWebView.loadUrl("https://chatapp.example/faq.htm?k=" + id);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setProgress(0);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.setWebChromeClient(new WebChromeClient() {
			// Each progress report from the page moves the bar.
			public void onProgressChanged(WebView view, int progress) {
				// The progress bar is hidden once the page reaches 100%
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});

		 // Opened with a data URI, it prints the first path segment, if any, and opens a compose
		 // dialog.
		 Uri data = getIntent().getData();
		
		 if (data != null) {
		 List<String> params = data.getPathSegments();
		 // Only the println depends on this check. The dialog below is built for any non-null data
		 // URI, even one with no path segments.
		 if (!params.isEmpty())
		 System.out.println(params.get(0));
				// layout of the compose dialog
				final View header = View.inflate(this, R.layout.compose, null);

				// alert
				AlertDialog.Builder b = new AlertDialog.Builder(this);

				b.setTitle("Compose Message");
				b.setIcon(android.R.drawable.ic_dialog_email);
				b.setView(header);
				b.setNegativeButton(android.R.string.no, null);
				b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}// setListener
				});

				// getButton returns the dialog's button only after show has created it, so show
				// must come before the listener is replaced.
				final Dialog dlg = b.create();
				dlg.show();

				// replace the positive button handler so the dialog stays open on invalid input
				View button = ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView txtShortcode = (TextView) header.findViewById(R.id.txtShortcode);
						TextView txtMessage = (TextView) header.findViewById(R.id.txtMessage);
						message = txtMessage.getText().toString();
						// Both the message and the short code must be non-blank after trimming;
						// otherwise a toast asks for all fields and the dialog stays open.
						if (message.trim().length() > 0 && txtShortcode.getText().toString().trim().length() > 0) {
							new composeMessage().execute(txtShortcode.getText().toString());
							dlg.dismiss();
						} else {
							Utils.toastMsg(context,getResources().getString(R.string.allreq));
						}
					}
				});
			}
		 }
	}

	/**
	 * Formats the current time as day of month, hours, minutes and seconds and parses the digits
	 * as an int. For example, the 5th at 14:03:09 gives the string "05140309" and the result
	 * 5140309. The largest possible value, 31235959, fits in an int.
	 */
	public int createID() {
		Date now = new Date();
		int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
		return id;
	}
}
