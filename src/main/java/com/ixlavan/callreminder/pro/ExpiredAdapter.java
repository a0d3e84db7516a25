/*
 * Binds reminder rows from a database cursor into history_list_row views. The constructor reads
 * the preferences once, choosing a 24-hour or 12-hour date-time format and a typeface. bindView
 * fills each row from cursor columns 2 (name), 4 (time), 6 (note), 7 (contact id) and 8 (check
 * flag). It also picks a fallback image by contact id.
 */
package com.ixlavan.callreminder.pro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ExpiredAdapter extends CursorAdapter{
	
	/**
	 * These view fields point at whichever row was bound most recently.
	 */
	TextView nameText;
	TextView remText;
	TextView noteText;
	SmartImageView contactPic;
	Bitmap photo;
	CheckBox delete;
	
	String photoId;
	
	long contactId;
	
	private final LayoutInflater mInflater;
	
	SharedPreferences _sharedPreferences;
	DateFormat militaryTimeFormat = null;
	
	Typeface tf;
	
	/**
	 * Sized to the cursor's row count at construction time.
	 */
	boolean[] checkBoxState;
	
	Cursor mCursor;
	
	 ContentResolver cr;
	
	 public ExpiredAdapter(Context context, Cursor c) {
		super(context, c);
		 mInflater = LayoutInflater.from(context);
		 
		 _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		 
		 cr = context.getContentResolver();
		 
		 
		 checkBoxState = new boolean[c.getCount()];
		 
		 mCursor = c;
		 
		
		 // For example, "E MMM d, yyyy HH:mm" gives Mon Mar 3, 2025 14:30, while the other pattern
		 // gives 2:30 PM.
		 boolean militaryTime = _sharedPreferences.getBoolean("Military Time", false);
			
				if(militaryTime){
					 militaryTimeFormat = new SimpleDateFormat("E MMM d, yyyy HH:mm");
				
				}else{
					 militaryTimeFormat = new SimpleDateFormat("E MMM d, yyyy h:mm a");
				
				}
		
		 
		tf = Typeface.createFromAsset(context.getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		
		
		nameText = (TextView) v.findViewById(R.id.name);
		remText = (TextView) v.findViewById(R.id.reminder);
		noteText = (TextView) v.findViewById(R.id.noteText);
		
		contactPic = (SmartImageView) v.findViewById(R.id.contactPic);
		
		
		delete = (CheckBox) v.findViewById(R.id.checkBox1);	
		
		nameText.setText(c.getString(2));
		
		remText.setText(militaryTimeFormat.format(c.getLong(4)));
		
		nameText.setTypeface(tf, Typeface.BOLD);
		
		noteText.setTypeface(tf);
		
		try{
		// A non-numeric or null id falls back to -1, which gets the generic people image.
		contactId = Long.valueOf(c.getString(7));
		}catch(NumberFormatException e){
			e.printStackTrace();
			contactId = -1; 
		}
		
		if(c.getString(6) == null || c.getString(6).equalsIgnoreCase("")){
			noteText.setText("Заметка:");
		}else{
			noteText.setText(c.getString(6));
		}

		// Column 8 must not be null. Only the value "3" shows the box as checked.
		if(c.getString(8).equalsIgnoreCase("3")){
			
			delete.setChecked(true);
		
		}else{
			delete.setChecked(false);
			
		}
		
		// The ids -5 and -2 select the message and memo drawables. Every other id uses the people
		// drawable, each passed to setImageContact with the id.
		switch((int)contactId){
		
		case -5:
		contactPic.setImageContact(contactId, R.drawable.message);
		break;
		
		case -2:
        contactPic.setImageContact(contactId, R.drawable.memo);
		break;
		
		default:
			contactPic.setImageContact(contactId, R.drawable.people_identity);
			break;
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.history_list_row, parent, false);
		return view;
	}
	
	
	
}
