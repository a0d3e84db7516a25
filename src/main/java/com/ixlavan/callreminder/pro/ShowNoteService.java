/*
 * Shows a caller's name and note as a floating overlay window, built from the starting intent's
 * extras and from display preferences (opacity, text colour and size, background, position,
 * collapsed state, display time). onStart builds and adds the view only on the first start of an
 * instance, using a null prefEditor as the test. An exception while reading settings, styling or
 * adding the view stops the service. onDestroy removes the overlay and cancels any pending
 * timeout, whether the stop came from the close button, the timer or elsewhere.
 */
package com.ixlavan.callreminder.pro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

public class ShowNoteService extends Service {
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor prefEditor;
	WindowManager wm;
	View myView;
	String name;
	String note;
	String background;
	String position;
	boolean collapseNote;
	Handler handler;
	String length;
	boolean allClear = true;
	int opacity;
	int txtColor;

	
	// intent that started this service
	Intent mIntent;

	boolean showNote;
	float textSize;

	boolean showOrganization;
	boolean showAnniversary;
	boolean showBirthday;
	String birthday;
	String contactId;

	/**
	 * Posted with the "Length" delay; stopping the service leads to onDestroy, which removes the
	 * overlay.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			// If onStart returned before addView, wm or myView may be null or detached; the
			// exception is caught and logged.
			wm.removeView(myView);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// handler stays null when onStart returned before creating it.
		if (handler != null)
			handler.removeCallbacks(runnable);
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// prefEditor is set just below, so later onStart calls on the same instance skip all of
		// this and the existing overlay stays as it is.
		if (prefEditor == null) {

			allClear = true;
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			prefEditor = sharedPreferences.edit();

			try
			{
	
				// get extras
				Bundle extras = intent.getExtras();
				mIntent = intent;

				name = intent.getStringExtra("Имя");
				note = intent.getStringExtra("Заметка");

				// Alpha runs from 0 (transparent) to 255 (opaque); the default is fully opaque.
				opacity = sharedPreferences.getInt("Opacity",255);
				txtColor = sharedPreferences.getInt("Цвет текста", Color.WHITE);
				// Text size is stored as a string; non-numeric text throws, and the catch stops
				// the service.
				textSize = Float.valueOf(sharedPreferences.getString("Размер текста", "22"));

				position = sharedPreferences.getString("Position", "0");
				background = sharedPreferences.getString("ImageList", "1");
				
				showNote = sharedPreferences.getBoolean("showNote", true);
				collapseNote = sharedPreferences.getBoolean("collapseNote", false);
				length = sharedPreferences.getString("Length", "0");
			}
			catch (Exception e) {
				e.printStackTrace();
				stopSelf();
				allClear = false;
				return;
			}

			// we cannot receive touches if not using TYPE_SYSTEM_ALERT
			// we must also use the TYPE_SYSTEM_ALERT in order to not need a
			// token
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

			// inflate layout
			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			myView = li.inflate(R.layout.toast_light, null);
			final TextView nameText = (TextView) myView.findViewById(R.id.textView1);
			final TextView noteText = (TextView) myView.findViewById(R.id.textView2);
			ImageView close = (ImageView) myView.findViewById(R.id.close);
			final ImageView collapse = (ImageView) myView.findViewById(R.id.up);
			final ImageView expand = (ImageView) myView.findViewById(R.id.down);
			final ImageView divider = (ImageView) myView.findViewById(R.id.imageView2);
			RelativeLayout rl = (RelativeLayout) myView.findViewById(R.id.relativeLayout1);

			// set background
			try
			{
				// Values 1 to 8 pick a drawable, any other number keeps the layout's own
				// background, and non-numeric text stops the service.
				switch (Integer.valueOf(background)) {
				case 1:
					rl.setBackgroundResource(R.drawable.default_bg);
					break;		
				case 2:
					rl.setBackgroundResource(R.drawable.green_bg);
					break;
				case 3:
					rl.setBackgroundResource(R.drawable.red_bg);
					break;
				case 4:
					rl.setBackgroundResource(R.drawable.hot_pink);
					break;
				case 5:
					rl.setBackgroundResource(R.drawable.blue);
					break;
				case 6:
					rl.setBackgroundResource(R.drawable.purple);
					break;
				case 7:
					rl.setBackgroundResource(R.drawable.yellower);
					break;
				case 8:
					rl.setBackgroundResource(R.drawable.turqoise);
					break;
				default:
					break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				allClear = false;
				stopSelf();
				
				return;
			}

			// set view parameters
			try
			{
				// The note is filled in only when it is non-empty and showNote is set; otherwise
				// noteText keeps its layout state.
				if (note != null && !note.equalsIgnoreCase("")) {
					// do we want to show note?
					if (showNote) {
						noteText.setText(note);
						noteText.setTextColor(txtColor);

						if (collapseNote)
							noteText.setVisibility(View.GONE);
						else
							noteText.setVisibility(View.VISIBLE);

						noteText.setTextSize(textSize);

					}

				}
				// Starting collapsed shows only the expand arrow, whether or not there is a note.
				if (collapseNote) {
					expand.setVisibility(View.VISIBLE);
					collapse.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				}

				nameText.setText(name);
				nameText.setTextSize(textSize);
				nameText.setTextColor(txtColor);

				// set opacity
				myView.getBackground().setAlpha(opacity);

				// 0 is top, 1 centre, 2 bottom; any other number leaves the params gravity
				// unchanged.
				switch (Integer.valueOf(position)) {
				case 0:
					params.gravity = Gravity.TOP;
					break;
				case 1:
					params.gravity = Gravity.CENTER;
					break;
				case 2:
					params.gravity = Gravity.BOTTOM;
					break;
				default:
					break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				stopSelf();
				allClear = false;
				
				return;
			}

			// stopService with the starting intent ends this service; returning false does not
			// consume the touch, and the listener acts on the first touch event it receives.
			close.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopService(mIntent);

					return false;
				}
			});
			collapse.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					noteText.setVisibility(View.GONE);
					expand.setVisibility(View.VISIBLE);
					collapse.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);

					return false;
				}

			});
			expand.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// do we want to show note?
					if (note != null && !note.equalsIgnoreCase("") && showNote)
						noteText.setVisibility(View.VISIBLE);

					expand.setVisibility(View.GONE);
					collapse.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);

					return false;
				}

			});

			// Created on the thread running onStart, so the timeout runnable runs there too.
			handler = new Handler();

			try
			{
				// TYPE_SYSTEM_ALERT needs overlay permission; if the window manager rejects the
				// view, the catch stops the service.
				wm.addView(myView, params);

				// postDelayed reads the value as milliseconds, so "5000" dismisses after five
				// seconds, while "0" keeps the overlay until closed.
				if (!length.equalsIgnoreCase("0"))
					handler.postDelayed(runnable, Integer.valueOf(length));
			} catch (Exception e) {

				e.printStackTrace();
				stopSelf();
				allClear = false;

				return;

			}
			
			allClear = false;
		}

	}

}
