/*
 * Serves as the app's main menu screen. onCreate applies a font stored in preferences to the menu
 * labels and shows one of five advert panels. Each creation advances the "Advert" preference
 * through 1 to 5 and back to 1, so the adverts rotate across launches. On the first run only, it
 * checks the external backup folder for an exported database modified within the last hour. If one
 * is found, it records which export version it is and opens HandleFreeVersion. The click handlers
 * open the app's other screens or a market listing, and advert clicks are logged to Flurry.
 */
package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ChooseReminderType extends Activity {

	RelativeLayout notable_notes, call_calendar, sms_diversion,
			missed_call, proximity_control, shop_easy;
	TextView callReminder, miscReminder, callNote, autoSms, settings;
	Typeface tf;

	Ixlavan ixlavan;
	SharedPreferences _sharedPreferences;
	SharedPreferences.Editor prefEditor;
	boolean showAds;
	int advert;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_type2);
		ixlavan = new Ixlavan(this);

		ixlavan.checkRating(20, 20);

		_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		prefEditor = _sharedPreferences.edit();

		// The "font" preference holds an asset path. When it is unset, the Roboto light italic
		// font is used.
		tf = Typeface.createFromAsset(getAssets(), _sharedPreferences.getString(
				"font", "fonts/Roboto-LightItalic.ttf"));

		callReminder = (TextView) findViewById(R.id.call_reminder_text);
		miscReminder = (TextView) findViewById(R.id.misc_reminder_text);

		callNote = (TextView) findViewById(R.id.call_note);
		autoSms = (TextView) findViewById(R.id.auto_sms);
		settings = (TextView) findViewById(R.id.settings_text);

		callReminder.setTypeface(tf);
		miscReminder.setTypeface(tf);
		callNote.setTypeface(tf);
		autoSms.setTypeface(tf);
		settings.setTypeface(tf);

		// shows one advertised application per launch, in rotation
		showAds = _sharedPreferences.getBoolean("Show Ads", true);

		// Unless "Show Ads" is set to false, the advert panels are looked up and exactly one is
		// made visible by the switch.
		if (showAds) {
			sms_diversion = (RelativeLayout) findViewById(R.id.sms_diversion);
			notable_notes = (RelativeLayout) findViewById(R.id.notable_notes);
			missed_call = (RelativeLayout) findViewById(R.id.missed_call);
			shop_easy = (RelativeLayout) findViewById(R.id.shop_easy);
			call_calendar = (RelativeLayout) findViewById(R.id.call_calendar);
			// A stored value outside 1 to 5 matches no case. The panels then keep the visibility
			// the layout gives them, and the preference is never advanced.
			advert = _sharedPreferences.getInt("Advert", 1);
			switch (advert) {
				case (1) :
					sms_diversion.setVisibility(View.VISIBLE);
					notable_notes.setVisibility(View.GONE);
					missed_call.setVisibility(View.GONE);
					shop_easy.setVisibility(View.GONE);
					call_calendar.setVisibility(View.GONE);
					// Each case commits the next value at once, so the following launch shows the
					// next advert even if this screen is closed straight away.
					prefEditor.putInt("Advert", 2);
					prefEditor.commit();
					break;
				case (2) :
					sms_diversion.setVisibility(View.GONE);
					notable_notes.setVisibility(View.VISIBLE);
					missed_call.setVisibility(View.GONE);
					shop_easy.setVisibility(View.GONE);
					call_calendar.setVisibility(View.GONE);
					prefEditor.putInt("Advert", 3);
					prefEditor.commit();
					break;
				case (3) :
					sms_diversion.setVisibility(View.GONE);
					notable_notes.setVisibility(View.GONE);
					missed_call.setVisibility(View.VISIBLE);
					shop_easy.setVisibility(View.GONE);
					call_calendar.setVisibility(View.GONE);
					prefEditor.putInt("Advert", 4);
					prefEditor.commit();
					break;
				case (4) :
					sms_diversion.setVisibility(View.GONE);
					notable_notes.setVisibility(View.GONE);
					missed_call.setVisibility(View.GONE);
					call_calendar.setVisibility(View.GONE);
					shop_easy.setVisibility(View.VISIBLE);
					prefEditor.putInt("Advert", 5);
					prefEditor.commit();
					break;
				case (5) :
					sms_diversion.setVisibility(View.GONE);
					notable_notes.setVisibility(View.GONE);
					missed_call.setVisibility(View.GONE);
					call_calendar.setVisibility(View.VISIBLE);
					shop_easy.setVisibility(View.GONE);
					// Wraps the rotation back to the first advert after the fifth.
					prefEditor.putInt("Advert", 1);
					prefEditor.commit();
					break;
			}
		}

		// Runs only once. The flag is cleared below whether or not an import file was found.
		if (_sharedPreferences.getBoolean("ImportDbFirstRun", true)) {
			File IMPORT_FILE_VERSION_1 = new File(new File(
					Environment.getExternalStorageDirectory(),
					"CallReminder/backup"), "ExportForPro.db");
			File IMPORT_FILE_VERSION_5 = new File(new File(
					Environment.getExternalStorageDirectory(),
					"CallReminder/backup"), "ExportForProVersion5.db");

			Calendar cal;
			Calendar last;
			long lastModDate;

			// The version 5 export takes precedence. The version 1 file is checked only when no
			// version 5 file exists.
			if (IMPORT_FILE_VERSION_5.exists()) {
				File importFile = IMPORT_FILE_VERSION_5;
				lastModDate = importFile.lastModified();
				cal = Calendar.getInstance();
				// cal becomes one hour before now, and a file counts only if it was modified after
				// that. For example, at 11:00 a file written at 10:30 is after 10:00 and is
				// imported, while one written at 9:30 is ignored.
				cal.add(Calendar.HOUR_OF_DAY, -1);
				last = Calendar.getInstance();
				last.setTimeInMillis(lastModDate);
				if (last.after(cal)) {
					// The version is committed before HandleFreeVersion starts, so the preference
					// already holds it when that activity runs.
					prefEditor.putInt("import_version", 5);
					prefEditor.commit();
					Intent intent = new Intent(this, HandleFreeVersion.class);
					startActivity(intent);
				}
			} else if (IMPORT_FILE_VERSION_1.exists()) {
				// Uses the same one-hour freshness test as the version 5 branch, but records
				// import_version 1.
				File importFile = IMPORT_FILE_VERSION_1;
				lastModDate = importFile.lastModified();
				cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, -1);
				last = Calendar.getInstance();
				last.setTimeInMillis(lastModDate);
				if (last.after(cal)) {
					prefEditor.putInt("import_version", 1);
					prefEditor.commit();
					Intent intent = new Intent(this, HandleFreeVersion.class);
					startActivity(intent);
				}
			}
			prefEditor.putBoolean("ImportDbFirstRun", false);
			prefEditor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each menu handler ignores the tapped View and starts the matching screen of this app.
	 */
	public void callReminder(View v) {
		startActivity(new Intent(this, Main.class));
	}

	public void miscReminder(View v) {
		startActivity(new Intent(this, MiscReminder.class));
	}

	public void settingsMenu(View v) {
		startActivity(new Intent(this, Preferences.class));
	}

	public void callNote(View v) {
		startActivity(new Intent(this, CallNote.class));
	}

	public void smsReminder(View v) {
		startActivity(new Intent(this, AutoSms.class));
	}

	public void smsDiversion(View v) {
		// The market URI opens the store listing for the advertised package. The Flurry event is
		// logged only after startActivity returns, with the app's display name under
		// "Application".
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.smsdiversion"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "SMS Diversion");
		FlurryAgent.logEvent("Ad Clicked", articleParams);
	}

	public void notableNotes(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.notablenotes"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Notable Notes");
		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}

	public void missedCall(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.missedcall"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Missed Call Repeat");
		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}

	public void proximityControl(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.proximity"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Proximity Control");
		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}

	public void shopEasy(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.shopeasy"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Shop Easy");
		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}

	public void callCalendar(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixlavan.callcalendar.free"));
		startActivity(browserIntent);
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Application", "Call Calendar");
		FlurryAgent.logEvent("Ad Clicked", articleParams);

	}

	/**
	 * Returns true when PackageManager can return info for the package. NameNotFoundException
	 * means the package is not installed, and the method returns false.
	 */
	public boolean doesPackageExist(String targetPackage) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
