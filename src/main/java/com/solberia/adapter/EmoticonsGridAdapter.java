/*
 * Shows the entries of a String-to-drawable map as a grid of images for one page, in the map's
 * insertion order, and reports the tapped entry's key to a KeyClickListener. Position n maps to
 * the nth key and the nth value; pageNumber is only stored and returned.
 */
package com.solberia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solberia.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EmoticonsGridAdapter extends BaseAdapter 
{
	/**
	 * Read by position through fresh ArrayList copies on each call, which relies on the
	 * LinkedHashMap keeping a stable iteration order.
	 */
	private LinkedHashMap<String,Integer> paths;
	Context mContext;
	String key; int value;
	KeyClickListener mListener;
	
	public static interface KeyClickListener
	{
		public void keyClickedIndex(String index);
	}
	
	private int pageNumber;
	
	public EmoticonsGridAdapter(Context context, LinkedHashMap<String, Integer> data, int pageNumber, KeyClickListener listener)
	{
        mContext = context;
        this.paths=data;
        
        this.pageNumber = pageNumber;
        mListener = listener;
    }
	 	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		View view = v;
	    ImageView picture;

	    if(view == null){
	      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      view = inflater.inflate(R.layout.emoticons_item, null);
	      
	    }

	    key = new ArrayList<String> (paths.keySet()).get(position).toString();
	    value = new ArrayList<Integer> (paths.values()).get(position);
	    picture = (ImageView)view.findViewById(R.id.item);
	    // The drawable is set as the background, not as the image source.
	    picture.setBackgroundResource(value);
		
		picture.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Looked up again at click time, so the key reported is whatever the map holds at
				// that position when tapped.
				key = new ArrayList<String> (paths.keySet()).get(position).toString();
				value = new ArrayList<Integer> (paths.values()).get(position);
				mListener.keyClickedIndex(String.valueOf(key));
			}
		});	
			
		return view;
	}
	
	  @Override
	  public int getCount() {
	    return paths.size();
	  }

	  @Override
	  public String getItem(int position) {
	    return new ArrayList<String> (paths.keySet()).get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }

	public int getPageNumber() {
		return pageNumber;
	}
	
}
