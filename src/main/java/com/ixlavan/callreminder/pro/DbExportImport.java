/*
 * Moves reminder data between the app's SQLite database and files on external storage. It offers
 * whole-file backup and restore, CSV exports, and row-by-row imports from other database files.
 * Each operation first calls SdIsPresent and stops when storage is not mounted, returning false
 * or, for the CSV exports, showing a dialog. Whole files are moved with copyFile, and restores and
 * imports first check that the source table has the expected columns with checkDbIsValid or
 * checkVersion1IsValid. The CSV exports and the imports open the live database through DBAdapter
 * and close it within the same call, and caught exceptions are printed and turned into a false
 * result.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbExportImport {
	
	
	public static final String TAG = DbExportImport.class.getName();
	
    public static final String PACKAGE_NAME = "com.ixlavan.callreminder.pro";
    public static final String DATABASE_NAME = "call reminder";
    public static final String DATABASE_TABLE = "alarms";
	
    /**
     * Folder under the external storage root that holds every backup and import file used below;
     * exportDb creates it with mkdirs when it is missing.
     */
    protected final static File DATABASE_DIRECTORY =
        new File(Environment.getExternalStorageDirectory(), "CallReminder/backup");

    /**
     * Serves as both the target of exportDb and the source of restoreDb, so a restore brings back
     * the most recent backup; importIntoDb reads a file of the same name.
     */
    protected static final File IMPORT_FILE = 
    	new File(DATABASE_DIRECTORY, "CRP_Version_5.db");

	/**
	 * Copies the app's database file, found by name through getDatabasePath, over IMPORT_FILE.
	 * Returns true only when the copy finished without an IOException, and false when storage is
	 * not mounted.
	 */
	protected static boolean exportDb(Context ctx){
		boolean success = false;
    	if (SdIsPresent()) {
        	File exportFile = IMPORT_FILE;
            File transferDb = ctx.getDatabasePath(DATABASE_NAME);

            if(!DATABASE_DIRECTORY.exists()) {
                DATABASE_DIRECTORY.mkdirs();
            }

            try {
				exportFile.createNewFile();
				copyFile(transferDb, exportFile);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		return success;
	}
	
	/**
	 * Replaces the app's database file with the backup at IMPORT_FILE, but only after
	 * checkDbIsValid confirms that the backup has every version-5 column. A missing or malformed
	 * file gives false, and the current database file is then not written.
	 */
	protected static boolean restoreDb(Context ctx){
		boolean success = false;
    	if (SdIsPresent()) {
    		File exportFile = ctx.getDatabasePath(DATABASE_NAME);
    	    File transferDb = IMPORT_FILE;
    	    
    	    if (!checkDbIsValid(transferDb)){
    	    	return success;
    	    }

			if(!transferDb.exists()) {
				Log.d(TAG, "Файл не существует");
			}else{
            	try {
            	    exportFile.createNewFile();;
					copyFile(transferDb, exportFile);
	    			success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		return success;
	}
	
	/**
	 * Follows the same flow as restoreDb, but its source is a differently named file in
	 * DATABASE_DIRECTORY.
	 */
	protected static boolean restoreDbFromFree(Context ctx){
		boolean success = false;
    	if (SdIsPresent()) {
    		File exportFile = ctx.getDatabasePath(DATABASE_NAME);
    	    File transferDb = 
    	    	new File(DATABASE_DIRECTORY, "ExportForProVersion5.db");
    	    
    	    if (!checkDbIsValid(transferDb)){
    	    	return success;
    	    }

			if(!transferDb.exists()) {
				Log.d(TAG, "Файл не существует");
			}else{
            	try {
            	    exportFile.createNewFile();;
					copyFile(transferDb, exportFile);
	    			success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		return success;
	}
	
	/**
	 * Writes every reminder to a new CSV file under CallReminder/CSV and reports the outcome in a
	 * dialog on the given context, so it must run where an AlertDialog can be shown. Returns false
	 * without writing when storage is missing, when there are no entries, or when the file can't
	 * be opened; the empty and open-failure paths close the cursor and the database before
	 * returning.
	 */
	public static boolean exportAllCSV(final Context context){
		
		boolean success = false;
		
		if (SdIsPresent() == false){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			TextView input = new TextView(context);
			input.setText("SD card not present.");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Export Error");

			alert.setPositiveButton("Закрыть",
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
			alert.show();
			
			return success;
		}
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		Cursor cursor = db.getAllEntries();
		
		if(cursor.getCount() == 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			TextView input = new TextView(context);
			input.setText("У Вас нет напоминаний для экспорта.");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Экспорт прерван");

			alert.setPositiveButton("Закрыть",
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
			alert.show();
			cursor.close();
			db.close();
			return success;
		}
		
		// The name is the current local time as fourteen digits (year, month, day, hour, minute,
		// second) followed by .csv, so exports made in different seconds get different files.
		String createFileName = new SimpleDateFormat
		    ("yyyyMMddHHmmss'.csv'").format(new Date());
		
		// The pattern gives the weekday, abbreviated month, day, year, and 12-hour time with an
		// AM/PM marker, all in the device's default locale.
		SimpleDateFormat df = new SimpleDateFormat("E MMM d, yyyy h:mm a");
		
		final File EXPORT_DIRECTORY =
	        new File(Environment.getExternalStorageDirectory(), "CallReminder/CSV");
		  final File exportFile = new File(EXPORT_DIRECTORY, createFileName);
		
		if(!EXPORT_DIRECTORY.exists()) {
		    EXPORT_DIRECTORY.mkdirs();
		}
		
		CSVWriter writer = null;
		try {
			writer = new CSVWriter(new FileWriter(exportFile));
		} catch (IOException e1) {
			e1.printStackTrace();
			cursor.close();
			db.close();
			return success;
		}
	    String delims = "[#]";
	    // Splitting on the one-character class [#] yields the four header cells Name, Number, Time
	    // and Note, in the same order as each record built below.
	    String[] tokens = "Name#Number#Time#Note".split(delims);
		
	    writer.writeNext(tokens);
	    List<String[]> data = new ArrayList<String[]>();
	    
	    // Rewinding to -1 makes the first moveToNext land on row 0, so no row is skipped even if
	    // the cursor had already been moved.
	    cursor.moveToPosition(-1);
	    while(cursor.moveToNext())
	    {
	    	String reminderTime;
	    	String reminderName;
	    	
	    	// A value in column 4 that is zero or negative becomes an empty Time cell; a positive
	    	// value is formatted as epoch milliseconds.
	    	if(cursor.getLong(4) > 0){
	    		reminderTime = df.format(cursor.getLong(4));
	    	}else{
	    		reminderTime = "";
	    	}

    		// Rows whose column 7 holds -2 get a fixed label in place of the name from column 2.
    		if(cursor.getInt(7) == -2){
        		reminderName = "Misc Reminder";
    		}else{
	    		reminderName = cursor.getString(2);
    		}

	        String record[] = {
	        		reminderName,
	        		cursor.getString(1),
	        		reminderTime,
	        		cursor.getString(6)};
	        data.add(record);
	    }
	    cursor.close();
	    
	    // Rows are collected in data while the cursor is open and then written in a single call
	    // after it is closed.
	    writer.writeAll(data);
	     
	    try {
			writer.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
			return success;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		TextView input = new TextView(context);
		input.setText("Файл сохранён в: \n"+
				exportFile);
		input.setTextSize(18);
		input.setPadding(20, 15, 20, 15);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		alert.setTitle("Экспорт завершён");

		alert.setPositiveButton("Закрыть",
				new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}});
		alert.show();
		success = true;
		return success;	
	}
	
	/**
	 * Uses the same flow and dialogs as exportAllCSV, except that only entries with a non-empty
	 * note reach the file. If no entry has a note, the file is still created with just the header
	 * row and the method still reports success.
	 */
	public static boolean exportNotesCSV(final Context context){
		
		boolean success = false;
		
		if (SdIsPresent() == false){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			TextView input = new TextView(context);
			input.setText("SD-карта не найдена.");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Ошибка экспорта");

			alert.setPositiveButton("Закрыть",
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
			alert.show();
			
			return success;
		}
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		Cursor cursor = db.getAllEntries();
		
		if(cursor.getCount() == 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			TextView input = new TextView(context);
			input.setText("У Вас нет напоминаний для экспорта.");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Экспорт прерван");

			alert.setPositiveButton("Закрыть",
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
			alert.show();
			cursor.close();
			db.close();
			return success;
		}
		
		String createFileName = new SimpleDateFormat
		    ("yyyyMMddHHmmss'.csv'").format(new Date());
		
		SimpleDateFormat df = new SimpleDateFormat("E MMM d, yyyy h:mm a");
		
		final File EXPORT_DIRECTORY =
	        new File(Environment.getExternalStorageDirectory(), "CallReminder/CSV");
		  final File exportFile = new File(EXPORT_DIRECTORY, createFileName);
		
		if(!EXPORT_DIRECTORY.exists()) {
		    EXPORT_DIRECTORY.mkdirs();
		}
		
		CSVWriter writer = null;
		try {
			writer = new CSVWriter(new FileWriter(exportFile));
		} catch (IOException e1) {
			e1.printStackTrace();
			cursor.close();
			db.close();
			return success;
		}
	    String delims = "[#]";
	    String[] tokens = "Name#Number#Time#Note".split(delims);
		
	    writer.writeNext(tokens);
	    List<String[]> data = new ArrayList<String[]>();
	    
	    cursor.moveToPosition(-1);
	    while(cursor.moveToNext())
	    {
	    	String reminderTime;
	    	String reminderName;
	    	
	    	if(cursor.getLong(4) > 0){
	    		reminderTime = df.format(cursor.getLong(4));
	    	}else{
	    		reminderTime = "";
	    	}

    		if(cursor.getInt(7) == -2){
        		reminderName = "Разные напоминания";
    		}else{
	    		reminderName = cursor.getString(2);
    		}
	    		
	    		// only reminders that carry a note are exported
	    		if(cursor.getString(6) == null || cursor.getString(6).equals("")){
	    			continue;
	    		}

		        String record[] = {
		        		reminderName,
		        		cursor.getString(1),
		        		reminderTime,
		        		cursor.getString(6)};
		        data.add(record);
	    	
	    }
	    cursor.close();
	    
	    if (data != null && data.size() > 0){
	    writer.writeAll(data);
	    }
	     
	    try {
			writer.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
			return success;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		TextView input = new TextView(context);
		input.setText("Файл сохранён в: \n"+
				exportFile);
		input.setTextSize(18);
		input.setPadding(20, 15, 20, 15);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		alert.setTitle("Экспорт завершён");

		alert.setPositiveButton("Закрыть",
				new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}});
		alert.show();
		success = true;
		return success;	
	}
	
	/**
	 * Appends rows from the backup file to the live database instead of replacing the database.
	 * Each source row is tested with checkForDoubles and skipped if it matches an existing entry;
	 * every other row is inserted with column 5 replaced by a running number taken from the Count
	 * preference. Any exception returns false; rows inserted before the exception stay in the
	 * database, and Count is not saved.
	 */
	protected static boolean importIntoDb(Context ctx){
		boolean success = false;
    	
		try {
			
			if (SdIsPresent() == false){
				return success;
			}
			
	    	File transferDb = 
	    		new File(DATABASE_DIRECTORY, "CRP_Version_5.db");
    	    
    	    if (!checkDbIsValid(transferDb)){
    	    	return success;
    	    }
	    	
			SharedPreferences _sharedPreferences = PreferenceManager.
						getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor prefEditor = _sharedPreferences.edit(); 
	    	SQLiteDatabase sqlDb = SQLiteDatabase.openDatabase(transferDb.getPath(), 
	    			null, SQLiteDatabase.OPEN_READONLY);
	    	// Numbering continues from the stored Count. With Count at 3, the first inserted row
	    	// gets 4; after two inserts count is 6, and 6 is saved, so the next import starts at
	    	// 7. With no stored value, the first row gets 2.
	    	int count = _sharedPreferences.getInt("Count", 1) +1;
	    	String[] columns;
	    	Cursor cursor = sqlDb.query(true, DATABASE_TABLE, columns = null, 
	    			null, null, null, null, null, null);
	    	DBAdapter db = new DBAdapter(ctx);
	    	db.open();
	    	cursor.moveToPosition(-1);
	    	while(cursor.moveToNext()) {
	    	
            	// Each call re-reads all current entries through DBAdapter, so the cost grows with
            	// both the source size and the database size.
            	boolean doubles = checkForDoubles(cursor, db);
	            if(!doubles){
		    		db.insertTitle(cursor.getString(1),cursor.getString(2), 
			    			cursor.getString(3),cursor.getLong(4), count, 
			    			cursor.getString(6),cursor.getString(7), 
			    			cursor.getString(8),cursor.getString(9), 
			    			cursor.getLong(10),cursor.getString(11), 
			    			cursor.getInt(12));
		    		count = count+1;
	            }
	    	}
	    	sqlDb.close();
	    	cursor.close();
	    	db.close();
	    	prefEditor.putInt("Count", count);
	    	prefEditor.commit();
	    	success = true;
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
		return success;
	}
	
	/**
	 * Imports from a file whose table matches DBAdapter.ALL_COLUMNS_VERSION_1. Unlike
	 * importIntoDb, it runs no duplicate check, keeps the source's column 5 and leaves Count
	 * untouched. The tenth insert argument reuses column 4, and the last two are filled with null
	 * and 0.
	 */
	protected static boolean importFromVersion_1(Context ctx){
		boolean success = false;
    	
		try {
			
			if (SdIsPresent() == false){
				return success;
			}
			
	    	File transferDb = 
	    		new File(DATABASE_DIRECTORY, "ExportForPro.db");
    	    
    	    if (!checkVersion1IsValid(transferDb)){
    	    	return success;
    	    }
	    	
	    	SQLiteDatabase sqlDb = SQLiteDatabase.openDatabase(transferDb.getPath(), 
	    			null, SQLiteDatabase.OPEN_READONLY);
	    	String[] columns;
	    	Cursor cursor = sqlDb.query(true, DATABASE_TABLE, columns = null, 
	    			null, null, null, null, null, null);
	    	DBAdapter db = new DBAdapter(ctx);
	    	db.open();
	    	cursor.moveToPosition(-1);
	    	while(cursor.moveToNext()) {
	    	
		    		db.insertTitle(cursor.getString(1),cursor.getString(2), 
			    			cursor.getString(3),cursor.getLong(4), cursor.getInt(5), 
			    			cursor.getString(6),cursor.getString(7), 
			    			cursor.getString(8),cursor.getString(9), cursor.getLong(4),null, 
			    			0);
		    		
	    	}
	    	sqlDb.close();
	    	cursor.close();
	    	db.close();
	    	success = true;
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
		return success;
	}
	
    /**
     * Treats a file as a valid backup when it opens read-only as SQLite, its DATABASE_TABLE can be
     * queried, and every name in DBAdapter.ALL_COLUMNS_VERSION_5 is a column of the result; extra
     * columns are allowed. A missing column raises IllegalArgumentException from
     * getColumnIndexOrThrow, and an unopenable file or a missing table raises SQLiteException;
     * both end as false.
     */
    protected static boolean checkDbIsValid(File transferDb) {
        boolean isValid = false;

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(transferDb.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
          	final Cursor cursor =
          		db.query(true, DATABASE_TABLE, null,
            			null, null, null, null, null, null);
          	
            for (String str : DBAdapter.ALL_COLUMNS_VERSION_5) {
                cursor.getColumnIndexOrThrow(str);
            }

            // If tests pass, database is valid.
            isValid = true;

            db.close();
            cursor.close();
        } catch (IllegalArgumentException iae) {
            Log.d(TAG, "Database valid but not the right type");
            iae.printStackTrace();
            isValid = false;
        } catch (SQLiteException sqle) {
            Log.d(TAG, "Database file is invalid.");
            sqle.printStackTrace();
            isValid = false;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }
    
    /**
     * Runs the same test as checkDbIsValid against the version-1 column list; importFromVersion_1
     * relies on it.
     */
    protected static boolean checkVersion1IsValid(File transferDb) {
        boolean isValid = false;

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(transferDb.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
          	final Cursor cursor =
          		db.query(true, DATABASE_TABLE, null,
            			null, null, null, null, null, null);
          	
            for (String str : DBAdapter.ALL_COLUMNS_VERSION_1) {
                cursor.getColumnIndexOrThrow(str);
            }

            // If tests pass, database is valid.
            isValid = true;

            db.close();
            cursor.close();
        } catch (IllegalArgumentException iae) {
            Log.d(TAG, "Database valid but not the right type");
            iae.printStackTrace();
            isValid = false;
        } catch (SQLiteException sqle) {
            Log.d(TAG, "Database file is invalid.");
            sqle.printStackTrace();
            isValid = false;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Runs the same test as checkDbIsValid, against the same version-5 column list.
     */
    protected static boolean checkVersion5IsValid(File transferDb) {
        boolean isValid = false;

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(transferDb.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
          	final Cursor cursor =
          		db.query(true, DATABASE_TABLE, null,
            			null, null, null, null, null, null);
          	
            for (String str : DBAdapter.ALL_COLUMNS_VERSION_5) {
                cursor.getColumnIndexOrThrow(str);
            }

            // If tests pass, database is valid.
            isValid = true;

            db.close();
            cursor.close();
        } catch (IllegalArgumentException iae) {
            Log.d(TAG, "Database valid but not the right type");
            iae.printStackTrace();
            isValid = false;
        } catch (SQLiteException sqle) {
            Log.d(TAG, "Database file is invalid.");
            sqle.printStackTrace();
            isValid = false;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Copies src to dst with one channel transferTo over the source's full size. Opening dst
     * truncates any existing content. The finally block closes both channels even when the
     * transfer throws, and the exception still reaches the caller.
     */
    private static void copyFile(File src, File dst) throws IOException {
       FileChannel inChannel = new FileInputStream(src).getChannel();
       FileChannel outChannel = null;
       try {
          outChannel = new FileOutputStream(dst).getChannel();
          inChannel.transferTo(0, inChannel.size(), outChannel);
       } finally {
          if (inChannel != null)
             inChannel.close();
          if (outChannel != null)
             outChannel.close();
      }
    }
    
    /**
     * True only when external storage is mounted for reading and writing; the read-only mounted
     * state gives false.
     */
    public static boolean SdIsPresent() {

    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }
    
    /**
     * Decides whether the source cursor's current row already exists in the live database. A match
     * needs equal name (column 2), number (column 1) and time (column 4), plus either the same
     * column 5 or the same column 8, and the first match ends the scan. Strings are compared with
     * equals, so they must match exactly, including case.
     */
    private static boolean checkForDoubles(Cursor cursor, DBAdapter db){
    	boolean doubles = false;
        
        String name = cursor.getString(2);
        String number = cursor.getString(1);
        long reminder = cursor.getLong(4);
        int recurrence = cursor.getInt(5);
	    String trigger = cursor.getString(8);
	    Cursor query = db.getAllEntries();
		
	    query.moveToPosition(-1);
		while(query.moveToNext())
		{
			if((query.getString(2).equals(name)) &&
			   (query.getString(1).equals(number)) &&
			   (query.getLong(4) == reminder) &&
			   (query.getInt(5) == recurrence)){
				doubles = true;
				break;
			}
			
			if((query.getString(2).equals(name)) &&
			   (query.getString(1).equals(number)) &&
			   (query.getLong(4) == reminder) &&
			   (query.getString(8).equals(trigger))){
				doubles = true;
				break;
			}
		}
		query.close();
		return doubles;
    }    
}
