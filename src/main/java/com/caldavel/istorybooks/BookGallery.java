package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class BookGallery extends Gallery {

	private static final String TAG = "BookGallery";

	public BookGallery(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.i(TAG, "velocityX: " + velocityX + "; velocityY: " + velocityY);
		// A fling faster than 400 px/s moves exactly one page through a D-pad key. A rightward
		// fling (positive velocity) goes back one page. Slower flings are left unhandled and
		// start no fling.
		if (velocityX > 400) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			return true;
		} else if (velocityX < -400) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			return true;
		} else
			return false;
	}

	/**
	 * Forwards touch events to the hosting activity before normal handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity also sees each touch, but its result is ignored, and the gallery still
		// handles the event.
		if (getContext() instanceof Activity) {
			Log.i(TAG, "onTouchEvent: Sending to activity");
			((Activity) getContext()).onTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Opens the hosting activity's options menu on a long press.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (getContext() instanceof Activity) {
			Log.i(TAG, "onLongPress: opening OptionsMenu");
			((Activity) getContext()).openOptionsMenu();
		}

		super.onLongPress(e);
	}

}
