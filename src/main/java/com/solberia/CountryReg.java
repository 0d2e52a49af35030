/*
 * Shows a country picker and, once a country is chosen, passes its name and code to the
 * registration screen Reg. The picker fragment goes into the layout's R.id.home container, which
 * is the app's own id and separate from android.R.id.home, the action bar Up button handled below.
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

public class CountryReg extends FragmentActivity {
 
    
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
            	
               
            	// finish only schedules this activity's destruction, so the intent built
            	// afterwards still starts Reg, and the picker does not stay on the back stack.
            	CountryReg.this.finish();
            	
            	
            	
            	Intent intent = new Intent(getApplicationContext(),Reg.class);
            	// The "changemobile" marker is forwarded as "1" whenever the launching intent
            	// carried that key, whatever its value.
            	if(getIntent().hasExtra("changemobile")){
            		 intent.putExtra("changemobile", "1");
            		}
                 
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
     * The Up button acts like Back. Every item, handled or not, returns true and so is reported as
     * consumed.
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
