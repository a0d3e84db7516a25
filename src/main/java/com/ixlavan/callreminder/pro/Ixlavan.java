/*
 * Shows rating and tip dialogs driven by a use counter stored under "Uses" in the default shared
 * preferences, and builds feedback and share intents for a chooser. checkRating reads the counter,
 * updates it and decides whether to call showProTip or rateMe. The rateMe positive and neutral
 * buttons store -1, which stops later checkRating calls from counting or prompting. One editor
 * created in the constructor is shared by every write, and sendFeedback relies on the package name
 * and version the constructor looks up.
 */
package com.ixlavan.callreminder.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class Ixlavan {

	Context context;	
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor prefEditor;
	String version;
	String packageName;
	int uses;
	
	public Ixlavan(Context context) {
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		prefEditor = sharedPreferences.edit();		
		// If the package lookup throws, version and packageName stay null and sendFeedback later
		// puts "null" into the subject.
		try{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			packageName = context.getPackageName();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The tip shows when the stored count is 2, which is the third call, because the check happens
	 * before the increment. The rating prompt shows when the new count equals initialValue or is a
	 * multiple of divisibleBy. With 5 and 10, a stored 4 becomes 5 and prompts, and a stored 19
	 * becomes 20 and prompts. A divisibleBy of zero throws ArithmeticException unless the count
	 * equals initialValue.
	 */
	public void checkRating(int initialValue, int divisibleBy){
		uses = sharedPreferences.getInt("Uses", 0);
		if (uses == 2)
			showProTip();
		// A stored -1 skips both counting and prompting, so a dismissed or completed rating is
		// never asked again.
		if (uses >= 0){
			uses++;
			prefEditor.putInt("Uses", uses);
			prefEditor.commit();
			if (uses == initialValue){
				rateMe();
			} else if(uses%divisibleBy == 0){
				rateMe();			
			}
		}
	}
	
	public void rateMe(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		TextView messageView = new TextView(context);
		messageView.setText("Если Вам понравилось это приложение, пожалуйста, " +
				"оцените его. Спасибо!");
		messageView.setTextSize(18);
		messageView.setPadding(20, 15, 20, 20);
		messageView.setTextColor(Color.WHITE);
		alert.setView(messageView);

		alert.setTitle("Оцените меня");
		alert.setPositiveButton("Оцените меня",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
					// Without an app that handles market links, the exception is only printed and
					// -1 is still stored below.
					try{
						context.startActivity(browserIntent);
					} catch (ActivityNotFoundException e){
						e.printStackTrace();
					}
					prefEditor.putInt("Uses", -1);
					prefEditor.commit();
				}
			});

		alert.setNeutralButton("Не спрашивать",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						prefEditor.putInt("Uses", -1);
						prefEditor.commit();
					}
				});
		
		// This button changes no preferences, so the counter keeps rising and the next matching
		// count prompts again.
		alert.setNegativeButton("Не сейчас",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
		alert.show();
	}
	
		
	public void showProTip(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		TextView messageView = new TextView(context);
		messageView.setText("Рекламу приложений от Ixlavan можно отключить в меню настроек.");
		messageView.setTextSize(18);
		messageView.setPadding(20, 15, 20, 20);
		messageView.setTextColor(Color.WHITE);
		alert.setView(messageView);
		alert.setTitle("Подсказка Pro весии!");
		alert.setPositiveButton("Я понял!",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		alert.show();
	}

			
	/**
	 * The body holds device details from Build, and the subject is the package name followed by
	 * the version name.
	 */
	public void sendFeedback(){		
		Intent feedbackIntent=new Intent(Intent.ACTION_SEND);
		String model = Build.MODEL;
		String build = Build.ID;
		String phoneVersion = Build.VERSION.RELEASE;
		String phoneBrand = Build.BRAND;
		String phoneProduct = Build.PRODUCT;
		String feedbackText = "Enter feedback here....";
		feedbackText += "\n";
		feedbackText += "\n";
		feedbackText += "\n";
		feedbackText += "\n";
		feedbackText += "..............................";
		feedbackText += "\n";
		feedbackText += "Model: " + model + "(" + phoneProduct + ")";
		feedbackText += "\n";
		feedbackText += "Software: " + phoneVersion;
		feedbackText += "\n";
		feedbackText += "Build: " + build;
		feedbackText += "\n";
		feedbackText += "Carrier: " + phoneBrand;
		feedbackIntent.setType("text/plain");
		String EmailList[] = {"support@feedback.example"};
		feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, packageName + " " + version);
		feedbackIntent.putExtra(Intent.EXTRA_EMAIL, EmailList);	
		feedbackIntent.putExtra(Intent.EXTRA_TEXT, feedbackText);
		context.startActivity(Intent.createChooser(feedbackIntent, "Отправить отзыв:"));	
	}
	
	/**
	 * The message links to the store's web page for this package, so it can be opened on devices
	 * without the store app.
	 */
	public void shareApp(String appName){
		String text = "Check out this Android app called\n"
			+ appName + "\n\n"
			+ "http://market.android.com/details?id="
			+ context.getPackageName();				
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(sendIntent, "Поделитесь приложением!:"));
				
	}		
}
