/*
 * Handles a reminder alarm broadcast. A "Count" of 0 cancels notification 1. Any other value,
 * including the default 1 when the extra is absent, is forwarded to NotifyService under the same
 * key.
 */
package com.ixlavan.callreminder.pro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	
	 @Override 
	    public void onReceive(Context context, Intent intent) 
	    { 
		 intent.getExtras(); 
		 
		 int count = intent.getIntExtra("Count", 1);
		 
		 if (count == 0) {
			 NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			 // Notification id 1 is cancelled no matter which alarm carried the zero.
			 mNotificationManager.cancel(1); 
			 
		 } else {
			 
			 Intent mI = new Intent(context, NotifyService.class);
		 mI.putExtra("Count", count);
		 // A failure to start the service is only logged.
		 mI.setAction("com.ixlavan.callreminder.pro.NotifyService");
		 try {
		     context.startService(mI);
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		}
	 }
}
