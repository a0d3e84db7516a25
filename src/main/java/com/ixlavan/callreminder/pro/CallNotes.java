/*
 * Lists the stored call notes and lets the user edit, call, text or delete a single note, or
 * delete every note at once. The FillData task does the first load off the main thread. After
 * that, fillData reloads the list whenever a note changes or the activity resumes after a pause,
 * and both save and restore the list's scroll state around the adapter swap. A row click stores
 * the row id in myId and opens a quick-action bar whose four items act on that id. Deleting a note
 * also cancels its alarm broadcast and its notification, both keyed by the number in column 5 of
 * the note's row.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class CallNotes extends ListActivity {

    /**
     * Cursor behind the current list adapter. FillData and fillData both replace it, and fillData
     * closes the previous one after the swap.
     */
    Cursor notesCursor;
    String number;
    String name;
    /**
     * Static, and set in onCreate to the application's shared adapter; every query and delete in
     * this class goes through it.
     */
    private static DBAdapter db;
    private final static int EDIT_ID = Menu.FIRST;
    private final static int DELETE_ID = EDIT_ID + 1;
    QuickAction mQuickAction = null;
    QuickAction miscQuickAction = null;
    int sort;
    SimpleCursorAdapter notes;
    String[] from;
    int[] to;
    /**
     * Row id of the last clicked row. The quick-action handlers read it, so it must be set before
     * an item is chosen.
     */
    long myId;
    CallNoteAdapter active;
    /**
     * True when the device reports telephony. It picks a direct call or SMS over a chooser.
     */
    boolean isSupported;
    PackageManager pm;
    SharedPreferences.Editor prefEditor;
    SharedPreferences _sharedPreferences;
    LinearLayout menu,bubble,touchGuard;
    ProgressBar progress;
    Ixlavan ixlavan;
    /**
     * List view state saved before each reload and restored after it, so the scroll position
     * survives the new adapter.
     */
    Parcelable state;
    /**
     * Stays false until the first onPause, so the first onResume does not reload while FillData is
     * still loading.
     */
    boolean fill = false;

    // Flurry session
    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session that onEndSession in onStop closes.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // increments the number of page views for the current session.
        FlurryAgent.onPageView();

        // Log that the active notes list was loaded
        FlurryAgent.logEvent("Active Loaded");
    }

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_note_list);
        MyApplication myApp = (MyApplication)this.getApplication();
        db = myApp.getAdapter();

        progress = (ProgressBar) findViewById(R.id.progressBar1);
        // execute runs onPreExecute at once on this thread and that touches progress, so progress
        // must be found first; the adapter itself is set later in onPostExecute.
        new FillData().execute();

        try {
            
            pm = getBaseContext().getPackageManager();
            isSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefEditor = _sharedPreferences.edit();

            menu = (LinearLayout) findViewById(R.id.menu_bar);
            touchGuard = (LinearLayout) findViewById(R.id.touchGuard);
            ixlavan = new Ixlavan(CallNotes.this);

            bubble = (LinearLayout) findViewById(R.id.menu_bubble);
            // The on-screen menu bar appears only on API 14 or later without a hardware menu key;
            // otherwise the menu key toggles the bubble through onKeyDown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                if(!ViewConfiguration.get(this).hasPermanentMenuKey()){
                    menu.setVisibility(View.VISIBLE);
                }
            }    
        }catch( android.database.SQLException e){e.printStackTrace();}

        mQuickAction = new QuickAction(this);
        // Misc rows (contact id -2) have no bar of their own and use the standard one.
        miscQuickAction = mQuickAction;

        ActionItem editAction 	= new ActionItem();
        editAction.setTitle("Изменить"); editAction.setIcon(getResources().getDrawable(R.drawable.edit));

        ActionItem callAction 	= new ActionItem();
        callAction.setTitle("Вызов"); callAction.setIcon(getResources().getDrawable(R.drawable.phone_small));

        ActionItem smsAction 	= new ActionItem();
        smsAction.setTitle("Отправить СМС"); smsAction.setIcon(getResources().getDrawable(R.drawable.message_small));

        ActionItem deleteAction 	= new ActionItem();
        deleteAction.setTitle("Удалить"); deleteAction.setIcon(getResources().getDrawable(R.drawable.trash_36));


        // The order added sets the pos values seen by the listener: 0 edit, 1 call, 2 SMS, 3
        // delete.
        mQuickAction.addActionItem(editAction);
        mQuickAction.addActionItem(callAction);
        mQuickAction.addActionItem(smsAction);
        mQuickAction.addActionItem(deleteAction);


        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {

                // Edit: column 6 of the clicked row holds the note text, which prefills the
                // dialog.
                if(pos==0){
                    Cursor c2 = db.getTitle(myId);
                    String myName = c2.getString(2);
                    String note = c2.getString(6);
                    String calendarId = c2.getString(9);
                    // Captured as a final int now because myId can change if another row is
                    // clicked before Save is pressed.
                    final int myInt = (int)myId;
                    int contactId = c2.getInt(7);

                    c2.close();

                    AlertDialog.Builder alert = new AlertDialog.Builder(CallNotes.this);

                    final EditText input = new EditText(CallNotes.this);
                    input.setMinimumWidth(250);
                    input.setMinHeight(175);
                    input.setGravity(Gravity.TOP);
                    input.setText(note);
                    alert.setView(input);
                    alert.setTitle("Изменить заметку для вызова ");

                    alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Saves the trimmed text under the captured id, then reloads the list
                            // so the row shows the new note.
                            String value = input.getText().toString().trim();

                            db.updateNote(myInt, value);
                            fillData();
                        }
                    });

                    alert.setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                    alert.show();
                }else if(pos==1){
                    Cursor c2 = db.getTitle(myId);
                    // Column 1 of the note row holds the phone number.
                    number = c2.getString(1);

                    // With telephony, ACTION_CALL places the call directly; without it,
                    // ACTION_DIAL goes through a chooser so another app can handle it.
                    if(isSupported){
                        Intent callIntent = new Intent(Intent.ACTION_CALL, 
                            Uri.parse("tel:"+number));
                        startActivity(callIntent);
                    }else{
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, 
                            Uri.parse("tel:"+number));
                        startActivity(Intent.createChooser(callIntent,"Choose Application to Place Call"));
                    }

                    c2.close();

                    // Records the call event, tagged with the screen it came from.
                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("Called From", "Активные");
                    FlurryAgent.logEvent("Вызов", articleParams);
                }else if(pos==2){
                    Cursor c2 = db.getTitle(myId);
                    // SMS reads the same number column as the call action.
                    number = c2.getString(1);

                    Uri smsToUri = Uri.parse("smsto:"+ number);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);

                    // The SMS intent is the same in both branches; only whether a chooser is shown
                    // depends on telephony.
                    if(isSupported){
                        startActivity(intent);
                    }else{
                        startActivity(Intent.createChooser(intent, "Выберите приложение для отправки СМС"));
                    }

                    c2.close();

                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("SMS From", "Активные");
                    FlurryAgent.logEvent("SMS", articleParams);
                }else if(pos==3){
                    AlertDialog.Builder alert = new AlertDialog.Builder(CallNotes.this);

                    final TextView input = new TextView(CallNotes.this);
                    input.setText("Эта заметка будет удалена навсегда. Вы уверены?");
                    input.setTextSize(18);
                    input.setPadding(20, 15, 20, 15);
                    input.setTextColor(Color.WHITE);
                    alert.setView(input);
                    alert.setTitle("Удалить заметку");

                    alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            // CANCEL ALARM
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent i = new Intent(CallNotes.this, AlarmReceiver.class);

                            // The alarm and notification id is read from column 5 before
                            // deleteTitle removes the row.
                            Cursor c = db.getTitle(myId);
                            int noteId = c.getInt(5);
                            //Stop Notification
                            db.deleteTitle(myId);
                            fillData();

                            // PendingIntents match by request code and an equal intent, so
                            // rebuilding one with noteId and the same AlarmReceiver intent lets
                            // am.cancel find the alarm set for this note.
                            PendingIntent sender = PendingIntent.getBroadcast(CallNotes.this, noteId, i, PendingIntent.FLAG_UPDATE_CURRENT);

                            am.cancel(sender);
                            c.close();

                            // Notifications for a note are posted under its noteId, so the same
                            // number removes any that is showing.
                            mNotificationManager.cancel(noteId);
                            dialog.cancel();
                        }
                    });

                    alert.setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                    alert.show();
                }

            }	
        });

    }// end oncreate

    /**
     * Reloads every note on the main thread and replaces the adapter. It is called after each edit
     * or delete and on resume.
     */
    public void fillData() {

        // Saved before setListAdapter, which would otherwise reset the scroll position to the top.
        state = this.getListView().onSaveInstanceState();
        // The cursor of the list being replaced, released once the new adapter is set.
        Cursor oldCursor = notesCursor;
        // Get all of the notes from the database and create the item list
        notesCursor = db.getAllCallNotes();
        // Ties the new cursor to the activity lifecycle.
        startManagingCursor(notesCursor);

        CallNoteAdapter active = new CallNoteAdapter(CallNotes.this, notesCursor);

        setListAdapter(active);
        // The old cursor is closed only after the new adapter is set, so the list never holds a
        // closed cursor. It is null when no list has been loaded yet.
        if(oldCursor != null){
            stopManagingCursor(oldCursor);
            oldCursor.close();
        }

        if(state != null) 
        {  
            getListView().onRestoreInstanceState(state);  
        }  

        registerForContextMenu(getListView());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Column 7 holds the contact id; -2 marks a misc row.
        Cursor c2 = db.getTitle(id);
        int contactId = c2.getInt(7);
        c2.close();

        // miscQuickAction refers to the same bar as mQuickAction, so both branches show the same
        // four actions.
        switch (contactId) {
            case -2:
                miscQuickAction.show(v);
                miscQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
                break;
            default:
                mQuickAction.show(v);
                mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
                break;
        }
        
        // Set after show returns, but before the user can tap an item, so the handlers see this
        // row.
        myId = id;
    }

    /**
     * Click handler for a view inside a row; the row id comes from the view's position in the list
     * rather than from a stored id.
     */
    public void clickit(View v){
        ListView listView = getListView();
        int position = listView.getPositionForView(v);
        long id = listView.getItemIdAtPosition(position);

        String myId = Long.toString(id);

        Cursor c2 = db.getTitle(id);
        String myName = c2.getString(2);
        String note = c2.getString(6);
        String calendarId = c2.getString(9);
        // The id goes through its decimal string to an int, which is the form updateNote takes.
        int myInt = Integer.valueOf(myId);
        int contactId = c2.getInt(7);

        c2.close();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setMinimumWidth(250);
        input.setMinHeight(175);
        input.setGravity(Gravity.TOP);
        input.setText(note);
        // Puts the cursor at the end of the existing text so typing appends to it.
        input.setSelection(input.getText().length());
        alert.setView(input);
        alert.setTitle("Изменить заметку для вызова ");

        alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();

                db.updateNote(myInt, value);
                fillData();
            }
        });

        alert.setNegativeButton("Отмена",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
        alert.show();

    }

    /**
     * Same delete flow as quick-action item 3, for a button inside a row. The id is final so the
     * confirm handler can use it.
     */
    public void delete(View v){
        ListView listView = getListView();
        int position = listView.getPositionForView(v);
        final long id = listView.getItemIdAtPosition(position);
        String myId = Long.toString(id);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final TextView input = new TextView(this);
        input.setText("Эта заметка будет удалена навсегда. Вы уверены?");
        input.setTextSize(18);
        input.setPadding(20, 15, 20, 15);
        input.setTextColor(Color.WHITE);
        alert.setView(input);
        alert.setTitle("Удалить заметку");

        alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // CANCEL ALARM
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent i = new Intent(CallNotes.this, AlarmReceiver.class);
                
                Cursor c = db.getTitle(id);
                // If the row is already gone, nothing is deleted or cancelled and the dialog just
                // closes.
                if (c.moveToFirst()) {
                    int noteId = c.getInt(5);
                    //Stop Notification
                    db.deleteTitle(id);
                    fillData();

                    PendingIntent sender = PendingIntent.getBroadcast(CallNotes.this, noteId, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    am.cancel(sender);
                    // Cancelled after the row is deleted; it uses the noteId read while the row
                    // still existed.
                    mNotificationManager.cancel(noteId);
                }
    
                if (c != null) 
                    c.close(); 
                dialog.cancel();
            }
        });

        alert.setNegativeButton("Отмена",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
        alert.show();

    }

    /**
     * Bubble and touch guard are always shown or hidden together; removeGuard and every menu
     * action hide both.
     */
    public void menuClick(View v){
    	if(bubble.getVisibility() == View.GONE){
            bubble.setVisibility(View.VISIBLE);
            touchGuard.setVisibility(View.VISIBLE);
        }
        else{
            bubble.setVisibility(View.GONE);
            touchGuard.setVisibility(View.GONE);
        }
    }

    public void removeAll(View v){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

        TextView input = new TextView(this);
        input.setText("Вы уверены, что хотите удалить все заметки для вызовов?");
        input.setTextSize(18);
        input.setPadding(20, 15, 20, 15);
        input.setTextColor(Color.WHITE);
        alert.setView(input);
        alert.setTitle("Удалить все заметки");
        alert.setIcon(R.drawable.alert);

        alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent i = new Intent(CallNotes.this, AlarmReceiver.class);

                // Every note's alarm and notification must be cancelled one by one, so the rows
                // are walked instead of cleared in one call.
                Cursor c = db.getAllCallNotes();	

                // Runs from the cursor's current row until it passes the last one. For each row it
                // cancels the alarm and notification for the id in column 5, then deletes the row
                // by the id in column 0.
                while (c.isAfterLast() == false) {
                		int noteId = c.getInt(5);
                		
                        PendingIntent sender = PendingIntent.getBroadcast(CallNotes.this, noteId, i, PendingIntent.FLAG_UPDATE_CURRENT);

                       	am.cancel(sender);
                        mNotificationManager.cancel(noteId);
                        db.deleteTitle(c.getLong(0));
                        c.moveToNext();
                }
                if (c != null) 
                    c.close(); 
                // The list is reloaded once after the loop rather than once per row, and the menu
                // is closed.
                fillData();
                bubble.setVisibility(View.GONE);
                touchGuard.setVisibility(View.GONE);

            }
        });

        alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Cancelling also closes the menu bubble it was opened from.
                bubble.setVisibility(View.GONE);
                touchGuard.setVisibility(View.GONE);
            }
        });
        alert.show();
    }

    public void contactUs(View view){
        // Each menu action hands off to Ixlavan and then closes the bubble.
        ixlavan.sendFeedback();
        bubble.setVisibility(View.GONE);
        touchGuard.setVisibility(View.GONE);
    }

    public void shareApp(View view){
        ixlavan.shareApp("Напоминание о звонке");
        bubble.setVisibility(View.GONE);
        touchGuard.setVisibility(View.GONE);
    }

    public void removeGuard(View v){
        bubble.setVisibility(View.GONE);
        touchGuard.setVisibility(View.GONE);
    }

    @Override 
    public void onUserInteraction(){  
        super.onUserInteraction(); 
    } 

    /**
     * The menu key is consumed (true is returned) to toggle the bubble; any other key keeps the
     * default behaviour.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event){ 
        boolean retVal=true;
        if(keyCode == KeyEvent.KEYCODE_MENU){
           if(bubble.getVisibility() == View.GONE){
                bubble.setVisibility(View.VISIBLE);
                touchGuard.setVisibility(View.VISIBLE);
            }
            else{
                bubble.setVisibility(View.GONE);
                touchGuard.setVisibility(View.GONE);
            } 
        }else 
            retVal = super.onKeyDown(keyCode, event);
        return retVal; 
    }

    @Override
    protected void onResume() {
        // Reloads only after a pause, so notes changed while another screen was in front show up.
        // The first resume is skipped because FillData is already loading.
        if(fill == true){
            fillData();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks that the next onResume must reload.
        fill = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Only the query runs in doInBackground. The result goes to the shared notesCursor field, and
     * the adapter is built in onPostExecute on the main thread, where views may be touched. The
     * returned "0" is not read.
     */
    private class FillData extends AsyncTask<String, Integer, String>{

        SharedPreferences _sharedPreferences;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            // Saved before the load so a restored scroll position can be reapplied once the
            // adapter is set.
            state = getListView().onSaveInstanceState();
        }

        @Override
        protected String doInBackground(String... params) {

            _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // Get all of the notes from the database and create the item list
            notesCursor = db.getAllCallNotes();

            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // From here the cursor is tied to the activity, and fillData later closes it as the
            // old cursor.
            startManagingCursor(notesCursor);

            active = new CallNoteAdapter(CallNotes.this, notesCursor);

            setListAdapter(active);

            if(state != null) 
            {  
                getListView().onRestoreInstanceState(state);  
            }  

            registerForContextMenu(getListView());
            // Hidden only after the adapter is set, so the spinner covers the whole load.
            progress.setVisibility(View.GONE);

        }
    }
}
