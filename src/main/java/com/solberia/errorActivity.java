package com.solberia;

import android.os.Bundle;

/**
 * Opened by Wall when loading fails; it only shows the error layout.
 */
public class errorActivity extends AbstractActivity {
	public void onCreate(Bundle savedInstanceState) {
		getActionBar().setTitle(R.string.app_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.errorpage);
	}
}
