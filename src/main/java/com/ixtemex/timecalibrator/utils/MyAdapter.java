/*
 * Backs the server list. Each row shows the "server" entry of its map, with the box ticked when
 * that name is in the static selected list. Because selected is static, the ticks outlive any one
 * adapter or screen until the list is cleared; the tests clear it before each run.
 */
package com.ixtemex.timecalibrator.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixtemex.timecalibrator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the server list: each entry's "server" with its box ticked when the name is selected.
 */
public class MyAdapter extends BaseAdapter {

	/**
	 * Shared by every adapter instance. Matching is by equals, so rows with the same name are
	 * ticked together.
	 */
	public static List<String> selected = new ArrayList<String>();

	private final LayoutInflater mInflater;
	private final List<Map<String, String>> mData;

	public MyAdapter(Context context, List<Map<String, String>> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so both the text and the box are set again on every
		// call.
		View row = (convertView != null) ? convertView : mInflater.inflate(R.layout.set_server_item, parent, false);
		String name = mData.get(position).get("server");
		((TextView) row.findViewById(R.id.set_server_servername)).setText(name);
		((CheckBox) row.findViewById(R.id.set_server_checkbox)).setChecked(selected.contains(name));
		return row;
	}
}
