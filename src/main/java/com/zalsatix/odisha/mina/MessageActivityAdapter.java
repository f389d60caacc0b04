/*
 * Binds message records to list rows, showing sender, subject and date, with unread rows in bold.
 * Each row also keeps hidden values in view tags that the message fragment reads on click: the
 * body on the sender view, the id on the subject view and the read flag on the date view.
 */
package com.zalsatix.odisha.mina;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class MessageActivityAdapter extends BaseAdapter {

	private List<MessageActivityItems> list;

	public MessageActivityAdapter(Context context, List<MessageActivityItems> listval) {

		super();

		this.list = listval;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position serves as the item id; the real message id travels in the subject view's
		// tag.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tv;
		MessageActivityItems mItems = list.get(position);
		View crrView;
		// Reuses a recycled row when one is given; every text, tag and typeface is reset below, so
		// no earlier row's state carries over.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			crrView = inflator.inflate(R.layout.message_list_items, null);
		} else {
			crrView = convertView;
		}
		tv = (TextView) crrView.findViewById(R.id.messageListItemSender);
		tv.setText(mItems.msender);
		tv.setTag(mItems.mdata);

		tv = (TextView) crrView.findViewById(R.id.messageListItemSubject);
		tv.setText(mItems.msubject);
		tv.setTag(mItems.mid);

		tv = (TextView) crrView.findViewById(R.id.messageListItemDate);
		tv.setText(mItems.mdate);
		tv.setTag(mItems.mread);

		// A read value of 0 marks an unread message and bolds its sender and date.
		if (mItems.mread == 0) {
			((TextView) crrView.findViewById(R.id.messageListItemSender))
					.setTypeface(null, Typeface.BOLD);
			((TextView) crrView.findViewById(R.id.messageListItemDate))
					.setTypeface(null, Typeface.BOLD);

		} else {
			((TextView) crrView.findViewById(R.id.messageListItemSender))
					.setTypeface(null, Typeface.NORMAL);
			((TextView) crrView.findViewById(R.id.messageListItemDate))
					.setTypeface(null, Typeface.NORMAL);

		}

		return crrView;
	}
}
