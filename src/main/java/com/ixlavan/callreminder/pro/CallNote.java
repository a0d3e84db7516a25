/*
 * Builds a call note from a name, a phone number and note text, and on Save writes it as one
 * record through DBAdapter and closes the screen. The name and number can be typed, picked from an
 * autocomplete list that a background task fills from the contacts, chosen in the system contact
 * picker, or returned by the app's CallLog activity. Picker and call-log results come back through
 * onActivityResult. When a contact has several numbers, a single-choice dialog stores the picked
 * row in theNumber and OK copies it into the number field. The database is opened in onResume and
 * closed in onPause and onStop, so it is only used while the screen is in front.
 */
package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallNote extends Activity {
	
	final Calendar c = Calendar.getInstance();
	/**
	 * Built with the activity at field init. It is opened in onResume and closed in onPause and
	 * onStop, so calls such as insertTitle only work between those.
	 */
	final DBAdapter db = new DBAdapter(this);
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the contact picker, the call log and speech recognition apart.
	 */
	protected static final int CONTACT_PICKER_RESULT = 1001;
	protected static final int CALL_LOG_RESULT = 1002;
	protected static final int RESULT_SPEECH = 1003;
	
	private static final String DEBUG_TAG = "Call Reminder";
	Ixlavan ixlavan;
	String appVersion;
	
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;	
	
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	
	/**
	 * number stays null until a number is picked or saved. numberType is an output slot that
	 * getType writes and the contact-picker loop reads right after.
	 */
	String name = "", number = null, dialogText="", description, languagePref, autoId, autoName, autoNumber, numberType, numberForCalendar;
	
	DateFormat timeFormat = new SimpleDateFormat("h:mm a");
	DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	
	AutoCompleteTextView nameText;
	EditText numberText, noteText;
	
	/**
	 * id is the contact id string stored with the note. It starts as "-3", is reset to "-3" after
	 * each save, and is replaced by the autocomplete, picker or call-log paths.
	 */
	private String note, id = "-3";
	
	private CharSequence choice = null; 
	int chosenNumber;
	
	/**
	 * Mirrors the "Count" preference; each save reads it, adds one and writes it back before
	 * inserting.
	 */
	int count = 1;
	/**
	 * Parallel to contactIds: entry i in one list belongs to entry i in the other, because the
	 * loading task appends to both together.
	 */
	ArrayList<String> contactNames;
    ArrayList<String> contactIds;
    String theNumber;
    /**
     * Raw numbers from the contact picker, indexed by cursor position so numberResult[i] matches
     * the label row phoneResult[i] shown in the choice dialog.
     */
    String[] numberResult;
    ArrayAdapter<String> adapter;
    String[] parts;
    Typeface tf;
    
    View view;
    
	protected void onStart() 
	{
		super.onStart();
	    // Starts an analytics session each time the screen becomes visible; onStop ends it.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.onPageView();
	    FlurryAgent.logEvent("Main Loaded");
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);  
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_call_note);
        setTitle("Compose Call Note");
        
        // With readAgain false, the defaults from the preference XML are written only if they were
        // never applied, so user changes to settings such as "font" are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);        
        ixlavan = new Ixlavan(this); 
    	_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	prefEditor = _sharedPreferences.edit();
        
        nameText = (AutoCompleteTextView) findViewById(R.id.name);
		numberText = (EditText) findViewById(R.id.number);
		noteText = (EditText) findViewById(R.id.noteEditText);
		
		// Reads the name, number and contact id that the launching screen may pass as extras; a
		// missing extra just leaves the field empty or id null.
		try  // get extra from intent
        {
        	final Intent intent = getIntent();
    		nameText.setText(intent.getStringExtra("Имя"));
    		numberText.setText(intent.getStringExtra("Number"));
    		id = intent.getStringExtra("Contact Id");
    		if(intent.getStringExtra("Number") != null && !intent.getStringExtra("Number").equals(""))
    		{
    			// A threshold of 150 typed characters keeps the suggestion dropdown from opening
    			// over a prefilled name, and focus goes straight to the note.
    			nameText.setThreshold(150);
    			noteText.requestFocus();
    		} 		
        }        
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		
		// Loads contact names off the UI thread; until its onPostExecute runs, nameText has no
		// adapter and contactNames may still be filling.
		new getNumbers().execute(); //Preload contacts

		nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() // this happens when a name is selected from the name auto complete dropdown
        {    
			@Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long rowId) 
			{       			
    			String str = parent.getItemAtPosition(pos).toString();
    				
    			nameText.setText(str);
    			nameText.setThreshold(150);
    			
    			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(CallNote.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                
            	// Numbers are looked up by display name, so every contact with this exact name
            	// contributes; each entry has the form "number :  type".
            	ArrayList<String> numbers = getPhoneNumber(str, getApplicationContext());
                // indexOf returns the first match, so with duplicate names the id is that of the
                // first listed contact with the name.
                id = contactIds.get(contactNames.indexOf(str));
                 
            	final CharSequence[] items = new CharSequence[numbers.size()];
                for (int x = 0; x< numbers.size(); x++ ){items[x] = numbers.get(x); }             
    			
                if(items.length >0)
                {
                	// Splitting on ":" keeps the part before the type label; for example "555 1234
                	// :  Mobile" gives theNumber "555 1234".
                	parts = items[0].toString().split("\\:");
        			theNumber = parts[0].trim();
                }
               
                // With several numbers the first one is preselected and already stored in
                // theNumber, so pressing OK without tapping a row uses the first number.
                if(items.length > 1) //show AlertDialog only if there is more than one number for this contact
                {
                	parts = items[0].toString().split("\\:");
        			theNumber = parts[0].trim();
        			
                	AlertDialog.Builder builder = new AlertDialog.Builder(CallNote.this);
                	builder.setTitle("Выберите номер");
                	builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int item) 
                		{
                			// Each tap on a row only replaces theNumber; the number field changes
                			// when OK is pressed.
                			parts = items[item].toString().split("\\:");
                			theNumber = parts[0].trim();
                			
                		}
                	});
                	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                	{
                		@Override
                		public void onClick(DialogInterface dialog, int id) {
                			numberText.setText(theNumber);
                		    dialog.cancel();
                		    number = theNumber;
                		}
                	});
                	// Cancel clears both the name and the number, so the selection is dropped
                	// entirely.
                	builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
        			{
        				@Override
        				public void onClick(DialogInterface dialog, int id) 
        				{
        					dialog.cancel();
        					nameText.setText("");
        					numberText.setText("");
        				}
        			});
              
                	final AlertDialog alert = builder.create();
                	alert.show();
                }
                
                else if (theNumber != null) 
    			{             	              	              		              	
    				numberText.setText(theNumber); 
    			}
    			else
    			{    				
    				Toast.makeText(CallNote.this, "No number found for contact!", Toast.LENGTH_LONG).show();
    				numberText.setText("");
    			}  
            }
        });
		
		// The font path comes from the "font" preference and is resolved inside the app's assets
		// folder; the Save and Cancel buttons use it.
		tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
        final ImageButton contacts = (ImageButton) findViewById(R.id.contacts);
        final Button save = (Button) findViewById(R.id.save);
        final Button cancel = (Button) findViewById(R.id.cancel);
        
        save.setTypeface(tf);
        cancel.setTypeface(tf);
        
        final ImageButton callLog = (ImageButton) findViewById(R.id.call_log);
        
    	contacts.setOnClickListener(new View.OnClickListener()  // run contacts app
        {          
        	@Override
            public void onClick(View v) 
            {    
        		// The picker returns a contact URI whose last path segment is the contact id;
        		// onActivityResult handles it under CONTACT_PICKER_RESULT.
        		Intent contactPickerIntent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            	startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
            }        
        });
    	
    	callLog.setOnClickListener(new View.OnClickListener()  // run call log
        {          
        	@Override
            public void onClick(View v) 
            {   
        		Intent intent = new Intent(CallNote.this, CallLog.class );
        		// queryIntentActivities checks that the explicit CallLog intent resolves before
        		// starting it; if nothing matches, an information dialog is shown instead.
        		PackageManager packageManager = getPackageManager();
        		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        		boolean isIntentSafe = activities.size() > 0;
              	
            	if (isIntentSafe) 
            	{
            		startActivityForResult(intent, CALL_LOG_RESULT);
            	}
            	else
            	{ 
            		AlertDialog.Builder alert = new AlertDialog.Builder(CallNote.this);
            		TextView input = new TextView(CallNote.this);
            		input.setText("Your device does not appear to have call log capability.");
            		input.setTextSize(18);
            		input.setPadding(20,15,20,15);
            		input.setTextColor(Color.WHITE);
            		alert.setView(input);
            		alert.setTitle("Нет журналов");
            		alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int whichButton) 
                		{          		                
                		}
                	});
                	alert.show();
            	}
            }
        });
 
    	save.setOnClickListener(new View.OnClickListener()  // record reminder data in DB
        {          
        	@Override
            public void onClick(View v) 
            {
        		// Name, number and note must all be non-empty; otherwise only the required-field
        		// dialog is shown and nothing is written.
        		if(nameText.getText().toString().equals("") || numberText.getText().toString().equals("") || noteText.getText().toString().equals(""))
        		{
        			AlertDialog.Builder alert = new AlertDialog.Builder(CallNote.this);
            		TextView input = new TextView(CallNote.this);
            		input.setText("Введите текст заметки, имя и номер.");
            		input.setTextSize(18);
            		input.setPadding(20,15,20,15);
            		input.setTextColor(Color.WHITE);
            		alert.setView(input);
            		alert.setTitle("Обязательное поле");
            		alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int whichButton) 
                		{          		                
                		}
                	});
                	alert.show();
        		}
        		else
        		{
					name = nameText.getText().toString(); // save name					
					number = numberText.getText().toString(); // save number					
					note = noteText.getText().toString(); // save note
        			
            		// When the name is either of the two placeholder names used for an unknown
            		// caller, the number is stored as the name; the call-log path sets such a
            		// placeholder for unavailable numbers.
            		if(name.equalsIgnoreCase("(Отсутствует)") || name.equalsIgnoreCase("Unavailable"))
            		{
            			name = number;
            		}
            		
            		// The counter defaults to 1, so the first save stores 2; if the stored value
            		// is 5, this note gets 6 and the preference becomes 6. commit writes
            		// synchronously before the insert uses the value.
            		count = _sharedPreferences.getInt("Count", 1);
        			count = count + 1;
        			prefEditor.putInt("Count", count);
        			prefEditor.commit();
            		
        			// Stores the number, name, note, the new count and the current contact id,
        			// with fixed values for the other insertTitle arguments.
        			db.insertTitle(number, name, "Не повторять", 0, count, note, id, "1", "extra_2", 0, null, 0); //save note in database		            			             			                
        			// Fields and per-note state are reset before finish, so id returns to "-3" and
        			// number to null.
        			nameText.setText(""); // wipe out all values to get ready for new record
        			numberText.setText("");            			            			
        			noteText.setText("");
        			dialogText = "";
        			numberForCalendar = number;
        			number = null;
        			id = "-3";
        			description = note; // used to make title of notification
        			
        			finish();
        		}
            }        
        });
    	
    	cancel.setOnClickListener(new View.OnClickListener()  // finish activity
        {          
        	@Override
            public void onClick(View v) 
            {
        		// Leaves without touching the database; the note text is discarded.
        		note = "";
    			dialogText = "";
    			CallNote.this.finish();
            }        
        });
    	
    	nameText.setOnClickListener(new View.OnClickListener() 
        {         
        	@Override
            public void onClick(View v) 
            {
        		// A tap on the name field lowers the threshold to one character, undoing the 150
        		// or 50 set elsewhere, so typing brings suggestions back.
        		nameText.setThreshold(1);
            }        
        });	        
    }   
               
    @Override
	protected void onResume() 
    {   	    		
    	// Opens the database for this foreground period; the matching close is in onPause.
    	db.open();
	
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Called before super.onResume so the keyboard stays down when the screen first appears,
		// even though a field may hold focus.
		imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0); // hide the keyboard when the app sarts up    	
    	super.onResume();
	}
         
    @Override
	protected void onPause() 
    {
    	super.onPause();
    	db.close();
	}
    
    @Override
    protected void onStop()
    {
    	db.close();
    	
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0); // hide the keyboard
    	
		// Ends the analytics session started in onStart.
		FlurryAgent.onEndSession(this);
    	super.onStop();
    }
	
	/**
	 * Opens the tab screen and finishes this one, so Back does not return to the half-filled note.
	 */
	public void home(View view)
    {
		Intent intent = new Intent(this, ReminderTabs.class);
    	startActivity(intent);
    	finish();
    }
	 
	/**
	 * First sends an ordered broadcast asking the recognizer for language details; the receiver
	 * copies EXTRA_LANGUAGE_PREFERENCE into languagePref. The broadcast is delivered
	 * asynchronously, so the recognition intent built below uses whatever languagePref holds at
	 * that moment: null on the first call, later the value from an earlier reply.
	 */
	public void speakText(View v)
	{
		Intent textDetailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		class LanguageDetailsChecker extends BroadcastReceiver 
		{

		    private List<String> supportedLanguages;

		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {

		    	// getResultExtras(true) creates an empty bundle when none was set, so results is
		    	// never null here.
		    	Bundle results = getResultExtras(true);

		    	if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) 
		    	{
		            languagePref =
		                results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
		        }
		    }           		    		    
		};

		sendOrderedBroadcast(textDetailsIntent, null, new LanguageDetailsChecker(), null, 
		        Activity.RESULT_OK, null, null);
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
		try 
		{
			// The recognized text comes back under RESULT_SPEECH; a device with no recognizer
			// throws ActivityNotFoundException, which is shown as a toast.
			startActivityForResult(intent, RESULT_SPEECH);
		} 
		catch (ActivityNotFoundException a) 
		{
			Toast t = Toast.makeText(getApplicationContext(),
					"Oops! Your device doesn't support Speech to Text",
					Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		// Both items delegate to the Ixlavan helper; any other id falls through and still returns
		// true, marking the item handled.
		switch (item.getItemId()) 
		{
			case R.id.shareApp:
				ixlavan.shareApp("Call Reminder Pro");
				break;
			case R.id.feedback:
				ixlavan.sendFeedback();
				break;
		}

		return true;
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {        
		// Only RESULT_OK is processed; a cancelled picker, call log or recognizer just logs a
		// warning.
		if(resultCode == Activity.RESULT_OK)
		{			
			switch (requestCode) 
	        {
				case CONTACT_PICKER_RESULT:
				{
					Cursor cursor = null;					
		            String[] phoneResult = new String[0];
		             
		            try 
		            {
		            	// The contact URI's last path segment is the contact id; it becomes id and
		            	// is also the selection argument for the Phone query.
		            	Uri result = data.getData();
		            	Log.v("Warning: activity result not ok", "Got a contact result: "+ result.toString());               
		            	  
		      	        // get the contact ID from the Uri
		            	id = result.getLastPathSegment();
		            	number = null;
		           	 
		            	// query for everything phone
		            	Cursor phoneCursor = getContentResolver().query(          	  
		            	Phone.CONTENT_URI,          	  
		            	null,          	  
		            	Phone.CONTACT_ID + "=?",          	  
		            	new String[] { id }, null);          	  
		           	 
		            	int phoneIdx = phoneCursor.getColumnIndex(Phone.DATA);          	  
		            	int phoneTypeIdx = phoneCursor.getColumnIndex(Phone.TYPE);          	  
		            	int phoneLabelIdx = phoneCursor.getColumnIndex(Phone.LABEL);          	            	             	
		             
		            	// Both arrays are sized by the row count and filled by cursor position, so
		            	// a contact with three numbers yields three labels and three raw numbers
		            	// at matching indexes.
		            	phoneResult = new String[phoneCursor.getCount()];
		            	numberResult = new String[phoneCursor.getCount()];
		             
		            	if (phoneCursor.moveToFirst()) 
		            	{	            		
		            		do 
			            	{
				            	final int type; 
				            	final String label;
				       
				            	type = phoneCursor.getInt(phoneTypeIdx);  
				            	label = phoneCursor.getString(phoneLabelIdx);  
				            	                	 
				            	// getType writes the type name into numberType; custom types use
				            	// the row's own LABEL instead. For example a TYPE_MOBILE row gives
				            	// "555 1234  Mobile".
				            	getType(type);
				            	String numType = null;
				            	if(type == Phone.TYPE_CUSTOM)
				            	{
				            		numType = label;
				            	}
				            	else
				            	{
				            		numType = numberType;
				            	}
				            	numberResult[phoneCursor.getPosition()] = phoneCursor.getString(phoneIdx);
				            	// After the loop, number holds the last row's number, which is the
				            	// one used when the contact has just one number.
				            	number = phoneCursor.getString(phoneIdx);
				            	
				            	phoneResult[phoneCursor.getPosition()] = number +"  " +numType;	            	 
			            	} 
		            		while (phoneCursor.moveToNext());                      
		        	    }  
		            	phoneCursor.close();
		                 
		            	// Queries the contact URI itself to read DISPLAY_NAME for the name field.
		            	cursor = getContentResolver().query(result, null, null, null, null);
		                if (cursor.moveToFirst()) 
		                {
		            		name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		            		Log.v("Warning: activity result not ok", "Got name: "+ name);
		                }
		                else 
		                {
		                    Log.w(DEBUG_TAG, "Нет результатов");
		                }
		            } 
		            catch(Exception e) 
		            {
		            	 Log.e("Warning: activity result not ok", "Failed to get data!", e);
		            } 
		            finally 
		            {
		                if (cursor != null) 
		                {
		                    cursor.close();
		                }
		                            
		            	// Runs after an exception too; phoneResult is then still the empty array,
		            	// so the code falls to the single-number or no-number branches. A
		            	// threshold of 50 keeps the dropdown shut while the name is set here.
		            	nameText.setThreshold(50);
		            	nameText.setText(name);
		            	final CharSequence[] items = phoneResult;
		                
		            	// As in the autocomplete path, the first number is preselected; here a row
		            	// tap also updates number at once, and OK copies theNumber into the field.
		            	if(phoneResult.length > 1) //show AlertDialog only if there is more than one number for this contact
		                {
		                	choice = items[0];
		                	theNumber = numberResult[0];
		                	
		                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                	builder.setTitle("Выберите номер");
		                	builder.setSingleChoiceItems(phoneResult, 0, new DialogInterface.OnClickListener() 
		                	{
		                		@Override
		                		public void onClick(DialogInterface dialog, int item) 
		                		{
		                			choice = items[item]; 
		                			chosenNumber = item;
		                			theNumber = numberResult[item];
		                			number = theNumber;
		                		}
		                	});
		                	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		                	{
		                		@Override
		                		public void onClick(DialogInterface dialog, int id) 
		                		{
		                			numberText.setText(theNumber);
		                		    
		                		    dialog.cancel();
		                		    number = theNumber;
		                		}
		                	});
		                	builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
		                	{
		                		@Override
		                		public void onClick(DialogInterface dialog, int id) 
		                		{
		                			dialog.cancel();
		                			nameText.setText("");
		                			numberText.setText("");
		                		}
		                	});
		              
		                	final AlertDialog alert = builder.create();
		                	alert.show();
		                }
		                                        
		                else if (number != null) 
		        		{  
		        			numberText.setText(number);  
		        		}
		                else
		                {
		                	Toast.makeText(this, "No number found for contact!", Toast.LENGTH_LONG).show();
		                	numberText.setText(""); 
		                }          
		         
		                // name keeps its earlier value when the contact row is not found, so the
		                // toast appears only when that value is empty.
		                if(name.length() == 0)
		                {
		                	Toast.makeText(this, "No name found for contact.", Toast.LENGTH_LONG).show();
		                }
		            }
		            break;
		         }
			
				case CALL_LOG_RESULT:
				{
					if (resultCode == Activity.RESULT_OK) 
		            {           	
		            	// The CallLog activity returns the name and number as extras; these locals
		            	// shadow the fields of the same names.
		            	String name = data.getStringExtra("Имя");
		                String number = data.getStringExtra("Number");
		                
		                nameText.setThreshold(50);
		                
		                // For an unavailable number, the returned name goes into the number field
		                // and the name becomes "Unavailable", which Save later replaces with that
		                // number.
		                if(number.equalsIgnoreCase("(unavailable)"))
		                {
		                	numberText.setText(name);
		                	nameText.setText("Unavailable");
		                }
		                else
		                {
		                	numberText.setText(number); 
		                	nameText.setText(name);
		                }        
		                
		            	// define the columns we want the query to return
			            String[] projection = new String[] 
			            {
			                    ContactsContract.PhoneLookup.DISPLAY_NAME,            
			            };
	
			            String[] idProjection = new String[] 
			            {
			                    ContactsContract.PhoneLookup._ID,            
			            };
	
			            // encode the phone number and build the filter URI
			            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	
			            // query time
			            Cursor c = null, curContact = null;
			            try
			            {
				            c = this.getContentResolver().query(contactUri, projection, null, null, null);
				            
				            ContentResolver cr = getContentResolver();
				            curContact = cr.query(contactUri, idProjection, null, null, null);
				            // contactId stays 0 when no contact has this number, so id becomes
				            // "0"; an exception during lookup also sets "0".
				            long contactId = 0; 
	
				            if (curContact.moveToFirst()) 
				            {
				                int columnIndex = curContact.getColumnIndex(ContactsContract.PhoneLookup._ID);
				                contactId = curContact.getLong(columnIndex);
				            }
	
			                id = String.valueOf(contactId);
	
			                while (c.moveToNext()) 
			                {
			                }
	
			                if (c != null)
			                    c.close();
			                if (curContact != null)
			                    curContact.close();
			                    
			           }
			           catch(Exception e)
			           {
			        	   id = "0";
			        	   if (c != null)
			        	       c.close();
			        	   if (curContact != null)
			        	       curContact.close();
			           }
		            } //end if
				}
				break;
				
				case RESULT_SPEECH:
				{
					if (resultCode == Activity.RESULT_OK && null != data) 
					{
						ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						// Takes the best match at index 0, capitalizes its first letter and
						// appends it with a trailing space; for example "Call back " plus "bring
						// docs" becomes "Call back Bring docs ". The cursor then moves to the end.
						noteText.setText(noteText.getText().toString() + (Character.toUpperCase(text.get(0).charAt(0))) + text.get(0).substring(1) + " ");
		   				noteText.setSelection(noteText.getText().length());
					}
				}
				break;
			}// end switch
		}// end if 
		else
		{
			Log.w("Warning: activity result not ok", "Warning: activity result not ok");
		}
    }
    
    /**
     * Keeps only the digit characters, so "+1 (555) 123-4567" gives "15551234567"; null gives null
     * and a string without digits gives "". It shares its name with the inner task class, and new
     * getNumbers() refers to the class.
     */
    public static String getNumbers(String str)
	{
		if (str != null)
		{
			StringBuffer strBuff = new StringBuffer();
			char c;
			
			for (int i = 0 ; i < str.length() ; i++)
			{
				c = str.charAt(i);
				
				if (Character.isDigit(c))
				{
					strBuff.append(c);
				}	
			}
			return strBuff.toString();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns nothing and writes the result into the numberType field; any type not listed,
	 * including TYPE_CUSTOM, becomes "Other".
	 */
	private void getType(int type)
	{
		switch(type)
		{
		
			case Phone.TYPE_HOME:
				numberType = "Home";
	        	break;
	        case Phone.TYPE_MOBILE:
	        	numberType = "Mobile";
	        	break;
	        case Phone.TYPE_WORK:
	        	numberType = "Work";
	        	break;
	        case Phone.TYPE_FAX_WORK:
	        	numberType = "Work Fax";
	        	break;
	        case Phone.TYPE_FAX_HOME:
	        	numberType = "Home Fax";
	        	break;
	        case Phone.TYPE_PAGER:
	        	numberType = "Pager";
	        	break;
	        case Phone.TYPE_CAR:
	        	numberType = "Car";
	        	break;
	        case Phone.TYPE_COMPANY_MAIN:
	        	numberType = "Company";
	        	break;
	        case Phone.TYPE_RADIO:
	        	numberType = "Radio";
	        	break;
	        case Phone.TYPE_ASSISTANT:
	        	numberType = "Assistant";
	        	break;
	        case Phone.TYPE_MMS:
	        	numberType = "MMS";
	        	break;
	        default:
	        	numberType = "Other";
	        	break;
		}
	}
	
	/**
	 * Same mapping as getType but returned as a value instead of stored; getPhoneNumber uses it
	 * for non-custom rows.
	 */
	private String getPhoneType(int type)
	{
		String phoneType = "Other";
		switch(type)
		{
		
			case Phone.TYPE_HOME:
				phoneType = "Home";
	        	break;
	        case Phone.TYPE_MOBILE:
	        	phoneType =  "Mobile";
	        	break;
	        case Phone.TYPE_WORK:
	        	phoneType =  "Work";
	        	break;
	        case Phone.TYPE_FAX_WORK:
	        	phoneType =  "Work Fax";
	        	break;
	        case Phone.TYPE_FAX_HOME:
	        	phoneType =  "Home Fax";
	        	break;
	        case Phone.TYPE_PAGER:
	        	phoneType =  "Pager";
	        	break;
	        case Phone.TYPE_CAR:
	        	phoneType =  "Car";
	        	break;
	        case Phone.TYPE_COMPANY_MAIN:
	        	phoneType =  "Company";
	        	break;
	        case Phone.TYPE_RADIO:
	        	phoneType =  "Radio";
	        	break;
	        case Phone.TYPE_ASSISTANT:
	        	phoneType =  "Assistant";
	        	break;
	        case Phone.TYPE_MMS:
	        	phoneType =  "MMS";
	        	break;
	        default:
	        	phoneType = "Other";
	        	break;
		}
		return phoneType;
	}
	
 /*
  * Asynctask to pre-load all contact names into the auto complete EditText
  * 
  * */   
    
    private class getNumbers extends AsyncTask <String, String, String>
    {
    	ProgressDialog Dialog = new ProgressDialog(CallNote.this);
    	
    	@Override
    	protected void onPreExecute()
    	{
    		Dialog.setMessage("Getting Contacts");
    		Dialog.setCancelable(false);
    	}
    	
    	@Override
    	protected String doInBackground (String... params)
    	{
    		// Fresh lists are assigned on the background thread while the item-click listener
    		// reads them on the UI thread; they are complete only once doInBackground returns.
    		contactIds = new ArrayList<String>();
    		contactNames = new ArrayList<String>();
    		
    		// Localized collation sorts the dropdown alphabetically by the rules of the device
    		// locale.
    		String sort = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    		
    		Cursor phones = getContentResolver().query(Contacts.CONTENT_URI, null, null, null, sort);
            while (phones.moveToNext()) { 
                String contactsId=phones.getString(phones.getColumnIndex( Contacts._ID )); 

                String name=phones.getString(phones.getColumnIndex( Contacts.DISPLAY_NAME )); 

                // Only contacts whose HAS_PHONE_NUMBER is above zero are listed; each name and its
                // id are appended in the same step, keeping the two lists aligned, and duplicate
                // names appear as separate entries.
                if(Integer.parseInt(phones.getString(phones.getColumnIndex( Contacts.HAS_PHONE_NUMBER ))) > 0)

                {
                	if(contactNames.contains(name))
                	{
                		contactNames.add(name);
                		contactIds.add(contactsId);
                	}
                	else
                	{
                		contactNames.add(name); // add name to list
    	    			contactIds.add(contactsId); // add corresponding contact id
                    }
                }
            }
            if(phones != null) {
            	phones.close();
            }
    		
    		return null;		
    	}
    	

    	@Override
    	protected void onPostExecute (String result)
    	{
    		super.onPostExecute(result);
    		
    		Dialog.dismiss();
    		
    		// The adapter wraps contactNames, and AutoCompleteTextView filters it against the
    		// typed prefix once the threshold is reached.
    		adapter = new ArrayAdapter<String>(CallNote.this, android.R.layout.simple_dropdown_item_1line, contactNames);
            nameText.setAdapter(adapter);  // loads all contact names into dropdown
    		
    	}
    }
    
    /**
     * Finds Phone rows whose DISPLAY_NAME equals name exactly and returns one "number :  type"
     * string for each; custom types use the stored label. The list is empty when nothing matches.
     * Column 0 is Phone.DATA because it comes first in the projection.
     */
    public ArrayList<String> getPhoneNumber (String name, Context context) 
    {
        ArrayList<String> numbers = new ArrayList<String>();
        String[] columnsToReturn = { Phone.DATA, Phone.TYPE, Phone.LABEL };
        String selection = Phone.DISPLAY_NAME + " = ?";
        		
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
        columnsToReturn, selection, new String[] { name }, null);

        if (c.moveToFirst()) 
        {
            do {
           
            	String number = c.getString(0);           
                String label = c.getString(c.getColumnIndex(Phone.LABEL));
                
                if(c.getInt(c.getColumnIndex(Phone.TYPE)) == Phone.TYPE_CUSTOM)
                {
                	numbers.add(number + " :  " + label);  // get the number by it's type
                }
                else
                {
                	numbers.add(number + " :  " +getPhoneType(c.getInt(c.getColumnIndex(Phone.TYPE))));  // get the number by it's type
                }
            } while (c.moveToNext());
        }

        c.close();
        return numbers;
    }
 
}
