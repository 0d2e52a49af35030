/*
 * Lets the user choose notification tone, vibration and light colour, stored as the ints "tone",
 * "vibrate" and "light" in "MyPref". onCreate reads the stored values into the checkbox and
 * labels. The click handlers open single-choice dialogs that save the chosen index and update the
 * label at once. The stored values are indexes into the label arrays, so the arrays in onCreate
 * and in the dialogs must keep the same order.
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

import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;

public class Notification_Settings extends AbstractActivity{
	CheckBox chkTone;
	TextView txtVibrate;
	TextView txtLight;
	AlertDialogManager alert = new AlertDialogManager();
	SharedPreferences mSharedPreferences;
	ConnectionDetector cd;
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.notification_settings);
	    //Setting SharedPreferences
	    mSharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);	
	    System.out.println("fsize"+mSharedPreferences.getInt("fontsize", 1));
	    /// Action bar heading
		getActionBar().setTitle("Notification Settings");
        getActionBar().setLogo(R.drawable.setting);

	    chkTone = (CheckBox) findViewById(R.id.chkTone); 
		txtVibrate = (TextView) findViewById(R.id.txtVibrate); 
		txtLight = (TextView) findViewById(R.id.txtLight); 
		
		// Tone counts as on when it was never saved.
		chkTone.setChecked(mSharedPreferences.getInt("tone", 1)==1);
		
		final CharSequence[] types = {"None", "White","Red","Yellow","Green","Cyan","Blue","Purple" };
		final CharSequence[] vibrate = {"Off", "Default","Short","Long"};	
		// Defaults are index 1 ("Default") for vibrate and 6 ("Blue") for light. A stored index
		// outside 0–3 or 0–7 would throw ArrayIndexOutOfBoundsException here.
		txtVibrate.setText("Vibrate : " + vibrate[mSharedPreferences.getInt("vibrate", 1)]);
		txtLight.setText("Light : " + types[mSharedPreferences.getInt("light", 6)]);			
	}
	 
      /**
       * Takes a View so its signature fits a layout click attribute; the same holds for
       * onVibrateClick and itemClicked.
       */
      public void onLightClick(View pressed) {
 		System.out.println("I m clicked");
 		popLight();	

 	}
      public void onVibrateClick(View pressed) {
  		System.out.println("I m clicked");
  		popVibrate();	
  	}
      
      /**
       * Casts v to CheckBox, so it must only be attached to a checkbox. It saves 1 when checked
       * and 0 when not.
       */
      public void itemClicked(View v) {
      	//code to check if this checkbox is checked!
      	CheckBox checkBox = (CheckBox)v;
 		SharedPreferences.Editor e = mSharedPreferences.edit();
      	 	
 		 if(checkBox.isChecked())
			 {
 			 e.putInt("tone",1); 
			 }
			
			else
			{ 
				e.putInt("tone",0);
 			}
     	
		e.commit();
 		return;
 	}
      
      public void popLight(){
  		final CharSequence[] types = {"None" ,"White","Red","Yellow","Green","Cyan","Blue","Purple" };
  		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setIcon(R.drawable.ic_launcher);
	    alt_bld.setTitle("Light Color");
	    alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {            	
                dialog.dismiss();
            }
         });
        // Preselects the stored index. Tapping an item saves it and closes the dialog at once,
        // while Cancel leaves the stored value unchanged.
        alt_bld.setSingleChoiceItems(types, mSharedPreferences.getInt("light", 6), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	
                        txtLight.setText("Light : " + String.valueOf(types[item]));
 					SharedPreferences.Editor e = mSharedPreferences.edit();
 					
						e.putInt("light",item); 
					
					e.commit(); 
                        dialog.dismiss(); 
                }
		   
        });
       
        AlertDialog alert = alt_bld.create();
        alert.show();
      
		
      }
      public void popVibrate(){
    		final CharSequence[] types = {"Off", "Default","Short","Long"};
    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
   	        alt_bld.setIcon(R.drawable.ic_launcher);
   	        alt_bld.setTitle("Vibrate");
   	        alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {            	
                   dialog.dismiss();
               }
            });
           // Works the same as the light dialog, over the four vibrate options.
           alt_bld.setSingleChoiceItems(types, mSharedPreferences.getInt("vibrate", 1), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int item) {
                   	
                           txtVibrate.setText("Vibrate : " + String.valueOf(types[item]));
    					SharedPreferences.Editor e = mSharedPreferences.edit();
    					
   						e.putInt("vibrate",item); 
   					
   					e.commit(); 
                           dialog.dismiss(); 
                   }
   		   
           });
          
           AlertDialog alert = alt_bld.create();
           alert.show();
         
   		
         }

}
