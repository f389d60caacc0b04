package com.zalsatix.odisha.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push host's REGISTRATION and RECEIVE broadcasts to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GcmIntentService.runIntentInService(context, intent);
	}
}
