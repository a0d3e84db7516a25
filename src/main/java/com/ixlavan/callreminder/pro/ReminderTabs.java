/*
 * Shows the app's main screen as four tabs, each running its own activity inside the TabHost, with
 * indicator views inflated from one shared layout. On creation it starts a background task that
 * starts BootService, prunes old history rows and cancels their notifications, and opens a
 * changelog screen when the installed version name differs from the stored one. The selected tab
 * index goes to default preferences on save and is read back from there on restore. setTabColor is
 * a static helper that paints all tabs the unselected colour and then repaints the current one.
 */
package com.ixlavan.callreminder.pro;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import java.util.Calendar;

public class ReminderTabs extends TabActivity {

	/**
	 * Default preferences and one editor, opened in onCreate; onSaveInstanceState writes through
	 * prefEditor, so it relies on onCreate having run.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor prefEditor;
	TabHost tabHost;
	TextView label;
	ImageView icon;

	View tab1;
	View tab2;
	View tab3;
	View tab4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
		setContentView(R.layout.tab_main);

		//for reset up the alarm
		new RescheduleAlarms().execute();

		// With readAgain false, the XML defaults are written only for keys that have never been
		// set, so later reads find values.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);

		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefEditor = sharedPreferences.edit();

		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost
		tabHost.getTabWidget().setDividerDrawable(null);
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		
		
		
		intent = new Intent().setClass(this, ReminderTabs.class);
		LayoutInflater inflater = LayoutInflater.from( this );
		// Passing the tab widget as parent with attachToRoot false gives the view the widget's
		// layout params without adding it; the TabHost adds it through setIndicator.
		tab1 = inflater.inflate( R.layout.tab_indicator, getTabWidget(), false );

		tab1.setBackgroundDrawable(res.getDrawable(R.drawable.tab_indicator));
	    TextView label = (TextView) tab1.findViewById(R.id.textView1);
	    label.setText("Главный");
	    ImageView iv = (ImageView)tab1.findViewById(R.id.imageView1);
	    iv.setImageResource(R.drawable.call_36);
		
		tab2 = inflater.inflate( R.layout.tab_indicator, getTabWidget(), false );

		tab2.setBackgroundDrawable(res.getDrawable(R.drawable.tab_indicator));
	    TextView label2 = (TextView) tab2.findViewById(R.id.textView1);
	    label2.setText("Активные");
	    ImageView iv2 = (ImageView)tab2.findViewById(R.id.imageView1);
	    iv2.setImageResource(R.drawable.alarm_clock_36x36);

		tab3 = inflater.inflate( R.layout.tab_indicator, getTabWidget(), false );

		tab3.setBackgroundDrawable(res.getDrawable(R.drawable.tab_indicator));
	    TextView label3 = (TextView) tab3.findViewById(R.id.textView1);
	    label3.setText("Истекшие");
	    ImageView iv3 = (ImageView)tab3.findViewById(R.id.imageView1);
	    iv3.setImageResource(R.drawable.expired_36);
		
		tab4 = inflater.inflate( R.layout.tab_indicator, getTabWidget(), false );

		tab4.setBackgroundDrawable(res.getDrawable(R.drawable.tab_indicator));
	    TextView label4 = (TextView) tab4.findViewById(R.id.textView1);
	    label4.setText("Заметки");
	    ImageView iv4 = (ImageView)tab4.findViewById(R.id.imageView1);
	    iv4.setImageResource(R.drawable.call_note_36);
		
		
		

		// Initialize a TabSpec for each tab and add it to the TabHost
		intent = new Intent().setClass(this, ChooseReminderType.class);
		// The order of addTab calls fixes the indices 0 to 3 used by setCurrentTab and by the
		// saved "Tab" preference.
		spec = tabHost.newTabSpec("one");
		spec.setIndicator(tab1).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AlarmList.class);
		spec = tabHost.newTabSpec("two");
		spec.setIndicator(tab2).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ExpiredList.class);
		spec = tabHost.newTabSpec("three");
		spec.setIndicator(tab3).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, CallNotes.class);
		spec = tabHost.newTabSpec("four");
		spec.setIndicator(tab4).setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
	}
	
	/**
	 * The result "0" is not read, since no onPostExecute is defined.
	 */
	private class RescheduleAlarms extends AsyncTask<String, Integer, String> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
				        
	    protected String doInBackground(String... params) {
	    	
	    	Intent rescheduleService = new Intent(ReminderTabs.this, BootService.class);
			startService(rescheduleService);
			// deal with auto delete
			SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor prefEditor = _sharedPreferences.edit();
			// Pruning runs only when "History Length" is not "1"; a missing key reads as "1" and
			// skips it.
			if (!_sharedPreferences.getString("History Length", "1").equalsIgnoreCase("1")) {
				
				Calendar historyCal = Calendar.getInstance();

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				DBAdapter db = new DBAdapter(ReminderTabs.this);
				historyCal.add(Calendar.DATE, -1);

				Calendar cal = Calendar.getInstance();
				// The cutoff is now plus History Length days, for example "-7" gives seven days
				// ago; a non-numeric value throws NumberFormatException out of doInBackground.
				cal.add(Calendar.DATE, Integer.valueOf(_sharedPreferences.getString("History Length", "0")));

				long time = cal.getTimeInMillis();

				db.open();
				Cursor historyCursor = db.getHistory();

				if (historyCursor.moveToFirst()) {
					do {

						// Column 4 is compared as epoch milliseconds, column 5 is the notification
						// id to cancel, and column 0 is the row id to delete.
						if (historyCursor.getLong(4) < time) {
							mNotificationManager.cancel(historyCursor.getInt(5));
							db.deleteTitle(historyCursor.getLong(0));
						}

					} while (historyCursor.moveToNext());
				}

				db.close();
				if (historyCursor != null)
					historyCursor.close();

				// Records when the last prune ran.
				prefEditor.putLong("Last History Delete", System.currentTimeMillis());
				prefEditor.commit();
			}

			// On first run no "app_version" is stored, so the default "1" differs from a version
			// name such as "2.3"; the changelog opens once and the new name is stored, so it opens
			// again only after the version name changes.
			if (!getAppVersion().equals(_sharedPreferences.getString("app_version", "1"))) {
				Intent changelogIntent = new Intent(ReminderTabs.this, CustomChangelogActivity.class);
				
				ReminderTabs.this.startActivity(changelogIntent);
				
				prefEditor.putString("app_version", getAppVersion()).commit();
			}


	        return "0";
	    }

	}
		

	/**
	 * Every child is painted first and the current tab is overwritten afterwards, so swapping the
	 * two steps would leave the selected tab black.
	 */
	public static void setTabColor(TabHost tabhost) {
	    for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
	    {
	        tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000")); //unselected
	    }
	    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#303030")); // selected

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored in preferences instead of the Bundle, so the index is kept outside the instance
		// state.
		prefEditor.putInt("Tab", tabHost.getCurrentTab());
		prefEditor.commit();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Falls back to index 1 when no tab was saved.
		tabHost.setCurrentTab(sharedPreferences.getInt("Tab", 1));
	}
	
	/**
	 * Returns the package's versionName, or "" when the package lookup throws
	 * NameNotFoundException.
	 */
	private String getAppVersion(){
		String myversionName = "";

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			myversionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return myversionName;
	}
	

}
