/*
 * Runs once per start request after a call. It waits briefly, reads the newest call-log entry and
 * checks whether the "After Call Window Value" preference enables that call type. If so, it
 * resolves the caller against contacts and opens Main with the number, name and contact id as
 * extras. Number, name and id live in fields, so showAfterCallWindow reads what onStart found. The
 * service stops itself at the end of onStart whether or not the window opened.
 */
package com.ixlavan.callreminder.pro;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.crittercism.app.Crittercism;

/**
 * Reads the newest call-log entry and opens Main for its number when the call type is
 * enabled by "After Call Window Value".
 */
public class AfterCallService extends Service {
	 /**
	  * Set from the newest call-log row in onStart; showAfterCallWindow reads it for the lookup
	  * and the extras.
	  */
	 String number;

	    Cursor mCallCursor;

	    String name = "";

	    long userId;
		String id;

	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
	    

	    @Override
	    public void onCreate() {

	        super.onCreate();
	        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();

	    }   
	    
	    @Override
	    public void onStart(Intent intent, int startid) {
	    	
	        SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	          
	    	String[] strFields = { android.provider.CallLog.Calls.NUMBER,android.provider.CallLog.Calls.TYPE,android.provider.CallLog.Calls.CACHED_NAME,
	    	android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.NEW, 
	    	android.provider.CallLog.Calls.DATE, };

	        // Newest first, so moveToFirst below lands on the call that just ended.
	        String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
	        
	        // give the call log time to record the finished call
	        try {
	        // onStart runs on the main thread, so this sleep blocks it for the full two seconds.
	        Thread.sleep(2000);
	        } catch(InterruptedException e) {
	        	e.printStackTrace();
	        }
	   
	        
	        mCallCursor = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
	        
	        if (mCallCursor != null) {
	        	if (mCallCursor.moveToFirst()) {
		        	   number = mCallCursor.getString(0);

		        	    // Column 1 is the call type, which CallLog.Calls defines as 1 incoming, 2
		        	    // outgoing, 3 missed and 5 rejected. Preference "0" shows the window for
		        	    // every listed type, "1" for incoming only, "2" for outgoing only, and "3"
		        	    // for missed and rejected. Any other value, or any other call type, shows
		        	    // nothing. Example: with "2", an incoming call (type 1) passes neither
		        	    // test and nothing opens.
		        	    switch (mCallCursor.getInt(1)) {
		        		case 1: if(_sharedPreferences.getString("After Call Window Value", "0").equals("0") || _sharedPreferences.getString("After Call Window Value", "0").equals("1")) {
		        			
		        					showAfterCallWindow();
		        					
		        				}
		        				break;
		        		
		        		case 2: if(_sharedPreferences.getString("After Call Window Value", "0").equals("0") || _sharedPreferences.getString("After Call Window Value", "0").equals("2")) {
		        				
		        					showAfterCallWindow();
		        					
		        				}
		        				break;
		        		
		        		case 3: if(_sharedPreferences.getString("After Call Window Value", "0").equals("0") || _sharedPreferences.getString("After Call Window Value", "0").equals("3") || _sharedPreferences.getString("After Call Window Value", "1").equals("3")) {
		        				
		        					showAfterCallWindow();
		        					
		        				}
		        				break;
		        		
		        		case 5: if(_sharedPreferences.getString("After Call Window Value", "0").equals("0") || _sharedPreferences.getString("After Call Window Value", "0").equals("3") || _sharedPreferences.getString("After Call Window Value", "1").equals("3")) {
		        				
		        					showAfterCallWindow();
		        					
		        				}
		        				break;
		        				
		        	    }
	        	}
	        	// A null query result skips the close and goes straight to stopping.
	        	mCallCursor.close();
	        }  
	         
	        stopService(intent);
	    }  
	    

	    /**
	     * Resolves the contact name and id, then starts Main. If the lookup throws, the
	     * name is empty. userId is not reset here, so when no contact matches, id keeps its
	     * earlier value, which is "0" on a fresh instance.
	     */
	    private void showAfterCallWindow () {
	    	
	           // look up the contact name and id for the number
	           try {
	               
	               // Uri.encode keeps characters such as + or # in the number from altering the
	               // lookup path.
	               Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	               name = "";

	               Cursor c = getContentResolver().query(personUri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null );
	               
	               ContentResolver cr = getContentResolver();
	               
	               // Name and id come from two queries on the same URI: the id from the first row,
	               // the name from the last row the loop visits.
	               Cursor contact = cr.query(personUri, new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);

	               
	               if (contact.moveToFirst()) {  
	                   userId = contact.getLong (contact.getColumnIndex (ContactsContract.PhoneLookup._ID)); 
	                  
	               }
	               
	               id = String.valueOf(userId);
	               
	               while(c.moveToNext()) {
	                   name = c.getString(0);

	               }
	               
	               if (c != null) {
	            	   c.close();
	               }
	               if(contact != null) {
	            	   contact.close();
	               }
		        } catch (Exception e) {
			              name = "";

			    }
	           
	           Intent afterCallWindow = new Intent(getBaseContext() , Main.class);

	           // NEW_TASK is required when starting an activity from a service; MULTIPLE_TASK lets
	           // each window open in a new task instead of joining an existing one.
	           afterCallWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           afterCallWindow.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	           afterCallWindow.putExtra("Number", number);
	           // The name travels under the key "Имя", so readers of this intent must use that
	           // exact key.
	           afterCallWindow.putExtra("Имя", name);
	           afterCallWindow.putExtra("Contact Id", id);

	       
	        
	        getApplication().startActivity(afterCallWindow);
	    }
}
