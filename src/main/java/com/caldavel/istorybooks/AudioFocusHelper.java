package com.caldavel.istorybooks;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Wraps music-stream audio focus for one listener and remembers whether focus is currently held.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "AudioFocusHelper";
	private AudioManager audioManager;
	private AudioFocusListener listener;
	private boolean focus = false;

	public AudioFocusHelper(Context ctx, AudioFocusListener listener) {
		this.audioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * Request Audio Focus, this will log the request, and call
	 * audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
	 * and return the result.
	 * 
	 * @return true if we got focus, otherwise it returns false.
	 */
	public boolean requestFocus() {
		Log.i(TAG, "AudioFocus.requestFocus()");
		boolean granted = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
		// This flag only reflects the last request, abandon or focus-change callback; the system
		// can change focus later.
		focus = granted;
		return granted;
	}

	/**
	 * Call abandonFocus when you want to give up on having focus. This will log
	 * the request, and call audioManager.abandonAudioFocus(this) and return
	 * the result.
	 * 
	 * @return true if we still have focus, false if it was given up.
	 */
	public boolean abandonFocus() {
		Log.i(TAG, "AudioFocus.abandonFocus()");
		// Inverted on purpose: true means the abandon was not granted, so the helper still counts
		// itself as focused.
		boolean stillFocused = AudioManager.AUDIOFOCUS_REQUEST_GRANTED != audioManager
				.abandonAudioFocus(this);
		focus = stillFocused;
		return stillFocused;
	}

	/**
	 * Called by the OS when the audio focus changes; updates the focus state
	 * and notifies the listener.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			setFocus(true);
			listener.onGain();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			setFocus(false);
			listener.onLoss();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			setFocus(false);
			listener.onLossTransientCanDuck();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			setFocus(false);
			listener.onLossTransient();
			break;
		// Other codes, such as transient gains, leave the focus flag unchanged and do not notify
		// the listener.
		default:
			break;
		}
	}

	public boolean hasFocus() {
		return focus;
	}

	private synchronized void setFocus(boolean focus) {
		this.focus = focus;
	}

}
