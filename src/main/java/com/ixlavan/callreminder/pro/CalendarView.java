package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Month calendar for picking a day. It opens on the month of the long extra "date" and, when a
 * day is tapped, returns RESULT_OK with "date": the chosen day at the time of day that was passed
 * in. Back returns RESULT_CANCELED. Weeks start on Monday.
 */
public class CalendarView extends Activity {

	private static final String[] WEEK_DAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

	/** The date passed in; its time of day is kept in the result. */
	private Calendar selected;
	/** The first day of the month on screen. */
	private Calendar month;
	private TextView title;
	private LinearLayout days;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		setTitle("Выберите дату");

		selected = Calendar.getInstance();
		selected.setTimeInMillis(getIntent().getLongExtra("date", System.currentTimeMillis()));

		month = (Calendar) selected.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		if (savedInstanceState != null) {
			month.setTimeInMillis(savedInstanceState.getLong("month", month.getTimeInMillis()));
		}

		title = (TextView) findViewById(R.id.month_title);
		days = (LinearLayout) findViewById(R.id.calendar_days);

		findViewById(R.id.prev_month).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				showMonth();
			}
		});

		findViewById(R.id.next_month).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				showMonth();
			}
		});

		showMonth();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("month", month.getTimeInMillis());
	}

	/**
	 * Fills the title and the rows of day buttons for the month on screen.
	 */
	private void showMonth() {
		title.setText(new SimpleDateFormat("LLLL yyyy").format(month.getTime()));
		days.removeAllViews();

		LinearLayout header = newRow();
		for (int i = 0; i < 7; i++) {
			TextView tv = new TextView(this);
			tv.setText(WEEK_DAYS[i]);
			tv.setGravity(Gravity.CENTER);
			header.addView(tv, cellParams());
		}
		days.addView(header);

		// Cells before the 1st: Monday gives 0, Sunday 6.
		int offset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int rows = (offset + daysInMonth + 6) / 7;
		boolean selectedMonth = month.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
				&& month.get(Calendar.MONTH) == selected.get(Calendar.MONTH);

		for (int r = 0; r < rows; r++) {
			LinearLayout row = newRow();
			for (int c = 0; c < 7; c++) {
				final int day = r * 7 + c - offset + 1;
				Button b = new Button(this);
				b.setMinWidth(0);
				b.setMinimumWidth(0);
				b.setPadding(0, 0, 0, 0);
				if (day < 1 || day > daysInMonth) {
					b.setVisibility(View.INVISIBLE);
				} else {
					b.setText(String.valueOf(day));
					if (selectedMonth && day == selected.get(Calendar.DAY_OF_MONTH)) {
						b.setTypeface(null, Typeface.BOLD);
					}
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							pickDay(day);
						}
					});
				}
				row.addView(b, cellParams());
			}
			days.addView(row);
		}
	}

	/**
	 * Returns the tapped day of the month on screen at the time of day passed in, and closes.
	 */
	private void pickDay(int day) {
		Calendar result = (Calendar) selected.clone();
		result.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);

		Intent data = new Intent();
		data.putExtra("date", result.getTimeInMillis());
		setResult(RESULT_OK, data);
		finish();
	}

	private LinearLayout newRow() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}

	private LinearLayout.LayoutParams cellParams() {
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	}
}
