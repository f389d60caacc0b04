/*
 * A fragment with a feedback text field and a send action in its options menu. Sending first
 * checks connectivity, then shows a modal progress dialog and starts a background thread. That
 * thread reads the stored credentials, passes them and the text to UtilityShared.sendLog,
 * dismisses the dialog and sends message 0 to mHandler. The handler shows the confirmation toast
 * on the main thread.
 */
package com.zalsatix.odisha.mina;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackFragment extends Fragment {
	private EditText feedBackEt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feeedback_layout, container, false);
		// This call is needed before the fragment's onCreateOptionsMenu and onOptionsItemSelected
		// are invoked.
		setHasOptionsMenu(true);
		feedBackEt = (EditText) view.findViewById(R.id.feedback_et);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feedback_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_send:
			sendFeedback();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendFeedback() {
		
		if(isNetworkPresent()){
			
			// An indeterminate dialog with an empty title. The worker thread dismisses it once
			// sendLog returns.
			final ProgressDialog pDialog = ProgressDialog.show(getActivity(), "", "Sending feedback...", true);
			
			Thread thread=new Thread() {
			    public void run() {
			        BizCredentials credentials=UtilityShared.getUserCredentials(getActivity());
					UtilityShared.sendLog(getActivity(),credentials.username, credentials.password, credentials.account, credentials.imei, feedBackEt.getText().toString());
					
					pDialog.dismiss();
					
					// The toast must be shown on the main thread, so the worker signals mHandler
					// instead of showing it itself.
					mHandler.sendEmptyMessage(0);
			     }
			 };
			 thread.start();
		}else{
			Toast.makeText(getActivity(), "Internet connectivity not available.", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * The handler is created with the fragment, so it is bound to that thread's looper and its
	 * messages run on the main thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// the screen may have been left while the feedback was sent
				if (getActivity() == null) break;
				Toast.makeText(getActivity(), "Feedback sent.", Toast.LENGTH_SHORT).show();
				
				break;
				
			}
			return true;
		}
	});
	
	private boolean isNetworkPresent(){
		boolean isNetwork = true;
		ConnectivityManager connectivtyMangaer = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connectivtyMangaer.getActiveNetworkInfo();

		// A null NetworkInfo means there is no active network, so this reports false and the send
		// is refused with a toast.
		if (nInfo != null && nInfo.isConnected()) {
			isNetwork = true;
		} else {
			isNetwork = false;
		}
		return isNetwork;
	}

}
