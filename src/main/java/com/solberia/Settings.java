/*
 * Builds a fixed list of settings entries, shows each one as a row with name, numeric ID and icon,
 * and opens a screen or a share chooser when a row is tapped. The numeric ID is the only link
 * between the list and the click handler: getView writes it as text into the row's txtID view, and
 * the click listener reads that text back and compares it with string literals. Changing or adding
 * an ID therefore means editing both getSettingsType and the chain of checks in onItemClick.
 */
package com.solberia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solberia.helper.AlertDialogManager;
import com.solberia.push.ConnectionDetector;
import com.solberia.types.SettingsType;

import java.util.ArrayList;
import java.util.List;

public class Settings extends AbstractActivity {
	
	AlertDialogManager alert = new AlertDialogManager();
	ArrayAdapter<SettingsType> adapter;
	ConnectionDetector cd;
	
	    /**
	     * Returns the same layout that onCreate passes to setContentView.
	     */
	    protected int getContentLayoutId() {
	        return R.layout.activity_profiles2;
	    }
	 
	 @Override
		@SuppressLint("NewApi")
	    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_profiles2);
			getActionBar().setTitle("Settings");
        	getActionBar().setLogo(R.drawable.setting);
        	
        	cd = new ConnectionDetector(getApplicationContext());
			
			// The adapter gets a freshly built list on each onCreate, so row order is exactly the
			// order of getSettingsType.
			adapter = new InteractiveArrayAdapter(this, getSettingsType());
		        
		    ListView lv = (ListView)findViewById(R.id.list);
		    lv.setAdapter(adapter);
		   
		    // Click on the listview
		
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			       
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						
						// Both values are read from the tapped row's views rather than from the
						// adapter, so the ID is the text getView wrote there; for the FAQ row, for
						// example, getID() 8 becomes "8", which matches the check for "8".
						String tvname = ((TextView)view.findViewById(R.id.txtName)).getText().toString();
						String iid = ((TextView)view.findViewById(R.id.txtID)).getText().toString();
						System.out.println(tvname);
						System.out.println(id);
					
						if(iid.equals("3")){
			            	Intent i = new Intent(getApplicationContext(), Profile.class);
			            	startActivity(i); 				
						}		
						if(iid.equals("4")){
							Intent i = new Intent(getApplicationContext(), Reg.class);
							// Reg receives the extra "changemobile" with the value "4", the ID of
							// this row.
							i.putExtra("changemobile", iid);
					    	startActivity(i); 				
						}
						if(iid.equals("8")){
							Intent i = new Intent(getApplicationContext(), FAQ.class);
					    	startActivity(i); 				
						}
						if(iid.equals("1")){
							Intent i = new Intent(getApplicationContext(), Aboutus.class);
					    	startActivity(i); 				
						}
						if(iid.equals("5")){
							Intent i = new Intent(getApplicationContext(), ChatSettings.class);
					    	startActivity(i); 				
						}
						if(iid.equals("6")){
							Intent i = new Intent(getApplicationContext(), Notification_Settings.class);
					    	startActivity(i); 				
						}
						// The share text goes out as ACTION_SEND with type text/plain, wrapped in
						// a chooser so the user picks the receiving app each time.
						if(iid.equals("2")){							
			        		String msg = "Try this android Appliction "+"https://share.example";
	
			        		Intent share = new Intent(Intent.ACTION_SEND);
			        		share.setType("text/plain");	
			        		share.putExtra(Intent.EXTRA_TEXT, msg);
			         
			        		startActivity(Intent.createChooser(share, "Share Me"));
						}
					}
		
		        });
					
						

			 }
	 
		/**
		 * List positions and IDs are separate: FAQ sits at position 6 but carries ID 8, and no
		 * entry has ID 7, so the click handler must match on IDs, never on positions.
		 */
		private List<SettingsType> getSettingsType(){
				
			List<SettingsType> list = new ArrayList<SettingsType>();
			list.clear();
			
			list.add(0, new SettingsType("ABOUT",1,R.drawable.about)); 
			list.add(1, new SettingsType("TELL A FRIEND",2,R.drawable.tellfriend)); 
			list.add(2, new SettingsType("PROFILE",3,R.drawable.profile)); 
			list.add(3, new SettingsType("CHANGE MOBILE NUMBER",4,R.drawable.changenumber));   
			list.add(4, new SettingsType("CHAT SETTINGS",5,R.drawable.chatsetting));   
			list.add(5, new SettingsType("NOTIFICATION",6,R.drawable.notification)); 
			list.add(6, new SettingsType("FAQ",8,R.drawable.faq));
			

			return list;
		}
		
		// inner Class
		public class InteractiveArrayAdapter extends ArrayAdapter<SettingsType>{
			
		private final List<SettingsType> list;
	    	
	    	public InteractiveArrayAdapter(Activity context, List<SettingsType> list) {
				super(context, R.layout.settings,list);
				this.list = list;
			}
	    	
	    	@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				// A recycled convertView is reused, and a new row is inflated only when there is
				// none; every field is set again below because a recycled row still holds another
				// entry's values.
				View view = convertView;
		        if (view == null) {
		        	LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            view = inflator.inflate(R.layout.settings, null);
		        }
		        
		        TextView txtName = (TextView) view.findViewById(R.id.txtName);	
		        TextView txtId = (TextView)view.findViewById(R.id.txtID);
		        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		        LinearLayout laySpace = (LinearLayout) view.findViewById(R.id.laySpace);
		        
		        txtName.setText(list.get(position).getName());	
		        txtId.setText(String.valueOf(list.get(position).getID()));	
		        imgIcon.setImageResource(list.get(position).getImg());
		        // The cast requires laySpace's parent in the settings layout to be a LinearLayout.
		        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) laySpace.getLayoutParams();
		        
		        // Only PROFILE (ID 3) and FAQ (ID 8) get a 20-pixel top margin, which visually
		        // separates them from the rows above. Every other row is reset to 0, because a
		        // recycled view may still carry the 20 from an earlier row.
		        if(list.get(position).getID() == 3 || list.get(position).getID() == 8){
		        	   params.setMargins(0, 20, 0, 0);
		        }else{
		        	   params.setMargins(0, 0, 0, 0);
		        }
		        // The changed params are set back so the new margin is applied to the row's
		        // layout.
		        laySpace.setLayoutParams(params);
		        
		        return view;
			}
		
		}
			 
			 
}
