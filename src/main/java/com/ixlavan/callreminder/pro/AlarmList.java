/*
 * Shows the active reminders stored through the application's database adapter and lets the user
 * sort them, edit their notes, delete one or all of them, and act on a row through one of three
 * popup action bars. The bar is chosen by the value in the row's contact id column. onCreate
 * starts FillData to load the first cursor off the UI thread and builds the bars before it
 * returns; later refreshes go through fillData, which re-reads the "Sort Order Active" preference
 * and swaps the list adapter. Bar handlers act on the row whose id onListItemClick stored in myId.
 * Deleting a reminder removes the row and cancels its alarm broadcast and notification, both keyed
 * by the row's count column.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Extends ListActivity, so getListView and setListAdapter act on the activity's own list, and row
 * clicks arrive through onListItemClick.
 */
public class AlarmList extends ListActivity {
	
	/**
	 * Shared adapter taken from the application object in onCreate; every read, update and delete
	 * in this activity goes through it.
	 */
	DBAdapter db;
	SimpleCursorAdapter notes;
	/**
	 * Cursor currently behind the list. FillData.doInBackground assigns it, and fillData replaces
	 * it, closing the previous one only after the new adapter is set.
	 */
	Cursor notesCursor;
	private static final int EDIT_ID = Menu.FIRST;
	/**
	 * The only item id that onCreateContextMenu adds, matched in onContextItemSelected.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;
	
	// Reminder table columns
	private static final int COL_ROWID = 0;
	private static final int COL_NUMBER = 1;
	private static final int COL_NAME = 2;
	private static final int COL_REPEAT_TYPE = 3;
	private static final int COL_ALARM = 4;
	private static final int COL_COUNT = 5;
	private static final int COL_NOTE = 6;
	private static final int COL_CONTACT_ID = 7;
	/**
	 * Read as a string because clickit and the misc calendar action compare it against marker
	 * strings before it is used or parsed as a calendar event id.
	 */
	private static final int COL_CAL_ID = 9;
	
	// Reminder types stored in the contact id column
	private static final int MISC = -2;
	/**
	 * Any other value in the contact id column selects the standard bar, which has call, SMS and
	 * calendar actions.
	 */
	private static final int SMS = -5;
	
	SharedPreferences _sharedPreferences;
	/**
	 * bubble and touchGuard are shown and hidden together everywhere in this class.
	 */
	LinearLayout menu, bubble, touchGuard;
	/**
	 * Each sort choice calls commit after putInt, so the value is written before fillData reads
	 * the same key.
	 */
	Editor prefEditor;
	ProgressBar progress;
	/**
	 * 0 by name, 1 by reminder time ascending, 2 descending, 3 only reminders with notes; 1 is the
	 * default when the key was never written.
	 */
	int sort;
	/**
	 * List scroll state, saved before an adapter swap and restored after it so the list keeps its
	 * position.
	 */
	Parcelable state;
	int[] to;
	/**
	 * Row id of the row tapped last; each QuickAction handler reads it to fetch its row. clickit
	 * declares a local of the same name that hides it there.
	 */
	long myId;
	/**
	 * The three bars stay null until InitQuickActions runs, and onListItemClick calls show on
	 * them, so they must be built before a row can be tapped.
	 */
	QuickAction mQuickAction = null;
	QuickAction miscQuickAction = null;
	QuickAction smsQuickAction = null;
	PackageManager pm;
	/**
	 * Written by the call, SMS and calendar actions of the bars, and used in the calendar event
	 * description.
	 */
	String number;
	String name;
	MyApplication myApp;
	/**
	 * False until the first onPause, so the first onResume leaves loading to FillData; afterwards
	 * each resume reloads the list.
	 */
	boolean fill = false;
	/**
	 * True when the device has telephony. The call action then uses ACTION_CALL directly;
	 * otherwise it sends ACTION_DIAL through a chooser.
	 */
	boolean isSupported;
	Ixlavan ixlavan;
	/**
	 * emailCur and emails are used only by the standard bar's calendar action, which resets emails
	 * to null after building each event.
	 */
	Cursor emailCur;
	String[] emails;
	String[] from;
	
