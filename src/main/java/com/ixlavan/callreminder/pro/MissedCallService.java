/*
 * Inspects the most recent call-log entry shortly after the service starts and reacts to the
 * call's type. After a two-second delay it queries the call log newest first. For a missed call
 * with reminders enabled it starts CallNotify; for missed, incoming or outgoing calls it may also
 * schedule a dismissal alarm through AlarmReceiver; for missed calls in automatic mode it starts
 * AutoReminderService. The type and number fields hold that entry only for use inside the timer
 * callback.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MissedCallService extends Service {

    String type, number;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Preferences are read once, before the delay, and captured by the timer. stopService(intent)
     * runs right after timer.start, and the pending timer still fires because onDestroy does not
     * cancel it.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        SharedPreferences _sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        Boolean auto = _sharedPreferences.getBoolean("Auto", false);
        String autoType = _sharedPreferences.getString("AutoType",
                "0");

        Boolean reminder = _sharedPreferences.getBoolean("Set Reminder",
                true);

        // Runs 2000 ms in total with 1000 ms ticks. The ticks do nothing, so this acts as one
        // delayed action on the main thread after two seconds.
        CountDownTimer timer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                String[] strFields = {

                        android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.TYPE,
                        android.provider.CallLog.Calls.CACHED_NAME,
                        android.provider.CallLog.Calls.CACHED_NUMBER_TYPE};

                // Sorted newest first, so moveToFirst lands on the latest call.
                String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
                // "DATE" field is the call time in milliseconds since
                // 1/1/1970.

                Cursor mCallCursor = getContentResolver().query(
                        android.provider.CallLog.Calls.CONTENT_URI, strFields,
                        null, null, strOrder);
                if (mCallCursor != null && mCallCursor.moveToFirst()) {

                    type = mCallCursor.getString(mCallCursor
                            .getColumnIndexOrThrow(android.provider.CallLog.Calls.TYPE));

                    number = mCallCursor.getString(mCallCursor
                            .getColumnIndexOrThrow(android.provider.CallLog.Calls.NUMBER));

                    // CallLog type codes compared as strings: "3" is a missed call, "1" incoming,
                    // "2" outgoing.
                    if (reminder && type.equals("3")) {

                        Intent myIntent = new Intent(MissedCallService.this, CallNotify.class);

                        myIntent.putExtra("Number", number);
                        myIntent.setAction("com.ixlavan.callreminder.pro.CallNotify");
                        startService(myIntent);

                        String dismiss = _sharedPreferences.getString(
                                "Dismiss", "0");

                        // "Dismiss" holds minutes as a numeric string, and "0" turns the alarm
                        // off. For example, "15" sets an alarm 15 minutes from now. A non-numeric
                        // value makes Integer.valueOf throw NumberFormatException.
                        if (!dismiss.equals("0")) {

                            int dismissValue = Integer.valueOf(dismiss);

                            Calendar cal = Calendar.getInstance();

                            cal.add(Calendar.MINUTE, dismissValue);

                            long millis = cal.getTimeInMillis();

                            Intent myIntent2 = new Intent(
                                    MissedCallService.this,
                                    AlarmReceiver.class);
                            // Count 0 and request code 1 are fixed, so each new call replaces the
                            // previous dismissal alarm instead of adding another.
                            myIntent2.putExtra("Count", 0);
                            PendingIntent sender = PendingIntent.getBroadcast(
                                    MissedCallService.this, 1, myIntent2,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // Get the AlarmManager service
                            AlarmManager am = (AlarmManager) MissedCallService
                                    .this.getSystemService(Context.ALARM_SERVICE);
                            am.set(AlarmManager.RTC_WAKEUP, millis, sender);

                        }

                    } else if (type.equals("1") || type.equals("2")) {

                        // Incoming and outgoing calls only schedule the dismissal alarm; no
                        // notification service is started.
                        String dismiss = _sharedPreferences.getString(
                                "Dismiss", "0");

                        if (!dismiss.equals("0")) {

                            int dismissValue = Integer.valueOf(dismiss);

                            Calendar cal = Calendar.getInstance();

                            cal.add(Calendar.MINUTE, dismissValue);

                            long millis = cal.getTimeInMillis();

                            Intent myIntent2 = new Intent(
                                    MissedCallService.this,
                                    AlarmReceiver.class);
                            myIntent2.putExtra("Count", 0);
                            PendingIntent sender = PendingIntent.getBroadcast(
                                    MissedCallService.this, 1, myIntent2,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // Get the AlarmManager service
                            AlarmManager am = (AlarmManager) MissedCallService
                                    .this.getSystemService(Context.ALARM_SERVICE);
                            am.set(AlarmManager.RTC_WAKEUP, millis, sender);

                        }

                    }

                    // Automatic reminders do not depend on "Set Reminder". They run only for
                    // missed calls when AutoType is "0".
                    if (auto && autoType.equals("0")
                            && type.equals("3")) {

                        Intent myIntent = new Intent(MissedCallService.this, AutoReminderService.class);

                        myIntent.putExtra("Number", number);

                        myIntent
                                .setAction("com.ixlavan.callreminder.pro.AutoReminderService");

                        startService(myIntent);
                    }

                }
                // The cursor is closed whether or not it returned any rows.
                if (mCallCursor != null) {
                    mCallCursor.close();
                }
            }
        };

        timer.start();

        stopService(intent);
    }

}
