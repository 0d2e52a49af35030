/*
 * Reads the private "MyPref" preferences once in onCreate and fills the name and mobile fields,
 * showing "Guest" and an empty string when nothing is stored. The picture URL is built from the
 * stored "pic" value, "0" when absent, and handed to ImageLoaderProfile, which fills the photo
 * view. Nothing re-reads the preferences later, so changes made elsewhere appear only when this
 * screen is created again.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberia.utility.ImageLoaderProfile;

/**
 * Shows the user's stored name, mobile number and picture.
 */
public class Profile extends AbstractActivity {

	SharedPreferences mSharedPreferences;
	public ImageLoaderProfile imageLoader;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		// The same "MyPref" file that AddFunds and Transfer read for "credit", "mobile" and "uid".
		mSharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		getActionBar().setTitle("Profile");
		getActionBar().setLogo(R.drawable.profile);

		((TextView) findViewById(R.id.txtName)).setText(mSharedPreferences.getString("name", "Guest"));
		((TextView) findViewById(R.id.txtMobile)).setText(mSharedPreferences.getString("mobile", ""));
		// "pic" is stored without its ".jpg", the way the chat shows members' pictures
		imageLoader = new ImageLoaderProfile(getApplicationContext());
		// For example, a stored pic of "17" gives ".../profiles/17.jpg".
		imageLoader.DisplayImage("https://chat-server.example/images/profiles/"
				+ mSharedPreferences.getString("pic", "0") + ".jpg", (ImageView) findViewById(R.id.iv_photo));
	}
}
