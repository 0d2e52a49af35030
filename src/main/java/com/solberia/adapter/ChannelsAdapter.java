/*
 * Fills one row per element of a JSON array of channel objects, inflating the channels layout only
 * when the list passes no view to reuse. For each position getView copies the element's text
 * fields into the row's text views. It builds an image URL from a fixed prefix plus the element's
 * image name, hands that URL to the ImageLoader for the flag view and also stores it as row text.
 * It then tints the row by position parity.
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * getView reads this by position and getCount is its length, so each element must be a JSON
	 * object for its row to fill.
	 */
	private JSONArray data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private Context mContext;

	// Constructor
	public ChannelsAdapter(Activity a, JSONArray channels) {
		this.activity = a;
		this.data = channels;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
		mContext = activity.getApplicationContext();
	}

	public int getCount() {
		// Return the JSON Array count
		return this.data.length();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A recycled row still holds the previous element's texts, so each field is overwritten on
		// every call, not only after inflation.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.channels, null);
		}
		ImageView pimg = new ImageView(mContext);
		android.widget.LinearLayout.LayoutParams paramsi = new LinearLayout.LayoutParams(
				Utils.getDP(mContext, 85), Utils.getDP(mContext, 85));
		paramsi.leftMargin = 0;
		pimg.setLayoutParams(paramsi);

		TextView txtChannel = (TextView) vi.findViewById(R.id.txtChannel);
		TextView txtDesc = (TextView) vi.findViewById(R.id.txtDesc);
		TextView txtPoints = (TextView) vi.findViewById(R.id.txtPoints);
		TextView txtLogo = (TextView) vi.findViewById(R.id.txtLogo);
		TextView txtcid = (TextView) vi.findViewById(R.id.bid);
		TextView txtTypeID = (TextView) vi.findViewById(R.id.txtTypeID);
		ImageView imgFlag = (ImageView) vi.findViewById(R.id.imgFlag);
		
		try {
			// getJSONObject and getString throw JSONException when the element is not an object or
			// a key is missing. The catch below then returns the row with only the fields set
			// before that point.
			JSONObject json_data = data.getJSONObject(position);
			txtChannel.setText(json_data.getString("channel"));
			if (json_data.has("typeId"))
				txtTypeID.setText(json_data.getString("typeId"));
				String img = "https://service.example/images/channels/"
					+ json_data.getString("image");
				imageLoader.DisplayImage(img, imgFlag);
				txtLogo.setText(img);
				txtPoints.setText(json_data.getString("cost"));
				System.out.println(Locale.getDefault().getDisplayLanguage());
				txtDesc.setText(json_data.getString("description"));

				txtcid.setText(json_data.getString("id"));
				
				// Even positions get white and odd ones the alternate color, so position 0 is
				// white, 1 is alternate and 2 is white again.
				if (position % 2 == 0){
					vi.setBackgroundResource(R.color.white);
				}else{
					vi.setBackgroundResource(R.color.alternatecolor);
				}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vi;
	}
}
