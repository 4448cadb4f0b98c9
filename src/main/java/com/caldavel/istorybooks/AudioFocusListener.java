/*
 * Four callbacks, one per kind of focus change: regained, lost for good, lost for a while, or lost
 * while a lower volume is still allowed.
 */
package com.caldavel.istorybooks;

/**
 * Told by AudioFocusHelper when the music stream's audio focus changes.
 */
public interface AudioFocusListener {

	public void onGain();

	public void onLoss();

	public void onLossTransient();

	public void onLossTransientCanDuck();

}
