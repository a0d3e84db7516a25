/*
 * Runs the screen for composing one call reminder: the user fills in a name and number (by typing
 * with contact autocomplete, from the system contact picker, or from the app's CallLog screen), a
 * date and time, a repeat label, a ringtone and a note, then saves. Saving schedules a wake-up
 * broadcast to AlarmReceiver through AlarmManager, writes a row through DBAdapter, can insert a
 * calendar event linked to that row, and closes the screen. The pending date and time live in the
 * mYear, mMonth, mDay, mHour and mMinute fields, which the time picker, the date result and
 * computeMillis all read or write, while workingTime holds the instant shown on the buttons. Every
 * picker returns through onActivityResult, keyed by the request-code constants. The database is
 * opened in onResume and closed in onStop, and autocomplete offers suggestions only after the
 * background getNumbers task has filled the parallel contact name and id lists.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One activity holds all reminder-entry state in fields, so the listeners set up in onCreate and
 * the result handler below share values such as id, number, theNumber and the date/time parts
 * rather than passing them as arguments.
 */
public class Main extends Activity{  
	private static final String DEBUG_TAG = "Call Reminder";
	static final int PICK_DATE_REQUEST = 123;
	/**
	 * Built with the activity as context when the instance is constructed; it is opened in
	 * onResume and closed in onStop, so the save handler runs while it is open.
	 */
	final DBAdapter db = new DBAdapter(this);
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	String languagePref, numberType, description, appVersion;
	/**
	 * Repeat label chosen in the repeat dialog; the label text itself is stored with each reminder
	 * and is set back to the first label after every save.
	 */
	String repeat = "Не повторять";
	/**
	 * Ringtone URI as a string; onCreate replaces it with the "Ringtone" preference and the
	 * ringtone picker result replaces it again.
	 */
	String ringtone = "content://settings/system/ringtone";
	/**
	 * Epoch millis of the reminder, set only by computeMillis and then used for the alarm, the
	 * database row and the calendar event start and end.
	 */
	private long alarmTime;
	/**
	 * Snapshot taken when the activity object is built; onCreate reads it once to seed the date
	 * and time fields.
	 */
	final Calendar c = Calendar.getInstance();
	/**
	 * The five parts below are the reminder's pending date and time; mMonth is zero-based like
	 * Calendar.MONTH, so January is 0.
	 */
	private int mHour;
	private int mMinute;
	private int mYear;
	private int mMonth;
	private int mDay;
	Button date;
	EditText noteText;
	Button time;
	AutoCompleteTextView nameText;
	EditText numberText;
	ArrayAdapter<String> adapter;
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	String[] parts;
	Typeface tf;
	Button save, cancel;
	/**
	 * Instant shown on the time and date buttons; it starts at the current time and is changed by
	 * the time picker and by the date screen result.
	 */
	long workingTime;
	String numberForCalendar;
	/**
	 * Request codes that tell onActivityResult which launched screen is answering;
	 * PICK_DATE_REQUEST is a fifth code declared above.
	 */
	protected static final int CONTACT_PICKER_RESULT = 1001,
			CALL_LOG_RESULT = 1002, RESULT_SPEECH = 1003,
			RINGTONE_RESULT = 1004;
	/**
	 * name and number are read from the fields at save time; number is also set by the contact
	 * picker and number dialogs and cleared after a save.
	 */
	String	name = "", number = null, dialogText = "";
	boolean militaryTime;
	/**
	 * Replaced in onCreate and onResume by "HH:mm" or "h:mm a" depending on the "Military Time"
	 * preference.
	 */
	DateFormat timeFormat = new SimpleDateFormat("h:mm a");
	DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	/**
	 * id is the contact id of the chosen person; it is saved with the row, used to look up e-mails
	 * for the calendar event, and cleared after saving.
	 */
	private String id = null, note;
	private CharSequence choice = null;
	/**
	 * theNumber is the number currently selected in a choose-number dialog and is written to the
	 * number field when that dialog's OK is pressed.
	 */
	String autoName, autoNumber, autoId, theNumber;
	CheckBox persistent, calendarCheckbox;
	/**
	 * 1 when the persistent checkbox is ticked at save time, otherwise 0; stored in the row.
	 */
	int persistentValue;
	TextView repeatText, ringtoneText;
	int advert;
	Ringtone ringtoneTitle;
	int chosenNumber;
	TextView optionsPlus, optionsMinus;
	RelativeLayout optionsContainer, missed_call, shop_easy,
			sms_diversion, notable_notes, proximity_control;
	Ixlavan ixlavan;
	View view;
	boolean showAds;
	/**
	 * Raw numbers of the picked contact, index-aligned with the "number  type" labels shown in the
	 * contact picker's choice dialog.
	 */
	String[] numberResult;
	/**
	 * Reminder counter; each save reads the stored "Count" (default 1) and increments it before
	 * use, so the first reminder ever saved gets 2.
	 */
	int count = 1;
	/**
	 * E-mail addresses of the chosen contact, filled only when a calendar event is being added.
	 */
	String emails[];
	Cursor emailCur;
	/**
	 * Parallel lists from getNumbers: the name at index i belongs to the contact id at index i,
	 * and the autocomplete listener relies on that alignment.
	 */
	ArrayList<String> contactIds, contactNames;
	
    
    @Override
    protected void onStart() {
      super.onStart();
      // The analytics session opened here is ended in onStop, so each visible period of the screen
      // is one session.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      FlurryAgent.onPageView();
      FlurryAgent.logEvent("Main Loaded");
      
      
    }
    
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.main_activity); 
	        setTitle("Compose Call Reminder");
    
	    	
	    	// With readAgain false the XML defaults are applied only if they have not been applied
	    	// before, so values the user changed are kept.
	    	PreferenceManager.setDefaultValues(this, R.xml.preference, false);

			// helper for feedback and sharing
			ixlavan = new Ixlavan(this);
			
			// The editor created here is reused by the save handler to commit the incremented
			// reminder counter.
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			prefEditor = _sharedPreferences.edit();
		
			// get default ringtone
			ringtone =  _sharedPreferences.getString("Ringtone", "content://settings/system/ringtone");
			
			// get user's selected font
			tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));

			nameText = (AutoCompleteTextView) findViewById(R.id.name);
			numberText = (EditText) findViewById(R.id.number);
			noteText = (EditText) findViewById(R.id.noteEditText);
			repeatText = (TextView) findViewById(R.id.repeatText);
			repeatText.setTypeface(tf);
			calendarCheckbox = (CheckBox) findViewById(R.id.calendarCheckBox);
			ringtoneText = (TextView) findViewById(R.id.textView3);
			optionsContainer = (RelativeLayout) findViewById(R.id.optionsContainer);
			persistent = (CheckBox) findViewById(R.id.persistent);
			
			optionsPlus = (TextView) findViewById(R.id.textView4);
			optionsPlus.setTypeface(tf);
			optionsMinus = (TextView) findViewById(R.id.textView5);
			optionsMinus.setTypeface(tf);
			
			
			save = (Button) findViewById(R.id.save);
			save.setTypeface(tf);
			cancel  = (Button) findViewById(R.id.cancel);
			cancel.setTypeface(tf);
			
			// hide Add to Calendar option if OS < 4.0
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				calendarCheckbox.setVisibility(CheckBox.GONE);
			}
			
			// The calendar preference is stored as a string, and only the value "1" pre-ticks the
			// box.
			if (_sharedPreferences.getString("Доб. в календарь", "0").equals("1")) {
				calendarCheckbox.setChecked(true);
			}
			
			if(_sharedPreferences.getBoolean("Insistent Notification", false)) {				 					
					persistent.setChecked(true);
					
			}
										
			// Loads contacts off the UI thread; until its onPostExecute sets the adapter, typing
			// in the name field shows no suggestions.
			new getNumbers().execute();
										
			nameText.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos,
						long iD) {
					
					// The chosen item is a display name from contactNames, which is then used to
					// find the matching contact id.
					String str=arg0.getItemAtPosition(pos).toString();

					nameText.setText(str);
					// A threshold of 150 characters keeps the dropdown from reopening after a
					// pick, since a name rarely reaches that length; clicking the field sets it
					// back to 1.
					nameText.setThreshold(150);
					// Hide keyboard
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
					// get contact id from arrays using index from name (str)
					ArrayList<String> numbers = getPhoneNumbers(
							contactIds.get(contactNames.indexOf(str)));
					id = (contactIds.get(contactNames.indexOf(str)));
					
					
					// The dialog API takes a CharSequence array, so the "number :  type" strings
					// are copied over.
					CharSequence[] items = new CharSequence[numbers.size()];
					
					for (int x = 0; x < numbers.size(); x++) {
						
						items[x] = numbers.get(x);
					}
											
					 // Entries look like "555 0100 :  Mobile"; splitting on ':' and trimming the
					 // first part leaves "555 0100", the bare number.
					 if (items.length > 0) {
						 Main.this.parts = items[0].toString().split("\\:");
						 Main.this.theNumber = Main.this.parts[0].trim();
					} 
					
					// With several numbers the first one is preselected, so pressing OK without
					// touching the list still fills in entry 0.
					if (items.length > 1) {
						
						Main.this.parts = items[0].toString().split("\\:");
						Main.this.theNumber = Main.this.parts[0].trim();
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					final CharSequence[] finalItems = items;

					builder.setTitle("Выберите номер");
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        
		    	// Each tap only updates theNumber; the field changes when OK is pressed.
		    	Main.this.parts = finalItems[item].toString().split("\\:");
		    	Main.this.theNumber = Main.this.parts[0].trim();
		        }
		    });

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		            	
			    	// number is also set here, matching what the field now shows.
			    	Main.this.numberText.setText(Main.this.theNumber);
			    	dialog.cancel();
			    	Main.this.number = Main.this.theNumber;
		           }
		       });
		
		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		            	
			    	
			    	// Cancelling the choice clears both the name and number, so a half-chosen
			    	// contact is not left behind.
			    	dialog.cancel();
			    	Main.this.nameText.setText("");
			    	Main.this.numberText.setText("");
		           }
		       });
 
		AlertDialog alert = builder.create();
		alert.show();
					} 
					else if (Main.this.theNumber != null) {
						numberText.setText(Main.this.theNumber);
					}
					else {
						// Reached when theNumber is still null, that is, no number has been found
						// for this or any earlier pick.
						Toast.makeText(Main.this, "No number found for contact!", Toast.LENGTH_LONG).show();
					numberText.setText("");
					}
				}
			});
		
		ImageButton contacts = (ImageButton) findViewById(R.id.contacts);
		Button save = (Button) findViewById(R.id.save);
		Button cancel = (Button) findViewById(R.id.cancel);
		time = (Button) findViewById(R.id.time);
		time.setTypeface(tf);
		date = (Button) findViewById(R.id.date);
		date.setTypeface(tf);
		ImageButton callLog = (ImageButton) findViewById(R.id.call_log);
		

		// Get the current time from system
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// get user option for 12/24 time - false = AM/PM
		militaryTime = _sharedPreferences.getBoolean("Military Time", false);
		
		// set time format
		if (militaryTime) {
			timeFormat = new SimpleDateFormat("HH:mm");
		}
		else {
			timeFormat = new SimpleDateFormat("h:mm a");		
		}		
		
		// Start the displayed instant at now; setTime then writes both button labels.
		workingTime = System.currentTimeMillis();
		
		setTime();
		
		// Read any incoming name and number from the intent
		try {

			// A launching screen can pre-fill the name ("Имя"), number ("Number") and contact id
			// ("Contact Id"); missing extras come back as null.
			Intent intent = getIntent();
			nameText.setText(intent.getStringExtra("Имя"));
			numberText.setText(intent.getStringExtra("Number"));
			id = intent.getStringExtra("Contact Id");
		// With a number already supplied, suggestions are suppressed and focus moves to the note,
		// the only field still to fill.
		if (intent.getStringExtra("Number") != null && !intent.getStringExtra("Number").equals("")) {
			nameText.setThreshold(150);
				noteText.requestFocus();			
			
		}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Listener for contacts button
		contacts.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// select contact through android built-in activity
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent,
						CONTACT_PICKER_RESULT);
			}

		});
		
		callLog.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// open the call log if the device can handle it
				boolean isIntentSafe = false;
			    // Explicit intent for the app's own CallLog screen; queryIntentActivities checks
			    // that it resolves before it is started, and an explanatory dialog is shown
			    // otherwise.
			    Intent intent = new Intent(Main.this, CallLog.class);
			    
			    final PackageManager packageManager = getPackageManager();
			    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

			    if (activities.size() > 0) {
			        isIntentSafe = true;
			    }

			    if (isIntentSafe) {
			    	// pick a caller from the call log
			    	startActivityForResult(intent, CALL_LOG_RESULT);
			    }
			    else {
			        AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
		    		TextView input = new TextView(Main.this);
		    		input.setText("Your device does not appear to have call log capability.");
		    		input.setTextSize(18);
		    		input.setPadding(20, 15, 20, 15);
		    		input.setTextColor(Color.WHITE);
		    		alert.setView(input);

		    		alert.setTitle("Журнал вызовов не найден");
		    		alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}
		    		});
		    		alert.show();
			    }
			}

		});
		

		save.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("NewApi")
			public void onClick(View v) {
					
				
				// The alarm broadcast carries only the "Count" extra, the same value written into
				// the database row below.
				Intent receiverIntent = new Intent(Main.this, AlarmReceiver.class);
				
				// Check for name and Phone number
				if (!nameText.getText().toString().equals("") && !numberText.getText().toString().equals("")) {

				// get information from main screen
				name = nameText.getText().toString();
				number = numberText.getText().toString();
				note = noteText.getText().toString();
				
				// check for name trigger
				if (name.equalsIgnoreCase("(Отсутствует)")|| name.equalsIgnoreCase("Unavailable")) {
					name = number;
				}
				// Refreshes the button labels before the fields are read for the alarm.
				setTime();

				// get ID for PendingIntent, increment each time.
				count = _sharedPreferences.getInt("Count", 1);
				count++;
				prefEditor.putInt("Count", count);
				prefEditor.commit();		

				receiverIntent.putExtra("Count", count);

		
				PendingIntent sender = PendingIntent.getBroadcast(Main.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
				// Must run before am.set, because alarmTime is only rebuilt here from the date and
				// time fields.
				computeMillis();
		
				// Get the AlarmManager service
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				// RTC_WAKEUP uses wall-clock time and wakes the device; a time already in the past
				// makes AlarmManager fire at once.
				am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

				if (persistent.isChecked()) {
					persistentValue = 1;					
				}
				else {
					persistentValue = 0;
				}
				
				// alarmTime is passed twice and the two fixed strings fill their columns; the
				// returned row id links a calendar event to this row below.
				long rowId = db.insertTitle(number, name, repeat, 
						alarmTime, count, note, id, "extra_1",
						"extra_2", alarmTime, ringtone, persistentValue);

				// reset repeat for future reminders to avoid making all repeating without user input
				repeat = "Не повторять";
				repeatText.setText("Не повторять");
				
				// reset fields for next entry
				nameText.setText("");
				numberText.setText("");
				noteText.setText("");		

				dialogText = "";
				// Keeps the saved number for the calendar description, since number is cleared on
				// the next line.
				numberForCalendar = number;
				number = null;

				// resetMillis moves the date and time fields to now but leaves alarmTime
				// untouched, so the calendar event below still uses the saved reminder time.
				resetMillis();			
				workingTime = System.currentTimeMillis();
				time.setText(timeFormat.format(workingTime));
				date.setText(dateFormat.format(workingTime));	
				
				// Put confirmation in a Toast			
				Toast.makeText(getApplicationContext(),
						"Напоминание для " + name + " сохранено.",
						Toast.LENGTH_SHORT).show();
				
		description = note;
	

		// Analytics parameters record the screen and whether a note was entered, without sending
		// the note itself.
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Расположение", "Главный экран");
		if (note != null  && !note.equalsIgnoreCase("")) {
			articleParams.put("Заметка", "True");
		}
		else {
			articleParams.put("Заметка", "False");
		}

	      FlurryAgent.logEvent("Напоминание создано", articleParams);
									
		
		// add to Calendar
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					
		if (description == null) {
			description = "";
		}
		if (calendarCheckbox.isChecked()) {
									
			try {						
				// Looks up every e-mail row of the chosen contact; any exception is printed and
				// the event is still inserted without the addresses.
				emailCur = getContentResolver().query( 
				    		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				    		null,
				    		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				    		new String[]{id}, null); 
				
				// Cursor positions run from 0 to count minus 1, so each address lands in its own
				// array slot.
				if (emailCur.getCount() > 0) {
					
						emails = new String[emailCur.getCount()];
						}
				
				while (emailCur.moveToNext()) { 
				// collect every email address of the contact
				emails[emailCur.getPosition()] = emailCur.getString(
				              emailCur.getColumnIndex(
				              ContactsContract.CommonDataKinds.Email.DATA));
				
				
				}

				emailCur.close();
				}
			catch (Exception e) {
				
				e.printStackTrace();
			}				
			
			   ContentResolver cr = getContentResolver();
			   ContentValues values = new ContentValues();
			   values.put(Events.DTSTART, alarmTime);
			   values.put(Events.DTEND, alarmTime);
			   values.put(Events.TITLE, "Вызов " + name);
				  	
			   // Description layout is "Телефон: " plus the number, a newline, each e-mail address
			   // on its own line, then the note; with no addresses it is the number line followed
			   // by the note.
			   if (emails != null) {
				   if (emails.length > 0) {
					   String emailAddresses = "";
					   for (int x = 0; x < emails.length; x++) {
						   
						   emailAddresses = emailAddresses + emails[x] + "\n";
					   }
					   values.put(Events.DESCRIPTION, "Телефон: " + numberForCalendar + "\n" + emailAddresses + description);
				   }
				   else {
			   
			   values.put(Events.DESCRIPTION, "Телефон: " + numberForCalendar + "\n" + description);
				   }
				   }
			   else {
				   values.put(Events.DESCRIPTION, "Телефон: " + numberForCalendar + "\n" + description);
			   }
		
			   // The target calendar comes from the "Calendar" preference, with "0" when none has
			   // been set.
			   values.put(Events.CALENDAR_ID, _sharedPreferences.getString("Calendar", "0"));
			   
			   // The Events provider requires a time zone on insert; start and end are the same
			   // instant, so the event has no length.
			   values.put( Events.EVENT_TIMEZONE, TimeZone.getDefault().getID() );
			   Uri insertUri = cr.insert(Events.CONTENT_URI, values);
			   // The last path segment of the returned URI is the new event id, parsed to a long
			   // and stored against the reminder row.
			   if (insertUri != null) {
				   String eventID = insertUri.getLastPathSegment();
			  
				   long eventIDLong = new Long(eventID);
				   db.addToCalendar(rowId, eventIDLong);
			   }
				}
			}
				
				// Clears the per-reminder values before the screen closes.
				note = null;
				id = null;

				// close activity
				finish();
			}
				else {
					// Shown when either the name or the number field is empty; nothing is
					// scheduled or saved in that case.
					AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
		    		TextView input = new TextView(Main.this);
		    		input.setText("Введите имя и номер.");
		    		input.setTextSize(18);
		    		input.setPadding(20, 15, 20, 15);
		    		input.setTextColor(Color.WHITE);
		    		alert.setView(input);
		    		
									
					alert.setTitle("Обязательное поле");
					alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}
		    		});
		    		alert.show(); 	
				} 

			} // end onClick										
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// Drops the in-progress note and dialog text and leaves without saving.
				note = "";
				dialogText = "";
				finish();
			}

		});


		time.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A managed dialog: onCreateDialog builds it on first use and onPrepareDialog
				// refreshes it before every showing.
				showDialog(TIME_DIALOG_ID);

			}

		});

		date.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Date choice happens in the CalendarView screen, which is handed the current
				// workingTime as "date" and answers with PICK_DATE_REQUEST.
				Intent intent = new Intent(v.getContext(), CalendarView.class);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(workingTime);
				intent.putExtra("date", cal.getTimeInMillis());
				
				startActivityForResult(intent, PICK_DATE_REQUEST);

			}

		});							
		
		nameText.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// show suggestions from the first typed character
				nameText.setThreshold(1);				
		}
	});
		
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		
		// Any touch on the scroll area removes focus from the three text fields; returning false
		// lets the ScrollView still handle the touch.
		scroll.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				if (nameText.hasFocus()) {
					nameText.clearFocus();
				}
				if (numberText.hasFocus()) {
					numberText.clearFocus();
				}
				if (noteText.hasFocus()) {
					noteText.clearFocus();
			}
				return false;
			}			
		});
		
	} // end onCreate
	
	@Override
	protected void onResume(){
		
		// Opened here to pair with the close in onStop, so the save handler always meets an open
		// database while the screen is visible.
		db.open();
		// get user option for 12/24 time - false = AM/PM
	
		militaryTime = _sharedPreferences.getBoolean("Military Time", false);
		
		// set time format
		if (militaryTime) {
			timeFormat = new SimpleDateFormat("HH:mm");
		}
		else {
			timeFormat = new SimpleDateFormat("h:mm a");		
		}
		// Re-renders both labels in case the 12/24-hour preference changed while the screen was
		// hidden.
		time.setText(timeFormat.format(workingTime));
		date.setText(dateFormat.format(workingTime));
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
		super.onResume(); 
	}
	
	@Override
	protected void onPause(){
		
		
		
		super.onPause();
		
	}
	
	@Override
	protected void onStop(){
		// Closes the database opened in onResume, ends the analytics session and hides the
		// keyboard.
		db.close();
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
		FlurryAgent.onEndSession(this);
		super.onStop();
		
	}
		
	/**
	 * Builds the alarm time from the selected date and time.
	 */
	private void computeMillis() {

		// Starts from the current instant, so seconds and milliseconds are not reset; picking
		// 09:30 at 10:15:42 gives an alarm at 09:30:42 on the chosen day.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, mHour);
		cal.set(Calendar.MINUTE, mMinute);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		cal.set(Calendar.YEAR, mYear);
		this.alarmTime = cal.getTimeInMillis();

	}
	
	/**
	 * Moves the five date and time fields back to now for the next entry; workingTime and
	 * alarmTime are left as they are.
	 */
	private void resetMillis(){
		
				
		final Calendar cal = Calendar.getInstance();
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mYear = cal.get(Calendar.YEAR);
	}
	
	// Ringtone picker for this reminder
	public void chooseRingtone(View v) {
		
		// Opens the system ringtone picker with the current choice preselected, the silent entry
		// hidden and all ringtone types listed; the answer arrives as RINGTONE_RESULT.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for this reminder");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		startActivityForResult(intent, RINGTONE_RESULT);
		
	}
	
	public void toggleOptions(View v) {
		
		// Toggles the options panel, keeping the plus and minus labels in opposite states so only
		// one of them shows.
		if (optionsContainer.getVisibility() == LinearLayout.GONE) {
			
			optionsContainer.setVisibility(LinearLayout.VISIBLE);
			optionsPlus.setVisibility(LinearLayout.GONE);
			optionsMinus.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			
			optionsContainer.setVisibility(LinearLayout.GONE);
			optionsPlus.setVisibility(LinearLayout.VISIBLE);
			optionsMinus.setVisibility(LinearLayout.GONE);
		}

	}
	
	public void repeat (View v) {
		
		// The label text itself is what gets stored as the repeat value, so these strings are the
		// values written to the database.
		final CharSequence[] items = {"Не повторять", "Ежедневно", "Еженедельно", "Две недели", "Ежемесячно", "Ежегодно"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Параметры повторов");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {    		       

				// Every case shows the chosen label and stores it in repeat, which the next save
				// writes into the row.
				switch (item) {

				case 0:
					repeatText.setText("Не повторять");
					repeat = items[item].toString();
					break;
				case 1:
					repeatText.setText(items[item]);
					repeat = items[item].toString();					    	
					break;
				case 2: repeatText.setText(items[item]);
				repeat = items[item].toString();
				break;
				case 3: repeatText.setText(items[item]);
				repeat = items[item].toString();
				break;
				case 4: repeatText.setText(items[item]);
				repeat = items[item].toString();
				break;
				case 5: repeatText.setText(items[item]);
				repeat = items[item].toString();
				break;
				

				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void home(View v) {
		
		// Opens the tab screen and closes this one, so going back does not return to the unsaved
		// form.
		startActivity(new Intent(this, ReminderTabs.class));
		finish();
	}
	
	public void speakText(View v) {
		
		// speech to text
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		class LanguageDetailsChecker extends BroadcastReceiver {
				private List<String> supportedLanguages;
			
				@Override
				public void onReceive(Context context, Intent intent) {
		
				Bundle results = getResultExtras(true);
				if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
					languagePref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
				}
			}
		}
		
		// The receiver is passed as the final result receiver, so onReceive runs after every other
		// receiver and reads the accumulated result extras.
		sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
		
		try {
			// Devices without a speech recognizer throw ActivityNotFoundException here, which is
			// turned into a short message.
			startActivityForResult(intent, RESULT_SPEECH);
			
		} catch (ActivityNotFoundException a) {
			Toast t = Toast.makeText(getApplicationContext(),
					"Oops! Your device doesn't support Speech to Text",
					Toast.LENGTH_SHORT);
			t.show();
		}
	}                                 
	
	public void smsDiversion(View v) {
		
		// Opens another app's store listing and logs the click with that app's name; the four
		// methods below follow the same pattern.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.smsdiversion"));
		startActivity(browserIntent);
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "SMS Diversion");

		FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	public void notableNotes(View v) {
		// Same pattern: store listing plus an "Ad Clicked" analytics event naming the app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.notablenotes"));
		startActivity(browserIntent);
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Notable Notes");

		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}
	
	public void missedCall(View v) {
		// Same pattern: store listing plus an "Ad Clicked" analytics event naming the app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.missedcall"));
		startActivity(browserIntent);
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Missed Call Repeat");

		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}
	
	public void proximityControl(View v) {
		// Same pattern: store listing plus an "Ad Clicked" analytics event naming the app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.proximity"));
		startActivity(browserIntent);
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Proximity Control");

		FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	public void shopEasy(View v) {
		// Same pattern: store listing plus an "Ad Clicked" analytics event naming the app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.shopeasy"));
		startActivity(browserIntent);
		
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Shop Easy");

		FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	
	// Creates the time picker dialog
	@Override
	protected Dialog onCreateDialog(int id) {

		final Calendar cal = Calendar.getInstance();

		long myTime = System.currentTimeMillis();
		cal.setTimeInMillis(myTime);
		switch (id) {
		case TIME_DIALOG_ID:

			// The picker starts at the pending hour and minute, and militaryTime chooses the
			// 24-hour or AM/PM layout.
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
									militaryTime);
		// DATE_DIALOG_ID and any other id get no dialog, since dates are chosen in the
		// CalendarView screen.
		default:
			return null;

		}
	}

	/**
	 * Combines the picked hour and minute with the stored date fields into workingTime and updates
	 * the time label only.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				
				final Calendar cal = Calendar.getInstance();
	
				cal.set(Calendar.HOUR_OF_DAY, mHour);
				cal.set(Calendar.MINUTE, mMinute);
				cal.set(Calendar.MONTH, mMonth);
				cal.set(Calendar.DAY_OF_MONTH, mDay);
				cal.set(Calendar.YEAR, mYear);
				workingTime = cal.getTimeInMillis();
				
			
			time.setText(timeFormat.format(workingTime));
		}
	};

	// set current time and date for the reminder and for the displayed text in
	// the buttons
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Copies workingTime back into the five fields before the dialog shows, so the picker
		// opens at the time on the button.
		final Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(workingTime);
		// get user option for 12/24 time - false = AM/PM

		if (militaryTime) {

			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);

		} else {
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDay = cal.get(Calendar.DAY_OF_MONTH);

		}

		// Only TIME_DIALOG_ID is ever built by onCreateDialog, so that is the case reached in
		// practice.
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		}

	}

	// Creates the menu items
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the feedback and share entries handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Every item, known or not, returns true, so menu selections are never passed on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
	  case R.id.feedback:
			ixlavan.sendFeedback();
		  return true;
	  case R.id.shareApp:
			
		  ixlavan.shareApp("Call Reminder Pro");
			return true;
		default:
			return true;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Results that are not RESULT_OK, such as a cancelled picker, are only logged and leave the
	// form unchanged.
	if (resultCode == RESULT_OK) {

		switch (requestCode) {
			
		case RESULT_SPEECH:
		if (resultCode == RESULT_OK && data != null) {

		ArrayList<String> text = data
			.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	
		// Capitalises the first letter of the best match and appends it with a trailing space; a
		// note "Call " plus "about invoice" becomes "Call About invoice ", with the cursor moved
		// to the end.
		noteText.setText(noteText.getText().toString() + Character.toUpperCase(text.get(0).charAt(0)) + text.get(0).substring(1) + " ");
		noteText.setSelection(noteText.getText().length());
		}
		break;
		// Only the date fields change here, so the hour and minute
		// picked earlier are kept.
		case PICK_DATE_REQUEST:
			
			// A missing "date" extra would give 0 millis, the 1970 epoch; the time button is not
			// re-rendered here.
			Calendar newCal = Calendar.getInstance();
			newCal.setTimeInMillis(data.getLongExtra("date", 0));
			workingTime = newCal.getTimeInMillis();
			date.setText(dateFormat.format(workingTime));
			mYear = newCal.get(Calendar.YEAR);
			mMonth = newCal.get(Calendar.MONTH);
			mDay = newCal.get(Calendar.DAY_OF_MONTH);
			break;
		
		case RINGTONE_RESULT:
			// Stores the picked URI for the next save and shows the ringtone's title.
			ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
			ringtoneTitle = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
			ringtoneText.setText(ringtoneTitle.getTitle(this));
			
			break;
		case CALL_LOG_RESULT:

			if (resultCode == RESULT_OK) {
				
				// The call-log screen returns "Имя" and "Number"; for a caller marked
				// "(unavailable)" the name text goes into the number field and the name becomes
				// "Unavailable", which save then swaps for the number.
				String name = data.getStringExtra("Имя");
				String number = data.getStringExtra("Number");
			
				nameText.setThreshold(50);				
				if (number.equalsIgnoreCase("(unavailable)")) {
					numberText.setText(name);
					nameText.setText("Unavailable");
				}
				else {
					numberText.setText(number);
					nameText.setText(name);
				}
				
				 // Looks the number up in PhoneLookup to find a contact id; id becomes "0" when
				 // there is no match or the lookup throws.
				 Cursor c = null, contact = null;
				 try{     

					 	Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					            Uri.encode(number) );
				
					 	c = getContentResolver().query(uri,
					            new String[]{ android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				        
			ContentResolver cr = getContentResolver();    	
			contact = cr.query(uri, new String[]{android.provider.ContactsContract.Data._ID}, null, null, null);
					long userId = 0;
			if (contact.moveToFirst()) {
			    userId = contact.getLong(contact.getColumnIndex(android.provider.ContactsContract.Data._ID));

			
			}
			
			id = String.valueOf(userId);     
					 	
				        while(c.moveToNext()) {
	
				        }

				        if (c != null) {
				            //Make sure you close cursor as this could cause memory leak
				            c.close();
				        }
				        
				        if (contact != null) {
				            //Make sure you close cursor as this could cause memory leak
				            contact.close();
				        }

				    }catch(Exception e){
				    	
				       //We cannot get contact
				       id = "0";
				       if (c != null) c.close();
				       if (contact != null) contact.close();
				    }
				

			}
			break;
			
		case CONTACT_PICKER_RESULT:
		{

			// Reads the picked contact's phone rows, building "number  type" labels for display
			// and raw numbers at the same positions, then reads the display name from the contact
			// URI.
			Cursor cursor = null;
			String[] phoneResult = new String[0];
		
			try {

				Uri result = data.getData();				
				Log.v("Напоминание о звонке", "Got a contact result: "
						+ result.toString());

				// get the contact id from the Uri
				id = result.getLastPathSegment();
				number = null;

				Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					        new String[]{id}, null); 
				
				phoneResult = new String[phoneCursor.getCount()];
				numberResult = new String[phoneCursor.getCount()];
									
				if (phoneCursor.moveToFirst()) {
				
					do {
						
						String numType, type;
						int typeInt = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						type = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
						// getType stores its label in the numberType field, which is used unless
						// the row carries a custom label.
						getType(typeInt);
						
						if (typeInt == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
							numType = type;
						}
						else {
							numType = numberType;
						}
						
						
						  numberResult[phoneCursor.getPosition()] = (phoneCursor.getString(phoneCursor.getColumnIndex(
								  ContactsContract.CommonDataKinds.Phone.NUMBER)));
						// store the number for saving
						number = phoneCursor.getString(phoneCursor.getColumnIndex(
								  ContactsContract.CommonDataKinds.Phone.NUMBER));
						
						phoneResult[phoneCursor.getPosition()] = (number + "  " + numType);
					} while (phoneCursor.moveToNext());
				}
				phoneCursor.close();

				// query the picked contact itself
				cursor = getContentResolver().query(result, null, null, null, null);
				// if the query returns 1 or more results
				if (cursor.moveToFirst()) {
					// get index that contains required data
					 name = cursor.getString(cursor.
							 getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));					
					 Log.v("Напоминание о звонке", "Got name: " + name);
				} else {
					Log.w("Напоминание о звонке", "Нет результатов");
				}
			} catch (Exception e) {
				Log.e("Напоминание о звонке", "Failed to get data!", e);
			} finally {

				// The finally block runs even after an exception, with phoneResult then possibly
				// still empty, which leads to the no-number message below.
				if (cursor != null) {
					cursor.close();
				}
				nameText.setThreshold(50);
				nameText.setText(name);
				final
				CharSequence[] items = phoneResult;
				
                    
				// Several numbers: entry 0 is preselected, and each tap updates both theNumber and
				// number before OK writes the field.
				if (phoneResult.length > 1) {	     		
		    		
		    		choice = items [0];
		    		theNumber = numberResult[0];
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);

			    	builder.setTitle("Выберите номер");
			builder.setSingleChoiceItems(phoneResult, 0, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        
			    	choice = items[item];
			    	chosenNumber = item;
			    	theNumber = numberResult[item];
			    	number = theNumber;
			        }
			    });

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {		            	
				    	numberText.setText(theNumber);
				    	dialog.cancel();
				    	number = theNumber;
				       }
				   });
			
			builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {		            	
				    	
				    	dialog.cancel();
				    	nameText.setText("");
				    	numberText.setText("");
			           }
			       });

			AlertDialog alert = builder.create();
			alert.show();
	    }
				else if (number != null) {
						numberText.setText(number);						
					}
				else {
					Toast.makeText(this, "No number found for contact!", Toast.LENGTH_LONG).show();
					numberText.setText("");
				}

				// An empty name only triggers a warning; the number already filled in stays.
				if (name.length() == 0) {
					Toast.makeText(this, "No name found for contact.", Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		default:
			break;		
		} // end switch
	} else {
		// gracefully handle failure
		Log.w("Напоминание о звонке", "Warning: activity result not ok");
	}
	}

	/**
	 * The date label shows the current day while the time label shows workingTime; the button
	 * fields are looked up again rather than taken from the fields.
	 */
	public void setTime() {
		Button time = (Button) findViewById(R.id.time);
		Button date = (Button) findViewById(R.id.date);

		
		long now = System.currentTimeMillis();
		
		date.setText(dateFormat.format(now)); 

		time.setText(timeFormat.format(workingTime));

	}
	
	
	/**
	 * Keeps only digit characters, so "+1 (555) 010-2" becomes "15550102"; null input returns
	 * null. Java tells this static method apart from the inner task class of the same name.
	 */
	public static String getNumbers(String str) {
		if (str != null) {
		StringBuffer strBuff = new StringBuffer();
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (Character.isDigit(c)) {
				strBuff.append(c);
				   }
			}
		return strBuff.toString();
		}
		return null;
	}
	
	/**
	 * Maps a phone type constant to a label and writes it into numberType rather than returning
	 * it; unknown types become "Other".
	 */
	private void getType(int type) {
		
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			numberType = "Home";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			numberType = "Mobile";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			numberType = "Work";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			numberType = "Work Fax";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			numberType = "Home Fax";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			numberType = "Pager";
			break;	
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			numberType = "Car";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			numberType = "Company";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			numberType = "Radio";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			numberType = "Assistant";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			numberType = "MMS";
			break;
		default:
			numberType = "Other";
			break;
			
		}
	}
	
	/**
	 * Same mapping as getType but returned as a value, for the "number :  label" strings built
	 * below.
	 */
	private String getPhoneType(int type) {
		String phoneType;
		 
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			phoneType = "Home";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			phoneType = "Mobile";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			phoneType = "Work";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			phoneType = "Work Fax";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			phoneType = "Home Fax";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			phoneType = "Pager";
			break;	
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			phoneType = "Car";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			phoneType = "Company";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			phoneType = "Radio";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			phoneType = "Assistant";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			phoneType = "MMS";
			break;
		default:
			phoneType = "Other";
			break;
			
		}
		return phoneType;
	}
	
	/**
	 * Builds a dialog with a WebView that loads a page; the WebViewClient keeps links opening
	 * inside the view instead of a browser.
	 */
	private AlertDialog getWebDialog() {
		
        AlertDialog.Builder alert = new AlertDialog.Builder(
                this );
        alert.setTitle( "Title here" ); 
        WebView wv = new WebView( this );
        String urlLink="http://callreminder.example/privacy-policy/";
        wv.loadUrl(urlLink);
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, String url) {// keep navigation inside this WebView
                v.loadUrl(url);
                return true;
            }
        });
		
        alert.setView(wv);
        alert.setNegativeButton("Закрыть", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton) {
    		}
    	});
 
        
        return alert.create();

    }
	
	 /**
	  * Finds phone rows whose display name matches exactly; "data1" is the number column of phone
	  * rows, and each entry reads "number :  label" with custom labels used as stored.
	  */
	 public ArrayList<String> getPhoneNumber(String name, Context context) {
         ArrayList<String> numbers = new ArrayList<String>();
         String selection = "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " == ? )";
         String[] projection = new String[] { "data1",
                               ContactsContract.CommonDataKinds.Phone.TYPE,
                               ContactsContract.CommonDataKinds.Phone.LABEL };
         
         Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[] { String.valueOf(name) }, null);
         if (c.moveToFirst()){
              do {
              //the number is in the first column
                   
            String label = c.getString(2);
            
            if (c.getInt(1) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
              
              numbers.add(c.getString(0) + " :  " + label);
            } else {
 
              numbers.add(c.getString(0) + " :  " + getPhoneType(c.getInt(1)));
            }
           } while (c.moveToNext());
         }
         c.close();
         return numbers;
          }
		
		 /**
		  * Collects every number of one contact id as "number :  type", the format the
		  * autocomplete listener splits on ':' to get the bare number.
		  */
		 private ArrayList<String> getPhoneNumbers(String id) {
		      ArrayList<String> phones = new ArrayList<String>();
		      String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.NUMBER };
				Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { id }, null);

				while (cursor.moveToNext()) {

					String label = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
					// Custom type
					if (cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {

						phones.add(cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
								+ " :  " + label);
					} // preset type
					else {
			
						phones.add(cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
								+ " :  "
								+ getPhoneType(cursor
										.getInt(cursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
					}

				}
				cursor.close();
					return phones;
		 }
		 
 /**
  * Background task that fills contactNames and contactIds and then binds them to the name field's
  * autocomplete.
  */
 private class getNumbers extends AsyncTask<String, String, String> {

			ProgressDialog Dialog = new ProgressDialog(
					Main.this);

			protected void onPreExecute() {
				Dialog.setMessage("Getting Contacts");
				Dialog.setCancelable(false);
			}

			@Override
			protected String doInBackground(String... params) {
			 
			           	// Fresh lists each run; they are built on a worker thread and bound to the
			           	// adapter in onPostExecute on the UI thread.
			           	contactIds = new ArrayList<String>();
					contactNames = new ArrayList<String>();
					// Localized collation orders names the way the device language expects, and
					// this order is the order indexOf searches.
					String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
					Cursor phones = Main.this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortOrder);         
       
                	while (phones.moveToNext())
                    {
                  String contactsId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                  String name=phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));   
                  // Contacts without a phone number are skipped, so every suggested name has at
                  // least one number row.
                  int hasPhoneNumber = Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
      				if (hasPhoneNumber > 0) {      	
      				  // Both branches append, so duplicate display names are kept, each with its
      				  // own id at the same index.
      				  if (contactNames.contains(name)) {
                	   contactNames.add(name);
                	   contactIds.add(contactsId);
                  } else {
                	  contactNames.add(name);
                	  contactIds.add(contactsId);
                  } 
      				}         
                   } 

                if (phones != null) {
                	phones.close();
                }
			
				
			return null;
			} // end doInBackground

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);						
				Dialog.dismiss();
                // The adapter wraps contactNames in its dropdown layout, and the name field
                // filters it as the user types.
                adapter = new ArrayAdapter<String>(Main.this, 
                		android.R.layout.simple_dropdown_item_1line, contactNames);
				nameText.setAdapter(adapter);
				
			}
		} // end async task
	
	 }
