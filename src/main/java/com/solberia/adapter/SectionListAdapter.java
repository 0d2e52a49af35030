package com.solberia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solberia.R;
import com.solberia.types.SectionListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter of SectionListItem and puts a header row before each item whose section differs
 * from the previous item's. Header rows hold only the section name.
 */
public class SectionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayAdapter<SectionListItem> linkedAdapter;
	// one entry per row: the section name of a header row, or the Integer position of an item
	private final List<Object> rows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, ArrayAdapter<SectionListItem> linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		String current = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			SectionListItem item = linkedAdapter.getItem(i);
			// an item left null (unparsed) stays in the section before it
			if (item != null && (current == null || !current.equals(item.section))) {
				current = item.section;
				rows.add(current);
			}
			rows.add(Integer.valueOf(i));
		}
	}

	private boolean isHeader(int position) {
		return !(rows.get(position) instanceof Integer);
	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		if (isHeader(position))
			return rows.get(position);
		return linkedAdapter.getItem((Integer) rows.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	// header rows get their own view type, so their views are never handed to the linked adapter
	public int getViewTypeCount() {
		return linkedAdapter.getViewTypeCount() + 1;
	}

	public int getItemViewType(int position) {
		if (isHeader(position))
			return linkedAdapter.getViewTypeCount();
		return linkedAdapter.getItemViewType((Integer) rows.get(position));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			View v = convertView;
			if (v == null)
				v = inflater.inflate(R.layout.section_header, parent, false);
			((TextView) v.findViewById(R.id.txtSection)).setText((String) rows.get(position));
			return v;
		}
		return linkedAdapter.getView((Integer) rows.get(position), convertView, parent);
	}
}
