/*
 * Shows one list row per element of a JSON array, filling each row with the element's "credit",
 * "type" and "transDate" strings. getView inflates the transactiondetails layout only when no
 * recycled row is passed in. It keeps the row's three TextViews in a ViewHolder stored as the
 * view's tag, so lookups and padding run once per inflated row.
 */
package com.solberia.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solberia.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAdapter extends BaseAdapter {  
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Row source. Its length is the row count, and it must be non-null because the constructor
     * already reads its length.
     */
    private JSONArray data;    
    private static LayoutInflater inflater=null;
  
    public TransactionAdapter(Context c, JSONArray d){
    	data=d;
    	// Calls data.length(), so a null array fails here, at construction rather than at first
    	// layout.
    	Log.d("Profiles count: ", "count"+String.valueOf(data.length()));
    	mContext = c;
    	mInflater = LayoutInflater.from(c);
    }
        
    public int getCount() {
        return data.length();
    }
  
    public Object getItem(int position) {
        // Returns the position itself, not the JSON element; callers that need the row data must
        // index the array themselves.
        return position;
    }
  
    public long getItemId(int position) {
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) {
    	 ViewHolder holder;
    		// A recycled convertView already carries its ViewHolder in its tag, so only new views
    		// are inflated and searched.
    		if (convertView == null) {
                convertView = mInflater.inflate(R.layout.transactiondetails, parent, false);
                holder = new ViewHolder();
                holder.txtpoints = convertView.findViewById(R.id.txtpoints);
                // Padding is set once at inflation, and recycled rows keep it.
                holder.txtpoints.setPadding(20, 5, 5, 5);
                holder.txttype = convertView.findViewById(R.id.txttype);
                holder.txttype.setPadding(20, 5, 5, 5);
                holder.txtdate = convertView.findViewById(R.id.txtdate);
                holder.txtdate.setPadding(20, 5, 5, 5);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }    		   		  
                   	       
            try {
            	    	
    			// A missing key throws at that getString, so the remaining fields keep the text of
    			// whatever row this view showed before.
    			JSONObject c=data.getJSONObject(position);
    			
    			holder.txtpoints.setText(c.getString("credit"));
    			holder.txttype.setText(c.getString("type"));
    			holder.txtdate.setText(c.getString("transDate"));                
    	       	            
    		}catch (JSONException e){    
    		e.printStackTrace();
            } 
                
    	              
    	    return convertView;
    }
    
    /**
     * Caches one row's three TextViews so getView skips findViewById on reuse.
     */
    static class ViewHolder {
    	TextView txttype;
    	TextView txtdate;
    	TextView txtpoints;
    	
    }
}
