/*
 * Feeds a list of report items to a list view, one row each, showing the form name, identifier,
 * date and a status icon, and reuses a row view when one is offered.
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

public class ReportsListActivityAdapter extends BaseAdapter {

	private final List<ReportsListActivityItems> items;
	
	/**
	 * The context and resource id are unused, and the caller's list is kept by reference, so
	 * changes to it are seen here.
	 */
	public ReportsListActivityAdapter(Context context, int textViewResourceId, List<ReportsListActivityItems> objects) {
		items = objects;
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with items when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		final ReportsListActivityItems item = items.get(position);
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout params on the row's root element are not
			// applied.
			view = vi.inflate(R.layout.listitem, null);
		
			} else{
			view = convertView;
		}
		TextView txtName = (TextView) view.findViewById(R.id.name);
		txtName.setText(item.form);
		// The file name is stored as the name view's tag and is not shown.
		txtName.setTag(item.filename);
		TextView txtident=(TextView)view.findViewById(R.id.identifier);
		if(item.identifier.equalsIgnoreCase(""))
			txtident.setText("    ----------------------------");
		else
			txtident.setText(item.identifier);
		
		TextView txtDate = (TextView) view.findViewById(R.id.date);	
		txtDate.setText(item.fdate);

		
		ImageView imgViewChecked = (ImageView)view.findViewById(R.id.checked_icon);
		// ready, edit and sent must match case exactly, while pending and assign match any case;
		// any other status leaves the icon and tag from a reused row.
		if (item.status.equals("ready")) {
			imgViewChecked.setImageResource(R.drawable.ready);
			imgViewChecked.setTag("ready");
		} else if (item.status.equals("edit")) {
			imgViewChecked.setImageResource(R.drawable.edit);
			imgViewChecked.setTag("edit");
		} else if (item.status.equalsIgnoreCase("pending")) {
			imgViewChecked.setImageResource(R.drawable.pending);
			imgViewChecked.setTag("pending");
		} else if(item.status.equals("sent")){
			imgViewChecked.setImageResource(R.drawable.sent);
			imgViewChecked.setTag("sent");
		} else if(item.status.equalsIgnoreCase("assign")){
			imgViewChecked.setImageResource(R.drawable.assign);
			imgViewChecked.setTag("assign");
		}

		return view;
	}
	
}
