/*
 * Shows a country picker and passes the chosen country's name and code as extras to the Transfer
 * screen, finishing itself first so it does not stay on the back stack. Unlike the registration
 * picker, it carries no other extras from the launching intent.
 */
package com.solberia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

public class CountryTransfer extends FragmentActivity {
 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Create an instance of country Picker 
        CountryPicker picker = new CountryPicker();
       // Send that instance to the country picker
        picker.setListener(new CountryPickerListener(){

            @Override
            public void onSelectCountry(String name, String code) {
            	CountryTransfer.this.finish();
            	  
            	// The intent is built from the application context, and only name and code are set
            	// on it.
            	Intent intent = new Intent(getApplicationContext(),Transfer.class);
                 
				intent.putExtra("name", name);
                 
	           intent.putExtra("code", code);
				  startActivity(intent);
				  
               
            }
             
        });
        
        // Populate the picker onto the main activity
        fragmentTransaction.replace(R.id.home, picker);
        fragmentTransaction.commit();
        
    }
    
    
    /**
     * Up behaves like Back, and true is returned for every menu item.
     */
    @Override
	   public boolean onOptionsItemSelected(MenuItem p_item)
	   {
    	Log.d("1home","1home");
	      switch ( p_item.getItemId() )
	      {
	         case android.R.id.home:
	            this.onBackPressed();
	            break;
	      }
	      return true;
	   }

    
    

 
}
