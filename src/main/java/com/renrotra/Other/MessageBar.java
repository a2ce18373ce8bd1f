package com.renrotra.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrotra.R;

public class MessageBar {
	/**
	 * One bar for the whole app. It points at whatever view the last init attached, so init must
	 * run for an activity before show.
	 */
	private static MessageBar instance;
	private View bar;

	public interface OnMessageClickListener {
		public abstract void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		if (instance == null) {
			instance = new MessageBar();
		}
		return instance;
	}

	/**
	 * Puts the bar over the activity's content, or over its parent's when parent is asked and
	 * there is one; a bar already there is reused and brought on top.
	 */
	public void init(Activity activity, boolean parent) {
		Activity target = (parent && (activity.getParent() != null)) ? activity.getParent() : activity;
		ViewGroup content = (ViewGroup) target.findViewById(android.R.id.content);
		// The bar is looked up by id so that repeated init calls reuse it instead of stacking new
		// ones.
		bar = content.findViewById(R.id.messageBar);
		if (bar == null) {
			// Inflated with the content as parent for its layout params, then added as the last
			// child so it draws above the page.
			bar = target.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(bar);
		}
		bar.bringToFront();
	}

	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.message)).setText(message);
		TextView mButton = (TextView) bar.findViewById(R.id.mbButton);
		mButton.setText(button);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bar hides before the listener runs. A null listener only hides it.
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
	}
}
