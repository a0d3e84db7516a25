/*
 * Activity screen that composes a scheduled text message. The user fills in a name, number and
 * message, picks a time, date, repeat label and ringtone, then saves. Saving schedules an
 * AlarmManager broadcast to AlarmReceiver and inserts a matching row through DBAdapter before the
 * screen finishes. Contact names for the autocomplete load on a background AsyncTask. Numbers come
 * from the contacts provider, the system contact picker or the app's CallLog activity, and a
 * choice dialog appears when a contact has several numbers. The chosen moment is held twice: in
 * mYear/mMonth/mDay/mHour/mMinute, which computeMillis turns into alarmTime, and in workingTime,
 * which drives the time and date buttons and the pickers. Every launched activity answers through
 * onActivityResult, keyed by the request-code constants.
 */
package com.ixlavan.callreminder.pro;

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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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

/**
 * Shared mutable fields carry state between the listeners, the dialogs and onActivityResult, so
 * every handler reads and writes the same name, number, id, time and repeat values.
 */
public class AutoSms extends Activity {
	
	private static final String DEBUG_TAG = "Call Reminder";
	/**
	 * Request codes for startActivityForResult. Each must be distinct so onActivityResult can tell
	 * which child activity answered.
	 */
	protected static final int RINGTONE_RESULT = 1004;
    private int mYear;
    private int mMonth;
    private int mDay;
    protected static final int CONTACT_PICKER_RESULT = 1001;
    protected static final int CALL_LOG_RESULT = 1002;
    /**
     * Captured when the activity object is constructed and read only in onCreate to seed the date
     * and time fields.
     */
    final Calendar c = Calendar.getInstance();
    /**
     * Created with this activity as context. It is opened in onResume and closed in onPause and
     * onStop, so inserts only happen while the screen is in the foreground.
     */
    final DBAdapter db = new DBAdapter(this);
    String name = "";
    /**
     * Number to be saved. It is set from picker dialogs and read back from numberText on save,
     * then reset to null afterwards.
     */
    String number = null;
    CheckBox confirmCheckBox;
    AutoCompleteTextView nameText;
    EditText numberText;
    String dialogText = "";
    /**
     * Replaced in onCreate and onResume by "HH:mm" or "h:mm a" according to the "Military Time"
     * preference.
     */
    DateFormat timeFormat = new SimpleDateFormat("h:mm a");
    DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Epoch milliseconds of the scheduled send, filled by computeMillis just before the alarm is
     * set and the row is written.
     */
    private long alarmTime;
    /**
     * Contact id of the current recipient. It is set by the autocomplete, the launching intent,
     * the contact picker and the call log lookup, and cleared after a save.
     */
    private String id = null;
    protected static final int RESULT_SPEECH = 1003;
    private String note;
    EditText noteText;
    private CharSequence choice = null;
    int chosenNumber;
    String numberType;
    String[] numberResult;
    static final int DATE_DIALOG_ID = 0;
    /**
     * Last value read from and written back to the "Count" preference. It doubles as the
     * PendingIntent request code and a stored row field.
     */
    int count = 1;
    /**
     * Label of the chosen repeat option, stored as-is in the row. It starts and resets to the
     * first option of repeat().
     */
    String repeat = "Не повторять";
    static final int TIME_DIALOG_ID = 1;
    static final int PICK_DATE_REQUEST = 123;
    private int mHour;
    private int mMinute;
    /**
     * Epoch milliseconds shown on the time and date buttons and handed to the date picker. It is
     * kept in step with the m* fields by the picker callbacks.
     */
    long workingTime;
    Button time;
    Button date;
    TextView repeatText;
    int confirm;
    SharedPreferences _sharedPreferences;
    SharedPreferences.Editor prefEditor;
    /**
     * Ringtone URI string stored with the row. It starts from the "Ringtone" preference and is
     * replaced by RINGTONE_RESULT.
     */
    String ringtone = "content://settings/system/ringtone";
    Ringtone ringtoneTitle;
    String languagePref;
    Typeface tf;
    TextView ringtoneText;
    int advert;
    boolean showAds;
    View view;
    String theNumber;
    /**
     * Result of splitting an autocomplete entry on its colon; element 0 is the number part.
     */
    String[] parts;
    boolean militaryTime;
    RelativeLayout optionsContainer;
    String description;
    String numberForCalendar;
    Ixlavan ixlavan;
    String autoId;
    String autoName;
    String autoNumber;
    RelativeLayout sms_diversion;
    RelativeLayout notable_notes;
    RelativeLayout shop_easy;
    RelativeLayout missed_call;
    RelativeLayout proximity_control;
    String appVersion;
    /**
     * Parallel lists filled by the getNumbers task, so index i of contactIds is the id of the name
     * at index i of contactNames.
     */
    ArrayList<String> contactIds;
    ArrayList<String> contactNames;
    ArrayAdapter<String> adapter;
 	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so the two calls stay paired per
		// visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Main Loaded");
	}
    
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		
		super.onCreate(savedInstanceState);
		// The title-less window feature has to be requested before setContentView adds content;
		// the framework throws if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.create_auto_sms);
		setTitle("Compose Auto SMS");
		
		 // With readAgain false, preference defaults are written only if they were never applied
		 // before, so user changes are not overwritten.
		 PreferenceManager.setDefaultValues(this, R.xml.preference, false);
		 ixlavan = new Ixlavan(this);
		 _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		 prefEditor = _sharedPreferences.edit();
		 ringtone = _sharedPreferences.getString("Ringtone", "content://settings/system/ringtone");
		 // The font asset path comes from the "font" preference, with an italic Roboto file as the
		 // fallback.
		 tf = Typeface.createFromAsset(getAssets(),_sharedPreferences.getString("font","fonts/Roboto-LightItalic.ttf"));

		// Capture our AutoText label
		nameText = (AutoCompleteTextView) findViewById(R.id.name);
		numberText = (EditText) findViewById(R.id.number);
		noteText = (EditText) findViewById(R.id.noteEditText);
		repeatText = (TextView) findViewById(R.id.repeatText);
		confirmCheckBox = (CheckBox) findViewById(R.id.confirmCheckBox);
		ringtoneText = (TextView) findViewById(R.id.textView3);
		optionsContainer = (RelativeLayout) findViewById(R.id.optionsContainer);
		
		
		repeatText.setTypeface(tf);
		confirmCheckBox.setTypeface(tf);
		 
		 // The preference defaults to true, so the box starts checked unless the user turned it
		 // off.
		 if (_sharedPreferences.getBoolean("confirm_sms", true))
		 {
			 confirmCheckBox.setChecked(true);			 
		 }
		 
		//Set up list of contacts
		
		new getNumbers().execute();
		
		// When a suggestion is chosen, the handler finds all numbers stored under that exact
		// display name and resolves the contact id. It then either fills the number directly or
		// asks the user to pick one.
		nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				
				String selectedName = parent.getItemAtPosition(position).toString();
				nameText.setText(selectedName);
				// A threshold of 150 typed characters keeps the suggestion list from reopening
				// over the name just chosen. Tapping the field lowers it back to 1.
				nameText.setThreshold(150);
				
				InputMethodManager inputManager = (InputMethodManager)
			             getSystemService(AutoSms.this.INPUT_METHOD_SERVICE); 

			        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
			                                             InputMethodManager.HIDE_NOT_ALWAYS);
			        
			    	ArrayList<String> numbers = getPhoneNumber(selectedName,AutoSms.this.getApplicationContext());  
			    	
	        		 // indexOf returns the first match, so when several contacts share a display
	        		 // name the id of the earliest one in sort order is used.
	        		 id = contactIds.get(contactNames.indexOf(selectedName));
				       	
			    	final CharSequence[] items = new CharSequence[numbers.size()];
	        		
	        		for (int g = 0; g < numbers.size(); g++)
	        		{	        											
			    		items[g] = numbers.get(g);
	        		}
	        		
	        		// Entries look like "12345 :  Mobile". Splitting on ':' and trimming part 0
	        		// gives "12345", which becomes the default number.
	        		if (items.length > 0)
	        		{
	        			parts = items[0].toString().split("\\:");
        				theNumber = parts[0].trim();
	        		}
		    		
		    		// With more than one number, the first stays preselected in theNumber. Each
		    		// tap in the list replaces it, OK copies it into the field and into number,
		    		// and Cancel clears both the name and number fields.
		    		if (items.length > 1)
	        		 {
	        			parts = items[0].toString().split("\\:");
	        			theNumber = parts[0].trim();
	        			 //ask the user which phone number to get
	        			 AlertDialog.Builder builder = new AlertDialog.Builder(AutoSms.this);	        			 
	        			 builder.setTitle("Выберите номер");		        			 
	        			 builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
	        				 public void onClick(DialogInterface dialog, int item) {
	        					 
	        					 		parts = items[item].toString().split("\\:");	 			  
	        					 		theNumber = parts[0].trim();
	                      	           		        
	        					 	}
	        			 });
	        			 builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
	        			 {
	        				       
	        					 public void onClick(DialogInterface dialog, int id)
	        		                {
	        					 		 
	        					 			  numberText.setText(theNumber);
	        					 			  dialog.cancel();
	        					 			  //load number into main app
	        					 			  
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
	        		 else
	        		 {
	        			 
	        			 //if there is only one number go with that one
	        			 
	        			 if (theNumber != null)
	        			 {
	        				 numberText.setText(theNumber);
	        			 }
	        			 else
	        			 {
	        				 Toast.makeText(AutoSms.this, "No number found for contact!", Toast.LENGTH_LONG).show();
							 numberText.setText("");
	        			 }
	        			 
	        		}
			}} );
		

		// Save, cancel, time and date buttons are wired below. time and date are fields because
		// the time listener and date result update their text later.
		ImageButton contacts = (ImageButton) findViewById(R.id.contacts);
		Button save = (Button) findViewById(R.id.save); 
		Button cancel = (Button) findViewById(R.id.cancel); 
		time = (Button) findViewById(R.id.time);
		date = (Button) findViewById(R.id.date);
		ImageButton callLog = (ImageButton) findViewById(R.id.call_log);
		
		save.setTypeface(tf);
		cancel.setTypeface(tf);
		time.setTypeface(tf);
		date.setTypeface(tf);
		
		// get the current date
		mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // Read again in onResume so a change made in settings while this screen was paused takes
        // effect.
        militaryTime = _sharedPreferences.getBoolean("Military Time", false);      
        
        if (militaryTime)
        {
        	timeFormat = new SimpleDateFormat("HH:mm");
        }
        else
        {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
		
		// The working time starts at the current moment, matching the m* fields captured above.
		workingTime = System.currentTimeMillis();
		
		// display the current date (this method is below)
        setTime();
        
		//try to grab an intent if there is one
      
		try
		{
	    // A launching activity may prefill the form through the "Имя", "Number" and "Contact Id"
	    // extras. A non-empty number means the recipient is known, so focus jumps to the message
	    // and suggestions are suppressed for the prefilled name.
	    Intent intent = getIntent();
	    	    
	    nameText.setText(intent.getStringExtra("Имя"));
	    numberText.setText(intent.getStringExtra("Number"));
	    id = intent.getStringExtra("Contact Id");
	    
	    
	    //set focus to the sms text box
	    
	    if (intent.getStringExtra("Number") != null && !intent.getStringExtra("Number").equals(""))
	    {
	    	
	    	nameText.setThreshold(150);
	    	
	    	noteText.requestFocus();
	    }
	    
		}
		
	    catch (Exception e)
	    {
	    	// A failure here only skips the prefill; any fields already set keep their values.
	    	e.printStackTrace();
	    	
	    }
		
		// add listener to button
		
		contacts.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
                // Create the intent to "pick" the contact. This merely pulls up
                // the Contacts application, but otherwise has nothing to do with it.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The picked contact URI comes back in onActivityResult under
                // CONTACT_PICKER_RESULT.
                startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
            }

		
		});
		
		//This event will get called when the call log button gets pushed
		
