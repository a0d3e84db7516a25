package com.ixlavan.callreminder.pro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the changelog text from res/raw/changelog, with a button that closes the screen.
 */
public class CustomChangelogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_changelog);
		setTitle("Что нового");

		TextView text = (TextView) findViewById(R.id.changelog_text);
		text.setText(readChangelog());

		findViewById(R.id.close_changelog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the raw changelog as UTF-8 text. A read error gives an empty string.
	 */
	private String readChangelog() {
		InputStream in = null;
		try {
			in = getResources().openRawResource(R.raw.changelog);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
