/*
 * Loads timed lines into two parallel lists, then polls the MediaPlayer's position on a
 * main-thread Handler and shows the last line whose time has passed. prepare must come before
 * start. start and run repost themselves every STEP_MILLIS only while the player is playing, so
 * after a pause start must be called again. cancel or clear stops the polling.
 */
package com.caldavel.istorybooks;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a page's timed lyrics in a TextView while the MediaPlayer plays. A lyrics file holds lines
 * such as "[01:02.50]words", shown when the player reaches their time plus the page's offset.
 * Without a TextView (portrait layout) nothing is shown.
 */
public class SubtitlePlayer implements Runnable {

	private static final String TAG = "SubtitlePlayer";
	private static final int STEP_MILLIS = 100;
	/**
	 * Group 1 is minutes, group 2 is seconds with an optional fraction, and group 3 is the words;
	 * any line that doesn't match is skipped.
	 */
	private static final Pattern LINE_PATTERN = Pattern
			.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)");

	private MediaPlayer mediaPlayer;
	private TextView text;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * times.get(i) is when parts.get(i) shows; run stops at the first time past the position, so
	 * lines must come in rising time order.
	 */
	private List<Integer> times = new ArrayList<Integer>();
	private List<String> parts = new ArrayList<String>();

	public SubtitlePlayer(MediaPlayer mediaPlayer, TextView text) {
		this.mediaPlayer = mediaPlayer;
		this.text = text;
	}

	/**
	 * Reads the lyrics file, replacing the earlier parts; offset is in milliseconds.
	 */
	public void prepare(File file, int offset) throws Exception {
		clear();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = LINE_PATTERN.matcher(line.trim());
				if (m.matches()) {
					// The cast truncates before the offset is added; e.g. [01:02.50] with offset
					// 200 gives 60000 + 2500 + 200 = 62700.
					times.add((int) (Integer.parseInt(m.group(1)) * 60000
							+ Double.parseDouble(m.group(2)) * 1000) + offset);
					parts.add(m.group(3).trim());
				}
			}
		} finally {
			reader.close();
		}
		Log.i(TAG, parts.size() + " lyrics lines from " + file);
	}

	public boolean hasParts() {
		return !parts.isEmpty();
	}

	/**
	 * Shows the line due at the player's position and follows the player while it plays.
	 */
	public void start() {
		// Removing first keeps a second start from leaving two polling chains.
		handler.removeCallbacks(this);
		run();
	}

	public void cancel() {
		handler.removeCallbacks(this);
	}

	public void clear() {
		cancel();
		times.clear();
		parts.clear();
	}

	@Override
	public void run() {
		int pos = mediaPlayer.getCurrentPosition();
		int i = 0;
		// i ends as the number of lines already due; e.g. times 1000 and 3000 at position 2500
		// give i = 1, so parts.get(0) shows.
		while (i < times.size() && times.get(i) <= pos) {
			i++;
		}
		// Before the first line's time nothing is shown; the text is only set when it differs, so
		// the same line is not set again every 100 ms.
		if (text != null && i > 0 && !parts.get(i - 1).contentEquals(text.getText())) {
			text.setText(parts.get(i - 1));
		}
		// Polled rather than timed to the next line, so that a seek, which the player may finish
		// later, is followed too.
		if (mediaPlayer.isPlaying()) {
			handler.postDelayed(this, STEP_MILLIS);
		}
	}

}
