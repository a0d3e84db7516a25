/*
 * Lists reminder rows from DBAdapter's history queries and lets the user edit notes, open edit
 * screens, call or text the stored number, and delete rows singly, in a marked batch, or all at
 * once. FillData does the first load off the main thread; fillData does later reloads, swapping in
 * a fresh cursor while keeping the scroll position. A row tap stores its id in myId and opens one
 * of three quick-action menus whose listeners reread that row. Deletes also cancel the alarm and
 * notification keyed by the row's column 5 integer. Sort order, history length and the delete-bar
 * flag live in default SharedPreferences.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ExpiredList extends ListActivity {
	private DBAdapter db;
	private static final int EDIT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	QuickAction mQuickAction = null;
	QuickAction miscQuickAction = null;
	QuickAction smsQuickAction = null;
	String name;
	String number;
	Ixlavan ixlavan;
	PackageManager pm;
	boolean isSupported;
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	int sort;
	LinearLayout menu;
	LinearLayout bubble;
	LinearLayout touchGuard;
	LinearLayout deleteLayout;
	/**
	 * Row id of the last tapped row; the quick-action listeners read it when an item is chosen, so
	 * onListItemClick must set it before any menu shows.
	 */
	long myId;
	boolean showDeleteLayout = false;
	ProgressBar progress;
	/**
	 * Scroll state of the list view, saved before a reload and restored once the new adapter is
	 * set.
	 */
	Parcelable state;
	SimpleCursorAdapter notes;
	/**
	 * Cursor behind the current adapter; fillData closes the previous one only after a new adapter
	 * replaces it.
	 */
	Cursor notesCursor;
	ExpiredAdapter adapter;
	String[] from;
	int[] to;
	/**
	 * False until the first onPause, so the first onResume does not reload while FillData is still
	 * loading; every later resume reloads.
	 */
	boolean fill = false;
	
	/**
	 * Opens a Flurry session when the activity becomes visible; the page view and load event are
	 * logged inside it, and onStop ends it.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        // Start the Flurry session with the API Key
          FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Use Flurry Agent to track the current page viewed by the user
        FlurryAgent.onPageView();
        // Log an event when this activity is loaded
        FlurryAgent.logEvent("Expired Loaded");
    }
	/** Called when the activity is first created. */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_list);
		MyApplication myApp = ((MyApplication) getApplication());
    	progress = (ProgressBar)findViewById(R.id.progressBar1);
		db = myApp.getAdapter();
		// The first load runs asynchronously; FillData reads preferences through its own instance
		// rather than the field assigned below.
		new FillData().execute();
		pm = getBaseContext().getPackageManager();
		// Telephony support later decides whether calls use ACTION_CALL directly or ACTION_DIAL
		// through a chooser, and whether SMS intents go through a chooser.
		isSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit();
		menu = (LinearLayout) findViewById(R.id.menu_bar);
		touchGuard = (LinearLayout) findViewById(R.id.touchGuard);
		ixlavan = new Ixlavan(this);
		bubble = (LinearLayout) findViewById(R.id.menu_bubble);
		deleteLayout = (LinearLayout) findViewById(R.id.deleteLayout);
		
		// The on-screen menu bar is made visible only on API 14+ devices without a hardware menu
		// key; the menu key itself toggles the bubble through onKeyDown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                menu.setVisibility(View.VISIBLE);
            }
		}
		// The three quick-action menus are built here, before a row can be tapped; onListItemClick
		// depends on them.
		new InitQuickActions().doInBackground();
	}
	/**
	 * Synchronous counterpart to FillData, called after every change: it queries on the calling
	 * thread, rebuilds the adapter and keeps the scroll position.
	 */
	public void fillData() {
    	state = getListView().onSaveInstanceState();
		// The cursor of the list being replaced, released once the new adapter is set.
		Cursor oldCursor = notesCursor;
		Calendar cal = Calendar.getInstance();
		long time;
    	// A History Length of "1" passes time 0 to the query; any other value is parsed as a day
    	// offset from now, e.g. "-30" sets time to this moment thirty days earlier. The "0"
    	// default below is never reached, since a missing key already matched "1" here, and a
    	// non-numeric value makes Integer.valueOf throw NumberFormatException.
    	if(_sharedPreferences.getString("History Length", "1").equalsIgnoreCase("1")){
    		time = 0;
    	} else {
    		cal.add(Calendar.DATE, Integer.valueOf(_sharedPreferences.getString("History Length", "0")));
    		time= cal.getTimeInMillis();
    	}
    	// Defaults to 1 when unset; the value is the item index stored by sortOrder, and anything
    	// outside 0 to 3 falls to getAllHistory.
    	sort = _sharedPreferences.getInt("Sort Order Expired", 1);
		switch (sort) {
		case 0:
			notesCursor = db.getAllHistory(time);
			break;
		case 1:
			notesCursor = db.getAllHistoryByTimeAsc(time);
			break;
		case 2:
			notesCursor = db.getAllHistoryByTimeDsc(time);
			break;
		case 3:
			notesCursor =db.getAllExpiredWithNotes(time);
			break;
		default:
			notesCursor = db.getAllHistory(time);
		}
    	// startManagingCursor ties the cursor to the activity lifecycle, so the activity closes it;
    	// only the cursor it replaces is closed here.
    	startManagingCursor(notesCursor);
    	adapter = new ExpiredAdapter(ExpiredList.this, notesCursor);
    	setListAdapter(adapter);
    	// Releasing the old cursor only after setListAdapter means the list never points at a
    	// closed cursor; stopManagingCursor first keeps the activity from touching it again.
    	if (oldCursor != null) {
    		stopManagingCursor(oldCursor);
    		oldCursor.close();
    	}
    	// Restoring after the adapter swap keeps the list near the same row, e.g. after a delete
    	// or a note edit.
    	if(state!=null) {
			getListView().onRestoreInstanceState(state);
		}
		registerForContextMenu(getListView());
	}
	/**
	 * Shows the quick-action menu chosen by the row's column 7 value: -5 selects smsQuickAction,
	 * -2 miscQuickAction, and any other value mQuickAction.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			myId = id;
			// Pick the quick action menu by reminder type
			Cursor c = db.getTitle(myId);
			int type = c.getInt(7);
			c.close();
			switch (type) {
			case -5:
				smsQuickAction.show(v);
				smsQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
				break;
			case -2:
				miscQuickAction.show(v);
				miscQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);

				break;
			
			default:
				mQuickAction.show(v);
				mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
				
			}

		}

	/**
	 * Called from a row's checkbox; the checkbox is mapped to its row id through its list
	 * position, the row is flagged or unflagged for batch delete, and the list reloads. Checking
	 * persists the delete-bar flag so onResume shows the bar again; unchecking leaves the bar and
	 * flag as they are, even when no row remains marked.
	 */
	public void markDeleteCheckBox(View v) {
		ListView listView = this.getListView();
		int position = listView.getPositionForView(v);
		long id = listView.getItemIdAtPosition(position);

		CheckBox checkBox = (CheckBox) v;
		if (checkBox.isChecked()) {
			db.markDelete(id);
			fillData();
			deleteLayout.setVisibility(View.VISIBLE);
			prefEditor.putBoolean("Show Delete Layout", true);
			prefEditor.commit();
		} else {
			db.unMarkDelete(id);
			fillData();
		}
	}

	/**
	 * Hides the batch-delete bar, clears every delete mark and the persisted flag, then reloads.
	 */
	public void cancelDelete(View v) {
		deleteLayout.setVisibility(View.GONE);
		db.unMarkSelectedForDelete();
		prefEditor.putBoolean("Show Delete Layout", false);
		prefEditor.commit();
		fillData();
	}

	/**
	 * Confirms and then deletes every row marked for deletion; with none marked it shows a notice
	 * instead. The prompt's count comes from this first cursor, while the Yes button queries the
	 * marked rows again, so it acts on whatever is marked when pressed.
	 */
	public void deleteSelected(View v) {
		Cursor getSelected = db.getSelectedForDelete();
		if (getSelected.getCount() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			TextView input = new TextView(this);
			input.setText("Вы уверены, что хотите удалить "
					+ getSelected.getCount()
					+ " напоминание(я)?");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Подтвердите удаление");
			alert.setIcon(R.drawable.alert);
			alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteLayout.setVisibility(View.GONE);
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
					AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
					Intent receiverIntent = new Intent(ExpiredList.this,
							AlarmReceiver.class);
					Cursor c = db.getSelectedForDelete();
					// For each marked row, AlarmManager.cancel removes any alarm whose intent
					// matches this receiver intent and request code, and the notification with the
					// same id is dismissed before the row is deleted.
					while (!c.isAfterLast()) {							
						int count = c.getInt(5);

						PendingIntent sender = PendingIntent.getBroadcast(
								ExpiredList.this, count, receiverIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						am.cancel(sender);
						mNotificationManager.cancel(count);
						db.deleteTitle(c.getLong(0));
						c.moveToNext();
					}
						if (c != null) {
							c.close();
						}
						// The list reloads once after the loop, not once per row.
						fillData();
						prefEditor.putBoolean("Show Delete Layout", false);
						prefEditor.commit();
					}
			});
			alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do Nothing just dismiss
				}
			});
			alert.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			TextView input = new TextView(this);
			input.setText("You have not selected any reminders for deletion.");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Подтвердите удаление");
			alert.setIcon(R.drawable.alert);
			alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
		// The counting cursor is closed right after the dialog is shown; the dialog's own query
		// does not depend on it.
		getSelected.close();
	}

	public void selectAllForDelete(View v) {
		db.markAllForDelete();
		fillData();
	}

	/**
	 * Single-row delete from a button inside the row; the id is resolved from the button's list
	 * position and captured as final for the dialog. If getTitle finds no row, moveToFirst fails
	 * and nothing is deleted or cancelled.
	 */
	public void delete(View v) {
		ListView listView = this.getListView();
		int position = listView.getPositionForView(v);
		final long id = listView.getItemIdAtPosition(position);
		String myId = Long.toString(id);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView input = new TextView(this);
		input.setText("Это напоминание будет удалено навсегда. Вы уверены?");
		input.setTextSize(18);
		input.setPadding(20, 15, 20, 15);
		input.setTextColor(Color.WHITE);

		alert.setView(input);
		alert.setTitle("Удалить напоминание");

		alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
				AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
				Intent receiverIntent = new Intent(ExpiredList.this,
						AlarmReceiver.class);
				// delete reminder from the database
				Cursor c = db.getTitle(id);
				int count;
				if (c.moveToFirst()) {
					count = c.getInt(5);

					// The reload comes before the alarm is cancelled; the request code was read
					// beforehand, so the order does not change which alarm is cancelled.
					db.deleteTitle(id);
					fillData();
					PendingIntent sender = PendingIntent.getBroadcast(
							ExpiredList.this, count, receiverIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
					mNotificationManager.cancel(count);
				}
				if (c != null) {
					c.close();
				}
				dialog.cancel();
			}
		});
		alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do Nothing just dismiss
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Opens a note editor for the tapped row, prefilled with column 6 and with the cursor at the
	 * end. Saving trims the text, stores it with updateNote and reloads; the row id is narrowed
	 * through Integer.valueOf, so an id beyond the int range would throw NumberFormatException
	 * before the dialog opens.
	 */
	public void clickit(View v) {
		ListView listView = this.getListView();
		int position = listView.getPositionForView(v);
		long id = listView.getItemIdAtPosition(position);

		final String myId = Long.toString(id);
		Cursor c2 = db.getTitle(id);
		String name = c2.getString(2);
		final String note = c2.getString(6);
		final String calId = c2.getString(9);
		final int myInt = Integer.valueOf(myId);
		int type = c2.getInt(7);
		c2.close();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// For type -2 the edited text also becomes the linked calendar event's title; other types
		// update only its description.
		switch (type) {
		case -2:
			input.setMinimumWidth(250);
			input.setMinHeight(175);
			input.setGravity(Gravity.TOP);
			input.setText(note);
			input.setSelection(input.getText().length());
			alert.setView(input);
			alert.setTitle("Изменить текст напоминания");
			alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString().trim();
					db.updateNote(myInt, value);
					fillData();
					// The calendar event whose id is column 9 is updated only on API 14+, and only
					// when that id is present and not "extra_2"; a failed provider update is
					// printed and ignored, and the local note is already saved either way.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if(calId != null && !calId.equalsIgnoreCase("extra_2")) {
							try {
								ContentValues edit = new ContentValues();
								edit.put(Events.DESCRIPTION, value);
								edit.put(Events.TITLE, value);
								String[] selArgs = {calId};
								getContentResolver().update(Events.CONTENT_URI, edit, Events._ID +" =? ", selArgs);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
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
			alert.setTitle("Изменить заметку для " + name);
			alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString().trim();
					db.updateNote(myInt, value);
					fillData();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if(calId != null && !calId.equalsIgnoreCase("extra_2")) {
							try {
								ContentValues edit = new ContentValues();
								edit.put(Events.DESCRIPTION, value);
								String[] selArgs = {calId};
								getContentResolver().update(Events.CONTENT_URI, edit, Events._ID +" =? ", selArgs);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
			break;
		}
	}

	/**
	 * Toggles the overflow bubble and the touch guard together; every path that hides the bubble
	 * also hides the guard, keeping them in step.
	 */
	public void menuClick(View v) {
		if (bubble.getVisibility() == View.GONE) {
			bubble.setVisibility(View.VISIBLE);
			touchGuard.setVisibility(View.VISIBLE);
		} else {
			bubble.setVisibility(View.GONE);
			touchGuard.setVisibility(View.GONE);
		}
	}

	/**
	 * The chosen item's index is saved as Sort Order Expired and read back by fillData and
	 * FillData, so the order of these items must match the cases in their switch statements. Each
	 * branch does the same work; only the stored index differs.
	 */
	public void sortOrder(View view) {
		final CharSequence[] items = {"По имени","По времени напоминания (по возрастанию)",
				"По времени напоминания (по убыванию)", "Только напоминания с заметками" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Выберите, как сортировать");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("По имени")) {
					prefEditor.putInt("Sort Order Expired", item);
					prefEditor.commit();
					fillData();
					dialog.cancel();
				} else if (items[item]
						.equals("По времени напоминания (по возрастанию)")) {
					prefEditor.putInt("Sort Order Expired", item);
					prefEditor.commit();
					fillData();
					dialog.cancel();
				} else if(items[item].equals("По времени напоминания (по убыванию)")){
					prefEditor.putInt("Sort Order Expired", item);
					prefEditor.commit();
					fillData();
					dialog.cancel();
				} else if(items[item].equals("Только напоминания с заметками")){
					prefEditor.putInt("Sort Order Expired", item);
					prefEditor.commit();
					fillData();
					dialog.cancel();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// The bubble closes as soon as the dialog opens, not after a choice is made.
		bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
	}

	/**
	 * Confirms, then deletes every row that getHistory returns, cancelling each one's alarm and
	 * notification by its column 5 integer, and reloads once at the end. Both buttons close the
	 * bubble and touch guard.
	 */
	public void removeAll(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView input = new TextView(this);
		input.setText("Вы уверены, что хотите удалить все истекшие напоминания?");
		input.setTextSize(18);
		input.setPadding(20, 15, 20, 15);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		alert.setTitle("Удалить все напоминания");
		alert.setIcon(R.drawable.alert);
		alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
				AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
				Intent receiverIntent = new Intent(ExpiredList.this,
						AlarmReceiver.class);
				Cursor c = db.getHistory();
				int count;
				while (!c.isAfterLast()) {
					count = c.getInt(5);
					// User clicked Yes so delete the reminder

					long rowId = c.getLong(0);
					db.deleteTitle(rowId);
					PendingIntent sender = PendingIntent.getBroadcast(
							ExpiredList.this, count, receiverIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
					mNotificationManager.cancel(count);
					c.moveToNext();
				}
					if (c != null) {
						c.close();
					}
					fillData();
					bubble.setVisibility(View.GONE);
					touchGuard.setVisibility(View.GONE);
			}
		});
		alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do Nothing just dismiss
				bubble.setVisibility(View.GONE);
				touchGuard.setVisibility(View.GONE);
			}
		});
		alert.show();
	}

	/**
	 * Delegates to Ixlavan, then closes the bubble and touch guard; shareApp below follows the
	 * same pattern.
	 */
	public void contactUs(View view) {
		ixlavan.sendFeedback();
		bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
	}

	public void shareApp(View view) {
		ixlavan.shareApp("Напоминание о звонке");
		bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
	}

	/**
	 * Tapping the touch guard dismisses the bubble without running any action.
	 */
	public void removeGuard(View v) {
		bubble.setVisibility(View.GONE);
		touchGuard.setVisibility(View.GONE);
	}

	/* ---------------------- */

	private class InitQuickActions extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * onCreate calls this method directly instead of execute, so it runs on the UI thread and
		 * onPreExecute and onPostExecute are not invoked. The four action items are shared by the
		 * three menus, and each listener's pos follows the order items were added: smsQuickAction
		 * edit, call, delete; miscQuickAction edit, delete; mQuickAction edit, call, SMS, delete.
		 */
		@Override
		protected String doInBackground(String... params) {
			ActionItem editAction = new ActionItem();

			editAction.setTitle("Перенести");
			editAction.setIcon(getResources().getDrawable(R.drawable.refresh_36x36));

			ActionItem callAction = new ActionItem();
			callAction.setTitle("Вызов");
			callAction.setIcon(getResources().getDrawable(R.drawable.phone_small));

			ActionItem smsAction = new ActionItem();
			smsAction.setTitle("Отправить СМС");
			smsAction.setIcon(getResources().getDrawable(R.drawable.message_small));

			ActionItem deleteAction = new ActionItem();
			deleteAction.setTitle("Удалить");
			deleteAction.setIcon(getResources().getDrawable(R.drawable.trash_36));

			smsQuickAction = new QuickAction(ExpiredList.this);
			smsQuickAction.addActionItem(editAction);
			smsQuickAction.addActionItem(callAction);
			smsQuickAction.addActionItem(deleteAction);

			smsQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					// Edit copies the row's columns into extras for EditSmsReminder, along with
					// myId as RowId.
					switch (pos) {
					case 0:
						Cursor c2 = db.getTitle(myId);
						String name = c2.getString(2);
						String number = c2.getString(1);
						String Id = c2.getString(7);
						String note = c2.getString(6);
						String repeat = c2.getString(3);
						long alarm = c2.getLong(4);
						int count = c2.getInt(5);
						c2.close();
						Intent myIntent = new Intent(ExpiredList.this, EditSmsReminder.class);
						myIntent.putExtra("Имя", name);
						myIntent.putExtra("Number", number);
						myIntent.putExtra("Id", Id);
						myIntent.putExtra("Count", count);
						myIntent.putExtra("RowId", myId);
						myIntent.putExtra("Заметка", note);
						myIntent.putExtra("Alarm", alarm);
						myIntent.putExtra("Repeat", repeat);
						startActivity(myIntent);
						break;
					case 1:
						Cursor c2call = db.getTitle(myId);
						String numberCall = c2call.getString(1);
						// With telephony the call starts directly; without it the dial intent goes
						// through a chooser.
						if (isSupported) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + numberCall));
							startActivity(callIntent);
						} else {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + numberCall));
							startActivity(Intent.createChooser(dialIntent,
									"Choose Application to Place Call"));
						}
						c2call.close();
						break;
					case 2:
						AlertDialog.Builder alert = new AlertDialog.Builder(ExpiredList.this);
						TextView input = new TextView(ExpiredList.this);
						input.setText("Это СМС напоминание будет удалено навсегда. Вы уверены?");
						input.setTextSize(18);
						input.setPadding(20, 15, 20, 15);
						input.setTextColor(Color.WHITE);
						alert.setView(input);
						alert.setTitle("Удалить СМС");
						alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
								AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
								Intent receiverIntent = new Intent(
										ExpiredList.this, AlarmReceiver.class);
								// Column 5 is read before deleteTitle removes the row, then used
								// to cancel the alarm and the notification.
								Cursor c = db.getTitle(myId);
								int count = c.getInt(5);
								db.deleteTitle(myId);
								fillData();
								PendingIntent sender = PendingIntent
										.getBroadcast(ExpiredList.this, count,
												receiverIntent,
												PendingIntent.FLAG_UPDATE_CURRENT);
								am.cancel(sender);
								c.close();
								mNotificationManager.cancel(count);
								dialog.cancel();
							}
						});
						alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// Do Nothing just dismiss
								dialog.cancel();
							}
						});
						alert.show();
					}
				}
			});
			miscQuickAction = new QuickAction(ExpiredList.this);
			miscQuickAction.addActionItem(editAction);
			miscQuickAction.addActionItem(deleteAction);

			miscQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					// This menu has no call or SMS item, and its edit opens EditMiscReminder
					// without a Number extra.
					if (pos == 0) {
						Cursor c2 = db.getTitle(myId);
						String name = c2.getString(2);
						String Id = c2.getString(7);
						String note = c2.getString(6);
						String repeat = c2.getString(3);
						long alarm = c2.getLong(4);
						int count = c2.getInt(5);
						c2.close();
						Intent myIntent = new Intent(ExpiredList.this, EditMiscReminder.class);
						myIntent.putExtra("Имя", name);
						myIntent.putExtra("Id", Id);
						myIntent.putExtra("Count", count);
						myIntent.putExtra("RowId", myId);
						myIntent.putExtra("Заметка", note);
						myIntent.putExtra("Alarm", alarm);
						myIntent.putExtra("Repeat", repeat);
						startActivity(myIntent);
					} else if (pos == 1) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ExpiredList.this);
						TextView input = new TextView(ExpiredList.this);
						input.setText("Это напоминание будет удалено навсегда. Вы уверены?");
						input.setTextSize(18);
						input.setPadding(20, 15, 20, 15);
						input.setTextColor(Color.WHITE);
						alert.setView(input);
						alert.setTitle("Удалить напоминание");
						alert.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
										AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
										Intent receiverIntent = new Intent(ExpiredList.this,AlarmReceiver.class);
										Cursor c = db.getTitle(myId);
										int count = c.getInt(5);
										db.deleteTitle(myId);
										fillData();
										PendingIntent sender = PendingIntent.getBroadcast(ExpiredList.this, count,receiverIntent,PendingIntent.FLAG_UPDATE_CURRENT);
										am.cancel(sender);
										c.close();
										mNotificationManager.cancel(count);
										dialog.cancel();
									}
								});
						alert.setNegativeButton("Отмена",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										dialog.cancel();
									}
								});
						alert.show();
					}

				}
			});

			mQuickAction = new QuickAction(ExpiredList.this);
			mQuickAction.addActionItem(editAction);
			mQuickAction.addActionItem(callAction);
			mQuickAction.addActionItem(smsAction);
			mQuickAction.addActionItem(deleteAction);

			mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {

					// Unlike the other menus, call and SMS here also log a Flurry event tagged
					// with this screen, and they store the number in the number field rather than
					// a local.
					if (pos == 0) {
						Cursor c2 = db.getTitle(myId);
						String name = c2.getString(2);
						String number = c2.getString(1);
						String Id = c2.getString(7);
						String note = c2.getString(6);
						String repeat = c2.getString(3);
						long alarm = c2.getLong(4);
						int count = c2.getInt(5);
						c2.close();
						Intent myIntent = new Intent(ExpiredList.this, EditSmsReminder.class);
						myIntent.putExtra("Имя", name);
						myIntent.putExtra("Number", number);
						myIntent.putExtra("Id", Id);
						myIntent.putExtra("Count", count);
						myIntent.putExtra("RowId", myId);
						myIntent.putExtra("Заметка", note);
						myIntent.putExtra("Alarm", alarm);
						myIntent.putExtra("Repeat", repeat);
						startActivity(myIntent);
					} else if (pos == 1) {
						Cursor c2 = db.getTitle(myId);
						number = c2.getString(1);
						if (isSupported) {
							Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));
							startActivity(callIntent);
						} else {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number));
							startActivity(Intent.createChooser(dialIntent,"Choose Application to Place Call"));
						}
						c2.close();
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("Called From", "Истекшие");
						FlurryAgent.logEvent("Вызов", articleParams);
					} else if (pos == 2) {
						Cursor c2 = db.getTitle(myId);
						number = c2.getString(1);
						// ACTION_SENDTO with an smsto: URI targets messaging apps; the chooser is
						// used only when telephony is absent.
						Uri uri = Uri.parse("smsto:" + number);
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
								uri);
						if (isSupported) {
							startActivity(sendIntent);
						} else {
							startActivity(Intent.createChooser(sendIntent,
									"Выберите приложение для отправки СМС"));
						}
						c2.close();
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("SMS From", "Истекшие");
						FlurryAgent.logEvent("SMS", articleParams);
					} else if (pos == 3) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ExpiredList.this);
						TextView input = new TextView(ExpiredList.this);
						input.setText("Это напоминание будет удалено навсегда. Вы уверены?");
						input.setTextSize(18);
						input.setPadding(20, 15, 20, 15);
						input.setTextColor(Color.WHITE);
						alert.setView(input);
						alert.setTitle("Удалить напоминание");
						alert.setPositiveButton(
								"Удалить", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
										AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
										Intent receiverIntent = new Intent(
												ExpiredList.this,
												AlarmReceiver.class);
										Cursor c = db.getTitle(myId);
										int count = c.getInt(5);
										db.deleteTitle(myId);
										fillData();
										PendingIntent sender = PendingIntent
												.getBroadcast(
														ExpiredList.this,
														count,
														receiverIntent,
														PendingIntent.FLAG_UPDATE_CURRENT);
										am.cancel(sender);
										c.close();
										mNotificationManager.cancel(count);
										dialog.cancel();
									}
								});
						alert.setNegativeButton(
								"Отмена", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Do Nothing just dismiss
										dialog.cancel();
									}
								});
						alert.show();
					}

				}
			});
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}

	}
	

	/* ---------------------- */
	
	private class FillData extends AsyncTask<String, Integer, String> {
		/**
		 * Shadows the activity's preference field and is filled in doInBackground.
		 */
		SharedPreferences _sharedPreferences;

		/**
		 * Runs on the UI thread: shows the progress bar and saves the scroll state before the
		 * query starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			state = getListView().onSaveInstanceState();
		}

		/**
		 * Only the query runs on the worker thread; it writes sort and notesCursor, which
		 * onPostExecute then reads on the UI thread. The History Length and sort rules match
		 * fillData, except that sort 1 here calls getAllHistoryByTime.
		 */
		@Override
		protected String doInBackground(String... params) {
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ExpiredList.this);
			Calendar cal = Calendar.getInstance();
			long time;
			if (_sharedPreferences.getString("History Length", "1").equalsIgnoreCase("1")) {
				time = 0;
			} else {
				cal.add(Calendar.DATE, Integer.valueOf(_sharedPreferences.getString("History Length", "0")));
				time = cal.getTimeInMillis();
			}
			sort = _sharedPreferences.getInt("Sort Order Expired", 1);
			switch (sort) {
			case 0:
				notesCursor = db.getAllHistory(time);
				break;
			case 1:
				notesCursor = db.getAllHistoryByTime(time);
				break;
			case 2:
				notesCursor = db.getAllHistoryByTimeDsc(time);
				break;
			case 3:
				notesCursor = db.getAllExpiredWithNotes(time);
				break;
			default:
				notesCursor = db.getAllHistory(time);
			}
			return "0";
		}

		/**
		 * Attaches the loaded cursor and hides the progress bar; this notesCursor becomes the old
		 * cursor that the first fillData call closes.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			startManagingCursor(notesCursor);
			adapter = new ExpiredAdapter(ExpiredList.this, notesCursor);
			setListAdapter(adapter);
			if (state != null) {
				getListView().onRestoreInstanceState(state);
			}
			registerForContextMenu(getListView());
			progress.setVisibility(View.GONE);
		}
	}

	/* ---------------------- */

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

	}

	/**
	 * The hardware menu key toggles the bubble like menuClick and returns true so the key is
	 * consumed; other keys keep default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (bubble.getVisibility() == View.GONE) {
				bubble.setVisibility(View.VISIBLE);
				touchGuard.setVisibility(View.VISIBLE);
			} else {
				bubble.setVisibility(View.GONE);
				touchGuard.setVisibility(View.GONE);
			}
			return true;
		} else
			return super.onKeyDown(keyCode, e);
	}

	/**
	 * Reloads only after a pause, and reshows the delete bar when markDeleteCheckBox persisted the
	 * flag; nothing here hides the bar.
	 */
	@Override
	protected void onResume() {
		if (fill) {
			fillData();
		}
		if (_sharedPreferences.getBoolean("Show Delete Layout", false)) {
			deleteLayout.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	/**
	 * Ends the Flurry session opened in onStart.
	 */
	@Override
	protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
	}
	/**
	 * Marks that the next onResume must reload, so the list is rebuilt when the user returns, e.g.
	 * from an edit screen opened by a quick action.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		fill = true;
	}

	/**
	 * Cursors registered with startManagingCursor are closed by the activity during
	 * super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