	/**
	 * Opens an analytics session and logs a page view and an event each time the activity becomes
	 * visible; onStop ends the session.
	 */
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Active Loaded");
	}
	/**
	 * onCreate inflates the layout and gets the database adapter before FillData starts, because
	 * the task's callbacks use progress, db and the list.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.reminder_list);
	    myApp = (MyApplication) getApplication();
	    // Must be set before new FillData().execute(), since doInBackground queries db.
	    db = myApp.getAdapter();
	    progress = (ProgressBar) findViewById(R.id.progressBar1);

	    // Create and execute the async task to populate the list
		new FillData().execute();
	    
	    // Only SQLException is caught here; other exceptions thrown while looking up views or
	    // preferences propagate out of onCreate.
	    try
	    {
			pm = getBaseContext().getPackageManager();
			// Telephony support decides between a direct call and a chooser in the bar actions.
			isSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			prefEditor = _sharedPreferences.edit();
			menu = (LinearLayout) findViewById(R.id.menu_bar);
			touchGuard = (LinearLayout) findViewById(R.id.touchGuard);
			ixlavan = new Ixlavan(this);
			bubble = (LinearLayout) findViewById(R.id.menu_bubble);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
		        // On API 14 and later, the on-screen menu bar is shown only when there is no
		        // hardware menu key; with a key, onKeyDown toggles the bubble instead.
		        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
		            menu.setVisibility(View.VISIBLE);
		        }
			}
	    }
	    catch(SQLException ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    // doInBackground is called directly rather than through execute, so the bars are built on
	    // the UI thread before onCreate returns, and onPreExecute is not run on this path.
	    new InitQuickActions().doInBackground();
	}
	
	// Populate the list and other objects
	public void fillData()
	{
		// Saved before setListAdapter, which resets the list to the top.
		state = getListView().onSaveInstanceState();
		// The cursor of the list being replaced, released once the new adapter is set.
		Cursor oldCursor = notesCursor;
		// Read from the activity's preferences field, which onCreate has set by the time any
		// caller reaches here.
		sort = _sharedPreferences.getInt("Sort Order Active", 1);
		
		// For example, a stored 3 selects getAllActiveWithNotes, and any value outside 0 to 3
		// falls back to getAllTitles like case 0.
		switch(sort)
		{
			case 0:
				notesCursor = db.getAllTitles();
				break;
			case 1:
				notesCursor = db.getAllTitlesByTimeAsc();
				break;
			case 2:
				notesCursor = db.getAllTitlesByTimeDsc();
				break;
			case 3:
				notesCursor = db.getAllActiveWithNotes();
				break;
			default:
				notesCursor = db.getAllTitles();
				break;
		}
		
		// The activity then deactivates and requeries the cursor with its own lifecycle.
		startManagingCursor(notesCursor);
		ActiveAdapter active = new ActiveAdapter(this, notesCursor);
		setListAdapter(active);
		// The old cursor is released only after the new adapter is in place, so the list never
		// shows a closed cursor. stopManagingCursor comes first so the activity no longer tracks
		// the cursor it closes.
		if (oldCursor != null)
		{
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		if (state != null) 
		{
			getListView().onRestoreInstanceState(state);
		}
		// Repeated on each reload; it connects long presses to onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	// Show the QuickActions bar when a list item is clicked
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	// Stored for the bar handlers, which run later when an item of the shown bar is clicked.
    	myId = id;
    	// The cursor is read without a move call, so this relies on getTitle returning it already
    	// on the row.
    	Cursor c = db.getTitle(id);
    	// The reminder kind is kept in the contact id column: -2 misc, -5 SMS, anything else a
    	// contact.
    	int type = c.getInt(COL_CONTACT_ID);
    	c.close();
    	
    	// For example, a row whose contact id column holds -5 opens smsQuickAction (edit, call,
    	// delete) anchored on the tapped row view.
    	switch(type)
    	{
    		case MISC: miscQuickAction.show(v);
    		miscQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
    			break;
    		case SMS: smsQuickAction.show(v);
    		smsQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
    			break;
    		default: mQuickAction.show(v);
    		mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
    			break;
    	}
    }
    
    // Click listener for the note button
    public void clickit(View v)
    {
    	ListView listView = getListView();
    	int position = listView.getPositionForView(v);
		long id = listView.getItemIdAtPosition(position);
		String myId = Long.toString(id);
		Cursor c2 = db.getTitle(id);
		String name = c2.getString(COL_NAME);
		String note = c2.getString(COL_NOTE);
		String calId = c2.getString(COL_CAL_ID);
		// updateNote takes an int, so the long id goes through its string form into an int.
		int myInt = Integer.valueOf(myId);
		int type = c2.getInt(COL_CONTACT_ID);
		c2.close();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// This local hides the telephony field: here it means API 14 or later, where the calendar
		// provider's Events table is available.
		boolean isSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		
		/*
		 * If Calendar integration is enabled,
		 * then we need to update the calendar event description
		 */
		switch(type)
		{
		// Misc reminders replace both the calendar event title and description with the new text.
		// The default branch replaces only the description, so a contact event keeps its title.
		case MISC:
			input.setMinimumWidth(250);
			input.setMinHeight(175);
			input.setGravity(Gravity.TOP);
			input.setText(note);
			input.setSelection(input.getText().length());
			alert.setView(input);
			alert.setTitle("Изменить текст напоминания");
			alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
					String value = input.getText().toString().trim();
					// The database is updated before the calendar, so a failing provider call
					// still leaves the new note saved and shown by fillData.
					db.updateNote(myInt, value);
					fillData();
					
					// If Android OS is 4.0 or newer, update the calendar event, if calendar integration is enabled
					if(isSupported && calId != null && !calId.equalsIgnoreCase("extra_2"))
					{
						try
						{
							ContentValues values2 = new ContentValues();
							values2.put(Events.DESCRIPTION, value);
							values2.put(Events.TITLE, value);
							String[] selArgs = {calId};
							// Updates only the event whose _id equals the stored id; the selection
							// argument is passed separately rather than put into the SQL text.
							int affected = getContentResolver().update(Events.CONTENT_URI, values2, "_id =? ", selArgs);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
			}
			});
			alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				  dialog.cancel();
			}
			});
			alert.show();
			break;
		default:
			input.setMinimumWidth(250);
			input.setMinHeight(175);
			input.setGravity(Gravity.TOP);
			input.setText(note);
			input.setSelection(input.getText().length());
			alert.setView(input);
			// The dialog title names the contact, read from the row before the cursor was closed.
			alert.setTitle("Изменить заметку для "+name);
			alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
					String value = input.getText().toString().trim();
					db.updateNote(myInt, value);
					fillData();
					
					// If Android OS is 4.0 or newer, update the calendar event, if calendar integration is enabled
					if(isSupported && calId != null && !calId.equalsIgnoreCase("extra_2"))
					{
						try
						{
							ContentValues values2 = new ContentValues();
							values2.put(Events.DESCRIPTION, value);
							String[] selArgs = {calId};
							int affected = getContentResolver().update(Events.CONTENT_URI, values2, "_id =? ", selArgs);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
			}
			});
			alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				  dialog.cancel();
			}
			});
			alert.show();
			break;
		}
    }
    
    // Toggle the other menu bar options
    public void menuClick(View v)
    {
    	// Toggles the bubble and the touch guard together, as the hardware menu key does in
    	// onKeyDown.
    	if(bubble.getVisibility()==View.GONE)
    	{
    		bubble.setVisibility(View.VISIBLE);
			touchGuard.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		bubble.setVisibility(View.GONE);
			touchGuard.setVisibility(View.GONE);
    	}
    }
    
    // Allow the user to select their preferred sort order for the list
    public void sortOrder(View view)
    {
    	// Each label's position is the stored sort value: the first label stores 0, the second 1,
    	// and so on, matching the switch in fillData.
    	final CharSequence[] items = {"По имени", "По времени напоминания (по возрастанию)", "По времени напоминания (по убыванию)", "Только напоминания с заметками"};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Выберите, как сортировать");
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item)
    	    {
    	    	// Labels are matched by text, so a label change must be made both in items and in
    	    	// these comparisons.
    	    	if(items[item].equals("По имени"))
    	    	{
    	    		// For example, picking the second entry stores 1, and fillData then loads rows
    	    		// by ascending reminder time.
    	    		prefEditor.putInt("Sort Order Active", 0);
    				prefEditor.commit();
    				fillData();
    	    		dialog.cancel();
    	    	}
    	    	else if(items[item].equals("По времени напоминания (по возрастанию)"))
    	    	{
    	    		prefEditor.putInt("Sort Order Active", 1);
    				prefEditor.commit();
    				fillData();
    				dialog.cancel();
    	    	}
    	    	else if(items[item].equals("По времени напоминания (по убыванию)"))
    	    	{
    	    		prefEditor.putInt("Sort Order Active", 2);
    				prefEditor.commit();
    				fillData();
    				dialog.cancel();
    	    	}
    	    	else if(items[item].equals("Только напоминания с заметками"))
    	    	{
    	    		prefEditor.putInt("Sort Order Active", 3);
    				prefEditor.commit();
    				fillData();
    				dialog.cancel();
    	    	}
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    	// The bubble is hidden as soon as the dialog opens, before any choice is made.
    	bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
    }
    
    // Delete all active reminders
    public void removeAll(View v)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView input = new TextView(this);
		input.setText("Вы уверены, что хотите отменить все активные напоминания?");
		input.setTextSize(18);
		input.setPadding(20, 15, 20, 15);
		input.setTextColor(Color.WHITE);

		alert.setView(input);
		alert.setTitle("Отменить все напоминания");
		alert.setIcon(R.drawable.alert);
		alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			// Removes every reminder row and cancels the alarm and notification for each, one row
			// at a time.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			
			Intent receiverIntent = new Intent(AlarmList.this, AlarmReceiver.class);
			// All rows are read regardless of the chosen sort order.
			Cursor c = db.getAllTitles();
			
			while(!c.isAfterLast())
		    {
				// The count column is the request code of the row's alarm broadcast and the id of
				// its notification.
				int count = c.getInt(COL_COUNT);
				
				// AlarmManager.cancel removes alarms whose PendingIntent matches this one, meaning
				// the same request code and an equal intent for AlarmReceiver. FLAG_UPDATE_CURRENT
				// lets getBroadcast return such a token even if none is pending.
				PendingIntent sender = PendingIntent.getBroadcast(AlarmList.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(sender);
				mNotificationManager.cancel(count);
				// The row is deleted after its alarm and notification are cancelled, using the row
				// id column.
				db.deleteTitle(c.getLong(COL_ROWID));
				c.moveToNext();
			}
			if(c!=null)
			{
				c.close();
			}
			// The list is reloaded before the bubble is hidden, so it shows no rows once all
			// deletes finish.
			fillData();
			bubble.setVisibility(View.GONE);
			touchGuard.setVisibility(View.GONE);
		}
		});
		alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			bubble.setVisibility(View.GONE);
			touchGuard.setVisibility(View.GONE);
		}
		});
		alert.show();
    }
    
    // Let the user send feedback
    public void contactUs(View view)
    {
    	// Hands off to the Ixlavan helper, then hides the bubble like the other menu actions.
    	ixlavan.sendFeedback();
    	bubble.setVisibility(View.GONE);
    	touchGuard.setVisibility(View.GONE);
    }
    
    // Let the user share the app
    public void shareApp(View view)
    {
    	// Passes the app title shown in the share text handed to the helper.
    	ixlavan.shareApp("Напоминание о звонке");
    	bubble.setVisibility(View.GONE);
    	touchGuard.setVisibility(View.GONE);
    }
    
    // Hide the menu bubble and its touch guard
    public void removeGuard(View v)
    {
    	// Click handler that only hides the bubble and its guard.
    	bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
    }
    
    public void onUserInteraction()
    {
    	super.onUserInteraction();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean handled = false;
	    // The menu key toggles the bubble instead of opening an options menu, and returns true so
	    // the key is consumed; every other key goes to the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_MENU)) 
	    {
	        if(bubble.getVisibility()==View.GONE)
	    	{
	    		bubble.setVisibility(View.VISIBLE);
				touchGuard.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		bubble.setVisibility(View.GONE);
				touchGuard.setVisibility(View.GONE);
	    	}
	        handled = true;
	    } 
	    else
	    {
	        handled = super.onKeyDown(keyCode, event);
	    }

	    return handled;
	}
    
    /*
	 * Listen for app state events
	 */
	@Override
    protected void onResume()
    {
    	/*
    	 * We only want to populate the list again
    	 * if we're coming back from an activity
    	 * that may have updated the database.
    	 */
		if(fill)
		{
	    	// For example, on first launch fill is false and FillData loads the list; after
	    	// returning from EditSmsReminder, onPause has set fill, so fillData reloads the
	    	// possibly changed rows.
	    	fillData();
		}
    	
    	super.onResume();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Set on every pause so the next resume reloads the list.
		fill = true;
	}
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Closes the analytics session opened in onStart.
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
	
	/**
	 * Prepare the context menu for this list item
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Управление напоминаниями");
	    // A long press offers only cancelling the reminder.
	    menu.add(0, DELETE_ID, 0, "Отменить напоминание");
	}

	/**
	 * Action to perform when user clicks on a context menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent receiverIntent = new Intent(AlarmList.this, AlarmReceiver.class);
		int count;
		
	    switch(item.getItemId()) 
	    {
		case DELETE_ID:
	    	
		// info.id is the row id of the long-pressed item, supplied by the list's adapter.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		
		Cursor c = db.getTitle(info.id);
		
		// The count is read before the delete because the row is gone afterwards, while the cursor
		// stays open until after the alarm is cancelled.
		count = c.getInt(COL_COUNT);
		
		db.deleteTitle(info.id);
		
		fillData();
		
		// A request code and intent equal to those of the scheduled broadcast make this token
		// match, so cancel removes that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(AlarmList.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
		
		c.close();
		
		// Removes any notification already posted for this reminder, since the notification id is
		// the same count.
		mNotificationManager.cancel(count);
		
		break;
		default:
			
			break;
	    }
	    // The superclass result is returned for every item, including DELETE_ID.
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Asynchronous task to populate the list
	 */
	private class FillData extends AsyncTask<String, Integer, String>
	{
		/**
		 * The task reads preferences into its own field because onCreate assigns the activity's
		 * preferences field only after calling execute.
		 */
		SharedPreferences _sharedPreferences;
		
		/**
		 * Construct the async task
		 */
		public FillData()
		{
			
		}
		
		/**
		 * Set the progress bar visible and save the list's state, on the UI thread
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the progress bar appears at once.
			progress.setVisibility(View.VISIBLE);
			state = getListView().onSaveInstanceState();
		}
		
		/**
		 * Get the SharedPreferences and the cursor
		 * for the current sort order selection.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			// Runs on a worker thread; only the database query and the preference read happen
			// here, and no views are touched.
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			sort = _sharedPreferences.getInt("Sort Order Active", 1);
			
			switch(sort)
			{
				case 0:
					notesCursor = db.getAllTitles();
					break;
				case 1:
					notesCursor = db.getAllTitlesByTime();
					break;
				case 2:
					notesCursor = db.getAllTitlesByTimeDsc();
					break;
				case 3:
					notesCursor = db.getAllActiveWithNotes();
					break;
				default:
					notesCursor = db.getAllTitles();
					break;
			}
			
			// The result string is not used; onPostExecute only needs notesCursor, which is set
			// above.
			return "0";
		}
		
		/**
		 * Update the list with the cursor data.
		 * Restore the list's previous position if available.
		 * Set the progress bar invisible.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Cursor management and the adapter are set on the UI thread in onPostExecute, after
			// the query has finished.
			startManagingCursor(notesCursor);
			
			ActiveAdapter active = new ActiveAdapter(AlarmList.this, notesCursor);
			setListAdapter(active);
			if (state != null) 
			{
				getListView().onRestoreInstanceState(state);
			}
			// Registers the context menu now that the list has its adapter.
			registerForContextMenu(getListView());
			
			// Hidden only after the adapter is set, so the bar covers the whole load.
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Task to initialize the QuickActions bars. onCreate runs it on the UI thread, so the bars exist
	 * before a row can be tapped.
	 */
	private class InitQuickActions extends AsyncTask<String, Integer, String>
	{
		/**
		 * Construct the async task
		 */
		public InitQuickActions()
		{
			
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		/**
		 * Builds the six shared ActionItems and three bars. Each bar's listener switches on the
		 * item's position in that bar, not on the item.
		 */
		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params)
		{	
			// Initialize all quick actions individually
			ActionItem editAction = new ActionItem();
			editAction.setTitle("Изменить");
			editAction.setIcon(getResources().getDrawable(R.drawable.edit));
			
			ActionItem callAction = new ActionItem();
			callAction.setTitle("Вызов");
			callAction.setIcon(getResources().getDrawable(R.drawable.phone_small));
			
		    ActionItem smsAction = new ActionItem();
		    smsAction.setTitle("Отправить СМС");
			smsAction.setIcon(getResources().getDrawable(R.drawable.message_small));
			
			ActionItem requestItem = new ActionItem();
			requestItem.setTitle("Отправить сейчас");
			requestItem.setIcon(getResources().getDrawable(R.drawable.message_small));
			
			ActionItem deleteAction = new ActionItem();
			deleteAction.setTitle("Удалить");
			deleteAction.setIcon(getResources().getDrawable(R.drawable.trash_36));
			
			ActionItem calendarAction = new ActionItem();
			calendarAction.setTitle("Calendar");
			calendarAction.setIcon(getResources().getDrawable(R.drawable.calendar_icon));
			
			// SMS QuickActionBar
			smsQuickAction = new QuickAction(AlarmList.this);
			// Positions in the SMS bar: 0 edit, 1 call, 2 delete. Reordering these calls changes
			// which handler case runs.
			smsQuickAction.addActionItem(editAction);
			smsQuickAction.addActionItem(callAction);
			smsQuickAction.addActionItem(deleteAction);
			
			smsQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				@Override
				public void onItemClick(int pos) 
				{
					switch(pos)
					{
						case 0:
							Intent myIntent;
							// The row is read again at click time through myId, so the values are
							// current even if the list was reloaded after the bar opened.
							Cursor c2 = db.getTitle(myId);
							
							String name = c2.getString(COL_NAME);
							String number = c2.getString(COL_NUMBER);
							String Id = c2.getString(COL_CONTACT_ID);
							String note = c2.getString(COL_NOTE);
							String repeat = c2.getString(COL_REPEAT_TYPE);
							long alarm = c2.getLong(COL_ALARM);
							int count2 = c2.getInt(COL_COUNT);
							
							c2.close();
							myIntent = new Intent(AlarmList.this, EditSmsReminder.class);
							// These extra keys, Cyrillic ones included, must match the keys the
							// edit screen reads.
							myIntent.putExtra("Имя", name);
							myIntent.putExtra("Number", number);
							myIntent.putExtra("Id", Id);
							myIntent.putExtra("Count", count2);
							myIntent.putExtra("RowId", myId);
							myIntent.putExtra("Заметка", note);
							myIntent.putExtra("Alarm", alarm);
							myIntent.putExtra("Repeat", repeat);
							
							startActivity(myIntent);
							break;
						case 1:
							Cursor cursor = db.getTitle(myId);
							// The cursor stays open until after the call intent is started, then
							// it is closed.
							String number2 = cursor.getString(COL_NUMBER);
							// If the phone does not support phone calls
							// Send an intent to find the app to place a call
							if(isSupported)
							{
								Intent myIntent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number2));
								startActivity(myIntent2);
							}
							else
							{
								Intent myIntent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number2));
								startActivity(Intent.createChooser(myIntent2, "Choose Application to Place Call"));
							}
							cursor.close();
							break;
						case 2:
							AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
							TextView input = new TextView(AlarmList.this);
							input.setText("Это СМС напоминание будет удалено навсегда. Вы уверены?");
							input.setTextSize(18);
							input.setPadding(20, 15, 20, 15);
							input.setTextColor(Color.WHITE);
							alert.setView(input);
							alert.setTitle("Удалить СМС");
							alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
								Intent receiverIntent = new Intent(AlarmList.this, AlarmReceiver.class);
								// Same sequence as the context menu delete: read count, delete the
								// row, reload, then cancel the alarm and notification with that
								// count.
								Cursor c = db.getTitle(myId);
								int count = c.getInt(COL_COUNT);
								
								db.deleteTitle(myId);
								
								fillData();
								
								PendingIntent sender = PendingIntent.getBroadcast(AlarmList.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								am.cancel(sender);
								c.close();
								mNotificationManager.cancel(count);
								
								dialog.cancel();
							}});
							
							alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								  dialog.cancel();
							}});
							
							alert.show();
							break;
						default: break;
					}
				}
			});
			
			// Misc QuickActionBar
			miscQuickAction = new QuickAction(AlarmList.this);
			// Positions in the misc bar: 0 edit, 1 calendar, 2 delete. The same editAction and
			// deleteAction objects are shared with the other bars.
			miscQuickAction.addActionItem(editAction);
			miscQuickAction.addActionItem(calendarAction);
			miscQuickAction.addActionItem(deleteAction);
			
			miscQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				@Override
				public void onItemClick(int pos) 
				{
					// Misc reminders go to EditMiscReminder and carry no Number extra.
					if(pos==0)
					{
						Intent myIntent;
						Cursor c2 = db.getTitle(myId);
						
						String name = c2.getString(COL_NAME);
						String Id = c2.getString(COL_CONTACT_ID);
						String note = c2.getString(COL_NOTE);
						String repeat = c2.getString(COL_REPEAT_TYPE);
						long alarm = c2.getLong(COL_ALARM);
						int count2 = c2.getInt(COL_COUNT);
						
						c2.close();
						myIntent = new Intent(AlarmList.this, EditMiscReminder.class);
						myIntent.putExtra("Имя", name);
						myIntent.putExtra("Id", Id);
						myIntent.putExtra("Count", count2);
						myIntent.putExtra("RowId", myId);
						myIntent.putExtra("Заметка", note);
						myIntent.putExtra("Alarm", alarm);
						myIntent.putExtra("Repeat", repeat);
						
						startActivity(myIntent);
					}
					else if(pos==1)
					{
						Cursor c2 = db.getTitle(myId);
						
						number = c2.getString(COL_NUMBER);
						String name = c2.getString(COL_NAME);
						String note = c2.getString(COL_NOTE);
						long alarmTime = c2.getLong(COL_ALARM);
						int rowId = c2.getInt(COL_ROWID);
						String calId = c2.getString(COL_CAL_ID);
						
						// Null notes become empty so the length check and substring below can run.
						if(note==null){note = "";}
						
						// If Android OS is 4.0 or newer, write the calendar event
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							// When a real event id is stored, the event is looked up by its URI. A
							// count of 0 means it no longer exists in the calendar, so a new one
							// is created; otherwise a duplicate notice is shown.
							if(calId!=null && !calId.equalsIgnoreCase("extra_2") && !calId.equalsIgnoreCase("extra_1"))
							{
								Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.valueOf(calId));
								Cursor cur = managedQuery(eventUri, null, null, null, null);
								
								if(cur.getCount()==0)
								{
								    ContentResolver cr = getContentResolver();
							    	ContentValues values = new ContentValues();
							    	values.put(Events.DTSTART, alarmTime);
							    	values.put(Events.DTEND, alarmTime);
							    	// Event titles are capped at 23 characters: a 30-character
							    	// note gets its first 23 characters as the title and the full
							    	// text as the description.
							    	if(note.length()>23)
							    	{
							    		values.put(Events.TITLE, note.substring(0, 23));
							    	}
							    	else
							    	{
							    		values.put(Events.TITLE, note);
							    	}
							    	values.put(Events.DESCRIPTION, note);
							    	// The target calendar id comes from the "Calendar" preference,
							    	// with "0" when it was never set.
							    	values.put(Events.CALENDAR_ID, _sharedPreferences.getString("Calendar", "0"));
							    	// The calendar provider requires a timezone on event inserts,
							    	// so the device default is used.
							    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
							    	
							    	Uri uri = cr.insert(Events.CONTENT_URI, values);
							    	// The inserted URI ends with the new event id. Storing it with
							    	// addToCalendar lets later note edits in clickit update this
							    	// event.
							    	long eventId =  new Long(uri.getLastPathSegment());
							    	
							    	db.addToCalendar(rowId, eventId);

							    	// Alert that the calendar reminder has successfully been created
							    	AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
									TextView input = new TextView(AlarmList.this);
									input.setText("Событие календаря создано");
									input.setTextSize(18);
									input.setPadding(20, 15, 20, 15);
									input.setTextColor(Color.WHITE);
									alert.setView(input);
									alert.setTitle("Событие создано");
									alert.setIcon(R.drawable.calendar_icon);
									alert.setCancelable(true);
									alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) 
									{}});
									alert.show();
								}
								else
								{
									// Error: calendar event already exists on the user's calendar
									AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
									TextView input = new TextView(AlarmList.this);
									input.setText("Уже есть существующее событие календаря для этого напоминания.");
									input.setTextSize(18);
									input.setPadding(20, 15, 20, 15);
									input.setTextColor(Color.WHITE);
									alert.setView(input);
									alert.setTitle("Дубликат события");
									alert.setIcon(R.drawable.calendar_icon);
									alert.setCancelable(true);
									alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) 
									{}});
									alert.show();
								}
							}
							else
							{
								// With no stored id or with a marker value, a new event is created
								// that is titled with the row's name rather than the note.
								ContentResolver cr = getContentResolver();
						    	ContentValues values = new ContentValues();
						    	values.put(Events.DTSTART, alarmTime);
						    	values.put(Events.DTEND, alarmTime);
						    	values.put(Events.TITLE, name);
						    	values.put(Events.DESCRIPTION, note);
						    	values.put(Events.CALENDAR_ID, _sharedPreferences.getString("Calendar", "0"));
						    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
						    	
						    	Uri uri = cr.insert(Events.CONTENT_URI, values);
						    	long eventId =  new Long(uri.getLastPathSegment());
						    	
						    	db.addToCalendar(rowId, eventId);
						    	
						    	// Alert that the calendar reminder has successfully been created
								AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
								TextView input = new TextView(AlarmList.this);
								input.setText("Событие календаря создано");
								input.setTextSize(18);
								input.setPadding(20, 15, 20, 15);
								input.setTextColor(Color.WHITE);
								alert.setView(input);
								alert.setTitle("Событие создано");
								alert.setIcon(R.drawable.calendar_icon);
								alert.setCancelable(true);
								alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) 
								{}});
								alert.show();
							}
						}
						else
						{
							// Below API 14 the Events provider is unavailable, so only a notice is
							// shown.
							AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
							TextView input = new TextView(AlarmList.this);
							input.setText("Calendar integration is only supported on Android 4.0 or higher.");
							input.setTextSize(18);
							input.setPadding(20, 15, 20, 15);
							input.setTextColor(Color.WHITE);
							alert.setView(input);
							alert.setTitle("Calendar Integration");
							alert.setIcon(R.drawable.calendar_icon);
							alert.setCancelable(true);
							alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{}});
							alert.show();
						}
						// Closed after all branches, because the values read above are used inside
						// them.
						c2.close();
					}
					else if(pos==2)
					{
						// Deletes the misc reminder with the same confirmation and cancel sequence
						// as the SMS bar.
						AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
						TextView input = new TextView(AlarmList.this);
						input.setText("Это напоминание будет удалено навсегда. Вы уверены?");
						input.setTextSize(18);
						input.setPadding(20, 15, 20, 15);
						input.setTextColor(Color.WHITE);
						alert.setView(input);
						alert.setTitle("Удалить напоминание");
						alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
							Intent receiverIntent = new Intent(AlarmList.this, AlarmReceiver.class);
							Cursor c = db.getTitle(myId);
							int count = c.getInt(COL_COUNT);
							
							db.deleteTitle(myId);
							
							fillData();
							
							PendingIntent sender = PendingIntent.getBroadcast(AlarmList.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							am.cancel(sender);
							c.close();
							mNotificationManager.cancel(count);
							
							dialog.cancel();
						}});
						
						alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							  dialog.cancel();
						}});
						
						alert.show();
					}
				}
			});
			
			// Standard QuickActionBar
			mQuickAction = new QuickAction(AlarmList.this);
			// Positions in the standard bar: 0 edit, 1 call, 2 SMS, 3 calendar, 4 delete, matching
			// the pos checks below.
			mQuickAction.addActionItem(editAction);
			mQuickAction.addActionItem(callAction);
			mQuickAction.addActionItem(smsAction);
			mQuickAction.addActionItem(calendarAction);
			mQuickAction.addActionItem(deleteAction);
			
			mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				@Override
				public void onItemClick(int pos) 
				{
					if(pos==0)
					{

						Intent myIntent;
						Cursor c2 = db.getTitle(myId);
						
						String name = c2.getString(COL_NAME);
						String number = c2.getString(COL_NUMBER);
						String Id = c2.getString(COL_CONTACT_ID);
						String note = c2.getString(COL_NOTE);
						String repeat = c2.getString(COL_REPEAT_TYPE);
						long alarm = c2.getLong(COL_ALARM);
						int count2 = c2.getInt(COL_COUNT);
						
						c2.close();
						// Contact reminders open the same EditSmsReminder screen as SMS reminders,
						// with the same extras.
						myIntent = new Intent(AlarmList.this, EditSmsReminder.class);
						myIntent.putExtra("Имя", name);
						myIntent.putExtra("Number", number);
						myIntent.putExtra("Id", Id);
						myIntent.putExtra("Count", count2);
						myIntent.putExtra("RowId", myId);
						myIntent.putExtra("Заметка", note);
						myIntent.putExtra("Alarm", alarm);
						myIntent.putExtra("Repeat", repeat);
						
						startActivity(myIntent);
					}
					else if(pos==1)
					{
						Cursor c2 = db.getTitle(myId);
						number = c2.getString(COL_NUMBER);
						
						// If the phone does not support phone calls
						// Send an intent to find the app to place a call
						if(isSupported)
						{
							// The number column is put into a tel: URI as it stands.
							Intent myIntent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
							startActivity(myIntent2);
						}
						else
						{
							Intent myIntent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
							startActivity(Intent.createChooser(myIntent2, "Choose Application to Place Call"));
						}
						c2.close();
						// Each call made from this list is logged as an analytics event tagged
						// with its source screen.
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("Called From", "Активные");
						FlurryAgent.logEvent("Вызов", articleParams);
					}
					else if(pos==2)
					{
						Cursor c2 = db.getTitle(myId);
						number = c2.getString(COL_NUMBER);
						// smsto: opens a message to the number; without telephony a chooser lets
						// the user pick an app.
						Uri uri = Uri.parse("smsto:" + number);
						Intent myIntent2 = new Intent(Intent.ACTION_SENDTO, uri);
						
						if(isSupported)
						{
							startActivity(myIntent2);
						}
						else
						{
							startActivity(Intent.createChooser(myIntent2, "Выберите приложение для отправки СМС"));
						}
						c2.close();
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("SMS From", "Активные");
						FlurryAgent.logEvent("SMS", articleParams);
					}
					else if(pos==3)
					{
						// Builds a calendar event for the contact that holds the phone number, the
						// contact's email addresses and the note, then records the event id on the
						// row.
						Cursor c2 = db.getTitle(myId);
						number = c2.getString(COL_NUMBER);
						
						String name = c2.getString(COL_NAME);
						String note = c2.getString(COL_NOTE);
						long alarmTime = c2.getLong(COL_ALARM);
						int rowId = c2.getInt(COL_ROWID);
						String calId = c2.getString(COL_CAL_ID);
						
						if(note==null){note = "";}
						
						// If Android OS is 4.0 or newer, write the calendar event
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							try
							{
			    		       	// The contact id column is the filter for Email.CONTACT_ID, so
			    		       	// each email row of that contact is returned. Errors are printed
			    		       	// and the event is still created without addresses.
			    		       	emailCur = getContentResolver().query(
			    		        Email.CONTENT_URI, 
			    		        null,
			    		        Email.CONTACT_ID + " = ?", 
			    		        new String[] {String.valueOf(c2.getString(COL_CONTACT_ID))}, 
			    		        null);
			    		        // The array is allocated only when there are results. It is sized
			    		        // to the count and filled by cursor position, so each index from 0
			    		        // to count-1 is written once.
			    		        if(emailCur.getCount() > 0)
			    		        {
			    		        	emails = new String[emailCur.getCount()];
			    		        }
			    		        while (emailCur.moveToNext())
			    		        {
			    		        	emails[emailCur.getPosition()] = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
			    		        }
			    		        emailCur.close();
			    			}
							catch(Exception e)
							{
								e.printStackTrace();
							}
			    	        
						    ContentResolver cr = getContentResolver();
					    	ContentValues values = new ContentValues();
					    	values.put(Events.DTSTART, alarmTime);
					    	values.put(Events.DTEND, alarmTime);
					    	values.put(Events.TITLE, "Вызов "+name);
					    	if(emails!=null && emails.length>0)
					    	{
					    		String emailAddresses = "";
					    		for(int x=0;x<emails.length;x++)
		    			        {
					    			// Each address is followed by a newline. For example,
					    			// addresses A and B with number 123 and note hi give "Телефон:
					    			// 123\nA\nB\nhi".
					    			emailAddresses = emailAddresses + emails[x]+"\n";
		    			        }
					    		values.put(Events.DESCRIPTION, "Телефон: "+number+"\n"+emailAddresses+note);
					    	}
					    	else
					    	{
						    	values.put(Events.DESCRIPTION, "Телефон: "+number+"\n"+note);
					    	}
					    	values.put(Events.CALENDAR_ID, _sharedPreferences.getString("Calendar", "0"));
					    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
					    	
					    	// Cleared after use because emails is reassigned only when the next
					    	// contact has addresses; otherwise the old addresses would carry over
					    	// into the next event.
					    	emails = null;
					    	
					    	Uri uri = cr.insert(Events.CONTENT_URI, values);
					    	// The new event id is taken from the last path segment of the returned
					    	// URI and stored through addToCalendar.
					    	long eventId =  new Long(uri.getLastPathSegment());
					    	
					    	db.addToCalendar(rowId, eventId);
					    	
					    	// Alert that the calendar reminder has successfully been created
					    	AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
							TextView input = new TextView(AlarmList.this);
							input.setText("Создано событие в календаре для "+name+".");
							input.setTextSize(18);
							input.setPadding(20, 15, 20, 15);
							input.setTextColor(Color.WHITE);
							alert.setView(input);
							alert.setTitle("Событие создано");
							alert.setIcon(R.drawable.calendar_icon);
							alert.setCancelable(true);
							alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{}});
							alert.show();
						}
						else
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
							TextView input = new TextView(AlarmList.this);
							input.setText("Calendar integration is only supported on Android 4.0 or higher.");
							input.setTextSize(18);
							input.setPadding(20, 15, 20, 15);
							input.setTextColor(Color.WHITE);
							alert.setView(input);
							alert.setTitle("Calendar Integration");
							alert.setIcon(R.drawable.calendar_icon);
							alert.setCancelable(true);
							alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{}});
							alert.show();
						}
						// Closed after the event is built, since c2 was read for the contact id
						// inside the email query.
						c2.close();
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("Called From", "Активные");
						FlurryAgent.logEvent("Вызов", articleParams);
					}
					else if(pos==4)
					{
						// Deletes the contact reminder with the same confirmation and cancel
						// sequence as the other bars.
						AlertDialog.Builder alert = new AlertDialog.Builder(AlarmList.this);
						TextView input = new TextView(AlarmList.this);
						input.setText("Это напоминание будет удалено навсегда. Вы уверены?");
						input.setTextSize(18);
						input.setPadding(20, 15, 20, 15);
						input.setTextColor(Color.WHITE);
						alert.setView(input);
						alert.setTitle("Удалить напоминание");
						alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
							Intent receiverIntent = new Intent(AlarmList.this, AlarmReceiver.class);
							Cursor c = db.getTitle(myId);
							int count = c.getInt(COL_COUNT);
							
							db.deleteTitle(myId);
							
							fillData();
							
							PendingIntent sender = PendingIntent.getBroadcast(AlarmList.this, count, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							am.cancel(sender);
							c.close();
							mNotificationManager.cancel(count);
							
							dialog.cancel();
						}});
						
						alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							  dialog.cancel();
						}});
						
						alert.show();
					}
				}
			});
			// The return value is not used; onCreate calls this method only for its side effect of
			// setting the three bars.
			return "0";
		}
	}
}