callLog.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
                
				// queryIntentActivities confirms the explicit CallLog intent resolves before
				// launching it. If it does not, a dialog explains that no call log is available.
				Intent intent = new Intent(AutoSms.this, CallLog.class);

				//Ensure that there's a call log activity available to handle the intent
				
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,0);
				boolean isIntentSafe = activities.size() > 0;
				
				if (isIntentSafe)
				{
					// Launch the call log to pick an entry
					startActivityForResult(intent, CALL_LOG_RESULT);
				}
				
				
				
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(AutoSms.this);

					TextView input = new TextView(AutoSms.this);
					input.setText("Your device does not appear to have call log capability.");
					input.setTextSize(18);
					input.setPadding(20, 15, 20, 15);
					input.setTextColor(Color.WHITE);
					alert.setView(input);
					alert.setTitle("Журнал вызовов не найден");

					alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
											                             
							}
						});

					alert.show();
				}
            }
		
		});
		
		
		// Saving needs a non-empty name, number and message. If any is empty, only a dialog is
		// shown and nothing is scheduled or stored.
		save.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
				
				
					Intent receiverIntent = new Intent(AutoSms.this, AlarmReceiver.class);  
                	                	
					// Setting name, number and note to string to avoid having to use the findviewbyid
		            // repeatedly
                                       
                    //check to see if the user enters a name and a number
                	if (nameText.getText().toString().equals("") || numberText.getText().toString().equals("") || noteText.getText().toString().equals(""))
                	{
                		AlertDialog.Builder alert = new AlertDialog.Builder(AutoSms.this);

           				
           				TextView input = new TextView(AutoSms.this);
           				
           				input.setText("Введите имя, номер и СМС сообщение.");
           				input.setTextSize(18);
           				input.setPadding(20, 15, 20, 15);
           				input.setTextColor(Color.WHITE);
           				alert.setView(input);
           					
           				alert.setTitle("Обязательное поле");

           				alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
           					public void onClick(DialogInterface dialog, int whichButton) {
           						
           					}
           				  });
           					     
           				alert.show();
                	}                	
                		else
                		{
                        	
                		name = nameText.getText().toString();
                		number = numberText.getText().toString();
                		note = noteText.getText().toString();
                		
                		// The placeholder names "(Отсутствует)" and "Unavailable" are replaced by
                		// the number itself, so the stored row always names someone reachable. The
                		// call log result sets "Unavailable" when it has no real number.
                		if (name.equalsIgnoreCase("(Отсутствует)"))
                		{
                			name = number;
                		}
                		
                		if (name.equalsIgnoreCase("Unavailable"))
                		{
                			name = number;
                		}
                		
						// Refreshes the button labels before the alarm is computed; it does not
						// change the m* fields that computeMillis reads.
						setTime();
						
						// The counter is incremented and persisted before use, so each save gets a
						// new value. With no stored "Count" the default is 1, the first save uses
						// 2 and the next uses 3.
						count = _sharedPreferences.getInt("Count", 1);
						 
						//add one to whatever is saved in the list so it's not such a high number
						count += 1;
							
					    // save the number to the list
						
						prefEditor.putInt("Count", count);
						prefEditor.commit();
						
						receiverIntent.putExtra("Count", count);
						
						// Using count as the request code gives each save its own PendingIntent,
						// so FLAG_UPDATE_CURRENT only replaces one with the same count. The
						// broadcast carries just this count, the same value passed to
						// db.insertTitle below.
						PendingIntent sender = PendingIntent.getBroadcast(AutoSms.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						// Compute millis from hour, minute, yr, mn, and day.
												
						computeMillis();
																				
						//finally, set the alarm up by using AlarmManager
						  AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
						  // RTC_WAKEUP fires at wall-clock time even when the device sleeps. set
						  // schedules one delivery; the repeat label is only stored in the row.
						  am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
						 
						  // The checkbox becomes the 1 or 0 confirm flag passed to the row.
						  if (confirmCheckBox.isChecked())
						  {
							  confirm = 1;
						  }
						  
						  else
						  {
							  confirm = 0;
						  }
							
						  // alarmTime is passed in two argument positions and the ringtone URI
						  // chosen on this screen is stored with the row.
						  db.insertTitle(number, name, repeat, alarmTime, count, note, "-5", "extra_1", "extra_2", alarmTime, ringtone, confirm);	
						  // After the insert the form is reset to defaults, in case the screen is
						  // seen again before finish completes.
						  repeat = "Не повторять";
		
				          // Reset our title text and time text
						  
						  repeatText.setText("Не повторять");
						  
						  
		
						  nameText.setText("");
						  numberText.setText("");
						  noteText.setText("");
						  dialogText = "";
						  // numberForCalendar keeps the saved number because number is cleared on
						  // the next line.
						  numberForCalendar = number;
							
						  number = null;
							  
						  // Puts the m* fields back to the current time so no later computeMillis
						  // reuses the saved moment.
						  resetMillis();
							  
						 	workingTime = System.currentTimeMillis();
						 	
						 	time.setText(timeFormat.format(workingTime));
							date.setText(dateFormat.format(workingTime));
							
							id = null;
																				
							// name is not cleared above, so the confirmation still shows the
							// recipient just saved.
							Toast.makeText(getApplicationContext(), "Авто СМС для " + name + " сохранено.",Toast.LENGTH_SHORT).show();
							
							description = note;
							
							Map<String, String> articleParams = new HashMap<String, String>();
							 
					        articleParams.put("Расположение", "Главный экран");
					        
					        note = null;														        
						  
						  
						 // The screen closes after every successful save.
						 finish();
                		}
                	}
				          
				  
            });
		
		// Cancel discards the draft without scheduling or storing anything.
		cancel.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
				
				
					note = "";
					dialogText = "";
					finish();
                }
        	
        	});
		
		 
		time.setOnClickListener(new View.OnClickListener() 
		{            
			@Override
            public void onClick(View v) 
			{				
				// showDialog builds the dialog once through onCreateDialog, then calls
				// onPrepareDialog before every display.
				showDialog(TIME_DIALOG_ID);									
			}
        	});
		
		date.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
				// The date picker is a separate activity that receives workingTime as "date" and
				// returns the chosen millis through PICK_DATE_REQUEST.
				Intent intent = new Intent(v.getContext(), CalendarView.class);

				Calendar cal = Calendar.getInstance();
				
				cal.setTimeInMillis(workingTime);

				intent.putExtra("date", cal.getTimeInMillis());

				// start dialog and wait for a result

				startActivityForResult(intent, PICK_DATE_REQUEST);
				
				
				
            }
        	
        	});
		
		nameText.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
				// Tapping the name field restores normal suggestions after the 150 or 50
				// thresholds set elsewhere.
				nameText.setThreshold(1);
                }
        	
        	});
		
		// Listen for scrolling on the scrollview.
		
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		
		// Any touch on the scroll view clears focus from the three text fields. Returning false
		// lets the scroll view still handle the scroll.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			
		@Override
		
		public boolean onTouch(View v, MotionEvent event) {

		// When scrolling, the scrollview should take the focus away from the text fields.
		
		if (nameText.hasFocus() == true)
		{
			nameText.clearFocus();
		}
		if (numberText.hasFocus() == true)
		{
			numberText.clearFocus();
		}
		if (noteText.hasFocus() == true)
		{
			noteText.clearFocus();
		}
		return false;

		}
		
		});
        	
    }
	
	/**
	 * Opens the database for the foreground period and reapplies the 24-hour preference. It then
	 * redraws both buttons from workingTime so they match any change made while paused.
	 */
	@Override
	protected void onResume() {
		
		 db.open();
		 
		 militaryTime = _sharedPreferences.getBoolean("Military Time", false);      
	        
	        if (militaryTime)
	        {
	        	timeFormat = new SimpleDateFormat("HH:mm");
	        }
	        else
	        {
	            timeFormat = new SimpleDateFormat("h:mm a");
	        }	
	        
		
		
		time.setText(timeFormat.format(workingTime));
		date.setText(dateFormat.format(workingTime));
		
		
		//focus avoider
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard that focus on the name field would otherwise raise on return.
		imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
		
		super.onResume();
		
		
		
	}
	
	@Override
	protected void onPause() {
		
		
		super.onPause();
		// Closed while paused; onResume opens it again.
		db.close();
		
	}
	
	@Override
	protected void onStop() {
		
		
		// Closes the database, hides the keyboard and ends the analytics session opened in
		// onStart.
		db.close();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
		
		FlurryAgent.onEndSession(this);
		super.onStop();
		
		
	}
	
	
	/**
	 * Builds alarmTime from the five m* fields on top of the current clock. Seconds and
	 * milliseconds keep their current values because the calendar is not cleared. For example,
	 * mHour 14 and mMinute 30 give 2:30 PM on the chosen day plus whatever seconds were on the
	 * clock at save. mMonth is zero-based, as Calendar.MONTH is.
	 */
	private void computeMillis()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,mHour);
		cal.set(Calendar.MINUTE,mMinute);
		cal.set(Calendar.MONTH,mMonth);
		cal.set(Calendar.DAY_OF_MONTH,mDay);
		cal.set(Calendar.YEAR,mYear);
		alarmTime = cal.getTimeInMillis();
		
	}
	
	/**
	 * Reloads the five m* fields from the current clock, without touching workingTime.
	 */
	private void resetMillis()
	{
		Calendar cal = Calendar.getInstance();
		mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mYear = cal.get(Calendar.YEAR);
		
	}
	
	/**
	 * Opens the system ringtone picker with the current URI preselected, silence hidden and all
	 * ringtone types listed. The pick returns under RINGTONE_RESULT.
	 */
	public void chooseRingtone(View v)
	{
		
    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for this reminder");
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
    	startActivityForResult(intent, RINGTONE_RESULT);
		
	}
	
	
	/**
	 * Each choice writes its own label both to repeatText and to repeat. That label string is what
	 * the save stores, so changing the items text changes the stored values.
	 */
	public void repeat(View v)
	{
		         
		final CharSequence[] items = {"Не повторять", "Ежедневно", "Еженедельно", "Две недели", "Ежемесячно", "Ежегодно"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Параметры повторов");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	switch (item)
		    	{
		    	
		    	// No repeat
		    	
		    	case 0:
		    	
		    		repeatText.setText("Не повторять");
		    		repeat = items[item].toString();
		    		
		    		
		    	break;
		    	
		    	// Daily
		    		
		    	case 1:
		    		
		    	repeatText.setText(items[item]);
		    		repeat = items[item].toString();
		    		
		    	break;
		    		
		    	// Weekly
		    		
		    	case 2:
		    		
		    	repeatText.setText(items[item]);
		    		repeat = items[item].toString();
		    		
		    	break;
		    	
		    	// Every two weeks
		    		
		    	case 3:
		    		
		    	repeatText.setText(items[item]);
		    		repeat = items[item].toString();
		    		
		    	break;
		    	
		    	// Monthly
		    		
		    	case 4:
		    		
		    	repeatText.setText(items[item]);
		    		repeat = items[item].toString();
		    		
		    	break;
		    	
		    	// Yearly
		    		
		    	case 5:
		    		
		    	repeatText.setText(items[item]);
		    		repeat = items[item].toString();
		    		
		    	break;
		    	
		    	}}});
				          		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Opens the tab screen and closes this one, dropping any unsaved draft.
	 */
	public void home(View v)
	{
		
		Intent myIntent = new Intent(AutoSms.this, ReminderTabs.class);		
		AutoSms.this.startActivity(myIntent);
		finish();
		
	}
	
	/**
	 * Asks for the preferred recognition language, then launches speech recognition. The ordered
	 * broadcast is answered asynchronously, so the EXTRA_LANGUAGE sent below is whatever
	 * languagePref held before this call, null on the first use.
	 */
	public void speakText(View v)
	{
		
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		
		// Receives the preferred recognition language
		class LanguageDetailsChecker extends BroadcastReceiver {
		    private List<String> supportedLanguages;

		    @Override
		    public void onReceive(Context context, Intent intent)   {
		        Bundle results = getResultExtras(true);
		        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
		            languagePref =
		                results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
		        }
		    }
		}
		
		sendOrderedBroadcast(
				detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
		
		
		try {
		    // Recognised text returns under RESULT_SPEECH. If no recogniser activity exists, the
		    // catch shows a toast instead.
		    startActivityForResult(intent, RESULT_SPEECH);
		    
		} catch (ActivityNotFoundException a) {
		    Toast t = Toast.makeText(getApplicationContext(),"Oops! Your device doesn't support Speech to Text",Toast.LENGTH_SHORT);
		    t.show();
		}
		
	}
	
	/**
	 * Opens the store listing for another app and logs an "Ad Clicked" event naming it. The four
	 * methods that follow do the same for other listings.
	 */
	public void smsDiversion (View v)
	{
		
		Intent browserIntent = new
				  Intent(Intent.ACTION_VIEW,
				  Uri.parse("market://details?id=com.ixlavan.smsdiversion"));
				  startActivity(browserIntent);
				  
				  Map<String, String> articleParams = new HashMap<String, String>();
					 
			        articleParams.put("Application", "SMS Diversion");
			       
			        						        
			        FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	/**
	 * Same pattern as smsDiversion with a different store listing and event parameter.
	 */
	public void notableNotes (View v)
	{
		
		Intent browserIntent = new
				  Intent(Intent.ACTION_VIEW,
				  Uri.parse("market://details?id=com.ixlavan.notablenotes"));
				  startActivity(browserIntent);
				  
				  Map<String, String> articleParams = new HashMap<String, String>();
					 
			        articleParams.put("Application", "Notable Notes");
			       
			        						        
			        FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	/**
	 * Same pattern as smsDiversion with a different store listing and event parameter.
	 */
	public void missedCall (View v)
	{
		
		Intent browserIntent = new
				  Intent(Intent.ACTION_VIEW,
				  Uri.parse("market://details?id=com.ixlavan.missedcall"));
				  startActivity(browserIntent);
				  
				  Map<String, String> articleParams = new HashMap<String, String>();
					 
			        articleParams.put("Application", "Missed Call Repeat");
			       
			        						        
			        FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	/**
	 * Same pattern as smsDiversion with a different store listing and event parameter.
	 */
	public void proximityControl (View v)
	{
		
		Intent browserIntent = new
				  Intent(Intent.ACTION_VIEW,
				  Uri.parse("market://details?id=com.ixlavan.proximity"));
				  startActivity(browserIntent);
				  
				  Map<String, String> articleParams = new HashMap<String, String>();
					 
			        articleParams.put("Application", "Proximity Control");
			       
			        						        
			        FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	/**
	 * Same pattern as smsDiversion with a different store listing and event parameter.
	 */
	public void shopEasy(View v)
	{
		
		Intent browserIntent = new
				  Intent(Intent.ACTION_VIEW,
				  Uri.parse("market://details?id=com.ixlavan.shopeasy"));
				  startActivity(browserIntent);
				  
				  Map<String, String> articleParams = new HashMap<String, String>();
					 
			        articleParams.put("Application", "Shop Easy");
			       
			        						        
			        FlurryAgent.logEvent("Ad Clicked", articleParams);
		
	}
	
	/**
	 * Only TIME_DIALOG_ID gets a dialog: a time picker in 24-hour view when militaryTime is set,
	 * started from mHour and mMinute. Any other id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		 
        
		
		Calendar cal = Calendar.getInstance();
	    long myTime = System.currentTimeMillis();
	    cal.setTimeInMillis(myTime);
		
        switch (id) {
        
        case TIME_DIALOG_ID:        		
            
        	dialog =  new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
            		militaryTime);  
            
            break;        
                      
        default:
        	dialog = null;
            break;
        }    
        
        
        
        return dialog;
    }
	
	/**
	 * Runs before every display and reloads all five m* fields from workingTime. The picker
	 * therefore shows the time last set, even after resetMillis changed the fields.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {

		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(workingTime);
	    
	    if (militaryTime)
	      {
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
	      } else
	      {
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
	
	/**
	 * Inflates the shared menu; the share and feedback entries are handled by
	 * onOptionsItemSelected.
	 */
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
	    
	    
	    case R.id.shareApp:
	      
	    	// Both menu actions are delegated to the Ixlavan helper built in onCreate.
	    	ixlavan.shareApp("Call Reminder Pro");
	        
	      break;
	      
	    case R.id.feedback:
	      
	    	ixlavan.sendFeedback();
	        
	      break;
	      
	      }
	    return true;

	}
	
	
	/**
	 * Stores the picked hour and minute, then rebuilds workingTime from them and the current m*
	 * date. This keeps the button, onResume and the next onPrepareDialog in agreement.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            
			mHour = hourOfDay;
            mMinute = minute;
            
            Calendar cal = Calendar.getInstance();
		    cal.set(Calendar.HOUR_OF_DAY, mHour);
		    cal.set(Calendar.MINUTE, mMinute);
		    cal.set(Calendar.MONTH, mMonth);
		    cal.set(Calendar.DAY_OF_MONTH, mDay);
		    cal.set(Calendar.YEAR, mYear);
		    workingTime = cal.getTimeInMillis();
            time.setText(timeFormat.format(workingTime));
          
        }
    };

		
    /**
     * The date button shows the current day and the time button shows workingTime. The local
     * lookups shadow the fields of the same names but find the same views.
     */
    public void setTime(){
        
		Button time = (Button) findViewById(R.id.time);
        Button date = (Button) findViewById(R.id.date);
        
        
        long now = System.currentTimeMillis();
        date.setText(dateFormat.format(now));
        time.setText(timeFormat.format(workingTime));
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		// Any non-OK result, including a cancelled picker, only logs a warning and leaves the form
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
	      
			switch (requestCode) {
					
				// The returned "date" millis, or 0 if the extra is missing, becomes workingTime
				// and sets the year, month and day. mHour and mMinute are left alone, so the time
				// chosen earlier is kept.
				case PICK_DATE_REQUEST:
					
					Calendar newCal = Calendar.getInstance();
					newCal.setTimeInMillis(data.getLongExtra("date", 0));
					workingTime = newCal.getTimeInMillis();
					date.setText(dateFormat.format(workingTime));
					mYear = newCal.get(Calendar.YEAR);
					mMonth = newCal.get(Calendar.MONTH);
					mDay = newCal.get(Calendar.DAY_OF_MONTH);
					
				
				break;
				
				case CONTACT_PICKER_RESULT:
					
				// Starts empty so the dialog logic in finally still works if the queries throw
				// before it is filled.
				String[] phones = new String[0];
				
				
				Cursor cursor = null;
				try
				{
					Uri result = data.getData();
					Log.v("Напоминание о звонке", "Got a contact result: " + result.toString());
		            // get the contact id from the Uri
		            
		            id = result.getLastPathSegment();
		            number = null;
		            Cursor phones1 = this.getContentResolver().query(
		            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
		
		            // get the phone number
		            
		            phones = new String [phones1.getCount()];
		            numberResult = new String [phones1.getCount()];
		            if (phones1.moveToFirst())
		            {
		                do 
		                {
		                	int type = phones1.getInt(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		                	String customLabel = phones1.getString(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
		                	// getType stores the label in numberType. A TYPE_CUSTOM row uses its
		                	// own LABEL column instead.
		                	getType(type);
		                	String numType;
		                	
		                	if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
		                	{
		                		numType = customLabel;
		                	}
		                	else
		                	{
		                		numType = numberType;
		                	}
				            
				            numberResult[phones1.getPosition()] = phones1.getString(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                    // After the loop, number holds the last row's number. It is only used
		                    // directly when the contact has exactly one.
		                    number = phones1.getString(phones1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                    
		                    phones[phones1.getPosition()] = number + "  " +  numType;
		                    
		                } while (phones1.moveToNext());
		            }
		            phones1.close();

		            // query the picked contact for its display name
		            
					cursor = getContentResolver().query(result, null, null, null, null);
					
					if (cursor.moveToFirst()) {
						
						name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						Log.v("Напоминание о звонке", "Got name: " + name);
						
						
					 } else {
					      Log.w("Напоминание о звонке", "Нет результатов");
					 }
				} catch (Exception e) {
					 Log.e("Напоминание о звонке", "Failed to get data!", e);
					} finally {
						// The finally block runs even after an exception, so the form is filled
						// with whatever name and phones were gathered before the failure.
						if (cursor != null) {
						  cursor.close();
						}
						
						
						// A threshold of 50 keeps the suggestion list from opening over the name
						// set from the picker.
						nameText.setThreshold(50);
						nameText.setText(name);
				        		
				    	final CharSequence[] items = phones;
				    		
				    			
				    	 // For several numbers, index 0 is preselected both in the list and in
				    	 // theNumber, so pressing OK without tapping uses the first number. Cancel
				    	 // clears both fields.
				    	 if (phones.length > 1)
				    		 {
				    			 
				    			 //ask the user which phone number to use
				    			 
				    			 choice = items[0];
				    			 theNumber = numberResult[0];
				    			 
				    			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    			        		
				    			 builder.setTitle("Выберите номер");
				    			 builder.setSingleChoiceItems(phones, 0, new DialogInterface.OnClickListener() {
				    			        		   public void onClick(DialogInterface dialog, int item) {
				    			        			   
					    			        		choice = items[item];
						    			        	chosenNumber = item;
						    			        	theNumber = numberResult[item];
				    			        		   number = theNumber;
				    			        		   
				    			        		   }
				    			        	   });
				    			        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				    			        		{
				    			        		       		        		 
				    			        		 public void onClick(DialogInterface dialog, int id)
				    		                        {
				    			        			 			  numberText.setText(theNumber);
				    		                                      dialog.cancel();
				    		                                      //load number into main app
				    		                                      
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
				    			} else if (number != null)
				    			{
				    				numberText.setText(number);
				    				
				    			} else
				    			{
				    				Toast.makeText(this, "No number found for contact!", Toast.LENGTH_LONG).show();
									numberText.setText("");
				    			}
				    	 // An empty display name only triggers a warning; the number may still
				    	 // have been filled.
				    	 if (name.length() == 0)
				    		{
				    		 	Toast.makeText(this, "No name found for contact.", Toast.LENGTH_LONG).show();
				    		}
					}
				break;
				
				case CALL_LOG_RESULT:
					if (resultCode == Activity.RESULT_OK) {
						
						// The call log returns "Имя" and "Number". When the number is
						// "(unavailable)", the name extra goes into the number field and the name
						// becomes "Unavailable", which the save then replaces with that number.
						String name = data.getStringExtra("Имя");
						String number = data.getStringExtra("Number");
							
						nameText.setThreshold(50);
						
						if (number.equalsIgnoreCase("(unavailable)"))
						{
							
							numberText.setText(name);
							nameText.setText("Unavailable");
							
						}
						
						else
						{
						
						numberText.setText(number);
						nameText.setText(name);
						
						}
						
						Cursor c = null, contact = null;
						try
						{
	
					    // Looks up the contact id for the number. id becomes "0" when no contact
					    // matches, or when the lookup throws; the fields that were already set
					    // stay.
					    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					    			  Uri.encode(number));
					    String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
	
					
					    c = getContentResolver().query(uri, projection, null, null, null);
					    
					    ContentResolver cr = getContentResolver();
					    contact = cr.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
					    long userId = 0;
					    
					    // The id is taken from the first matching lookup row, or stays 0 when no
					    // contact has this number.
					    if (contact.moveToFirst())
					    {
					    int userIdIndex = contact.getColumnIndex(ContactsContract.PhoneLookup._ID);
				        // (this location) is the column containing the user id you need
				        
					    	userId = contact.getLong(userIdIndex);
					    	
					    }
					    
					 	id = String.valueOf(userId);
	
					 while (c.moveToNext()) {
						
						
					 }
					 if (c != null) {
						  c.close();
						}
					 if (contact != null) {
						  contact.close();
						}
						  
						}
						
						catch (Exception e)
						{
							id = "0";
							if (c != null) c.close();
							if (contact != null) contact.close();
							
						}
						
					
				
				}
					
					break;
				
				case RESULT_SPEECH:
					if (resultCode == RESULT_OK && null != data) {
		
					    // The first recognition result is appended with its first letter
					    // upper-cased and a trailing space, and the cursor moves to the end. For
					    // example, "call me back" becomes "Call me back " added after the existing
					    // text.
					    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					  					    
		
					    noteText.setText(noteText.getText().toString() + Character.toUpperCase(text.get(0).charAt(0))+ text.get(0).substring(1) + " ");
					    
					    noteText.setSelection(noteText.getText().length());
					    
					}
					break;
					
				// The picked URI replaces ringtone, which is stored with the next save, and its
				// title is shown on the screen.
				case RINGTONE_RESULT:
        			
        			//get the title and the uri of the ringtone that was just selected
					
        			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        			
        			ringtone = uri.toString();
        			
        			ringtoneTitle = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
        			
        			ringtoneText.setText(ringtoneTitle.getTitle(this));
        			
        			
        			break;
					
		} 
	
		
	
	} else {
	      
		// gracefully handle failure
		Log.w("Напоминание о звонке", "Warning: activity result not ok");
		}

	}
		
		
	/**
	 * Maps a phone type constant to an English label in the numberType field. Unlisted types,
	 * including TYPE_OTHER, become "Other".
	 */
	private void getType(int phoneType) {
		
	    switch (phoneType) {

	    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
	    	numberType =  "Pager";
	    	break;

	    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
	    	numberType = "Car";
	    	break;

	    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
	    	numberType = "Company";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	    	numberType = "Home";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
	    	numberType = "Home Fax";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
	    	numberType = "Assistant";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
	    	numberType = "MMS";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	    	numberType = "Mobile";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
	    	numberType = "Radio";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	    	numberType = "Work";
	    	break;
	    	
	    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
	    	numberType = "Work Fax";
	    	break;
	    	
	    default:
	    	numberType = "Other";
	    	
	    }

  }
	
	/**
	 * Same mapping as getType but returned instead of stored, for use inside getPhoneNumber.
	 */
	private String getPhoneType(int phoneType) {

		String type = "";
			
		switch (phoneType) {

		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
		    type =  "Pager";
		    break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
		    type = "Car";
		    break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
		    type = "Company";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		    type = "Home";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		    type = "Home Fax";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
		    type = "Assistant";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
		    type = "MMS";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		    type = "Mobile";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
		    type = "Radio";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		    type = "Work";
		    break;
		    	
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		    type = "Work Fax";
		    break;
		    	
		default:
		    type = "Other";
			    	
		}
	
		    return type;
	}

  /**
   * Keeps only the digit characters of the input. For example, "(12) 3-4" gives "1234", text with
   * no digits gives "", and null gives null.
   */
  public static String getNumbers(String content) {
      
	if (content != null)
      {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < content.length(); i++) {
              char character = content.charAt(i);
              if (Character.isDigit(character)) {
                      buffer.append(character);
              }
      }
      return buffer.toString();
	}
      else
      {
    	  return null;
      }
  }
  
  /**
   * Builds a close-only dialog around a WebView. shouldOverrideUrlLoading loads each followed link
   * in the same view instead of handing it to another app.
   */
  private AlertDialog getWebDialog() {
  	AlertDialog.Builder alert = new AlertDialog.Builder( this );
  	alert.setTitle("Title here");
  	WebView wv = new WebView(this);
  	wv.loadUrl("http://apps.example/privacy-policy/");
  	wv.setWebViewClient(new WebViewClient() { 
  	    @Override
  	    public boolean shouldOverrideUrlLoading(WebView view, String url)
  	    {
  	        view.loadUrl(url);
  	        return true;
  	    }
  	});
  	alert.setView(wv);
  	alert.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
  		@Override
  		public void onClick(DialogInterface dialog, int id) {
  		}
  	});
  	
  	return alert.create();
  	
  }
  
 
  /**
   * Returns one "number :  label" entry for each phone row whose display name equals contactName
   * exactly. Contacts sharing that name have their numbers merged into one list. An empty list
   * means no rows matched.
   */
  public ArrayList<String> getPhoneNumber(String contactName, Context context)
  {
  	ArrayList<String> phoneNumbers = new ArrayList<String>();
  	String name = contactName;
  	String selection="(display_name == ? )";
  	String[] projection = new String[]{
  			ContactsContract.CommonDataKinds.Phone.NUMBER,
  			ContactsContract.CommonDataKinds.Phone.TYPE,
  			ContactsContract.CommonDataKinds.Phone.LABEL};
  	
  	// The name is passed as a selection argument, so quotes in it do not change the query.
  	Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,selection, new String[]{name}, null);      // Contacts URI
  	
  	if(c.moveToFirst())
  	{
  		do{
  			String customLabel = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
  			
  			if (c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
  			{
  				phoneNumbers.add(c.getString(0) + " :  " + customLabel);	            		
  			}
  			else
  			{	
  			    phoneNumbers.add(c.getString(0) + " :  " + getPhoneType(c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
  			}
  		}while (c.moveToNext());
  	}
  	
  	c.close();
  	
  	return phoneNumbers;
  }
  
  /**
   * Background loader for the autocomplete. doInBackground fills the two parallel lists and
   * onPostExecute binds contactNames to the name field on the UI thread.
   */
  private class getNumbers extends AsyncTask<String, String, String> {
  	
  	
  	ProgressDialog Dialog = new ProgressDialog(AutoSms.this);
  		
  	@Override
  	protected void onPreExecute() {
  		
  		Dialog.setMessage("Getting Contacts");
  		Dialog.setCancelable(false);
  	}
  	

  	@Override
  	protected String doInBackground(String... params) {
  	
  		contactIds = new ArrayList<String>();
  		contactNames = new ArrayList<String>();

  		// Names are sorted in locale-aware ascending order, which is also the order the
  		// suggestions appear in.
  		String orderBy = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
  		Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, orderBy);
  		
          while (phones.moveToNext())
          {
         	
         	String contactsId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
         	String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          String hasPhoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
             // Only contacts whose HAS_PHONE_NUMBER is above 0 are listed, so every suggestion has
             // at least one number.
             if (Integer.parseInt(hasPhoneNumber) > 0)
             {
             
             // Either branch appends the pair, so contacts sharing a display name each keep an
             // entry and the two lists stay index-aligned.
             if (contactNames.contains(name))
             	{
         				
             	contactNames.add(name);
  					contactIds.add(contactsId);
             	}
             	else
             	{
  					
  					contactNames.add(name);
  					contactIds.add(contactsId);
             	}
          }
         } 
          if (phones != null) {
              phones.close();
              
              }
  			
  			return null;
  	}
  	
  @Override
  	protected void onPostExecute(String result) {
  		super.onPostExecute(result);
  		
  		// Dismisses the progress dialog set up in onPreExecute.
  		Dialog.dismiss();
  		
  		 	// The adapter is built over contactNames itself, so the suggestions follow the lists
  		 	// filled in doInBackground.
  		 	adapter = new ArrayAdapter<String> ( AutoSms.this, android.R.layout.simple_dropdown_item_1line, contactNames);
  				
  				nameText.setAdapter(adapter);
  				
  	}	
  }
	
}
