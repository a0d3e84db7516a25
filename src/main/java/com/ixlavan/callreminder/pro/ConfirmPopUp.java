/*
 * Shows a full-screen popup for one stored reminder, even over the lock screen, where the user can
 * text the reminder's note by SMS, dismiss it, snooze it, reschedule it in an editor or share the
 * note. The reminder is chosen by the "Count" extra and looked up with DBAdapter.getCount. Its
 * columns are cached in fields that every handler then reads. The same count is the notification
 * id and the request code for the alarm and notification PendingIntents, so each reminder's
 * notification and alarm are replaced rather than duplicated. Until an action sets silenced, each
 * user interaction re-posts a notification that reopens the popup.
 */
package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;

public class ConfirmPopUp extends Activity {
	TextView nameText, sendText;
	long myId;
	String name, number, note, id, repeat;
	/**
	 * Built with this activity as context. Each use opens and closes it around one query, except
	 * that snooze can leave it open until a confirmation button closes it.
	 */
	final DBAdapter db = new DBAdapter(this);
	ContentResolver cr;
	Cursor emailCur;
	String[] emails;
	Typeface tf;
	SharedPreferences _sharedPreferences;
	Boolean dismissReminder;
	SharedPreferences.Editor prefEditor;
	boolean isSupported;
	/**
	 * Starts as the launch extra, then is overwritten from column 5 of the row. From then on it is
	 * the notification id, the PendingIntent request code and the lookup key in snooze.
	 */
	int count = 1;
	/**
	 * The row's stored alarm time in epoch millis. It is the notification timestamp and the limit
	 * snooze checks for repeating reminders.
	 */
	long alarm;
	/**
	 * Position i maps to case i of the snooze switch. It holds 8 labels after onCreate and 14
	 * after onNewIntent.
	 */
	String[] array_spinner;
	int rowId;
	PackageManager pm;
	Bitmap photo;
	boolean silenced = false; //stops onUserInteraction from re-posting the notification once an action has been chosen.
	RelativeLayout background, container;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android rejects window feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lets the popup show over the lock screen and wake the display when an alarm launches it.
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON);
      //crash reporting tool
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID"); 
        
        setContentView(R.layout.confirm_popup);

        pm = getBaseContext().getPackageManager(); 
		isSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		prefEditor = _sharedPreferences.edit();
		dismissReminder = _sharedPreferences.getBoolean("DismissReminder", false);
		silenced = false;
		
		
		cr = getContentResolver();
		final Intent intent = getIntent();
		intent.getExtras();
		// Defaults to 0 when the extra is absent, so the lookup then searches for "0".
		count = intent.getIntExtra("Count", 0);
		String myCount = String.valueOf(count);
		db.open();
		// Columns are read without moving the cursor, so this relies on getCount returning a
		// cursor already on the row. Columns: 0 row id, 1 number, 2 name, 3 repeat, 4 alarm time,
		// 5 count, 6 note, 7 id.
		Cursor c = db.getCount(myCount);
 		number = c.getString(1); 
 		note = c.getString(6);
 		name = c.getString(2);
		id = c.getString(7);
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
 		nameText = (TextView) findViewById(R.id.name);
 		background = (RelativeLayout) findViewById(R.id.background);
 		container = (RelativeLayout) findViewById(R.id.container);
 		sendText = (TextView) findViewById(R.id.send);
 		

		nameText.setText(name);
		// The asset path comes from the "font" preference, so a chosen face applies to every
		// label.
		tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
		cancel.setTypeface(tf);
		snooze.setTypeface(tf);
		reschedule.setTypeface(tf);
		noteText.setTypeface(tf);
		sendText.setTypeface(tf);
 		// Labels for 5, 10, 30, 45, 60, 90, 120 and 240 minutes, in the order of switch cases 0 to
 		// 7.
 		array_spinner=new String[8];
        array_spinner[0]="Задержать на 5 мин.";
        array_spinner[1]="Задержать на 10 мин.";
        array_spinner[2]="Задержать на 30 мин.";
        array_spinner[3]="Задержать на 45 мин.";
        array_spinner[4]="Задержать на 60 мин.";
        array_spinner[5]="Задержать на 90 мин.";
        array_spinner[6]="Задержать на 2 часа";
        array_spinner[7]="Задержать на 4 часа";
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A null or empty note shows a placeholder label instead.
        if(note!=null && !note.equalsIgnoreCase("")){
        	noteText.setText(note);
        }else{
        	noteText.setText("Заметка:");
        }
 		
 		
 		snooze.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmPopUp.this);
				builder.setTitle("Выберите время повтора");
				// -1 preselects nothing. Picking a row closes the dialog and turns its index into
				// minutes.
				builder.setSingleChoiceItems(array_spinner, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
					    dialog.dismiss();
					    // Cases 8 to 13 can only be picked after onNewIntent has swapped in the
					    // 14-label list; for example, index 12 gives 1440 minutes (one day) and 13
					    // gives 10080 (seven days).
					    switch(item){ 
				    	case 0: snooze(5);
				    			break;
				    	case 1: snooze(10);
								break;
				    	case 2: snooze(30);
								break;
						case 3: snooze(45);
								break;
						case 4: snooze(60);
								break;
						case 5: snooze(90);
								break;
						case 6: snooze(120);
								break;
						case 7: snooze(240);
								break;
						case 8: snooze(360);
								break;
						case 9: snooze(480);
								break;
						case 10: snooze(600);
								break;
						case 11: snooze(720);
								break;
						case 12: snooze(1440);
								break;
						case 13: snooze(10080);
								break;
						}
				    }				
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
 		});
 		
 		sendText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set first so that no later interaction re-posts the notification cancelled next.
				silenced = true;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);
				try {
			        SmsManager smsManager = SmsManager.getDefault();
			        // No sent or delivery intents are passed, so the success toast only means the
			        // call did not throw.
			        smsManager.sendTextMessage(number, null, note, null, null);
		            Toast.makeText(getApplicationContext(), "SMS to " + name + " has been sent.", Toast.LENGTH_SHORT).show();
				} catch (Exception e1) {
				   e1.printStackTrace();
				   // Not sent: nothing is stored, and the popup stays open for another choice.
				   Toast.makeText(getApplicationContext(), "SMS to " + name + " has not been sent.", Toast.LENGTH_SHORT).show();
				   silenced = false;
				   return;
				}
				
				// Copies the message into the system's sent SMS box. A failure here is only logged
				// and the popup still closes.
				ContentValues values = new ContentValues();
				values.put("address", number);
				values.put("body", note);
				try{
					ConfirmPopUp.this.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
				}catch(Exception e){
					e.printStackTrace();
				}	
				finish();
			}
 		});
 		
 		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing only removes the notification; the stored row and any scheduled alarm
				// stay as they are.
				silenced = true;
 				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);						
				finish();
			}
 		});
 		
 		reschedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The notification is not cancelled here; the editor gets every cached field of
				// the row.
				silenced = true;
				Intent myIntent = new Intent(ConfirmPopUp.this, EditSmsReminder.class);
				// EditSmsReminder must read these same keys, two of them non-Latin. RowId is boxed
				// as a Long although the field is an int.
				myIntent.putExtra("Имя", name);
		        myIntent.putExtra("Number", number);
		        myIntent.putExtra("Id", id);
		        myIntent.putExtra("Count", count);
		        myIntent.putExtra("RowId", Long.valueOf(rowId));
		        myIntent.putExtra("Заметка", note);
		        myIntent.putExtra("Alarm", alarm);
		        myIntent.putExtra("Repeat", repeat);
		        startActivity(myIntent); 
				finish();
			}
 		});
 		noteText.setOnClickListener(new OnClickListener(){ //Share the note text with another app
			@Override
			public void onClick(View v) {
       			// Hands the note as plain text to an app that handles ACTION_SEND. Coming back
       			// runs onResume, which clears silenced.
       			Intent emailIntent = new Intent(Intent.ACTION_SEND);
   	            emailIntent.setType("text/plain");
   	            emailIntent.putExtra(Intent.EXTRA_TEXT, note);
   	            startActivity(emailIntent);
			}
 		});
 		// Returns false, so the event is not consumed. On the down event onUserInteraction has
 		// already re-posted the notification unless silenced, so closing this way keeps the
 		// reminder in the status bar.
 		background.setOnTouchListener(new OnTouchListener(){ //Touching outside the popup closes it.
 			@Override
			public boolean onTouch(View v, MotionEvent event) {
 				finish();
				return false;
			}
 		});	
	}
    
    public void containerClick(View v){
    	
  	//stops ConfirmPopup from reacting to the container screen click. Only touch outside popUp stops it.
    }
	
	/**
	 * Snoozes the reminder to snoozeTime minutes from now, e.g. 90 at 14:00 fires at 15:30. The row is
	 * read again here rather than taken from the fields.
	 */
	private void snooze(int snoozeTime){
		// The new fire time counts from the current clock, not from the stored alarm.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancel(count);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, snoozeTime);
		final long millis = cal.getTimeInMillis();
		
 		String myCount = String.valueOf(count);
		db.open();
		Cursor c = db.getCount(myCount);
		final int rowId = c.getInt(0);
		final String number = c.getString(1); 
		final String name = c.getString(2); 
		final String repeatString = c.getString(3);
		final String note = c.getString(6);
		final String calId = c.getString(9);
		final int alarmId = c.getInt(5);
		c.close();
		// Non-repeating states. Both the row's alarm and its last field become the snooze time,
		// and the alarm is set at once.
		if(repeatString.equalsIgnoreCase("snooze") || repeatString.equalsIgnoreCase("Не повторять") || repeatString.equalsIgnoreCase("Snoozed")){
			db.updateTitle(rowId,number,name,repeatString, millis,alarmId, note, id,"extra_1",calId, millis);
			db.close();
			Intent receiverIntent = new Intent(ConfirmPopUp.this, AlarmReceiver.class);
			receiverIntent.putExtra("Count", count);
			// The same request code and FLAG_UPDATE_CURRENT make this PendingIntent match any
			// earlier one for the reminder, so AlarmManager.set replaces that alarm instead of
			// adding a second.
			PendingIntent sender = PendingIntent.getBroadcast(ConfirmPopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, millis, sender);
			finish();
		}else{
			// Example: stored alarm 15:00, now 14:00. Snoozing 90 gives 15:30, past 15:00, so the
			// dialog asks first; snoozing 30 gives 14:30 and takes the else branch.
			if(millis > alarm){  //Repeating reminder snoozed past its next scheduled time: ask first
	 			AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmPopUp.this);
	 			TextView input = new TextView(ConfirmPopUp.this);
	 			input.setText("You are snoozing a repeat reminder beyond the next scheduled repeat time. Are you sure?");
	 			input.setTextSize(18);
	 			input.setPadding(20, 15, 20, 15);
	 			input.setTextColor(Color.WHITE);
	 			alert.setView(input);
	 			alert.setTitle("Repeating Reminder");
	 			alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
	 				public void onClick(DialogInterface dialog, int whichButton) {
	 					// updateSnooze gets both the snooze time and the stored alarm, so the
	 					// repeat's own scheduled time is passed on unchanged.
	 					db.updateSnooze(rowId,number,name,repeatString, millis,alarmId, note, id,"extra_1",calId, alarm);
	 					db.close();
	 					Intent receiverIntent = new Intent(ConfirmPopUp.this, AlarmReceiver.class);
	 					receiverIntent.putExtra("Count", count);
	 					PendingIntent sender = PendingIntent.getBroadcast(ConfirmPopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	 					am.set(AlarmManager.RTC_WAKEUP, millis, sender);
	 					finish();
	 				}
	 			});
	 			// Declining only closes the database; the notification stays cancelled and the
	 			// popup stays open for another choice.
	 			alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
	 				public void onClick(DialogInterface dialog, int whichButton) {
	 					db.close();
	 				}
	 			});
	 			alert.show();
	 		}else{
				// The snooze ends before the next repeat, so it is saved and set without asking.
				db.updateSnooze(rowId,number,name,repeatString, millis,alarmId, note, id,"extra_1",calId, alarm);
				db.close();
				Intent receiverIntent = new Intent(ConfirmPopUp.this, AlarmReceiver.class);
				receiverIntent.putExtra("Count", count);
				PendingIntent sender = PendingIntent.getBroadcast(ConfirmPopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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
	    // Returning to the popup, for example after sharing, lets interactions re-post the
	    // notification again.
	    this.silenced = false;
	}
	
	 @Override
	 protected void onStop() {
	  super.onStop();
	  // Ends the analytics session once the popup is no longer visible.
	  FlurryAgent.onEndSession(this);
	  }
	 
	  @Override
	    public void onUserInteraction() {
	    	// Each touch or key while no action is chosen replaces the notification under id
	    	// count, so the reminder stays reachable if the popup is left without a choice.
	    	if(!silenced){
			    super.onUserInteraction();
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);      
				
				// Uses the stored alarm time as the timestamp and no ticker text.
				Notification notifyDetails = new Notification(R.drawable.message_small,null,alarm);
				
				Intent notifyIntent = new Intent(this, ConfirmPopUp.class);
		        // NEW_TASK is needed to start the activity from a notification. CLEAR_TOP removes
		        // activities above an existing popup in its task.
		        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        notifyIntent.putExtra("Count", count);
		        PendingIntent mIntent = PendingIntent.getActivity(this, count, notifyIntent, 0); //request code keeps each reminder's intent unique.
		        notifyDetails.setLatestEventInfo(this, name , note, mIntent);
		        // Tapping the notification also removes it.
		        notifyDetails.flags=Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(count, notifyDetails);
	    	}
	    }
	  @Override
	  protected void onNewIntent(Intent intent) {
		  super.onNewIntent(intent);
		  // Keeps getIntent in step with the reminder now shown.
		  setIntent(intent);
		  dismissReminder = _sharedPreferences.getBoolean("DismissReminder", false);
		  cr = getContentResolver();
		  intent.getExtras();
		  // Reloads every field from the row for the new count, as onCreate does. The listeners
		  // set in onCreate read these fields, so they act on the new reminder.
		  count = intent.getIntExtra("Count", 0);
		  String myCount = String.valueOf(count);
		  db.open();
		  Cursor c = db.getCount(myCount);
	 	  note = c.getString(6);
		  name = c.getString(2);
		  number = c.getString(1);
		  repeat = c.getString(3);
		  id = c.getString(7);
		  count = c.getInt(5);
		  alarm = c.getLong(4);
		  rowId = c.getInt(0);
		  c.close();
		  db.close();
	 		
		  TextView noteText = (TextView) findViewById(R.id.note);
		  nameText.setText(name);
	 		
		  // Fourteen labels, so the snooze switch can now reach cases 8 to 13 (360 to 10080
		  // minutes).
		  array_spinner=new String[14];
	        array_spinner[0]="Повторить через 5 мин.";
	        array_spinner[1]="Повторить через 10 мин.";
	        array_spinner[2]="Повторить через 30 мин.";
	        array_spinner[3]="Повторить через 45 мин.";
	        array_spinner[4]="Повторить через 60 мин.";
	        array_spinner[5]="Повторить через 90 мин.";
	        array_spinner[6]="Повторить через 2 час.";
	        array_spinner[7]="Повторить через 4 час.";
	        array_spinner[8]="Повторить через 6 час.";
	        array_spinner[9]="Повторить через 8 час.";
	        array_spinner[10]="Повторить через 10 час.";
	        array_spinner[11]="Повторить через 12 час.";
	        array_spinner[12]="Отсрочить до завтра";
	        array_spinner[13]="Отсрочить до следующей недели";
	        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);
	        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        // Only a non-null note replaces the text; otherwise the earlier text stays.
	        if(note!=null){
	        	noteText.setText(note);
	        }
	  }
}
