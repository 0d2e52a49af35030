/*
 * Splits an ordered emoticon map into pages of NO_OF_EMOTICONS_PER_PAGE entries. The pager asks
 * getCount for the page total, and instantiateItem builds one page's sub-map on demand, backing it
 * with an EmoticonsGridAdapter that gets the page index and the shared click listener. destroyItem
 * removes the page view again.
 */
package com.solberia.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solberia.R;
import com.solberia.adapter.EmoticonsGridAdapter.KeyClickListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pages of emoticon grids, NO_OF_EMOTICONS_PER_PAGE to a page, in the map's order.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private static final int NO_OF_EMOTICONS_PER_PAGE = 21;
	LinkedHashMap<String, Integer> emoticons;
	Activity mActivity;
	KeyClickListener mListener;

	public EmoticonsPagerAdapter(Activity activity, LinkedHashMap<String, Integer> emoticons, KeyClickListener listener) {
		this.emoticons = emoticons;
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		// Rounds up, so 43 entries give (43 + 20) / 21 = 3 pages, the last holding 1, and an empty
		// map gives 0 pages.
		return (emoticons.size() + NO_OF_EMOTICONS_PER_PAGE - 1) / NO_OF_EMOTICONS_PER_PAGE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View layout = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid, container, false);

		// this page's share of the map
		int first = position * NO_OF_EMOTICONS_PER_PAGE;
		LinkedHashMap<String, Integer> page = new LinkedHashMap<String, Integer>();
		int i = 0;
		// A LinkedHashMap has no index access, so the whole map is walked for each page; position
		// 1 keeps entries 21 to 41.
		for (Map.Entry<String, Integer> e : emoticons.entrySet()) {
			if (i >= first && i < first + NO_OF_EMOTICONS_PER_PAGE)
				page.put(e.getKey(), e.getValue());
			i++;
		}

		GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
		grid.setAdapter(new EmoticonsGridAdapter(mActivity, page, position, mListener));
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated layout itself, so the page key and its view are one
		// object.
		return view == object;
	}
}
