/*
 * Full-screen reminder screen shown when a call reminder fires. onCreate and onNewIntent take the
 * "Count" extra, load the matching reminder row through DBAdapter, and fill the view with the
 * contact's name, number, note and photo, plus e-mail addresses from the contacts provider. The
 * call, text, e-mail, dismiss and reschedule buttons set silenced before acting, and most of them
 * also cancel the notification whose id is count. Snooze instead cancels that notification, writes
 * the new time back to the database and arms an AlarmManager broadcast to AlarmReceiver keyed by
 * count. While silenced is false, any touch re-posts the notification so the reminder can be
 * reopened.
 */
package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PopUp extends Activity {
	/**
	 * Copied from the reminder row: note, number and name come from columns 6, 1 and 2, repeat is
	 * the column 3 label, and id (column 7) is the contact id used for the e-mail and photo
	 * lookups.
	 */
	String repeat, note, number, name, id;
	String[] array_spinner;
	RelativeLayout background, container;
	/**
	 * Holds the "Count" extra only until the row is read, then the row's column 5 value; it serves
	 * as the notification id and as the PendingIntent request code.
	 */
	int count = 1;
	int rowId;
	/**
	 * Stored reminder time in milliseconds from column 4; snooze compares the new time with it,
	 * and onUserInteraction uses it as the notification time.
	 */
	long alarm;
	long myId;
	Cursor emailCur;
	Bitmap photo;
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	PackageManager pm;
	boolean isSupported;
	Boolean dismissReminder;
	ContentResolver cr;
	/**
	 * True once the user picks an action that leaves the popup, so onUserInteraction stops
	 * re-posting the notification; onResume sets it back to false.
	 */
	boolean silenced = false;
	Typeface tf;
	/**
	 * Addresses of the contact, or null when the query found none or failed; when non-null it has
	 * at least one entry.
	 */
	String[] emails;
	@Override
	protected void onStart() {
	super.onStart();
	// Paired with onEndSession in onStop, so each visible period counts as one analytics session.
	FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
	FlurryAgent.logEvent("Popup Loaded");
	}
	/**
	 * Created with the activity as context; every use opens it, reads or writes, then closes it.
	 */
	final DBAdapter db = new DBAdapter(this);

		@Override
		public void onCreate(Bundle savedInstanceState){         
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		// Show the reminder over the lock screen and wake the display
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		getWindow().addFlags(flags);

		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		setContentView(R.layout.popup_2);	
		pm = getBaseContext().getPackageManager();
		isSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit();
		dismissReminder = _sharedPreferences.getBoolean("DismissReminder", false);
		silenced = false;
		cr = getContentResolver();
		Intent intent = getIntent();
		intent.getExtras();
		// The extra picks which reminder row to load; 0 is used when it is missing.
		count = intent.getIntExtra("Count", 0);
		String myCount = String.valueOf(count);
		db.open();
		// Columns are read by index: 0 row id, 1 number, 2 name, 3 repeat label, 4 alarm time, 5
		// count, 6 note, 7 contact id.
		Cursor c = db.getCount(myCount);
		name = c.getString(2);
		number = c.getString(1);
		note = c.getString(6);
		id = c.getString(7);
		// From here count is the row's own value, not the extra.
		count = c.getInt(5);
		alarm = c.getLong(4);
		rowId = c.getInt(0);
		repeat = c.getString(3);
		c.close();
		db.close();
		try{
		emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
		    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
		    // The array is sized to the row count and only created when rows exist, so emails
		    // stays null for a contact with no address; each row is stored at its cursor position,
		    // e.g. three rows fill indexes 0 to 2.
		    if(emailCur.getCount() > 0) emails = new String[emailCur.getCount()];
			while (emailCur.moveToNext()) {
		    emails[emailCur.getPosition()] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		emailCur.close();
		}catch(Exception e1){
			e1.printStackTrace();
		}

		// Without a contact id there is no photo; a failed or empty photo load also leaves photo
		// null, so the badge keeps its layout image.
		if(id != null)
		{
			myId = Long.valueOf(id);
			try{
				photo = loadContactPhoto(cr, myId);
			}catch(Exception e){
				e.printStackTrace();
				photo = null;
			}
		}
		else{
		photo = null;
		}

		final ImageButton call = (ImageButton)findViewById(R.id.call);
		final ImageButton text = (ImageButton)findViewById(R.id.text);
		final ImageButton email = (ImageButton)findViewById(R.id.email);
		final ImageButton cancel = (ImageButton)findViewById(R.id.cancel);
		final TextView snooze = (TextView) findViewById(R.id.spinner1);
		final TextView reschedule = (TextView) findViewById(R.id.reschedule);
		final TextView numberText = (TextView)findViewById(R.id.number);
		final TextView nameText = (TextView)findViewById(R.id.name);
		final TextView noteText = (TextView) findViewById(R.id.note);
		final QuickContactBadge picture = (QuickContactBadge)findViewById(R.id.picture);
		background = (RelativeLayout) findViewById(R.id.background); 
		container = (RelativeLayout) findViewById(R.id.container);
		// Font path comes from the "font" preference, with a bundled asset as the default.
		tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
		snooze.setTypeface(tf);
		reschedule.setTypeface(tf);
		nameText.setTypeface(tf);
		noteText.setTypeface(tf);



		if(photo != null)
		{	
			picture.setImageBitmap(photo);
		}

		// The badge resolves the contact by phone number, so it works even when no photo was
		// found.
		picture.assignContactFromPhone(number, false);
		picture.setMode(ContactsContract.QuickContact.MODE_LARGE);

		// Labels for the snooze dialog; index i matches case i in the switch below, which turns it
		// into minutes.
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
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(this, android.R.layout.simple_spinner_item, array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A null or empty note shows a placeholder label instead.
		if(note!=null&&!note.equalsIgnoreCase("")){
		noteText.setText(note);
		}
		else{
		noteText.setText("Заметка:");
		}
		numberText.setText("Номер тел.:"+number);
		// An empty name falls back to the app title.
		if(name.equals("")){
			nameText.setText("Call Reminder");
		}
		else{
			nameText.setText(name);
		}
		snooze.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PopUp.this);
				builder.setTitle("Выберите время повтора");
				// No item is preselected (-1); picking one closes the dialog and passes its
				// minutes on, e.g. item 12 gives 1440 minutes (one day) and item 13 gives 10080
				// (one week).
				builder.setSingleChoiceItems(array_spinner, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						switch (item){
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
							snooze(10080);
							break;
						}
					}
				}); 		
				AlertDialog alert = builder.create();
				alert.show();
			}
		});	

		cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Dismiss stops re-posting, removes the notification and closes without changing
				// the stored reminder.
				silenced = true;
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);
				PopUp.this.finish();
			}});

		email.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				silenced = true;
				// Two or more addresses show a pick list, exactly one is used directly, and none
				// shows a message.
				if(emails != null)
				{
					if(emails.length > 1){
					AlertDialog.Builder listBuilder = new AlertDialog.Builder(PopUp.this);
					listBuilder.setTitle("Select Email Address");
					listBuilder.setIcon(R.drawable.email);
					listBuilder.setItems(emails, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);						
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emails[item]});
							emailIntent.setType("plain/text");
							startActivity(Intent.createChooser(emailIntent, "Choose email client"));
							// finish only ends the activity after this handler returns, so
							// cancelling the notification afterwards still runs.
							PopUp.this.finish();
							NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(count);
						}
					});
					AlertDialog alertList = listBuilder.create();
					alertList.show();
					}
					else{
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);						
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emails[0]});
						emailIntent.setType("plain/text");
						startActivity(Intent.createChooser(emailIntent, "Chose email client"));
						PopUp.this.finish();
						NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(count);
					}
				}
					else
					{
						AlertDialog.Builder listBuilder = new AlertDialog.Builder(PopUp.this);
						listBuilder.setTitle("Нет адреса");
						// This dialog leaves the popup open, but silenced is already true, so
						// later touches no longer re-post the notification.
						listBuilder.setMessage("Адрес электронной почты для этого контакта не найден");
						listBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog alertList = listBuilder.create();
						alertList.show();
					}
				// The event is logged on every tap, whichever branch ran.
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("Emailed From", "Popup");
				FlurryAgent.logEvent("Email", articleParams);
			}

			});

		reschedule.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				silenced = true;
				// Hands the whole reminder to EditSmsReminder, with rowId widened to long; the
				// notification is not cancelled here.
				Intent myIntent = new Intent(PopUp.this, EditSmsReminder.class);
				myIntent.putExtra("Имя", name);
				myIntent.putExtra("Number", number);
				myIntent.putExtra("Id", id);
				myIntent.putExtra("Count", count);
				myIntent.putExtra("RowId", Long.valueOf(rowId));
				myIntent.putExtra("Заметка", note);
				myIntent.putExtra("Alarm", alarm);
				myIntent.putExtra("Repeat", repeat);
				startActivity(myIntent);
				PopUp.this.finish();
			}});

		call.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				silenced = true;
				// With telephony the call is placed directly; otherwise the number goes to a
				// dialer picked through a chooser.
				if(isSupported){			
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
					startActivity(callIntent);						
				}						
				else{
					Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
					startActivity(Intent.createChooser(dialIntent, "Choose Application to Place Call")); 
				}
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);
				PopUp.this.finish();
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("Called From", "Popup");
				FlurryAgent.logEvent("Вызов", articleParams);
			}});

		text.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				silenced = true;
				Uri uri = Uri.parse("smsto:" + number);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);					
				// isSupported picks a direct SMS intent or a chooser, as in the call button.
				if(isSupported){			
					startActivity(sendIntent);
				}						
				else{
					startActivity(Intent.createChooser(sendIntent, "Выберите приложение для отправки СМС"));
				}
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(count);
				PopUp.this.finish();
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("SMS From", "Popup");
				FlurryAgent.logEvent("SMS", articleParams);
			}
		});
		noteText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Shares the note text through any app that accepts plain text; the popup stays
				// open and silenced is unchanged.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);				                              
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, note);
				startActivity(emailIntent);
			}});
		// Returning false leaves the touch unhandled; the activity still calls onUserInteraction
		// for it.
		background.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}});

		}
	public void containerClick(View v){
	}
	
	/**
	 * Cancels the notification, then moves the reminder to now plus snoozeTime minutes, e.g. 45 at
	 * 14:10 gives 14:55. It re-reads the row by count rather than trusting the fields, but takes
	 * the contact id from the id field.
	 */
	private void snooze(int snoozeTime)
	{
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(count);
		final Calendar cal = Calendar.getInstance();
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
		// Column 9 is read only here and passed through unchanged to the update.
		final String calId = c.getString(9);
		
		final int alarmId = c.getInt(5);
		c.close();

		// Non-repeating reminders simply move: updateTitle gets millis in both time arguments.
		if(repeatString.equalsIgnoreCase("snooze") || repeatString.equalsIgnoreCase("Не повторять")){
		db.updateTitle(rowId, number, name, repeatString, millis, alarmId, note, id, "extra_1", calId, millis);
		db.close();
		Intent receiverIntent = new Intent(PopUp.this, AlarmReceiver.class);
		receiverIntent.putExtra("Count", count);
		// Request code count with FLAG_UPDATE_CURRENT yields the same PendingIntent for this
		// reminder each time, so am.set replaces any alarm already set with it instead of adding a
		// second one.
		PendingIntent sender = PendingIntent.getBroadcast(PopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);	
		am.set(AlarmManager.RTC_WAKEUP, millis, sender);
		PopUp.this.finish();
		}
		else{
		// Snoozing past the next repeat needs confirmation
		if(millis > alarm){
			AlertDialog.Builder alert = new AlertDialog.Builder(PopUp.this);
			TextView input = new TextView(PopUp.this);
			input.setText("You are snoozing a repeat reminder beyond the next scheduled repeat time. Are you sure?");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Repeating Reminder");
			alert.setPositiveButton("Да", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){

					// Repeating reminders keep alarm, the next scheduled repeat, as the last
					// argument, while millis carries the snooze time.
					db.updateSnooze(rowId, number, name, repeatString, millis, alarmId, note, id, "extra_1", calId, alarm);
					db.close();
					Intent receiverIntent = new Intent(PopUp.this, AlarmReceiver.class);
					receiverIntent.putExtra("Count", count);
					PendingIntent sender = PendingIntent.getBroadcast(PopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);	
					am.set(AlarmManager.RTC_WAKEUP, millis, sender);
					PopUp.this.finish();
				}});
					// "No" only closes the dialog and the database. The notification was already
					// cancelled at the top of snooze.
					alert.setNegativeButton("Нет", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							db.close();
						}});
						alert.show();
		}
		else{
			// The snooze ends before the next repeat, so no confirmation is asked.
			db.updateSnooze(rowId, number, name, repeatString, millis, alarmId, note, id, "extra_1", calId, alarm);
			db.close();
			Intent receiverIntent = new Intent(PopUp.this, AlarmReceiver.class);
			receiverIntent.putExtra("Count", count);
			PendingIntent sender = PendingIntent.getBroadcast(PopUp.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);	
			am.set(AlarmManager.RTC_WAKEUP, millis, sender);
			PopUp.this.finish();

		}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();

	}

	@Override
	protected void onResume(){
		super.onResume();
		// Each return to the front lets touches re-post the notification again until an action is
		// chosen.
		silenced = false;
	}
	@Override
	protected void onStop(){
	super.onStop();
	FlurryAgent.onEndSession(this);
	}

	/**
	 * Builds the contact URI from the id and decodes its photo; returns null when the contact has
	 * no photo stream, and the stream is closed even if decoding throws.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			input.close();
		}
	}

	@Override
	public void onUserInteraction()
	{
		// Touching the popup before choosing an action re-posts the notification, replacing any
		// one with id count, so the reminder stays reachable after the popup is left.
		if(!silenced){
			super.onUserInteraction();
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(count);
			// The timestamp is the reminder's stored time, not the current time.
			Notification notifyDetails = new Notification(R.drawable.call, null, alarm);
			Intent notifyIntent = new Intent(PopUp.this, PopUp.class);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyIntent.putExtra("Count", count);
			// Tapping the notification starts PopUp again with the same Count, so it loads the
			// same row.
			PendingIntent mIntent = PendingIntent.getActivity(PopUp.this, count, notifyIntent, 0);		    	

			notifyDetails.setLatestEventInfo(PopUp.this, "Вызов "+name, number , mIntent);
			// Setting flags to FLAG_AUTO_CANCEL alone makes a tap remove the notification.
			notifyDetails.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(count, notifyDetails);
		}
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// From now on getIntent returns this intent.
		setIntent(intent);	
		// Reloads everything for the reminder named by the new intent's Count, so this instance
		// can show a different reminder; the listeners set in onCreate read the fields and so
		// follow the new values.
		dismissReminder = _sharedPreferences.getBoolean("DismissReminder", false);
		cr = getContentResolver();
		intent.getExtras();
		count = intent.getIntExtra("Count", 0);
		String myCount = String.valueOf(count);
		db.open();
		Cursor c = db.getCount(myCount);
		name = c.getString(2);
		number = c.getString(1);
		note = c.getString(6);
		id = c.getString(7);
		count = c.getInt(5);
		alarm = c.getLong(4);
		repeat = c.getString(3);
		rowId = c.getInt(0);
		c.close();
		db.close();
		// Cleared first so a contact without addresses does not keep the previous reminder's list.
		emails = null;
		try{
			emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
		    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
			if(emailCur.getCount() > 0) emails = new String[emailCur.getCount()];
			while (emailCur.moveToNext()) {
		    emails[emailCur.getPosition()] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		emailCur.close();
		}catch(Exception e1){
			e1.printStackTrace();
		}
		if(id != null)
		{
			myId = Long.valueOf(id);
			try{
				photo = loadContactPhoto(cr, myId);
			}catch(Exception e){
				e.printStackTrace();
				photo = null;
			}
		}
		else{
		photo = null;
		}


		final ImageButton call = (ImageButton)findViewById(R.id.call);
		final ImageButton text = (ImageButton)findViewById(R.id.text);
		final ImageButton cancel = (ImageButton)findViewById(R.id.cancel);
		final TextView snooze = (TextView) findViewById(R.id.spinner1);
		final TextView reschedule = (TextView) findViewById(R.id.reschedule);
		final TextView numberText = (TextView)findViewById(R.id.number);
		final TextView nameText = (TextView)findViewById(R.id.name);
		final TextView noteText = (TextView) findViewById(R.id.note);
		final QuickContactBadge picture = (QuickContactBadge)findViewById(R.id.picture);
		background = (RelativeLayout) findViewById(R.id.background); 
		container = (RelativeLayout) findViewById(R.id.container);
		// Cleared so the previous contact's photo does not stay when the new one has none.
		picture.setImageBitmap(null);

		if(photo != null)
		{	
			picture.setImageBitmap(photo);
		}

		picture.assignContactFromPhone(number, false);
		picture.setMode(ContactsContract.QuickContact.MODE_LARGE);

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
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(this, android.R.layout.simple_spinner_item, array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Unlike onCreate, an empty but non-null note replaces the placeholder with blank text.
		noteText.setText("Заметка");
		if(note != null)
		{
		noteText.setText(note);
		}
		numberText.setText("Номер тел.:"+number);
		// An empty name falls back to the app title, as in onCreate.
		if(name.equals("")){
			nameText.setText("Call Reminder");
		}
		else{
			nameText.setText(name);
		}

		}




}
