/*
 * Edits an existing reminder on one screen. onCreate reads the reminder's count, note, row id,
 * alarm time and repeat choice from the launching Intent, splits the alarm time into year, month,
 * day, hour and minute fields, and shows them. Tapping the date, time, note or repeat label opens
 * a picker or dialog that writes back into those same fields. Save rebuilds the alarm time from
 * the fields and reschedules the AlarmReceiver broadcast. It then updates any linked calendar
 * event, writes the row through DBAdapter and finishes.
 */
package com.ixlavan.callreminder.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditMiscReminder extends Activity {

	// Initialize
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	String id;
	Bitmap photo;
	String note = null;
	/**
	 * Defaults to 1 when the Intent has no "Count" extra. Save uses it both as the notification id
	 * it cancels and as the request code of the alarm PendingIntent.
	 */
	int count = 1;
	long rowId;
	/**
	 * Original alarm time in epoch milliseconds, taken from the Intent. It seeds the five date and
	 * time fields and the first display.
	 */
	long alarm;
	boolean militaryTime;
	/**
	 * Set only by computeMillis during save, so it is zero until then.
	 */
	private long alarmTime;
	private int mMinute;
	private int mHour;
	String dialogText;
	long myId;
	int newId;
	TextView dateText;
	TextView timeText;
	TextView noteText;
	ContentResolver cr;
	DBAdapter db = new DBAdapter(this);
	ImageButton cancel;
	ImageButton save;
	/**
	 * Holds one of the six bare repeat keys offered by the repeat chooser. onCreate overwrites
	 * this initial value with the Intent's "Repeat" extra.
	 */
	String repeat = "Не повторять";
	TextView repeatText;
	/**
	 * Starts as a 12-hour pattern and is replaced by "HH:mm" wherever the "Military Time"
	 * preference is read as true.
	 */
	DateFormat timeFormat = new SimpleDateFormat("h:mm a");
	DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	Typeface tf;
	// Calendar variables
	private int mYear;
	/**
	 * Zero-based like Calendar.MONTH, so January is 0.
	 */
	private int mMonth;
	private int mDay;
	/**
	 * Request code for CalendarView, matched again in onActivityResult.
	 */
	static final int PICK_DATE_REQUEST = 123;

	// Update time when time button is pushed
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// Stores the picked hour and minute, then builds a Calendar from all five fields only to
		// render the time label. alarmTime itself is not recomputed until save.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			mHour = hourOfDay;
			mMinute = minute;

			Calendar cal = Calendar.getInstance();

			cal.set(Calendar.HOUR_OF_DAY, mHour);
			cal.set(Calendar.MINUTE, mMinute);
			cal.set(Calendar.MONTH, mMonth);
			cal.set(Calendar.DAY_OF_MONTH, mDay);
			cal.set(Calendar.YEAR, mYear);

			long dateMillis = cal.getTimeInMillis();

			// The preference is re-read on every pick, so a changed setting shows up in the next
			// time label.
			militaryTime = _sharedPreferences.getBoolean("Military Time", false);
			if (militaryTime) {
				timeFormat = new SimpleDateFormat("HH:mm");
			} else {
				timeFormat = new SimpleDateFormat("h:mm a");
			}

			timeText.setText(timeFormat.format(dateMillis));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Initializing activity design without a title bar
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		setContentView(R.layout.edit_misc_reminder);

		// Get default preferences
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit();

		cr = getContentResolver();

		// Get any extras
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		count = intent.getIntExtra("Count", 1);
		note = intent.getStringExtra("Заметка");
		rowId = intent.getLongExtra("RowId", 1);
		alarm = intent.getLongExtra("Alarm", 1);
		// Narrowing cast of the row id. newId is the key used for both getTitle and updateTitle on
		// save.
		newId = (int) rowId;
		repeat = intent.getStringExtra("Repeat");

		dialogText = note;

		Calendar c = Calendar.getInstance();
		// The alarm millis are split into fields in the device's default time zone.
		c.setTimeInMillis(alarm);

		// Split the alarm time into its fields
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		
		militaryTime = _sharedPreferences.getBoolean("Military Time", false);

		if (militaryTime) {
			timeFormat = new SimpleDateFormat("HH:mm");
		} else {
			timeFormat = new SimpleDateFormat("h:mm a");
		}

		// Find the ui elements
		dateText = (TextView) findViewById(R.id.date);
		timeText = (TextView) findViewById(R.id.time);
		cancel = (ImageButton) findViewById(R.id.cancel);
		save = (ImageButton) findViewById(R.id.save);
		noteText = (TextView) findViewById(R.id.note);
		repeatText = (TextView) findViewById(R.id.repeatText);
		
		// The font asset path comes from the "font" preference, falling back to the bundled Roboto
		// file.
		tf = Typeface.createFromAsset(getAssets(),_sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
		
		dateText.setTypeface(tf);
		timeText.setTypeface(tf);
		noteText.setTypeface(tf);
		repeatText.setTypeface(tf);

		// Maps the stored repeat key to its longer label. Any unrecognised key falls through to
		// the same label as the no-repeat option.
		if (repeat.equalsIgnoreCase("Не повторять")) {
			repeatText.setText("Не повторять ");
		} else if (repeat.equalsIgnoreCase("Ежедневно")) {
			repeatText.setText("Повторять ежедневно");
		} else if (repeat.equalsIgnoreCase("Еженедельно")) {
			repeatText.setText("Повторять еженедельно");
		} else if (repeat.equalsIgnoreCase("Две недели")) {
			repeatText.setText("Повторять каждые две недели");
		} else if (repeat.equalsIgnoreCase("Ежемесячно")) {
			repeatText.setText("Повторять ежемесячно");
		} else if (repeat.equalsIgnoreCase("Ежегодно")) {
			repeatText.setText("Повторять ежегодно");
		}else {
			repeatText.setText("Не повторять ");
		}

		// Initialize ui elements with the passed reminder info
		dateText.setText(dateFormat.format(alarm));
		timeText.setText(timeFormat.format(alarm));
		// A null or empty note shows a placeholder label instead of blank text.
		if (note == null || note.equalsIgnoreCase("")) {
			noteText.setText("Заметка:");
		} else {
			noteText.setText(note);
		}

		save.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View v) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes any posted notification whose id equals count.
				mNotificationManager.cancel(count);

				Intent intent = new Intent(EditMiscReminder.this, AlarmReceiver.class);
				intent.putExtra("Count", count);
				// With the same request code and target, FLAG_UPDATE_CURRENT refreshes the extras
				// of an existing PendingIntent. AlarmManager.set with an equal PendingIntent then
				// replaces the earlier alarm instead of adding a second one.
				PendingIntent sender = PendingIntent.getBroadcast(EditMiscReminder.this, count, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Set the time right before alarm is set
				computeMillis();// Get alarm time millis
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

				// update database information
				db.open();
				
				Cursor cal = db.getTitle(newId); 
				// Column 9 holds the linked calendar event id. It is passed back unchanged to
				// updateTitle below.
				String calId = cal.getString(9);
				cal.close();
				
				// CalendarContract exists only from API 14, so older devices skip the calendar
				// sync.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					// A null id or "extra_2" means there is no calendar event to update.
					if(calId != null && !calId.equalsIgnoreCase("extra_2"))
					{
						try
						{
						ContentValues event = new ContentValues();
						event.put(CalendarContract.Events.DTSTART, alarmTime);
						event.put(CalendarContract.Events.DTEND, alarmTime);
						event.put(CalendarContract.Events.DESCRIPTION, note);
						
						// The title keeps only the first 23 characters while DESCRIPTION keeps the
						// full note. A 30-character note gives a title of characters 0 through 22.
						if(note.length() > 23)
							event.put(CalendarContract.Events.TITLE, note.substring(0, 23));
						else
							event.put(CalendarContract.Events.TITLE, note);
										
						String[] selArgs = {calId}; 
						// The selection limits the update to the event row whose _ID equals calId.
						getContentResolver().update(CalendarContract.Events.CONTENT_URI, event,CalendarContract.Events._ID+" =? ", selArgs);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					
					}
				}
				
				// Writes note and alarmTime twice each, together with repeat, count and calId,
				// into row newId.
				db.updateTitle(newId, "", note, repeat, alarmTime, count, note, "-2","extra_1", calId, alarmTime);
				db.close();

				Toast.makeText(getApplicationContext(), "Напоминание сохранено.", Toast.LENGTH_SHORT).show();
				finish();
			}

		});

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		dateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(v.getContext(), CalendarView.class);
				Calendar cal = Calendar.getInstance();
				
				// Only year, month and day are set. The time of day stays at the current moment,
				// which is irrelevant to a date pick.
				cal.set(mYear, mMonth, mDay);
				
				intent.putExtra("date", cal.getTimeInMillis());

				// The chosen date comes back through onActivityResult with PICK_DATE_REQUEST.
				startActivityForResult(intent, PICK_DATE_REQUEST);
						
			}
		});

		timeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routed by the framework to onCreateDialog with this id.
				showDialog(TIME_DIALOG_ID);
			}
		});

		noteText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(EditMiscReminder.this);

				
				final EditText input = new EditText(EditMiscReminder.this);
				input.setMinimumWidth(250);
				input.setMinHeight(175);
				input.setGravity(Gravity.TOP);
				input.setText(dialogText);
				alert.setView(input);
				alert.setTitle("Изменить текст напоминания");

				alert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The trimmed text updates note, dialogText and the label together. Saving
						// empty text leaves the label blank rather than showing the placeholder.
						String value = input.getText().toString().trim();
						note = value;
						dialogText = value;
						noteText.setText(value);
					}
				});

				alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});
				alert.show();

			}
		});

		repeatText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order of this array matters: the switch below selects by index, and the
				// stored keys must match the strings onCreate compares against.
				final CharSequence[] items = { "Не повторять", "Ежедневно", "Еженедельно", "Две недели", "Ежемесячно","Ежегодно" };

				AlertDialog.Builder builder = new AlertDialog.Builder(EditMiscReminder.this);
				builder.setTitle("Параметры повторов");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							repeatText.setText("Не повторять ");
							repeat = items[item].toString();
							break;
						case 1:
							repeatText.setText("Повторять " + String.valueOf(items[item]));
							repeat = items[item].toString();
							break;
						case 2:
							repeatText.setText("Повторять " + String.valueOf(items[item]));
							repeat = items[item].toString();
							break;
						case 3:
							// Case 3 uses a different prefix from the other cases, matching the
							// label onCreate shows for the same key.
							repeatText.setText("Повторять каждые " + String.valueOf(items[item]));
							repeat = items[item].toString();
							break;
						case 4:
							repeatText.setText("Повторять " + String.valueOf(items[item]));
							repeat = items[item].toString();
							break;
						case 5:
							repeatText.setText("Повторять " + String.valueOf(items[item]));
							repeat = items[item].toString();
							break;
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	protected void onResume() {
		// Re-syncs the note dialog's starting text with the current note each time the activity
		// returns to the foreground.
		dialogText = note;
		super.onResume();
	}

	/**
	 * Shows the present date and time using whichever date and time formats are current.
	 */
	public void setTime() {
		// Get current date and time
		long now = System.currentTimeMillis();

		dateText.setText(dateFormat.format(now));
		timeText.setText(timeFormat.format(now));
	}

	/**
	 * Calendar.getInstance starts from the current moment and only the date, hour and minute are
	 * overwritten, so seconds and milliseconds carry over. Saving at 10:15:42.300 with 18:30
	 * picked gives 18:30:42.300 on the chosen date.
	 */
	private void computeMillis() {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, mHour);
		cal.set(Calendar.MINUTE, mMinute);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		cal.set(Calendar.YEAR, mYear);

		alarmTime = cal.getTimeInMillis();

	}

	/**
	 * Only TIME_DIALOG_ID produces a dialog; any other id gets null. The date is chosen through
	 * CalendarView rather than a managed dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case TIME_DIALOG_ID:

			// The 24-hour view follows militaryTime as last read in onCreate or onTimeSet.
			dialog = new TimePickerDialog(EditMiscReminder.this, mTimeSetListener, mHour, mMinute, militaryTime);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled results leave the date fields unchanged.
		if (requestCode == PICK_DATE_REQUEST) {
			if (resultCode == RESULT_OK) {
				Calendar newCal = Calendar.getInstance();
				// A missing "date" extra falls back to 0, the epoch.
				newCal.setTimeInMillis(data.getLongExtra("date", 0));
				
				DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

				dateText.setText(dateFormat.format(newCal.getTimeInMillis()));
				// Only the date fields change. mHour and mMinute keep the time already chosen.
				mYear = newCal.get(Calendar.YEAR);
				mMonth = newCal.get(Calendar.MONTH);
				mDay = newCal.get(Calendar.DAY_OF_MONTH);

			}
		}

	}

}
