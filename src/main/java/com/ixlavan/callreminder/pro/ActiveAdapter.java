/*
 * Binds rows of a reminder cursor to reminder_list_row views for a list. The constructor reads the
 * default shared preferences once. It uses them to choose a 24-hour or 12-hour date pattern and a
 * typeface asset from "font". bindView applies both to every row, so a later change to those
 * preferences shows only in an adapter created afterwards. newView inflates the row, and bindView
 * fills it from fixed cursor column positions.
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
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ActiveAdapter extends CursorAdapter {
    /**
     * Scratch value rewritten by each bindView call; it is meaningful only while one row is being
     * bound.
     */
    long contactId;
	Bitmap photo;
	  String photoId;
	  DateFormat militaryTimeFormat = null;
	  Typeface tf;
	  private final LayoutInflater mInflater;
	  SharedPreferences _sharedPreferences;
	  ContentResolver cr;

	  public ActiveAdapter(Context context, Cursor c) {
	    super(context, c);
        mInflater = LayoutInflater.from(context);
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		cr = context.getContentResolver();
	     
	    if (_sharedPreferences.getBoolean("Military Time", false)) {
			 militaryTimeFormat = new SimpleDateFormat("E MMM d, yyyy HH:mm");
			 
		 } else {
			 militaryTimeFormat = new SimpleDateFormat("E MMM d, yyyy h:mm a");
		 }
	    
	    tf = Typeface.createFromAsset(context.getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
	  }

	  @Override
	  public void bindView(View v, Context context, Cursor c) {

		 TextView nameText = (TextView) v.findViewById(R.id.name);
		nameText.setTypeface(tf, Typeface.BOLD);
		TextView remText = (TextView) v.findViewById(R.id.reminder);
		TextView noteText = (TextView) v.findViewById(R.id.noteText);
		noteText.setTypeface(tf);
	    TextView repeatText = (TextView) v.findViewById(R.id.repeat);
		SmartImageView contactPic = (SmartImageView) v.findViewById(R.id.contactPic);
		
		nameText.setText(c.getString(2));
		// Column 4 holds the reminder time in epoch milliseconds, which DateFormat.format takes as
		// a Number. A time at 18:30 shows as 18:30 with "Military Time" on and as 6:30 PM
		// otherwise.
		remText.setText(militaryTimeFormat.format(c.getLong(4)));

	    // The stored repeat value "snooze" stands for a one-off reminder, so the row shows "Не
	    // повторять" in its place.
	    if(c.getString(3).equalsIgnoreCase("snooze")) {
	    	repeatText.setText("Не повторять");
	    } else {
	    	repeatText.setText(c.getString(3));
	    }
	    
	    try {
			   // Column 7 holds the contact id as text; non-numeric text becomes -1, which falls
			   // through to the default picture below.
			   contactId = Long.valueOf(c.getString(7));
		   } catch (NumberFormatException e) {
			   e.printStackTrace();
			   contactId = -1;
		   }
	    
	    // -5 marks an SMS reminder, -2 a memo
	    switch ((int)contactId) {
			 case -5: contactPic.setImageContact(contactId, R.drawable.message);
			 break;
			 
			 case -2: contactPic.setImageContact(contactId, R.drawable.memo);
			 break;
			 
			 default: contactPic.setImageContact(contactId, R.drawable.people_identity);
		 }
	    
	    if (c.getString(6) != null && !c.getString(6).equalsIgnoreCase("")) {
	    	noteText.setText(c.getString(6));
	    } else {
	    	noteText.setText("Заметка:");
	    }
	  }

	  @Override
	  public View newView(Context context, Cursor cursor, ViewGroup parent) {

	    View view = mInflater.inflate(R.layout.reminder_list_row, parent, false);

	    return view;
	  }
	}
