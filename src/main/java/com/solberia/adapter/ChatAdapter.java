/*
 * Turns a list of Room objects into chat rows inflated from the rooms layout, reading every field
 * straight from the Room at the given position. The name is cut by Utils.subString to 20. The last
 * message is shortened and passed with the emotions map to Utils.getSmiledText so it renders as
 * styled text. An unread badge appears only for a positive count, and the last-message style
 * follows the read flag. Any exception while filling a row is printed and the partly filled row is
 * returned.
 */
package com.solberia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberia.R;
import com.solberia.types.Room;
import com.solberia.utility.ImageLoader;
import com.solberia.utility.Utils;

import java.util.LinkedHashMap;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<Room> {

	public ImageLoader imageLoader;
	private Activity activity;
	private static LayoutInflater inflater = null;
	private Context mContext;
	/**
	 * This is the same list given to the super constructor, so the row count the adapter reports
	 * matches the indices getView reads here.
	 */
	private final List<Room> list;
	/**
	 * Passed unchanged to Utils.getSmiledText for each row's last message.
	 */
	LinkedHashMap<String, Integer> emotions;

	public ChatAdapter(Activity context, List<Room> itemArrayList,
			LinkedHashMap<String, Integer> emots) {
		super(context, R.layout.settings, itemArrayList);
		this.activity = context;
		emotions = emots;
		mContext = context.getApplicationContext();
		list = itemArrayList;

		imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (vi == null) {
			LayoutInflater vi1 = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = vi1.inflate(R.layout.rooms, null);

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
		TextView txtLastMsg = (TextView) vi.findViewById(R.id.txtLastMsg);
		TextView txtUnreadMsg = (TextView) vi.findViewById(R.id.txtUnreadMsg);
		ImageView imgFlag = (ImageView) vi.findViewById(R.id.imgFlag);

		try {

			System.out.println("unread " + list.get(position).totalunread);
			txtChannel.setText(Utils.subString(list.get(position).name, 20));

			System.out.println(list.get(position).logo);
			txtTypeID.setText(list.get(position).typeid);
			// GONE hides the badge without keeping its space, so rooms with a count of zero or
			// less show no badge, while a count of 3 shows "3".
			if (list.get(position).totalunread > 0) {
				txtUnreadMsg.setText(String.valueOf(list.get(position).totalunread));
				txtUnreadMsg.setVisibility(View.VISIBLE);
			} else {
				txtUnreadMsg.setVisibility(View.GONE);

			}

			String img =  list.get(position).logo;
			imageLoader.DisplayImage(img, imgFlag);
			txtLogo.setText(img);

			txtPoints.setText(String.valueOf(list.get(position).cost));
			System.out.println(list.get(position).typeid);

			String lasgMsg = list.get(position).lasgmsg;
			// Messages over 36 characters keep their first 35 plus " .. ". A 40-character message
			// becomes 39 characters, while one of exactly 36 stays as is.
			if (lasgMsg.length() > 36) {
				lasgMsg = lasgMsg.substring(0, 35) + " .. ";
			}

			Spanned span = Utils.getSmiledText(mContext, lasgMsg, emotions);
			txtLastMsg.setText(span);
			txtDesc.setText(list.get(position).desc);

			txtcid.setText(String.valueOf(list.get(position).cid));

			if (position % 2 == 0) {
				vi.setBackgroundResource(R.color.white);
			} else {
				vi.setBackgroundResource(R.color.alternatecolor);
			}
			// A read value of 0 marks an unread last message in bold green, and any other value
			// uses the small gray style.
			if (list.get(position).read == 0) {	
				txtLastMsg.setTextAppearance(activity, R.style.CustomFontStyle_medium_green_bold);
			}
			else{
				txtLastMsg.setTextAppearance(activity, R.style.CustomFontStyle_small_gray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return vi;
	}	
}
