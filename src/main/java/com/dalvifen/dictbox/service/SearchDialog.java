/*
 * Dialog subclass that reports every touch to a listener. dispatchTouchEvent lets the normal
 * dispatch run first, then passes the same event on, and returns the normal result, so the views'
 * own handling is unchanged.
 */
package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * The quick search window of ServiceFloating. Every touch reaches the listener after the views
 * of the dialog have seen it, so the header can be dragged even when a child takes the event.
 */
public class SearchDialog extends Dialog {

	public interface SearchDialogListener {
		void onDialogTouch(MotionEvent event);
	}

	SearchDialogListener listener;

	public SearchDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public void setListener(SearchDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (listener != null)
			listener.onDialogTouch(ev);
		return handled;
	}
}
