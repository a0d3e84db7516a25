/*
 * Shows a full-screen popup for one stored reminder, found by the "Count" extra, over the lock
 * screen. onCreate and onNewIntent load the row's note, id, count, alarm time, repeat mode and row
 * id into fields that the click handlers, snooze and onUserInteraction all share. From the popup
 * the user can dismiss it, send the note to another app, open EditMiscReminder with the row's
 * values, or pick a snooze delay from a dialog. Snoozing rewrites the row and schedules an
 * AlarmReceiver broadcast. While the popup is up and not silenced, any user interaction re-posts a
 * notification that reopens it.
 */
package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;

public class MiscPopUp extends Activity {

    int rowId;

    Cursor emailCur;
    String[] emails;
    ContentResolver cr;
    Bitmap photo;
    boolean isSupported;
    PackageManager pm;
    Typeface tf;

    /**
     * Built with the activity as its context. Each use pairs open() with close(), but snooze can
     * leave it open until its confirmation dialog is answered.
     */
    final DBAdapter db = new DBAdapter(this);

    SharedPreferences _sharedPreferences;
    SharedPreferences.Editor prefEditor;
    Boolean dismissReminder;
    String id;
    long myId;
    String note;
    /**
     * Used as the notification id and as the PendingIntent request code. After loading, it holds
     * column 5 of the row, not the raw extra.
     */
    int count = 1;
    RelativeLayout background, container;
    String repeat;
    /**
     * The stored alarm time in epoch milliseconds (column 4). snooze compares the new time against
     * it.
     */
    long alarm;
    /**
     * The dismiss and reschedule buttons set this so that later calls to onUserInteraction stop
     * re-posting the notification. onResume clears it.
     */
    boolean silenced = false;
    /**
     * Labels for the snooze dialog; the switch in the snooze click handler maps index i of this
     * array to minutes.
     */
    String[] array_spinner;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a session spans the time the popup is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Popup Loaded");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lets the popup appear and wake the screen without the user unlocking the device first.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Crittercism
                .init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setContentView(R.layout.misc_popup);
        pm = getBaseContext().getPackageManager();
        isSupported = pm
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        _sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        prefEditor = _sharedPreferences.edit();

        dismissReminder = _sharedPreferences.getBoolean(
                "DismissReminder", false);

        silenced = false;

        cr = getContentResolver();

        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();

        // The extra is only the lookup key for getCount; it is 0 if the extra is missing.
        count = myIntent.getIntExtra("Count", 0);

        String myCount = String.valueOf(count);

        db.open();

        // Columns are read below by index: 0 row id, 3 repeat mode, 4 alarm millis, 5 count, 6
        // note, 7 id. Any change to the column order shifts these values silently.
        Cursor c = db.getCount(myCount);

        note = c.getString(6);
        id = c.getString(7);
        // Replaces the extra with the stored value, so the notification ids and request codes used
        // later follow the row.
        count = c.getInt(5);
        alarm = c.getLong(4);
        rowId = c.getInt(0);

        repeat = c.getString(3);

        c.close();
        db.close();

        TextView cancel = (TextView) findViewById(R.id.cancel);
        TextView snooze = (TextView) findViewById(R.id.spinner1);
        TextView reschedule = (TextView) findViewById(R.id.reschedule);
        TextView noteText = (TextView) findViewById(R.id.note);

        background = (RelativeLayout) findViewById(R.id.background);
        container = (RelativeLayout) findViewById(R.id.container);

        // The font path comes from the "font" preference and is loaded from the app's assets. When
        // the preference is unset, the bundled Roboto Light Italic file is used.
        tf = Typeface.createFromAsset(getAssets(),
                _sharedPreferences.getString("font",
                        "fonts/Roboto-LightItalic.ttf"));

        cancel.setTypeface(tf);
        snooze.setTypeface(tf);
        noteText.setTypeface(tf);

        array_spinner = new String[14];

        array_spinner[0] = "Повторить через 5 мин.";
        array_spinner[1] = "Повторить через 10 мин.";
        array_spinner[2] = "Повторить через 30 мин.";
        array_spinner[3] = "Повторить через 45 мин.";
        array_spinner[4] = "Повторить через 60 мин.";
        array_spinner[5] = "Повторить через 90 мин.";
        array_spinner[6] = "Повторить через 2 час.";
        array_spinner[7] = "Повторить через 4 час.";
        array_spinner[8] = "Повторить через 6 час.";
        array_spinner[9] = "Повторить через 8 час.";
        array_spinner[10] = "Повторить через 10 час.";
        array_spinner[11] = "Повторить через 12 час.";
        array_spinner[12] = "Отсрочить до завтра";
        array_spinner[13] = "Отсрочить до следующей недели";

        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, array_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // onNewIntent checks only for null, so there an empty note replaces this label with blank
        // text.
        if (note != null && !note.equalsIgnoreCase("")) {
            noteText.setText(note);
        } else {
            noteText.setText("Заметка:");
        }

