/*
 * Shows saved notes for the number being dialled and then may start a reminder service for that
 * number. The number is first looked up in the contacts provider, and the contact id found there
 * selects note rows from DBAdapter. If that gives no note, rows from getAllExceptMisc are matched
 * against the raw number by substring instead. Any notes found go to ShowNoteService. All working
 * state sits in instance fields set during onReceive, and the database is opened before each query
 * pass and closed after it.
 */
package com.ixlavan.callreminder.pro;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.Timer;

public class OutgoingCallReceiver extends BroadcastReceiver {
	
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	long myContact;
	Context myContext;
	/**
	 * note is built by appending. name and contactId stay null on a fresh receiver when the
	 * contact lookup finds no match.
	 */
	String contactId, name, number, length, note = "";
	TextView nameText, noteText, phoneNumber;
	ImageView contactImage;
	View view;
	LayoutInflater inflater;	
	Cursor cursor;
	ArrayList<String> phones;
	DBAdapter db;
	ContentResolver cr;
	Handler handler;
	Timer timer;
	/**
	 * Set true once the contact-based pass yields a non-empty note, and reset after
	 * ShowNoteService is started.
	 */
	boolean foundNumber = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Crittercism.init(context, "YOUR_CRITTERCISM_APP_ID");			
		
		// preferences
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		prefEditor = _sharedPreferences.edit();
		myContext = context;
		
		// handler bound to the main thread
		handler = new Handler(Looper.getMainLooper());
		
		timer = new Timer();
		
		// db
		db = new DBAdapter(context);
		
		// content resolver for contacts provider & contact id & name
		cr = context.getContentResolver();
				
		// "Outgoing" defaults to true, so the note lookup runs unless the user turned it off. The
		// AfterCall write and the reminder step below run whether or not it is set.
		boolean outgoing = _sharedPreferences.getBoolean("Outgoing", true);
		
		// Only the new-outgoing-call action is acted on. Any other action leaves nothing done
		// beyond the setup above.
		if (intent.getAction().equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL"))
		{
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			
			// A null or empty number skips everything that follows, including the AfterCall
			// preference.
			if (number != null && !number.equals(""))
			{			
				if (outgoing)
				{
					try
					{
						// Encoding the number keeps characters such as '+' or '#' from breaking
						// the lookup URI path.
						Uri phoneUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number) );
						
						String[] phoneLookupProjection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
						
						Cursor cursor = cr.query(phoneUri, phoneLookupProjection, null, null, null);
						if (cursor != null) {
						  // Only the first matching contact is used. With no match, name and
						  // contactId keep their earlier values.
						  if (cursor.moveToFirst()) {
						    try{
						      name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
						      contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
						    } catch (IllegalArgumentException e) {
						      e.printStackTrace();
						    }
						  }
						  cursor.close();
						}
						
						db.open();
						
						try
						{
							// Rows are walked from the cursor's current position until
							// isAfterLast.
							Cursor mCursor = db.getContactById(contactId);
							int noteCount = 1;
							
							while(mCursor.isAfterLast() == false)
							{						
								// Column 6 is read as the note text. Null, empty or auto-reminder
								// marker rows add nothing.
								if (mCursor.getString(6) == null || mCursor.getString(6).equalsIgnoreCase("") || mCursor.getString(6).equalsIgnoreCase("Авто-напоминание")) // skip if it's empty.
								{
								}
								else
								{
									// Numbering depends on the total row count, not on how many
									// rows are kept. For rows "", "A", "B" the count is 3, giving
									// "1. A\n2. B\n". A single row "A" gives "A\n" with no number.
									if (mCursor.getCount() > 1) {
										note += noteCount + ". ";
										noteCount++;
									}
									note += mCursor.getString(6) + "\n";
								}
								mCursor.moveToNext();
							}
							mCursor.close();
							
							if (note != null && !note.equalsIgnoreCase("")) foundNumber = true;
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
						db.close();
						
						if (foundNumber)
						{				
							if (note != null && !note.equalsIgnoreCase(""))
							{
								prefEditor.putBoolean("Show", true);
								prefEditor.commit();
		
								Intent post = new Intent(context, ShowNoteService.class);
								post.putExtra("Заметка", note);
								post.putExtra("Имя", name);
								post.putExtra("Contact Id", contactId);
								context.startService(post);
								
								foundNumber = false;
								db.close();
							}
						}
						else // it's not in the contacts. Maybe it's dialed manually.
						{
				    		// Only numbers longer than five characters try the fallback match:
				    		// "12345" is skipped and "123456" is checked.
				    		if (number.length() > 5)
				    		{
				    			db.open();
				        		Cursor checkForNumber = db.getAllExceptMisc();
		
				        		Boolean proceed = false;
				        		String myNote = "";
				        		String myName = "";
			
				        		while(checkForNumber.isAfterLast() == false)
				        		{
				        			// The match is a substring test in both directions, so a
				        			// dialled "0012345678" matches a stored "12345678" and the
				        			// reverse also matches. Every matching row's note is appended,
				        			// but myName keeps column 2 of the last match.
				        			if ((number.contains(checkForNumber.getString(1)) || checkForNumber.getString(1).contains(number)) && checkForNumber.getString(6) != null && !checkForNumber.getString(6).equals("") && !checkForNumber.getString(6).equalsIgnoreCase("Авто-напоминание"))
				        			{					
				        		    	myNote += checkForNumber.getString(6) + "\n";
				        		    	myName = checkForNumber.getString(2);
				        		    	
				        		    	proceed = true;
				        			}
					    			
				        			checkForNumber.moveToNext();
				        		}
				        		checkForNumber.close();
				        		
				        		db.close();
				        		
				        		if (proceed)
				        		{
					    			Intent post = new Intent(context, ShowNoteService.class);
					    			post.putExtra("Заметка", myNote);
					    			post.putExtra("Имя", myName);
									post.putExtra("Contact Id", 0); // 0 because there's no contact id
									context.startService(post);
				        		}
				        	}
						}
					}
					catch (SQLException e)
					{
						// Any SQLException from either lookup pass closes the database and shows a
						// toast. Execution then carries on to the AfterCall step.
						e.printStackTrace();
						db.close();
						Toast.makeText(context, "Got You", Toast.LENGTH_LONG).show();
					}
				}
				
				// Written for every non-empty number, whether or not any notes were shown.
				prefEditor.putString("AfterCall", number);
			    prefEditor.commit();
				
				// add alarms only if reminders are enabled
				if (_sharedPreferences.getBoolean("Set Reminder", true))
				{
					// Let's check if we need call notify alarm
					if (_sharedPreferences.getBoolean("call_notify_outgoing_calls", true))
					{
						// "Set Reminder" and "call_notify_outgoing_calls" both default to true, so
						// CallNotifyOutgoing starts unless either one is off. It gets the number
						// and an explicit action string.
						Intent serviceIntent = new Intent(context, CallNotifyOutgoing.class);
						serviceIntent.putExtra("Number", number);
						serviceIntent.setAction("com.ixlavan.callreminder.pro.CallNotifyOutgoing");
						context.startService(serviceIntent);
					}				
				}
			}
		}
	}
}
