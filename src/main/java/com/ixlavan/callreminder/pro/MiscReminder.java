/*
 * Lets the user compose a standalone reminder note, choose its time, date, repeat label, ringtone
 * and insistent flag, and schedule it. The chosen moment lives in the
 * mYear/mMonth/mDay/mHour/mMinute fields. The time picker listener, the date-picker activity
 * result and onPrepareDialog keep those fields in step with workingTime, which drives the button
 * labels. On save, computeMillis turns the fields into alarmTime. That value is handed to
 * AlarmManager as a broadcast to AlarmReceiver, stored through DBAdapter, and optionally written
 * as a calendar event whose id is linked back to the row. The database is opened in onResume and
 * closed in onStop, so inserts are only made while the activity is in the foreground.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class MiscReminder extends Activity {

	private static final String DEBUG_TAG = "Call Reminder";

	/**
	 * Captured when the activity is constructed; onCreate reads the initial date and time fields
	 * from it.
	 */
	final Calendar c = Calendar.getInstance();
	
	/**
	 * Opened in onResume and closed in onStop, so the save handler's inserts run between those two
	 * calls.
	 */
	final DBAdapter db = new DBAdapter(this);
	
	/**
	 * Filled by computeMillis just before saving; used as the alarm trigger, for two time slots of
	 * the database row, and as both start and end of the calendar event.
	 */
	private long alarmTime;
	/**
	 * Components of the chosen moment; mMonth is zero-based, as Calendar.MONTH is.
	 */
	private int mYear, mMonth, mDay;
    private int mHour;
    private int mMinute;
    /**
     * Epoch millis shown on the time button; updated by the time listener and the date result, and
     * read back by onPrepareDialog.
     */
    long workingTime;
    boolean militaryTime;
    String numberForCalendar;
    
    String appVersion;
    
    View view;
    
    /**
     * Request code that lets onActivityResult tell speech results from ringtone and date results.
     */
    protected static final int RESULT_SPEECH = 1003;
    
	/**
	 * Replaced in onCreate and onResume according to the "Military Time" preference.
	 */
	DateFormat timeFormat = new SimpleDateFormat("h:mm a");
	DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	private String note;
    
	TextView optionsMinus;
	TextView optionsPlus;
	
    CheckBox calendarCheckbox;
    CheckBox persistent;
    /**
     * Stored in the database row as 1 when the insistent box is checked and 0 otherwise.
     */
    private int persistentValue;
    EditText noteText;
    String description;
    String languagePref;
    int advert;
    boolean showAds;
    RelativeLayout optionsContainer;
    RelativeLayout shop_easy;
	RelativeLayout sms_diversion;
    RelativeLayout notable_notes;
    RelativeLayout missed_call;
    RelativeLayout proximity_control;
    TextView repeatText;
    TextView ringtoneText;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_misc);
        setTitle("Compose Misc. Reminder");
        
    	// Kept in a field so the shared-text check below can read it.
    	intent = getIntent();
    	PreferenceManager.setDefaultValues(this, R.xml.preference, false);
    	ixlavan = new Ixlavan(this);
  		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefEditor = _sharedPreferences.edit();
        // Default system ringtone URI; replaced when a pick comes back through onActivityResult.
        ringtone = _sharedPreferences.getString("Ringtone", "content://settings/system/ringtone");
        

      		// The typeface path comes from the "font" preference, so a changed font applies the
      		// next time the screen is created.
      		tf = Typeface.createFromAsset(getAssets(),_sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
      		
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

		
		// When the screen is opened by a share with EXTRA_TEXT, the shared text prefills the note;
		// any exception is only printed.
		try {
			Intent mIntent = intent;

			// Get intent, action and MIME type
			String action = mIntent.getAction();
			String type = mIntent.getType();
			String mText = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (mText != null && !mText.equals("") ){
				noteText.setText(mText);
			}

		} catch (Exception e){			
			e.printStackTrace();
		}
    	
    	//disallow the user from interacting with the calendar checkbox if the API is too low
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    		calendarCheckbox.setVisibility(View.GONE);
    	}

    	//set preference for adding to calendar
        if (_sharedPreferences.getString("Доб. в календарь", "0").equals("1")){
        	calendarCheckbox.setChecked(true);
        }
    	
    	//set preference for persistence
        
        if (_sharedPreferences.getBoolean("Insistent Notification", false) == true){
        	persistent.setChecked(true);
        }
    	 
        Button save = (Button) findViewById(R.id.save);
        Button cancel = (Button) findViewById(R.id.cancel);
        time = (Button) findViewById(R.id.time);
        date = (Button) findViewById(R.id.date);
        
	    save.setTypeface(tf);
	    cancel.setTypeface(tf);
	    time.setTypeface(tf);
	    date.setTypeface(tf);
	    
        // The chosen moment starts as the current time.
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        
	    militaryTime  = _sharedPreferences.getBoolean("Military Time", false);
	  
    	//change the default format based on 12hr or 24hr time
    	if (militaryTime){
    	   		timeFormat = new SimpleDateFormat("HH:mm");
    	   	    	}
    	else{
    			timeFormat = new SimpleDateFormat("h:mm a");    	
    	}
	    
        // workingTime starts at now, so the buttons show the current date and time until the user
        // picks others.
        workingTime = System.currentTimeMillis();
        
		//update the time and date layout with the current time
	    setTime();
	    
	    save.setOnClickListener(new View.OnClickListener() {
	    	@SuppressLint("NewApi")
			@Override
	           public void onClick(View v) {
	    		//create the intent.
	  	    	 Intent receiverIntent = new Intent(MiscReminder.this, AlarmReceiver.class);
	  	    	 	  	    	 
	  	    	// only save the reminder if the user entered a note
	  	    	if (!noteText.getText().toString().equals("")){
	  	    		// An empty note never reaches this branch, so each saved reminder has
	  	    		// non-empty text.
	  	    		note = noteText.getText().toString();
	  	    		
	  	    		// Refreshes the button labels before the values are captured.
	  	    		setTime();
	  	    		
	  	    		//increment the stored reminder count
	    		   	count = _sharedPreferences.getInt("Count", 1);
	  	    		count++;    
	    			prefEditor.putInt("Count", count);
	    			prefEditor.commit();	  
	    			
						//pass in the notification info into the receiver intent
						receiverIntent.putExtra("Count", count);				
						PendingIntent sender = PendingIntent.getBroadcast(MiscReminder.this,
								count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								
						//compute the alarm time					
						computeMillis();
		        	
		        	AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		        	// RTC_WAKEUP uses wall-clock time and wakes the device; AlarmManager fires a
		        	// time already in the past right away.
		        	am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
		        	//insert the reminder into the database
		        	
		        	if (persistent.isChecked()){
		        		persistentValue = 1;
		        	}
		        	else{
		        		persistentValue = 0;
		        	}
		        	// The row stores the note in two text slots, the current repeat label,
		        	// alarmTime in two slots, and the same count passed in the intent extra, so
		        	// the row and the alarm share that number. The returned rowId is used below to
		        	// link a calendar event.
		        	long rowId = db.insertTitle("" , note, repeat, 
								alarmTime,count, 
								note, "-2", "extra_1", "extra_2", alarmTime, ringtone, persistentValue);
		        	
		        	//reset the repeat
		        	repeat = "Не повторять";
		        	repeatText.setText("Не повторять");
	    			noteText.setText("");
	    			resetMillis();
	    			workingTime = System.currentTimeMillis();
	    			time.setText(timeFormat.format(workingTime));
	    			date.setText(dateFormat.format(workingTime));
	    			Toast.makeText(getApplicationContext(), "Напоминание сохранено.",
						Toast.LENGTH_SHORT).show();
					description = note;

		        	// Records whether a note was present; on this path it always is.
		        	Map < String, String > articleParams = new HashMap < String, String > ();
		        	articleParams.put("Расположение","Главный экран");
		        	if (note != null && !note.equalsIgnoreCase("")){
		        		articleParams.put("Заметка","True");	
		        	}
		        	else{
		        		articleParams.put("Заметка","False");
		        	}
		        	FlurryAgent.logEvent("Напоминание создано",articleParams);
		        	
		    		//For phones above Ice Cream Sandwich, add the notification to the calendar if the user indicated.	    		
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    			if (description == null){
		    		 		description = "";
		    		 	}
		    			if (calendarCheckbox.isChecked()){
			    			ContentResolver cr = getContentResolver();
			    			ContentValues values = new ContentValues();
			    			values.put(Events.DTSTART, alarmTime);
			    			values.put(Events.DTEND, alarmTime);

			    			values.put(Events.TITLE,description);
			    			values.put(Events.DESCRIPTION, description);
			    			values.put(Events.CALENDAR_ID, _sharedPreferences.getString("Calendar", "0"));
			    			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			    			Uri insertUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
			    			// insert returns null when it fails; otherwise the last path segment
			    			// of the URI is the new event id, which is stored against the reminder
			    			// row.
			    			if (insertUri != null){
			    				long eventId = Long.parseLong(insertUri.getLastPathSegment());
			    				db.addToCalendar(rowId, eventId);
			    			}
		    			}
		    		}
		    		note = null;
					finish();

	    		  }
	    		 
	    		else{
	    			
	    			// Shown only for an empty note; nothing is scheduled or stored.
	    			AlertDialog.Builder alert = new AlertDialog.Builder(MiscReminder.this);
	    			TextView input = new TextView(MiscReminder.this);
	    			input.setText("Введите текст напоминания.");
	    			input.setTextSize(18);
		    		input.setPadding(20, 15, 20, 15);
		    		input.setTextColor(Color.WHITE);
		    		alert.setView(input);
	    			alert.setTitle("Обязательное поле");
	    			alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			  // Canceled.
	    			  }
	    			});

	    			alert.show();	  	    		  

	    		  }
	    	 }
	    }); 
         
        // Leaves without scheduling or storing anything.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               //clear the note and finish
            	MiscReminder.this.note = "";
          
            	finish();
            }
        });
        
        time.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// showDialog builds the picker once via onCreateDialog, then calls onPrepareDialog
        		// each time it is shown.
        		showDialog(TIME_DIALOG_ID);
        	}
        });
        
        date.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Dates are picked in a separate activity that starts at workingTime; the chosen
        		// date returns under PICK_DATE_REQUEST.
        		Intent intent = new Intent(v.getContext(), CalendarView.class);
        		Calendar cal = Calendar.getInstance();
        		cal.setTimeInMillis(workingTime);
        		intent.putExtra("date", cal.getTimeInMillis());
        	    startActivityForResult(intent, PICK_DATE_REQUEST);  
        	}
        });
        
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		// Returning false lets the scroll view still handle the touch, so scrolling works while
		// the note loses focus.
		scroll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			  
			  //for now, clear the focus on the note if it is highlighted
			  if (noteText.hasFocus()){
					noteText.clearFocus();
				}
			  return false;
			 }
		});
    }
    
	@Override
	protected void onStart() {
	  super.onStart();
	  // The analytics session opened here is ended in onStop.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      FlurryAgent.onPageView();
      
      FlurryAgent.logEvent("Misc Loaded");
    }
    
    @Override
	protected void onResume() {
    	// Re-reading the 12/24-hour preference here means a change made in settings shows on
    	// return to this screen.
    	db.open();

    	militaryTime  = _sharedPreferences.getBoolean("Military Time", false);
  
    	//change the default format based on 12hr or 24hr time
    	if (militaryTime){
    	   		timeFormat = new SimpleDateFormat("HH:mm");
    	   }
    	else{
    			timeFormat = new SimpleDateFormat("h:mm a");    	
    	} 
    	time.setText(timeFormat.format(workingTime));
		date.setText(dateFormat.format(workingTime));	
		//close the soft keyboard on startup
        InputMethodManager imm = (InputMethodManager)getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
		super.onResume();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
	}
    
	@Override
	protected void onStop() {
		// Closes the database opened in onResume.
		db.close();
		//close the soft keyboard on exit
        InputMethodManager imm = (InputMethodManager)getSystemService(
      	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        FlurryAgent.onEndSession(this);
		super.onStop();
	}


    
    /* Compute the time for the alarm.
	 * 
	 */
    private void computeMillis() {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.HOUR_OF_DAY, mHour); // Note: 24 hr
		cal.set(Calendar.MINUTE, mMinute);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		cal.set(Calendar.YEAR, mYear);
		alarmTime = cal.getTimeInMillis();
	}
    
    /**
     * Sets the date and time fields back to now after a save, matching the reset of workingTime.
     */
    private void resetMillis() {
    	Calendar cal = Calendar.getInstance();    	
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mYear = cal.get(Calendar.YEAR);
	}
    
    /**
     * Each option stores its label text as the repeat value, so the exact strings saved in the
     * database come from this array.
     */
    public void repeat(View v){
    	final CharSequence[] items = {"Не повторять", "Ежедневно", "Еженедельно", "Две недели", "Ежемесячно",
    	"Ежегодно"};
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Параметры повторов");
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        switch (item){
    	        case 0:
    	        	repeatText.setText("Не повторять");
    	        	repeat = items[item].toString();
    	        	break;
    	        case 1:
    	        	repeatText.setText(items[item]);
    	        	repeat = items[item].toString();
    	        	break;
    	        case 2:
    	        	repeatText.setText(items[item]);
    	        	repeat = items[item].toString();
    	        	break;
    	        case 3:
    	        	repeatText.setText(items[item]);
    	        	repeat = items[item].toString();
    	        	break;
    	        case 4:
    	        	repeatText.setText(items[item]);
    	        	repeat = items[item].toString();
    	        	break;
    	        case 5:
    	        	repeatText.setText(items[item]);
    	        	repeat = items[item].toString();
    	        	break;    	        	
    	        }
    	    }
    	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    public void home(View v){
    	startActivity(new Intent(this,ReminderTabs.class));
    	finish();
    }
    
    public void chooseRingtone(View v){
	    // Preselects the current ringtone and hides the silent option; the result returns under
	    // RINGTONE_RESULT.
	    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for this reminder");
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
	    startActivityForResult(intent, RINGTONE_RESULT);
    }
    
	public void toggleOptions(View v){  
		// The plus and minus labels always show the opposite of the container.
		if (optionsContainer.getVisibility() == View.GONE){
			optionsContainer.setVisibility(View.VISIBLE);
			optionsPlus.setVisibility(View.GONE);
			optionsMinus.setVisibility(View.VISIBLE);
		}
		else{
			optionsContainer.setVisibility(View.GONE);
			optionsPlus.setVisibility(View.VISIBLE);
			optionsMinus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The language query is an ordered broadcast that answers asynchronously. The recognizer
	 * intent below is built right away, so it carries whatever languagePref held before this call.
	 */
	public void speakText(View v) {

		// Query the preferred speech recognition language
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

		class LanguageDetailsChecker extends BroadcastReceiver {

			private List<String> supportedLanguages;

			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle results = getResultExtras(true);
				if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) 
				{
					languagePref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
				}
			}
		}

		sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(),
				null, Activity.RESULT_OK, null, null);


		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
		try {
			startActivityForResult(intent, RESULT_SPEECH);

		} catch (ActivityNotFoundException a) {
			Toast t = Toast.makeText(getApplicationContext(),
					"Oops! Your device doesn't support Speech to Text",
					Toast.LENGTH_SHORT);
			t.show();
		}
	}
    
	public void smsDiversion(View v){
		// Each promotion handler opens a store listing and logs an "Ad Clicked" event naming the
		// app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.example.smsdiversion"));
		startActivity(browserIntent);
		
        Map < String, String > articleParams = new HashMap < String, String > ();
        articleParams.put("Application", "SMS Diversion");
		FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	public void notableNotes(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.example.notablenotes"));
		startActivity(browserIntent);
		
        Map < String, String > articleParams = new HashMap < String, String > ();
        articleParams.put("Application", "Notable Notes");
		FlurryAgent.logEvent("Ad Clicked", articleParams);		
	}
	
	public void missedCall(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.example.missedcall"));
		startActivity(browserIntent);
		
        Map < String, String > articleParams = new HashMap < String, String > ();
        articleParams.put("Application", "Missed Call Repeat");
		FlurryAgent.logEvent("Ad Clicked", articleParams);
	}
	
	public void proximityControl(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.example.proximity"));
		startActivity(browserIntent);
		
        Map < String, String > articleParams = new HashMap < String, String > ();
        articleParams.put("Application", "Proximity Control");
		FlurryAgent.logEvent("Ad Clicked", articleParams);
	}
	
	public void shopEasy(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.example.shopeasy"));
		startActivity(browserIntent);
		
        Map < String, String > articleParams = new HashMap < String, String > ();
        articleParams.put("Application", "Shop Easy");
		FlurryAgent.logEvent("Ad Clicked", articleParams);
	}

	
    /* For date and time pickers.*/
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Takes the picked hour and minute and rebuilds workingTime from them plus the current
        // date fields, so the date chosen earlier is kept.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	MiscReminder.this.mHour = hourOfDay;
            MiscReminder.this.mMinute = minute;
        

        	Calendar cal = Calendar.getInstance();
        
        	cal.set(Calendar.HOUR_OF_DAY, mHour); // Note: 24 hr
			cal.set(Calendar.MINUTE, mMinute);
			cal.set(Calendar.MONTH, mMonth);
			cal.set(Calendar.DAY_OF_MONTH, mDay);
			cal.set(Calendar.YEAR, mYear);
			workingTime = cal.getTimeInMillis();
			
			
			
			time.setText(timeFormat.format(workingTime));
        }
    };
    
    /**
     * Only the time dialog is built by onCreateDialog; dates use the separate activity, so this id
     * makes onCreateDialog return null.
     */
    static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	Button date;
	Button time;
	
	//increment for the notifications
	int count = 1;

	Ixlavan ixlavan;
	Intent intent;
	SharedPreferences.Editor prefEditor;
	SharedPreferences _sharedPreferences;
	//populate repeat
	String repeat = "Не повторять";

	
	String ringtone = "content://settings/system/ringtone";
	Ringtone ringtoneTitle;
	protected static final int RINGTONE_RESULT = 1004;
	Typeface tf;
	static final int PICK_DATE_REQUEST = 123;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The calendar built here is not read; the dialog takes its start time from mHour and
        // mMinute, in 24-hour mode when militaryTime is set.
        Calendar cal = Calendar.getInstance();
    	long myTime = System.currentTimeMillis();
    	cal.setTimeInMillis(myTime);
    
        switch (id) {
        case TIME_DIALOG_ID:
            return new TimePickerDialog(this,
                    mTimeSetListener, mHour, mMinute, militaryTime);
        }
        return null;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {

    	// Re-derives every date and time field from workingTime each time a dialog is shown, so
    	// the picker opens at the displayed time.
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(workingTime);
    	
    	if (militaryTime){
    		mHour = cal.get(Calendar.HOUR_OF_DAY);
        	mMinute = cal.get(Calendar.MINUTE);
        	mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DAY_OF_MONTH);
    	}
    	else{
    		mHour = cal.get(Calendar.HOUR_OF_DAY);
        	mMinute = cal.get(Calendar.MINUTE);
        	mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DAY_OF_MONTH);
    	}

        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        case TIME_DIALOG_ID:
            ((TimePickerDialog) dialog).updateTime(mHour, mMinute);
            break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.feedback:
	        	ixlavan.sendFeedback();
	            break;
	        case R.id.shareApp:
	        	ixlavan.shareApp("Call Reminder Pro");
	            break;	            
	        default:
	            break;
	    }
	    return true;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// Any result other than RESULT_OK is only logged, including a cancelled ringtone, speech
		// or date pick.
		if (resultCode == Activity.RESULT_OK){
			
			switch(requestCode){
			case RESULT_SPEECH:
				if (resultCode == RESULT_OK && null != data) {
					ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Capitalises the first character of the top recognition result and appends it
					// with a trailing space, then moves the cursor to the end. Example: "call mom"
					// added to "Hi " gives "Hi Call mom ".
					noteText.setText(noteText.getText().toString()
						+ Character.toUpperCase(text.get(0).charAt(0)) + text.get(0).substring(1) + " ");
					noteText.setSelection(noteText.getText().length());
				}
				
				break;
			case RINGTONE_RESULT:
				// The picked URI replaces the ringtone for this reminder, and its title is shown
				// in the label.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				ringtone = uri.toString();
				ringtoneTitle = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
				ringtoneText.setText(ringtoneTitle.getTitle(this));
				break;
			case PICK_DATE_REQUEST:
				Calendar newCal = Calendar.getInstance();
				// Falls back to epoch 0 if the extra is missing. Only year, month and day are
				// taken, so the hour and minute chosen earlier stay as they are.
				newCal.setTimeInMillis(data.getLongExtra("date", 0));
				workingTime = newCal.getTimeInMillis();
				date.setText(dateFormat.format(workingTime));
				
	         	mYear = newCal.get(Calendar.YEAR);
	            mMonth = newCal.get(Calendar.MONTH);
	            mDay = newCal.get(Calendar.DAY_OF_MONTH);
				break;
			}
			

		}
		
		else{
			// a warning message
			 String logTag = "Call Reminder";
		      Log.w(logTag, "Warning: activity result not ok");
		}

	}
	
   /**
    * Looks the buttons up afresh. The date label always shows today's date, while the time label
    * shows workingTime.
    */
   public void setTime(){
    	
    	//update the time and date buttons
    	Button time = (Button) findViewById(R.id.time);
	    Button date = (Button) findViewById(R.id.date);
		    
		long now = System.currentTimeMillis();    	
    
		date.setText(dateFormat.format(now));
		time.setText(timeFormat.format(workingTime));	
		
			
    }


}
