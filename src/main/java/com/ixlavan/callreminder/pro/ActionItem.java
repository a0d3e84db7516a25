package com.ixlavan.callreminder.pro;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction bar: a title and an icon. It holds no view, so the same item can be
 * added to several bars; each bar builds its own views from it when shown.
 */
public class ActionItem {

	private String title;
	private Drawable icon;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
