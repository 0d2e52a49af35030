package com.solberia.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The wall's list; filled with a SectionListAdapter.
 */
public class SectionListView extends ListView {

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
