package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/**
 * Offers to import the reminders that the free version exported less than an hour ago.
 * ChooseReminderType stores the export format as "import_version" before starting this screen:
 * 5 restores the whole version 5 database, 1 copies the rows of a version 1 export. "Нет" closes
 * the screen without importing.
 */
public class HandleFreeVersion extends Activity {

	MyApplication myApp;
	int importVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.handle_free);
		setTitle("Импорт из бесплатной версии");

		myApp = (MyApplication) getApplication();
		importVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("import_version", 0);

		findViewById(R.id.import_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ImportTask().execute();
			}
		});

		findViewById(R.id.import_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs the import off the UI thread. The result is "0" on success, "1" on failure and "2"
	 * when no SD card is present.
	 */
	private class ImportTask extends AsyncTask<Void, Integer, String> {
		private ProgressDialog Dialog = new ProgressDialog(HandleFreeVersion.this);

		protected void onPreExecute() {
			super.onPreExecute();

			// Notifications and alarms are cleared before the database changes.
			// RescheduleImported rebuilds them from the database in onPostExecute.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Cursor d = myApp.getAdapter().getAllTitles();
			if (d.moveToFirst()) {
				do {
					Intent receiverIntent = new Intent(HandleFreeVersion.this, AlarmReceiver.class);
					PendingIntent sender = PendingIntent.getBroadcast(HandleFreeVersion.this, d.getInt(5), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
				} while (d.moveToNext());
			}
			d.close();

			Dialog.setMessage("Пожалуйста, подождите ...");
			Dialog.show();
		}

		protected String doInBackground(Void... params) {
			if (!DbExportImport.SdIsPresent())
				return "2";

			boolean success = false;
			if (importVersion == 5) {
				// The file copy replaces the database, so the shared adapter is closed around it.
				myApp.closeDatabase();
				try {
					success = DbExportImport.restoreDbFromFree(HandleFreeVersion.this);
				} finally {
					myApp.openDatabase();
				}
			} else if (importVersion == 1) {
				success = DbExportImport.importFromVersion_1(HandleFreeVersion.this);
			}
			return success ? "0" : "1";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// restore notifications
			startService(new Intent(HandleFreeVersion.this, RescheduleImported.class));

			Dialog.dismiss();

			AlertDialog.Builder alert = new AlertDialog.Builder(HandleFreeVersion.this);
			TextView input = new TextView(HandleFreeVersion.this);
			if (result.equals("0"))
				input.setText("Напоминания из бесплатной версии импортированы!");
			else if (result.equals("2"))
				input.setText("SD-карта не найдена. Импорт прерван!");
			else
				input.setText("Импорт не удался!");
			input.setTextSize(18);
			input.setPadding(20, 15, 20, 15);
			input.setTextColor(Color.WHITE);
			alert.setView(input);
			alert.setTitle("Импорт");
			alert.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			alert.show();
		}
	}
}
