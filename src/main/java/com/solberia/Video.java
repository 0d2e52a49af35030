/*
 * Plays one HLS live stream in a VideoView. onCreate inflates the layout, attaches a
 * MediaController, and passes the fixed playlist address to the view as a URI.
 */
package com.solberia;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.net.URL;

public class Video extends AbstractActivity {
	private String urlStream;

	private URL url;
	private VideoView myVideoView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		setTitle("Video");


		myVideoView = (VideoView) findViewById(R.id.myVideoView);

		MediaController mediaController = new MediaController(this);
		// The controller adds the play, pause and seek overlay. Without it, the view offers no
		// on-screen way to start playback.
		myVideoView.setMediaController(mediaController);

		urlStream = "https://stream.example/live/playlist.m3u8";


		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Setting the URI makes the view open and prepare the stream. Playback waits for
				// start, which here comes from the controller's play button.
				myVideoView.setVideoURI(Uri.parse(urlStream));

			}
		});


	}

	public void onClick(View pressed) {

	}
}
