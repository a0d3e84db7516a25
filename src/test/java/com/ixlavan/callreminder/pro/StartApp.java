/*
 * launch runs the device's start sequence in order: it registers PhoneProvider, creates
 * StartScreenActivity from a launcher intent, builds whichever activity that screen asked for, and
 * drains the main looper. start renders that screen's decor view to a PNG and walks its view tree
 * for visible text. StartTest reuses launch for its checks.
 */
package com.ixlavan.callreminder.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavan.callreminder.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the phone does: the manifest's application, the launcher
 * StartScreenActivity, then the screen it opens. It writes target/start.png and prints the texts
 * shown. Not a test: run it by name, `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Launches StartScreenActivity and returns the screen it opened, started and shown. */
	static android.app.Activity launch() {
		// Registered before any activity is built, so queries the screens make while being created
		// reach PhoneProvider's tables.
		Robolectric.setupContentProvider(PhoneProvider.class, PhoneProvider.AUTHORITIES);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartScreenActivity.class);
		Robolectric.buildActivity(StartScreenActivity.class, launcher).setup();
		// Robolectric only records the intent the start screen sends and does not start it. If
		// none was sent, next is null and classOf fails with a NullPointerException.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		android.app.Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
		// Runs the messages the screens posted during setup, so the returned screen has settled.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends android.app.Activity> classOf(Intent intent) {
		try {
			return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is hidden, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		android.app.Activity screen = launch();
		View root = screen.getWindow().getDecorView();
		// If the decor view has a zero width or height, createBitmap throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Showing " + screen.getClass().getSimpleName() + ", drawn to " + png);
		printTexts(root);
	}
}
