/*
 * Binds each JSONObject in a JSONArray to a row showing its credit as points, its type and its
 * transDate. Rows are reused through a ViewHolder kept in the view tag; a missing field throws a
 * JSONException, which is printed and leaves later fields of a recycled row unchanged.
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

public class PurchaseAdapter extends BaseAdapter {

	private static LayoutInflater inflater = null;
	private JSONArray data;

	private Context mContext;

	private LayoutInflater mInflater;

	public PurchaseAdapter(Context c, JSONArray d) {
		data = d;
		Log.d("Profiles count: ", "count" + String.valueOf(data.length()));
		mContext = c;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return data.length();
	}

	/**
	 * Returns the position itself rather than the JSON object.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			
			vi = mInflater.inflate(R.layout.purchasedetails, parent, false);
			holder = new ViewHolder();
			holder.txtpoints = (TextView) vi.findViewById(R.id.txtpoints);
			holder.txtpoints.setPadding(2,2,2,2);
			holder.txttype = (TextView) vi.findViewById(R.id.txttype);
			holder.txttype.setPadding(2,2,2,2);
			holder.txtdate = (TextView) vi.findViewById(R.id.txtdate);
			holder.txtdate.setPadding(2,2,2,2);
			
			// The holder is stored once per inflated row, and the else branch assumes every
			// recycled view came from this adapter.
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		try {
			JSONObject c = data.getJSONObject(position);
			// A credit of 50 is shown as "50 Points".
			holder.txtpoints.setText(c.getString("credit") +" Points");
			holder.txttype.setText(c.getString("type"));
			holder.txtdate.setText(c.getString("transDate"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vi;
	}

	static class ViewHolder {
		TextView txtpoints, txttype, txtdate;
	}

}
