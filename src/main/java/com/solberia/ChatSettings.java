/*
 * Lets the user change chat preferences kept in the "MyPref" shared preferences: font size, a
 * stop-chat checkbox, and deleting every stored conversation. onCreate reads the saved values to
 * set up the font label and the checkbox. onFontClick, itemClicked and onDeleteClick are view
 * click handlers that write changes back. Font size is stored as an index (0 small, 1 medium, 2
 * large) that onCreate and the popFont dialog both rely on, so the two must keep the same order.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;
import com.solberia.tools.LocalStorageHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatSettings extends AbstractActivity {
	AlertDialogManager alert = new AlertDialogManager();
	TextView txtFont;
    private LocalStorageHandler localstoragehandler; 
    CheckBox chkStopChat;
    // Connection detector
	ConnectionDetector cd;
	SharedPreferences mSharedPreferences;
	/**
	 * The pattern gives month-day-year with a 12-hour clock and an AM/PM marker in English; the
	 * delete handler uses it to store the current time under "lastmsgdate".
	 */
	DateFormat originalFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a",  Locale.ENGLISH);

	@SuppressLint("NewApi")
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_settings);
		mSharedPreferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		System.out.println("fsize" + mSharedPreferences.getInt("fontsize",1)) ;

		getActionBar().setTitle("Chat Settings");
		getActionBar().setLogo(R.drawable.setting);

		txtFont = (TextView) findViewById(R.id.txtFont);		
		chkStopChat = (CheckBox) findViewById(R.id.chkStopChat);
		String font = "Medium";		
		
		// Medium is applied first as the default. A missing key reads as 1, and any stored value
		// other than 0 or 2 also leaves Medium in place.
		txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_medium);
		if(mSharedPreferences.getInt("fontsize",1) == 0){
			txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_small);
			font = "Small";
		}else if(mSharedPreferences.getInt("fontsize",1) == 2){
			txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_larg);
			font = "Large";
		}
		txtFont.setText("Font Size : " + font);						
		// The checkbox is ticked only when "stopchat" is exactly 1; a missing key reads as 0.
		if(mSharedPreferences.getInt("stopchat",0) == 1){
		chkStopChat.setChecked(true);
		}else
		{
			chkStopChat.setChecked(false);
		}
		
		localstoragehandler = new LocalStorageHandler(this);
		

	}

	public void onFontClick(View pressed) {
		System.out.println("I m clicked");
		popFont();
	}
	
	/**
	 * The cast expects the clicked view to be the CheckBox. Its state after the click is saved as
	 * 1 when checked and 0 otherwise, and commit writes it before returning.
	 */
	public void itemClicked(View v) {
	    //code to check if this checkbox is checked!
	    CheckBox checkBox = (CheckBox)v;
		SharedPreferences.Editor e = mSharedPreferences.edit();
	    if(checkBox.isChecked()){
	    	e.putInt("stopchat",1);
	    }else{
	    	e.putInt("stopchat",0);
	    }
	    e.commit();
	 }

	public void onDeleteClick(View pressed) {
		System.out.println("I m clicked");
		new AlertDialog.Builder(this)
	    .setTitle("Delete All Conversation")
	    .setMessage("Do you really want to delete all Conversation?")
	    .setIcon(android.R.drawable.ic_input_delete)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        // Runs only after the user confirms. It deletes all stored messages, resets each
	        // room's last message and then records the deletion time; the negative button has a
	        // null listener and just closes the dialog.
	        public void onClick(DialogInterface dialog, int whichButton) {
	           int rows = localstoragehandler.deleteAllMessages();
	    	    localstoragehandler.updateLastMsgToEmpty();
	    	    System.out.println("rows deleted "+ rows);
	    	    		SharedPreferences.Editor e = mSharedPreferences.edit();
						e.putString("lastmsgdate", originalFormat.format(new Date()));
						e.commit();
	    	    Toast.makeText(ChatSettings.this, "All Conversations has been deleted!", Toast.LENGTH_SHORT).show();
	        }})
	    .setNegativeButton(android.R.string.no, null).show();					
	}

	/**
	 * The stored font index is passed as the pre-selected choice, so the dialog opens on the
	 * current size. Choosing item n sets the label to the nth localized name, applies the matching
	 * style and saves n; for example, choosing the third entry saves 2 and applies the large
	 * style.
	 */
	public void popFont() {
		final CharSequence[] types = { 
				new String(getResources().getString(R.string.small)),
				new String(getResources().getString(R.string.medium)),
				new String(getResources().getString(R.string.large))
		};

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setIcon(R.drawable.ic_launcher);
		alt_bld.setTitle("Select Font Size");
		alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alt_bld.setSingleChoiceItems(types, mSharedPreferences.getInt("fontsize",1),    
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
		
				txtFont.setText("Font Size : " + String.valueOf(types[item]));
				
				if(item == 1){
					txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_medium);
				}else if(item == 0){
					txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_small);
				}else if(item == 2){
					txtFont.setTextAppearance(getApplicationContext(), R.style.CustomFontStyle_larg);
				}
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putInt("fontsize", item);
				e.commit();
				dialog.dismiss();// dismiss the alertbox after
				// chose option
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}


	
}