        // Opens a single-choice dialog with nothing preselected (-1). Picking an item closes the
        // dialog before snooze runs, so the list is already gone if snooze shows its own
        // confirmation.
        snooze.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MiscPopUp.this);
                builder.setTitle("Выберите время повтора");
                builder.setSingleChoiceItems(array_spinner, -1,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int item) {
                                dialog.dismiss();

                                // Maps the index to minutes. For example, item 7 passes 240 (4
                                // hours), item 12 passes 1440 (one day), and item 13 passes 1440 *
                                // 7 = 10080 (one week).
                                switch (item) {
                                    case 0:
                                        snooze(5);
                                        break;
                                    case 1:
                                        snooze(10);
                                        break;
                                    case 2:
                                        snooze(30);
                                        break;
                                    case 3:
                                        snooze(45);
                                        break;
                                    case 4:
                                        snooze(60);
                                        break;
                                    case 5:
                                        snooze(90);
                                        break;
                                    case 6:
                                        snooze(120);
                                        break;
                                    case 7:
                                        snooze(240);
                                        break;
                                    case 8:
                                        snooze(360);
                                        break;
                                    case 9:
                                        snooze(480);
                                        break;
                                    case 10:
                                        snooze(600);
                                        break;
                                    case 11:
                                        snooze(720);
                                        break;
                                    case 12:
                                        snooze(1440);
                                        break;
                                    case 13:
                                        snooze(1440 * 7);
                                        break;

                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Dismisses without touching the database or any scheduled alarm. It only removes the
        // notification whose id is count.
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                silenced = true;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(count);
                finish();
            }
        });

        // Passes the row's values to EditMiscReminder and closes the popup. silenced is set first
        // so that further interaction does not re-post the notification.
        reschedule.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                silenced = true;
                Intent myIntent = new Intent(MiscPopUp.this,
                        EditMiscReminder.class);

                // Key strings must match what EditMiscReminder reads; the note is sent under two keys.
                myIntent.putExtra("Имя", note);
                myIntent.putExtra("Number", "");
                myIntent.putExtra("Id", id);
                myIntent.putExtra("Count", count);
                // Sent as a Long, so the receiver has to read it with a long getter; an int getter
                // would return its default instead.
                myIntent.putExtra("RowId", Long.valueOf(rowId));
                myIntent.putExtra("Заметка", note);
                myIntent.putExtra("Alarm", alarm);
                myIntent.putExtra("Repeat", repeat);

                startActivity(myIntent);
                finish();
            }
        });

        // Tapping the note hands it as plain text to whichever app handles ACTION_SEND. The popup
        // stays open.
        noteText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, note);
                startActivity(emailIntent);

            }
        });

        // onUserInteraction runs before this listener. If silenced is false, a background tap
        // therefore leaves a fresh notification behind that can reopen the popup. Returning false
        // lets the touch continue through normal dispatch.
        background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

    }

    public void containerClick(View V) {

    }

    /**
     * Cancels the current notification, computes now plus snoozeTime minutes, rereads the row, and
     * then takes one of three paths depending on the repeat mode and on whether the new time falls
     * after the stored alarm. Example: at 14:00 with snoozeTime 30, millis is 14:30 the same day.
     * Calendar.add carries over into hours and days, so 1440 minutes from 14:00 gives 14:00 the
     * next day.
     */
    private void snooze(int snoozeTime) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(count);

        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.MINUTE, snoozeTime);

        final long millis = cal.getTimeInMillis();

        String myCount = String.valueOf(count);

        db.open();

        // The row is reread here to get the number, name and calendar id (column 9). The local
        // note shadows the field, while id still comes from the field set at load time.
        Cursor c = db.getCount(myCount);

        final int rowId = c.getInt(0);
        final String number = c.getString(1);
        final String name = c.getString(2);
        final String repeatString = c.getString(3);
        final String note = c.getString(6);
        final String calId = c.getString(9);
        final int alarmId = c.getInt(5);
        c.close();

        // For these three repeat values the row is updated with millis in both time arguments, and
        // the alarm is moved without asking.
        if (repeatString.equalsIgnoreCase("snooze")
                || repeatString.equalsIgnoreCase("Не повторять")
                || repeatString.equalsIgnoreCase("Snoozed")) {

            db.updateTitle(rowId, number, name, repeatString, millis,
                    alarmId, note, id, "extra_1", calId, millis);
            db.close();

            Intent myIntent = new Intent(MiscPopUp.this,
                    AlarmReceiver.class);
            myIntent.putExtra("Count", count);
            // Request code count with FLAG_UPDATE_CURRENT matches any earlier broadcast for the
            // same reminder, so am.set replaces that alarm instead of adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(
                    MiscPopUp.this, count, myIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, millis, sender);
            finish();
        } else {

            // Any other repeat mode asks for confirmation when the snooze would land after the
            // stored alarm. For example, with the alarm due in 20 minutes, a 30-minute snooze asks
            // first, while a 10-minute snooze goes straight to the else branch.
            if (millis > alarm) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                TextView input = new TextView(this);
                input.setText("You are snoozing a repeat reminder beyond the next scheduled repeat time. Are you sure?");
                input.setTextSize(18);
                input.setPadding(20, 15, 20, 15);
                input.setTextColor(Color.WHITE);
                alert.setView(input);

                alert.setTitle("Repeating Reminder");

                alert.setPositiveButton(
                        "Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                // updateSnooze keeps the original alarm as its last argument,
                                // unlike the path above, which passes millis twice.
                                db.updateSnooze(rowId, number, name,
                                        repeatString, millis, alarmId,
                                        note, id, "extra_1", calId,
                                        alarm);
                                db.close();
                                Intent myIntent = new Intent(
                                        MiscPopUp.this,
                                        AlarmReceiver.class);
                                myIntent.putExtra("Count", count);
                                PendingIntent sender = PendingIntent
                                        .getBroadcast(
                                                MiscPopUp.this,
                                                count,
                                                myIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                // Get the
                                // AlarmManager
                                // service
                                AlarmManager am = (AlarmManager) MiscPopUp.this
                                        .getSystemService(ALARM_SERVICE);

                                am.set(AlarmManager.RTC_WAKEUP,
                                        millis, sender);

                                finish();
                            }
                        });

                // "Нет" only closes the database, which stayed open while the dialog was shown.
                // The popup stays open, and the notification cancelled earlier stays cancelled.
                alert.setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                db.close();
                            }
                        });
                alert.show();

            } else {

                // Same update and rescheduling as the "Да" branch, without the confirmation.
                db.updateSnooze(rowId, number, name, repeatString,
                        millis, alarmId, note, id, "extra_1", calId,
                        alarm);
                db.close();

                Intent myIntent = new Intent(MiscPopUp.this,
                        AlarmReceiver.class);
                myIntent.putExtra("Count", count);
                PendingIntent sender = PendingIntent.getBroadcast(
                        MiscPopUp.this, count, myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Get the AlarmManager service
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, millis, sender);
                finish();

            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag each time the activity returns to the foreground makes interaction
        // re-post the notification again.
        silenced = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onUserInteraction() {

        // Replaces the notification whose id is count with a fresh one, timestamped with the alarm
        // time. Its PendingIntent reopens this activity with the same Count, and FLAG_AUTO_CANCEL
        // removes the notification when it is tapped.
        if (!silenced) {

            super.onUserInteraction();

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // call cancel method to removed the notification
            mNotificationManager.cancel(count);

            Notification notifyDetails = new Notification(R.drawable.memo,
                    null, alarm);
            // selecting the notification reopens this popup
            Intent notifyIntent = new Intent(this, MiscPopUp.class);

            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notifyIntent.putExtra("Count", count);
            // Using count as the request code gives each reminder its own PendingIntent.
            PendingIntent mIntent = PendingIntent.getActivity(this, count,
                    notifyIntent, 0);
            // create notification data
            notifyDetails.setLatestEventInfo(this, "Reminder", note,
                    mIntent);
            notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(count, notifyDetails);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        dismissReminder = _sharedPreferences.getBoolean(
                "DismissReminder", false);

        cr = getContentResolver();

        Intent myIntent = intent;
        Bundle extras = myIntent.getExtras();

        count = myIntent.getIntExtra("Count", 0);

        String myCount = String.valueOf(count);

        db.open();

        Cursor c = db.getCount(myCount);

        note = c.getString(6);
        id = c.getString(7);
        count = c.getInt(5);
        alarm = c.getLong(4);
        repeat = c.getString(3);
        rowId = c.getInt(0);

        c.close();
        db.close();

        TextView noteText = (TextView) findViewById(R.id.note);

        if (note != null) {
            noteText.setText(note);
        }

    }
}
