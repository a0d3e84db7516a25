package com.ixlavan.callreminder.pro;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup bar of ActionItems shown beside an anchor view. Tapping an item closes the bar and
 * reports the item's position, counted in the order the items were added.
 *
 * The constructor and addActionItem create no views, so a bar can be set up off the UI thread.
 * The views are built in show, which must run on the UI thread.
 */
public class QuickAction {

	/** Animation style for setAnimStyle. Any other value uses the default popup animation. */
	public static final int ANIM_GROW_FROM_RIGHT = 1;

	public interface OnActionItemClickListener {
		/** pos is the item's index in the order of addActionItem calls. */
		void onItemClick(int pos);
	}

	private Context context;
	private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private int animStyle = -1;
	private PopupWindow window;

	public QuickAction(Context context) {
		this.context = context;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Applies from the next show on; a bar already on screen keeps its animation.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Shows the bar below the anchor, right-aligned with it, or above it when there is no room
	 * below. A bar still on screen is closed first.
	 */
	public void show(View anchor) {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction, null);
		LinearLayout tracks = (LinearLayout) root.findViewById(R.id.tracks);

		for (int i = 0; i < items.size(); i++) {
			ActionItem item = items.get(i);
			View itemView = inflater.inflate(R.layout.action_item, tracks, false);
			ImageView icon = (ImageView) itemView.findViewById(R.id.iv_icon);
			TextView title = (TextView) itemView.findViewById(R.id.tv_title);

			Drawable drawable = item.getIcon();
			if (drawable != null) {
				// Each view gets its own copy, as the item's drawable is shared by several bars.
				if (drawable.getConstantState() != null) {
					drawable = drawable.getConstantState().newDrawable(context.getResources());
				}
				icon.setImageDrawable(drawable);
			} else {
				icon.setVisibility(View.GONE);
			}

			if (item.getTitle() != null) {
				title.setText(item.getTitle());
			} else {
				title.setVisibility(View.GONE);
			}

			final int pos = i;
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (window != null) {
						window.dismiss();
					}
					if (listener != null) {
						listener.onItemClick(pos);
					}
				}
			});
			tracks.addView(itemView);
		}

		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The bar's dark panel. A background is also needed for taps outside the bar to close it.
		window.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		window.setOutsideTouchable(true);
		if (animStyle == ANIM_GROW_FROM_RIGHT) {
			window.setAnimationStyle(android.R.style.Animation_Dialog);
		}

		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int xOffset = anchor.getWidth() - root.getMeasuredWidth();
		if (xOffset < 0) {
			xOffset = 0;
		}
		window.showAsDropDown(anchor, xOffset, 0);
	}
}
