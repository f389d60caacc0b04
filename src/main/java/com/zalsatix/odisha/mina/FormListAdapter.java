/*
 * Adapts a list of form names to a ListView with one TextView row per name; the list reference is
 * kept as passed, so changes to it show after the next refresh, and each item id is simply its
 * position.
 */
package com.zalsatix.odisha.mina;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per form name of frforms.txt.
 */
public class FormListAdapter extends BaseAdapter {

	private List<String> list;

	public FormListAdapter(Context context, List<String> forms) {
		this.list = forms;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates form_list_item only when the ListView offers no recycled row, then sets the name on
	 * the new or reused row, so every row gets its text either way.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.form_list_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.form_list_item_nametv);
		tv.setText(list.get(position));
		return convertView;
	}
}
