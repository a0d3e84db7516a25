package com.ixlavan.callreminder.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts AfterCallService and MissedCallService when the phone returns to idle after a call.
 */
public class CallStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			context.startService(new Intent(context, AfterCallService.class));
			context.startService(new Intent(context, MissedCallService.class));
		}
	}
}
