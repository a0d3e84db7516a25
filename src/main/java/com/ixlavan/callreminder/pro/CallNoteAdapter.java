/*
 * Binds each row of a cursor to a call_note_row view showing a name, a note and a contact picture,
 * all in a font named by the "font" preference. Columns are read by fixed index: 2 is the name, 6
 * the note and 7 the contact id as text. newView only inflates; bindView fills the view each time
 * and stores views and id in shared fields that the next row overwrites.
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

public class CallNoteAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	TextView nameText;
	TextView noteText;
	SmartImageView contactPic;
	String photoId;
	Bitmap photo;
	Typeface tf;
	SharedPreferences _sharedPreferences;
	ContentResolver cr;
	long contactId;
	
    public CallNoteAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = LayoutInflater.from(context);
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        cr = context.getContentResolver();
        // The font asset path is read once at construction, so a preference change applies only to
        // adapters created afterwards.
        tf = Typeface.createFromAsset(context.getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
    } 
    
    @Override
    public void bindView(View v, Context context, Cursor c) {

        // These fields hold only the most recently bound row's views.
        nameText = (TextView) v.findViewById(R.id.name);
        noteText = (TextView) v.findViewById(R.id.noteText);
        contactPic = (SmartImageView) v.findViewById(R.id.contactPic);
        
        nameText.setTypeface(tf, Typeface.BOLD);
        noteText.setTypeface(tf);
        
        nameText.setText(c.getString(2));
        try{
        	// A non-numeric or null id throws NumberFormatException and is recorded as -1.
        	contactId = Long.parseLong(c.getString(7));
        } catch (NumberFormatException nfe){
        	nfe.printStackTrace();
        	contactId = -1;
        }
        
        // A null or empty note shows a fixed label instead.
        if ((c.getString(6)!= null) && (!c.getString(6).equalsIgnoreCase(""))){
        	noteText.setText(c.getString(6));
        } else {
        	noteText.setText("Заметка:");
        }        	
        
        // A contact id of -2 marks a memo entry
    	switch ((int)contactId){
    	case -2:
    		// Memo rows get the memo drawable.
    		contactPic.setImageContact(contactId, R.drawable.memo);
    		break;
    	default:
    		// Every other id, including -1 from a failed parse, gets the people_identity drawable.
    		contactPic.setImageContact(contactId, R.drawable.people_identity);
    		break;
    	}
	}
        
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With attachToRoot false the parent's layout params apply, but adding the view to the
        // list is left to the adapter.
        final View view = mInflater.inflate(R.layout.call_note_row, parent, false);
        return view;
    }
}
