/*
 * Edits one saved reminder: onCreate reads its number, name, note, repeat mode, notification
 * count, row id, alarm time and contact id from the launching Intent and shows them, with the time
 * formatted by the "Military Time" preference. Tapping the date opens CalendarView for a result,
 * the time opens a TimePickerDialog, the note opens a text dialog, and the repeat label opens a
 * choice list. All of these write into shared fields (mYear to mMinute, note, repeat). On save,
 * computeMillis turns those fields into alarmTime. The reminder is then rescheduled with
 * AlarmManager and its database row is rewritten.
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
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditSmsReminder extends Activity{
	
	/**
	 * Int form of rowId, used as the key for getTitle and updateTitle when saving.
	 */
	int newId;
	
	TextView nameText;
	TextView dateText;
	TextView timeText;
	TextView noteText;
	TextView numberText;
	
	TextView repeatText;
	
	ImageButton cancel;
    ImageButton save;
	
    Bitmap photo;

    /**
     * Replaced in onCreate and in the time listener by the format the "Military Time" preference
     * selects.
     */
    DateFormat timeFormat = new SimpleDateFormat("h:mm a");
	DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

	ContentResolver cr;

	String note = null;

	boolean militaryTime;
	
	String name;
	String id;
	String number;
	/**
	 * Holds one of the six labels offered by the repeat dialog, and is stored in the database
	 * unchanged.
	 */
	String repeat = "Не повторять";

	long myId;

	/**
	 * Parts of the reminder time. They are seeded from alarm in onCreate, changed by the date
	 * result and the time picker, and combined by computeMillis on save. mMonth stays zero-based,
	 * as Calendar gives it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Serves as both the notification id and the PendingIntent request code, so reusing it targets
	 * this reminder's existing notification and alarm.
	 */
	int count = 1;
	
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;

	/**
	 * Opened only for the duration of each database write.
	 */
	DBAdapter db = new DBAdapter(this);

	String dialogText;
	
	/**
	 * Assigned only by computeMillis, so it must be computed before it is scheduled or stored.
	 */
	private long alarmTime;
	
	/**
	 * Original alarm time from the Intent, used only to seed the date and time fields and the
	 * first display.
	 */
	long alarm;
	
	Typeface tf;
	
	long rowId;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Lets this screen appear over the lock screen and turn the display on.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		/*------------------------- Подключаем Crittercism ---------------*/
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
/*---------------------- Задаем вид настроечного интерфейса ------------------------*/
		
		setContentView(R.layout.edit_sms_reminder);
		
		_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit();
		
/****************************************************************************/		
        cr = this.getContentResolver();
        
        /*********** Считываем условия из Intent ************/
		Intent intent = getIntent();
		intent.getExtras();
		number = intent.getStringExtra("Number");
		name = intent.getStringExtra("Имя");
		
		// Missing extras fall back to 1 for count, rowId and alarm.
		count = intent.getIntExtra("Count", 1);
		note = intent.getStringExtra("Заметка");	
		rowId = intent.getLongExtra("RowId", 1);
		alarm = intent.getLongExtra("Alarm", 1);
		newId = (int)rowId;
		
		// The Repeat extra must be present, because onCreate calls equalsIgnoreCase on it below.
		repeat = intent.getStringExtra("Repeat");
/****************************************************************************/
		
		dialogText = note;
		
		
		// Contact id as a decimal string. When it is present it must parse as a long, since
		// Long.valueOf runs outside the try.
		id = intent.getStringExtra("Id");
		
		if(id != null){
			myId = Long.valueOf(id);
			
			// Any failure while loading the photo just leaves photo null.
			try{
				photo = loadContactPhoto(cr, myId);
			}catch(Exception e){
				e.printStackTrace();
				photo = null;
			}
			
			}else{
				photo = null;
			}
		
		
		
/****************** Рассчитываем значения времени *****************/
		
		// Время напоминания
				final Calendar c = Calendar.getInstance();
				// Splits the stored millis into local-time fields. For example, an alarm at 14:30
				// on 3 March yields mHour 14, mMinute 30, mMonth 2 and mDay 3.
				c.setTimeInMillis(alarm);
				
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);

				// Дата напоминания
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
/***********************Находим функцию военного времени********************/
				
				militaryTime = _sharedPreferences.getBoolean("Military Time", false);

				
				// "HH:mm" shows 14:05, while "h:mm a" shows 2:05 PM.
				if(militaryTime){
					timeFormat = new SimpleDateFormat("HH:mm");
				}else{
					timeFormat = new SimpleDateFormat("h:mm a");
				}
				
