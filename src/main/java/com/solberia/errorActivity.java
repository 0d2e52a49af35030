package com.solberia;

import android.os.Bundle;

/**
 * Opened when a screen fails to load its data; it only shows the error layout.
 */
public class errorActivity extends AbstractActivity {
	public void onCreate(Bundle savedInstanceState) {
		getActionBar().setTitle(R.string.app_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.errorpage);
	}
}
