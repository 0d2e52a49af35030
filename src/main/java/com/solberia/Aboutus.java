package com.solberia;

import android.annotation.SuppressLint;
import android.os.Bundle;

/**
 * Shows the app name and what the app is for.
 */
public class Aboutus extends AbstractActivity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		getActionBar().setTitle("About");
		getActionBar().setLogo(R.drawable.about);
	}
}