/************Находим элементы настроечного интерфейса***********/
				
				// Capture our date button
				dateText = (TextView) findViewById(R.id.date);
				
				// Capture our time button
				timeText = (TextView) findViewById(R.id.time);
				
				// Capture our cancel button
				cancel = (ImageButton) findViewById(R.id.cancel);

				/*********** Initialize ImageButton **************/

				save = (ImageButton) findViewById(R.id.save);

				/**************** initialize TextViews ******************/
				noteText = (TextView) findViewById(R.id.note);
				numberText = (TextView) findViewById(R.id.number);
				nameText = (TextView) findViewById(R.id.name);
				repeatText = (TextView) findViewById(R.id.repeatText);
				
				/**********************************************************/
				
				tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString("font", "fonts/Roboto-LightItalic.ttf"));
				/*********************** set font ************************/
				dateText.setTypeface(tf);
				timeText.setTypeface(tf);
				noteText.setTypeface(tf);
				nameText.setTypeface(tf);
				repeatText.setTypeface(tf);

				/******************** Определяем режим повторов ****************/
				
				if(repeat.equalsIgnoreCase("Не повторять")){
					repeatText.setText("Не повторять ");
					
				}else if(repeat.equalsIgnoreCase("Ежедневно")){
				repeatText.setText("Повторять ежедневно");
				}else if(repeat.equalsIgnoreCase("Еженедельно")){
					repeatText.setText("Повторять еженедельно");
				}else if(repeat.equalsIgnoreCase("Две недели")){
					repeatText.setText("Повторять каждые две недели");
				}else if(repeat.equalsIgnoreCase("Ежемесячно")){
					repeatText.setText("Повторять ежемесячно");
				}else if(repeat.equalsIgnoreCase("Ежегодно")){
					repeatText.setText("Повторять ежегодно");
				}else{
					repeatText.setText("Не повторять ");
				}
				
				/******Присваиваем значения напоминания в полюс "date" и "time"******/
				
				dateText.setText(dateFormat.format(alarm));
				timeText.setText(timeFormat.format(alarm));
				
				
				/*******Определяем отображение заметки*********/
				
				if(note != null && !note.equalsIgnoreCase("")){
					noteText.setText(note);	
				}else{
					noteText.setText("Заметка:");	
				}
				
				/********** Устанавливаем номер и имя контакта **********/
				
				numberText.setText("Номер тел.:" + number);
				
				// name must not be null. An empty name shows a generic title instead.
				if(name.equals("")){
					nameText.setText("Напоминание о звонке");
				}else{
				nameText.setText(name);
				}
				
		
		/****************************** Добавлям слушателей ********************************/
				
		// Add a click listener to the save button 
		save.setOnClickListener(new View.OnClickListener(){
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {

					/*********** удаляем предидущие записи *************/
					
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes any notification already posted under this reminder's count, so the
					// old one disappears once the reminder is rescheduled.
					mNotificationManager.cancel(count);
					
					/************* назначаем новое оповещение ***************/
					
					Intent i = new Intent(EditSmsReminder.this,
							AlarmReceiver.class);
					i.putExtra("Count", count);

					// The same request code and target with FLAG_UPDATE_CURRENT yield the existing
					// PendingIntent, so am.set replaces this reminder's earlier alarm instead of
					// adding a second one.
					PendingIntent sender = PendingIntent.getBroadcast(
							EditSmsReminder.this, count, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Must run before am.set, because alarmTime is only assigned here.
					computeMillis();
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// RTC_WAKEUP uses wall-clock time and wakes the device. A time already in the
					// past fires right away.
					am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
					
					
				
					/************** Обновляем базу данных ***************/
					db.open();

					// Reads the existing row only to take the value in column 9, so updateTitle
					// writes it back unchanged.
					Cursor cal = db.getTitle(newId);
					
					String calId = cal.getString(9);
					cal.close();
					
					// alarmTime is passed in two argument positions.
					db.updateTitle(newId, number, name, repeat, alarmTime, count, note,
							id, "extra_1", calId, alarmTime);
					db.close();

					Toast.makeText(getApplicationContext(), "Напоминание для " +name+ " сохранено." , Toast.LENGTH_SHORT).show();
					finish();
		
				}
			});

			/********************* Установка слушателя для дополнительной кнопки "Cancel" **********/
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			dateText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(v.getContext(),
							CalendarView.class);
					
					// Sets only the date, so the current time of day is kept in the millis passed
					// to CalendarView.
					final Calendar c = Calendar.getInstance();
					c.set(mYear, mMonth, mDay);
					
					intent.putExtra("date", c.getTimeInMillis());
					// The chosen date comes back through onActivityResult under PICK_DATE_REQUEST.
					startActivityForResult(intent, PICK_DATE_REQUEST);
				}
			});

			timeText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// onCreateDialog builds the picker from mHour and mMinute.
					showDialog(TIME_DIALOG_ID);
				
				}
			});
			
			noteText.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					AlertDialog.Builder alert = new AlertDialog.Builder(EditSmsReminder.this);
					
					final EditText input = new EditText(EditSmsReminder.this);
					input.setMinimumWidth(250);
					input.setMinHeight(175);
					input.setGravity(Gravity.TOP);
					
					// Prefills the editor with the current note text, which dialogText keeps in
					// step with note.
					input.setText(dialogText);
					
					
					alert.setView(input);
					alert.setTitle("Изменить заметку");
					
					alert.setPositiveButton(
							"Сохранить",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Trimmed text is saved as is, so an empty note blanks the
									// field instead of showing the label text.
									String value = input.getText().toString().trim();
									note = value; 
									dialogText = value; 
									noteText.setText(value);
									
								}
							});

					alert.setNegativeButton(
							"Отмена",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
					
					alert.show();

				}
			
			});
			
			/******** Слушатель для клика на повторе *********/
			
			repeatText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The item order matches the switch cases below. repeat takes the item text,
					// so it equals the labels onCreate compares against.
					final CharSequence items[] = {"Не повторять", "Ежедневно", "Еженедельно", "Две недели", "Ежемесячно", "Ежегодно"};

					AlertDialog.Builder builder = new AlertDialog.Builder(EditSmsReminder.this);
					builder.setTitle("Параметры повторов");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch(item){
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
	
	protected void onResume(){
	
		// Resyncs the note editor's prefill with note whenever the screen returns.
		dialogText = note;
		
		super.onResume();
	}
	/**
	 * Shows the current moment, not the reminder time, in the date and time fields.
	 */
	public void setTime() {

		long now = System.currentTimeMillis();

		dateText.setText(dateFormat.format(now));
		timeText.setText(timeFormat.format(now));
	}


	
	/**
	 * Bumps the persisted "Count" preference and uses the new value as the notification id and
	 * request code. It then schedules an alarm snoozeTime minutes from now and inserts a "snooze"
	 * row. For example, Count 4 and snoozeTime 10 give count 5 and an alarm ten minutes from now.
	 */
	private void setRemind(int snoozeTime) {

		SharedPreferences _sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEditor = _sharedPreferences.edit();

		int count = _sharedPreferences.getInt("Count", 1);
		count++;

		prefEditor.putInt("Count", count);
		prefEditor.commit();

		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MINUTE, snoozeTime);

		long millis = cal.getTimeInMillis();

		Intent i = new Intent(this, AlarmReceiver.class);
		i.putExtra("Count", count);

		PendingIntent sender = PendingIntent.getBroadcast(this, count, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, millis, sender);

		/*********************** Сохранение данных в БД ***************/
		db.open();
		db.insertTitle(number, name, "snooze", millis, count, "", id,
				"extra_1", "extra_2", millis, null, 0);

	}
	
	/**
	 * Starts from the current instant and overwrites hour, minute, month, day and year, so seconds
	 * and milliseconds come from now. For example, with now at 09:15:42, mHour 14 and mMinute 30,
	 * the result is 14:30:42 on the chosen date.
	 */
	private void computeMillis() {
		final Calendar c = Calendar.getInstance();

		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinute);

		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		c.set(Calendar.YEAR, mYear);
		
		

		alarmTime = c.getTimeInMillis();


			
		
			
		
			}
	
	/**
	 * Stores the picked hour and minute. It rebuilds the display from the saved date and rereads
	 * the 24-hour preference, so the text matches the current setting.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinute);
			
			c.set(Calendar.MONTH, mMonth);
			c.set(Calendar.DAY_OF_MONTH, mDay);
			c.set(Calendar.YEAR, mYear);
			
			
			long dateMillis = c.getTimeInMillis();
			
			militaryTime = _sharedPreferences.getBoolean("Military Time", false);

			
			if(militaryTime){
				 timeFormat = new SimpleDateFormat("HH:mm");
			}else{
				timeFormat = new SimpleDateFormat("h:mm a");
			}
			
			timeText.setText(timeFormat.format(dateMillis));
		
		}
	};
	
	/**
	 * Returns null when the contact has no photo stream. Otherwise it decodes the stream into a
	 * Bitmap and closes it, logging any close failure.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr,  long  id) {
		    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		    
		
		    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		   
		    if (input == null) {
		        return null;
		    }
		    Bitmap bitmap = BitmapFactory.decodeStream(input);
		    try {
		        input.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    return bitmap;
		}
	
	/**
	 * Request code that onActivityResult matches to the CalendarView result.
	 */
	static final int PICK_DATE_REQUEST = 123;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Only TIME_DIALOG_ID builds a dialog. Any other id returns null.
		Dialog dialog = null;
		
		switch(id){
		case TIME_DIALOG_ID:
		dialog = new TimePickerDialog(this,
				mTimeSetListener, mHour, mMinute, militaryTime);
		break;
		}
		return dialog;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Canceled results leave the date untouched. A result without a "date" extra reads as
        // epoch 0.
        if (requestCode == PICK_DATE_REQUEST && resultCode == Activity.RESULT_OK) {
           final Calendar newCal = Calendar.getInstance();
           newCal.setTimeInMillis(data.getLongExtra("date", 0));
            
            DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
    		dateText.setText(dateFormat.format(newCal.getTimeInMillis()));
    		
    		 // Stores the chosen date for computeMillis. The time fields are left as they were.
    		 mYear = newCal.get(Calendar.YEAR);
    		 mMonth = newCal.get(Calendar.MONTH);
    		 mDay = newCal.get(Calendar.DAY_OF_MONTH);
            
        }
    }
}
