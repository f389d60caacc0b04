/*
 * Backs the navigation drawer list. Each string label is shown with an icon chosen by matching the
 * label without regard to case. For "Messages", the database is queried for the unread count every
 * time that row is bound, and list positions double as item ids.
 */
package com.zalsatix.odisha.mina;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list reference as given, and getCount and getView read it at call time.
	 */
	private List<String> list;
	private Context context;

	public DrawerAdapter(Context context, List<String> itemsList) {
		this.list = itemsList;
		this.context = context;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		String item = list.get(position);

		// Rows are inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater layoutInflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflator.inflate(R.layout.drawer_list_item, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textView);
		tv.setText(item);

		ImageView iv = (ImageView) convertView.findViewById(R.id.drawer_list_iv);
		TextView tvCount = (TextView) convertView.findViewById(R.id.drawer_list_tvCount);

		// A label that matches none of these cases keeps whatever icon and count the recycled view
		// already showed.
		if (item.equalsIgnoreCase("Reports")) {
			iv.setImageResource(R.drawable.ic_action_paste);
			
			tvCount.setText("");
		} else if (item.equalsIgnoreCase("Messages")) {

			// The database is opened and closed inside each bind. The count is always shown as a
			// number, for example "0" when nothing is unread.
			BizDbAdapter dbAdapter = new BizDbAdapter(context);
			dbAdapter.open();

			 int mCount = dbAdapter.countUnreadMessages();
			dbAdapter.close();
			tvCount.setText(Integer.toString(mCount));
			iv.setImageResource(R.drawable.ic_action_email);
		} else if (item.equalsIgnoreCase("Settings")) {
			iv.setImageResource(R.drawable.ic_action_settings);
			tvCount.setText("");
		} else if (item.equalsIgnoreCase("Forms")) {
			iv.setImageResource(R.drawable.ic_action_copy);
			tvCount.setText("");
		} else if (item.equalsIgnoreCase("Help")) {
			iv.setImageResource(R.drawable.ic_action_help);
			tvCount.setText("");
		} else if (item.equalsIgnoreCase("Send Feedback")) {
			iv.setImageResource(R.drawable.ic_action_chat);
			tvCount.setText("");
		}

		return convertView;
	}
}
