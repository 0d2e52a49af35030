/*
 * Binds a JSON array of channel entries to rows built from the wall layout. Each row gets the
 * entry's channel name, cost, description, id and typeId as text. It also gets an image whose URL
 * is a fixed base followed by the entry's "image" value, loaded into imgFlag through ImageLoader.
 * Recycled rows are reused when convertView is given, but every call looks its views up again by
 * id. The adapter builds one ImageLoader from the application context and keeps it in a public
 * field.
 */
package com.solberia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberia.R;
import com.solberia.utility.ImageLoader;
import com.solberia.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallAdapter extends BaseAdapter {
	private Activity activity;
    private JSONArray data;    
    private LayoutInflater inflater=null;
    /**
     * One loader shared by every row of this adapter; public, so code holding the adapter can
     * reach it.
     */
    public ImageLoader imageLoader;
    private Context mContext;
        
  
    public WallAdapter(Activity a, JSONArray d){
    	activity=a;
    	data=d;
    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	imageLoader=new ImageLoader(activity.getApplicationContext());
    	// The application context is used to build the ImageView and to size it through
    	// Utils.getDP.
    	mContext=activity.getApplicationContext();
    }
        
    public int getCount() {
        return data.length();
    }
  
    public Object getItem(int position) {
        return position;
    }
  
    public long getItemId(int position) {
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) {
    	 View vi=convertView;
    	   // Inflates only when nothing is recycled; a reused view keeps its old contents until
    	   // the setText calls below overwrite them.
    	   if(convertView==null)
    	       vi = inflater.inflate(R.layout.wall , null);
    	   ImageView pimg = new ImageView(mContext);
            // Both width and height come from Utils.getDP with the same value of 85, so the
            // ImageView is square.
            LinearLayout.LayoutParams paramsi = new LinearLayout.LayoutParams(Utils.getDP(mContext,85), Utils.getDP(mContext,85));
	    	paramsi.leftMargin = 0;
	    	pimg.setLayoutParams(paramsi); 
	       	// There is no holder here, so all seven findViewById lookups repeat on each getView
	       	// call.
	       	TextView txtChannel=vi.findViewById(R.id.txtChannel);
	        TextView txtDesc = vi.findViewById(R.id.txtDesc);
	        TextView txtPoints = vi.findViewById(R.id.txtPoints);
	        TextView txtLogo= vi.findViewById(R.id.txtLogo);
	        TextView txtcid= vi.findViewById(R.id.bid);
	        ImageView imgFlag=vi.findViewById(R.id.imgFlag);
	        TextView typeid= vi.findViewById(R.id.typeid);
            try {
                JSONObject c=data.getJSONObject(position);
    			txtChannel.setText(c.getString("channel"));

                // The URL is the base string plus the raw "image" value; for example, "logo.png"
                // is appended directly after the trailing slash.
                String img="https://channels-host.example/images/channels/"+c.getString("image");
                imageLoader.DisplayImage(img, imgFlag);           
                // txtLogo shows the same full URL that was passed to the loader.
                txtLogo.setText(img);           
                txtPoints.setText(c.getString("cost"));  
                

                txtDesc.setText(c.getString("description"));
                // The entry's id and typeId end up only as text in the bid and typeid views.
                txtcid.setText(c.getString("id"));
                typeid.setText(c.getString("typeId"));
    		}catch (JSONException e){    
    		e.printStackTrace();
            } 
                
    	              
    	    return vi;
    }
}
