/*
 * Fragment that lists stored messages from the local database. The list reloads on view creation,
 * on a message broadcast, after an unread message is read and after a delete. Tapping a row reads
 * back the body, id and read flag that the adapter stored in view tags. An unread message is
 * marked read in the database, then the body is shown in a dialog, and closing it reloads the list
 * so the bold styling clears. A long-press menu deletes the row's message by id. The receiver
 * registered in onCreateView is unregistered in onDestroy.
 */
package com.zalsatix.odisha.mina;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageActivity extends Fragment {

	private TextView tv;
	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.message_layout,
				container, false);

		mListView = (ListView) fragmentView.findViewById(R.id.messageListView);
		tv = (TextView) fragmentView.findViewById(R.id.messageLayouttv1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {

				TextView senderTv = (TextView) view
						.findViewById(R.id.messageListItemSender);
				String mdata = senderTv.getTag().toString();

				TextView dateTv = (TextView) view
						.findViewById(R.id.messageListItemDate);
				// The read flag comes from the date view's tag; it is final so the dialog callback
				// can tell whether a reload is needed.
				final int mread = Integer.parseInt(dateTv.getTag().toString());

				if (mread == 0) {
					// mark the message as read
					TextView subjectTv = (TextView) view
							.findViewById(R.id.messageListItemSubject);
					int mid = Integer.parseInt(subjectTv.getTag().toString());
					BizDbAdapter bda = new BizDbAdapter(getActivity());
					bda.open();
					bda.updateReadMessage(mid);
					bda.close();
				}

				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.icon).setTitle("Message")
						.setMessage(mdata)
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reloads only when the message was unread, since only then did
								// the database change.
								if (mread == 0) {
									fillMessageList();
								}
								dialog.dismiss();
							}
						}).show();

			}
		});

		registerForContextMenu(mListView);
		// Lets new messages appear without rebuilding the view; this pairs with the unregister in
		// onDestroy.
		getActivity().registerReceiver(broadcastReceiver,
				new IntentFilter(UtilityShared.MESSAGE_BROADCAST_ACTION));
		fillMessageList();
		return fragmentView;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			fillMessageList();
		}
	};

	private void fillMessageList() {
		int mid, mread;
		String msender, msubject, mdate, mdata;

		BizDbAdapter dbAdapter = new BizDbAdapter(getActivity());
		ArrayList<MessageActivityItems> mList = new ArrayList<MessageActivityItems>();
		try {
			dbAdapter.open();
			Cursor cursor = dbAdapter.getAllMessages();
			// The empty-state text is visible only when the query returns no rows.
			if (cursor.getCount() > 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
			while (cursor.moveToNext()) {

				mid = cursor.getInt(cursor.getColumnIndexOrThrow("mid"));
				msender = cursor.getString(cursor
						.getColumnIndexOrThrow("msender"));
				msubject = cursor.getString(cursor
						.getColumnIndexOrThrow("msubject"));
				mdate = cursor.getString(cursor.getColumnIndexOrThrow("mdate"));
				mdata = cursor.getString(cursor.getColumnIndexOrThrow("mdata"));
				mread = cursor.getInt(cursor.getColumnIndexOrThrow("read"));

				// Rows keep the order in which getAllMessages returns them.
				mList.add(new MessageActivityItems(mid, msender, msubject,
						mdate, mdata, mread));
			}

			cursor.close();
			dbAdapter.close();
			MessageActivityAdapter mad = new MessageActivityAdapter(
					getActivity(), mList);
			mListView.setAdapter(mad);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		// Item id 1 is the Delete entry added in onCreateContextMenu.
		case 1:
			View view = info.targetView;
			String str = view.findViewById(R.id.messageListItemSubject)
					.getTag().toString();
			// The message id is read back from the subject view's tag and parsed from its string
			// form.
			int mid = Integer.parseInt(str);

			BizDbAdapter dbAdapter = new BizDbAdapter(getActivity());
			dbAdapter.open();
			dbAdapter.deleteMessages(mid);
			dbAdapter.close();
			fillMessageList();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}
