/*
 * Shows a storybook as a gallery of pages and plays each page's narration audio, with optional
 * timed lyrics. After onCreate, the work runs as messages through mediaHandler. INIT_BOOK starts
 * initBook, whose background thread builds the BookAdapter and posts START_DOWLOAD; startDownload
 * then either sets the adapter at once or lets it download and report DOWNLOAD_COMPLETE,
 * DOWNLOAD_CANCEL or DOWNLOAD_FAILED. Selecting a page pauses audio, queues SET_TEXT and a delayed
 * MEDIA_PLAY, and in movie mode each playback completion queues NEXT_PAGE. The voice, movie and
 * karaoke flags are shared by the handler, menu and key callbacks; only voice and movie are saved
 * to preferences.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

public class BookActivity extends Activity implements Runnable {

	private static final String TAG = "BookActivity";
	/**
	 * Message codes for mediaHandler; each value is distinct, so one switch in handleMessage
	 * routes them.
	 */
	private static final int MEDIA_PLAY = 1;
	private static final int DOWNLOAD_COMPLETE = 2;
	private static final int FIRST_PAGE = 3;
	private static final int NEXT_PAGE = 4;
	private static final int START_DOWLOAD = 5;
	private static final int INIT_BOOK = 6;
	private static final int DOWNLOAD_CANCEL = 7;
	private static final int SHOW_MEDIA_CONTROLLER = 8;
	private static final int SET_TEXT = 9;
	private static final int PAUSE_MEDIA = 10;
	private static final int DOWNLOAD_FAILED = 11;
	private static final int CLOSE_BOOK = 12;
	/**
	 * Delays in milliseconds: before closing an empty book, before advancing past a page with no
	 * audio, and between selecting a page and starting its audio.
	 */
	private static final int ON_FAIL_DELAY = 2000;
	private static final int NO_AUDIO_MEDIA_DELAY = 3000;
	private static final int NORMAL_MEDIA_DELAY = 1500;
	private static final String VOICE_MODE_KEY = "voiceMode";
	private static final String MOVIE_MODE_KEY = "moveMode";
	private BookGallery bookGallery;
	private String bookUrl;
	private Library library;
	/**
	 * Set from the intent action in onCreate and passed to the adapter and layout choice.
	 */
	private boolean portrait;
	private boolean movieMode;
	private boolean voiceMode;
	private boolean karaokeMode;
	/**
	 * True until the karaoke hint toast has been shown once for this activity.
	 */
	private boolean showKaraokeModeMessage;
	/**
	 * Stays null until run builds it on the background thread.
	 */
	private BookAdapter adapter = null;
	private PowerManager.WakeLock screenLock;
	/**
	 * Re-shown every timer tick until startDownload sets it to null.
	 */
	private Toast initToast = null;
	private CountDownTimer initTimer = null;
	private MediaController mediaController;
	private MediaPlayer mediaPlayer;
	private TextView text;
	private SubtitlePlayer subtitlePlayer;
	private AudioFocusHelper audioFocusHelper;
	/**
	 * True only between onResume and onPause; MEDIA_PLAY and SET_TEXT do nothing while it is
	 * false.
	 */
	private boolean active = false;

	/**
	 * Defaults used before preferences load; onCreate overwrites movieMode from resources, and
	 * voiceMode true is the fallback when no preference is stored.
	 */
	public BookActivity() {
		super();
		movieMode = false;
		voiceMode = true;
		karaokeMode = false;
		showKaraokeModeMessage = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		library = Library.getInstance(this);

		bookUrl = getIntent().getExtras().getString("contentUrl");

		// choose portrait/landscape display
		String action = getIntent().getAction();
		// An action ending in "_PORTRAIT" picks the portrait layout; a null action falls back to
		// landscape.
		portrait = action != null && action.endsWith("_PORTRAIT");

		Log.i(TAG, "action is " + action + ", portrait is " + portrait
				+ ", isLibrary(" + bookUrl + ") is "
				+ library.isLibrary(bookUrl));

		setContentView(portrait ? R.layout.book_portrait : R.layout.book);

		text = findViewById(R.id.text);

		mediaPlayer = new MediaPlayer();
		mediaController = new MediaController(this);

		// The subtitle player follows the same MediaPlayer's position and writes lyrics into the
		// shared text view.
		subtitlePlayer = new SubtitlePlayer(mediaPlayer, text);

		// Audio focus needs API level 8 or later; with no helper, setVoiceMode treats focus as
		// always granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Log.i(TAG, "AudioFocus.SUPPORT AVAILABLE");
			audioFocusHelper = new AudioFocusHelper(this,
					new AudioFocusListener() {

						@Override
						public void onGain() {
							Log.i(TAG, "AudioFocus.onGain()");
							if (voiceMode) {
								playMedia(-1);
								setVoiceMode(voiceMode, false);
							}
						}

						@Override
						public void onLoss() {
							Log.i(TAG, "AudioFocus.onLoss()");
							// Losing focus for good while playing closes the book, by posting
							// CLOSE_BOOK rather than finishing inline.
							if (voiceMode && mediaPlayer != null
									&& mediaPlayer.isPlaying()) {
								Message msg = new Message();
								msg.what = CLOSE_BOOK;
								mediaHandler.sendMessage(msg);
							}
						}

						@Override
						public void onLossTransient() {
							Log.i(TAG, "AudioFocus.onLossTransient()");
							// A short loss only pauses; onGain resumes playback later.
							if (voiceMode) {
								pauseMedia();
							}
						}

						@Override
						public void onLossTransientCanDuck() {
							Log.i(TAG, "AudioFocus.onLossTransientCanDuck()");
							if (voiceMode && mediaPlayer != null
									&& mediaPlayer.isPlaying()) {
								// Ducks to 10% volume; the next setVoiceMode call with voice on
								// restores 1.0.
								mediaPlayer.setVolume(0.1f, 0.1f);
							}
						}
					});
		} else {
			Log.i(TAG, "AudioFocus.NO SUPPORT");
			audioFocusHelper = null;
		}

		bookGallery = findViewById(R.id.book);
		bookGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						Log.i(TAG, "onItemSelected(" + position + ")");

						Page page = (Page) adapter.getItem(position);

						// SET_TEXT is skipped while the subtitle player has parts, so the old
						// lyrics must be cleared first or the new page's text would never show.
						if (subtitlePlayer != null
								&& subtitlePlayer.hasParts()) {
							// switching to a new page - drop the old page's
							// lyrics, so that SET_TEXT shows the new text
							subtitlePlayer.clear();
						}

						// Only the first page triggers the add-to-library prompt.
						if (position == 0) {
							Message msg = new Message();
							msg.what = FIRST_PAGE;
							msg.obj = page;
							mediaHandler.sendMessage(msg);
						}

						// PAUSE_MEDIA and SET_TEXT run at once, and MEDIA_PLAY follows 1500 ms
						// later, so the text changes before the new audio starts.
						Message msg = new Message();
						msg.what = PAUSE_MEDIA;
						msg.obj = page;
						mediaHandler.sendMessage(msg);

						msg = new Message();
						msg.what = MEDIA_PLAY;
						msg.obj = page;
						mediaHandler.sendMessageDelayed(msg, NORMAL_MEDIA_DELAY);

						if (text != null) {
							msg = new Message();
							msg.what = SET_TEXT;
							msg.obj = page;
							mediaHandler.sendMessage(msg);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});

		if (mediaPlayer != null) {
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Keeps the screen lock only while movie mode will advance. On the
							// last page in movie mode the lock is released, and the NEXT_PAGE that
							// follows finds no next page.
							if (!movieMode || !hasNextPage()) {
								lockScreen(false);
							}
							if (movieMode) {
								Message msg = new Message();
								msg.what = NEXT_PAGE;
								mediaHandler.sendMessageDelayed(msg, 100);
							}
						}
					});
		}

		// check if running on a tv
		if (getPackageManager().hasSystemFeature("com.google.android.tv")) {
			// TV devices get their own default; a saved preference below overrides either default.
			movieMode = getResources().getBoolean(R.bool.defaultMovieMode_tv);
		} else {
			movieMode = getResources().getBoolean(R.bool.defaultMovieMode);
		}

		SharedPreferences pref = getSharedPreferences(Util
				.getPreferenceName(this, TAG), Context.MODE_PRIVATE);
		// save is false so restoring neither rewrites preferences nor jumps to the next page.
		setMovieMode(pref.getBoolean(MOVIE_MODE_KEY, movieMode), false);
		setVoiceMode(pref.getBoolean(VOICE_MODE_KEY, voiceMode), false);

		// Posting INIT_BOOK defers initBook until after onCreate has returned.
		Message msg = new Message();
		msg.what = INIT_BOOK;
		mediaHandler.sendMessage(msg);
	}

	/**
	 * A LENGTH_SHORT toast fades quickly, so the timer re-shows it every second for up to 30 s. It
	 * stops once startDownload nulls initToast; onFinish only logs.
	 */
	private void initBook() {

		initToast = Toast.makeText(this, getString(R.string.pleaseWaitMessage),
				Toast.LENGTH_SHORT);
		initToast.show();
		initTimer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				Log.i(TAG, "onTick->initToast is " + initToast);
				if (initToast != null) {
					initToast.show();
				}
			}

			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish->initToast is " + initToast);
			}
		};
		initTimer.start();

		// Builds the adapter off the UI thread through run.
		new Thread(this).start();
	}

	@Override
	public void run() {

		try {
			adapter = new BookAdapter(this, bookUrl, library
					.isLibrary(bookUrl), portrait);

			Message msg = new Message();
			msg.what = START_DOWLOAD;
			mediaHandler.sendMessage(msg);

		} catch (Resources.NotFoundException e) {

			Log.e(TAG, "FAILED TO START DOWNLOAD", e);
		}
	}

	private void startDownload() {

		// Nulling initToast stops onTick from showing it again.
		if (initTimer != null) {
			synchronized (initTimer) {
				initToast = null;
			}
		}

		// A download count of zero means the pages are available already; a book with zero pages
		// then posts DOWNLOAD_FAILED after 2 s, which shows a toast and finishes.
		if (adapter.getDownloadCount() == 0) {

			Log.i(TAG, "nothing to download. setting adapter of the "
					+ "library gallery");
			bookGallery.setAdapter(adapter);
			if (adapter.getCount() == 0) {
				Log.e(TAG, "Book's page count is zero. Closing activity");

				Message msg = new Message();
				msg.what = DOWNLOAD_FAILED;
				mediaHandler.sendMessageDelayed(msg, ON_FAIL_DELAY);
			}

		} else {

			// Passes twice the configured count, so a value of 3 asks for 6. The adapter reports
			// back through the same handler with the given codes.
			int preDownloadPages = getResources().getInteger(
					R.integer.preDownloadPages);

			adapter.startDownload(mediaHandler, DOWNLOAD_COMPLETE,
					DOWNLOAD_CANCEL, DOWNLOAD_FAILED, preDownloadPages * 2);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.book, menu);

		return true;
	}

	/**
	 * Rebuilt each time the menu opens, so icons, titles and checks follow the current flags.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;

		item = menu.findItem(R.id.bookOptionsMovie);
		if (item != null) {
			item.setIcon(movieMode ? R.drawable.moviechecked
					: R.drawable.movie);
			item.setTitle(movieMode ? R.string.booksOptionsMovieModeChecked
					: R.string.booksOptionsMovieMode);
			item.setChecked(movieMode);
		}

		if ((item = menu.findItem(R.id.bookOptionsVoice)) != null) {
			item.setIcon(voiceMode ? R.drawable.voicechecked : R.drawable.voice);
			item.setTitle(voiceMode ? R.string.booksOptionsVoiceChecked
					: R.string.booksOptionsVoice);
			item.setChecked(voiceMode);
		}

		if ((item = menu.findItem(R.id.bookOptionsAddRemove)) != null) {
			item.setVisible(getResources().getBoolean(R.bool.showCagalog));
			item.setTitle(library.isLibrary(bookUrl) ? R.string.booksOptionsRemove
					: R.string.booksOptionsAdd);
		}

		if ((item = menu.findItem(R.id.bookOptionsKaraoke)) != null) {
			item.setIcon(karaokeMode ? R.drawable.voicechecked : R.drawable.voice);
			int selPos = bookGallery.getSelectedItemPosition();
			// The karaoke item shows only when the selected page has a karaoke URL; a position of
			// -1 (nothing selected) hides it.
			if (selPos >= 0 && selPos < adapter.getCount()) {
				Page page = (Page) adapter.getItem(selPos);
				item.setVisible(page.getKaraokeUrl() != null);
				item.setChecked(karaokeMode);
			} else
				item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Checkable items are toggled here, so each case below reads the new state.
		if (item.isCheckable()) {
			item.setChecked(!item.isChecked());
		}

		Log.i(TAG, "menu item[" + item.getTitle() + "]->checked:"
				+ item.isChecked());

		switch (item.getItemId()) {
		case R.id.bookOptionsMovie:
			item
					.setIcon(item.isChecked() ? R.drawable.moviechecked
							: R.drawable.movie);
			setMovieMode(item.isChecked(), true);
			return true;
		case R.id.bookOptionsVoice:
			item.setIcon(item.isChecked() ? R.drawable.voicechecked
					: R.drawable.voice);
			setVoiceMode(item.isChecked(), true);
			return true;
		case R.id.bookOptionsAddRemove:
			// Flips library membership, then reads membership again to choose the toast text; the
			// item is left unchecked.
			if (library.isLibrary(bookUrl)) {
				library.removeBookFromLibrary(bookUrl);
			} else {
				library.addBookToLibary(bookUrl);
			}
			Toast.makeText(
					this,
					library.isLibrary(bookUrl) ? R.string.bookAddedMessage
							: R.string.bookRemovedMessage, Toast.LENGTH_SHORT)
					.show();
			item.setChecked(false);
			return false;
		case R.id.bookOptionsKaraoke:
			setKaraokeMode(item.isChecked());
			return true;
		default:
			break;
		}

		return true;
	}

	/**
	 * Creates the wake lock once, at the level from getScreenLockMode, and does nothing when that
	 * is -1. The isHeld checks keep each acquire paired with one release, and failures are only
	 * logged.
	 */
	private void lockScreen(boolean lock) {

		try {
			int screenLockMode = getScreenLockMode();
			if (screenLockMode != -1) {
				if (screenLock == null) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					screenLock = pm.newWakeLock(screenLockMode, TAG);
				}
				if (screenLock != null) {
					if (lock) {
						if (!screenLock.isHeld()) {
							Log.i(TAG, "acquiring screen lock");
							screenLock.acquire();
						}
					} else {
						if (screenLock.isHeld()) {
							Log.i(TAG, "releasing screen lock");
							screenLock.release();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO LOCK SCREEN", e);
		}
	}

	/**
	 * Maps the screenLockMode string resource to a wake lock level. For example "DIM" gives
	 * SCREEN_DIM_WAKE_LOCK, while "OFF" still takes a partial lock that keeps only the CPU on. Any
	 * other value gives -1.
	 */
	private int getScreenLockMode() {
		int mode = -1;
		if ("BRIGHT".equals(getResources().getString(R.string.screenLockMode))) {
			mode = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
			Log.i(TAG, "screenLockMode: BRIGHT(" + mode + ")");
		} else if ("DIM".equals(getResources()
				.getString(R.string.screenLockMode))) {
			mode = PowerManager.SCREEN_DIM_WAKE_LOCK;
			Log.i(TAG, "screenLockMode: DIM(" + mode + ")");
		} else if ("OFF".equals(getResources()
				.getString(R.string.screenLockMode))) {
			mode = PowerManager.PARTIAL_WAKE_LOCK;
			Log.i(TAG, "screenLockMode: OFF(" + mode + ")");
		}
		return mode;
	}

	/**
	 * Voice off mutes the player instead of stopping it, so pages still play and completion still
	 * drives movie mode. Voice on restores full volume only if focus is granted or no helper
	 * exists. Many callers pass save false just to reapply the volume.
	 */
	private void setVoiceMode(boolean voiceMode, boolean save) {

		Log.i(TAG, "setting voiceMode to " + voiceMode);

		this.voiceMode = voiceMode;
		if (mediaPlayer != null) {
			if (voiceMode) {
				if ((audioFocusHelper != null && audioFocusHelper
						.requestFocus())
						|| audioFocusHelper == null) {
					mediaPlayer.setVolume(1.0f, 1.0f);
				}
			} else {
				mediaPlayer.setVolume(0.0f, 0.0f);
			}
		}

		if (save) {
			saveOption(VOICE_MODE_KEY, voiceMode);
		}
	}

	private void setMovieMode(boolean movieMode, boolean save) {

		Log.i(TAG, "setting movieMode to " + movieMode);

		this.movieMode = movieMode;
		// Only a user change (save true) made while idle advances at once; restoring from
		// preferences does not.
		if (save && movieMode && mediaPlayer != null && !mediaPlayer.isPlaying()) {
			showNextPage();
		}

		if (save) {
			saveOption(MOVIE_MODE_KEY, movieMode);
		}
	}

	/**
	 * Karaoke is not saved. Each change replays the current page through MEDIA_PLAY, which picks
	 * the karaoke URL when the mode is on.
	 */
	private void setKaraokeMode(boolean karaokeMode) {
		if (this.karaokeMode != karaokeMode) {
			this.karaokeMode = karaokeMode;
			Page page = (Page) adapter.getItem(bookGallery
					.getSelectedItemPosition());
			// Stop current mediaPlayer and play the new audio source
			Message msg = new Message();
			msg.what = MEDIA_PLAY;
			msg.obj = page;
			mediaHandler.sendMessage(msg);
			if (!karaokeMode) {
				Toast.makeText(this,
						R.string.bookKaraokeModeOffMessage,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Example: position 4 of 5 gives 5 < 5, which is false, so there is no next page.
	 */
	private boolean hasNextPage() {
		if (bookGallery != null) {
			int currPage = bookGallery.getSelectedItemPosition();
			if (currPage + 1 < bookGallery.getCount()) {
				return true;
			}
		}
		return false;
	}
	
	
	private void showPrevPage() {
		if (bookGallery != null) {
			int currPage = bookGallery.getSelectedItemPosition();
			if (currPage > 0) {
				// Moves by sending the gallery a D-pad key, so the step animates like a user
				// scroll and fires onItemSelected.
				bookGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			}
		}
	}

	private void showNextPage() {
		if (bookGallery != null) {
			int currPage = bookGallery.getSelectedItemPosition();
			if (currPage + 1 < bookGallery.getCount()) {
				bookGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			}
		}
	}

	/**
	 * The controller is shown only for pages with lyrics, the only case where MEDIA_PLAY attaches
	 * a control.
	 */
	private void showMediaController() {
		if (mediaController != null
				&& subtitlePlayer != null) {
			if (subtitlePlayer.hasParts()) {
				Log.i(TAG, "onTouchEvent: showing media controller");
				mediaController.show();
			}
		}
	}

	/**
	 * pos -1 resumes from the current position, and 0 restarts the page. It does nothing while
	 * already playing.
	 */
	protected void playMedia(int pos) {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			if (pos >= 0)
				mediaPlayer.seekTo(pos);
			mediaPlayer.start();
			if (subtitlePlayer.hasParts()) {
				subtitlePlayer.start();
			}
		}
	}

	protected void pauseMedia() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			subtitlePlayer.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		showMediaController();
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Keys not handled here fall through to the superclass.
		boolean retval = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			// With movie mode off, PLAY only turns it on, which advances at once if the player is
			// idle.
			if (!movieMode) {
				setMovieMode(true, true);
			} else {
				setVoiceMode(voiceMode, false);
				playMedia(-1);
				showMediaController();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			pauseMedia();
			showMediaController();
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (bookGallery != null) {
				int currPage = bookGallery.getSelectedItemPosition();
				// Jumps four pages, capped at the last one; at page 8 of 10, 12 is not below 10,
				// so page 9 is selected.
				if (currPage + 4 < bookGallery.getCount()) {
					bookGallery.setSelection(currPage + 4, true);
				} else {
					bookGallery
							.setSelection(bookGallery.getCount() - 1, true);
				}
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (bookGallery != null) {
				int currPage = bookGallery.getSelectedItemPosition();
				// Goes back four pages, floored at 0; page 5 goes to 1, and page 3 goes to 0.
				if (currPage > 4) {
					bookGallery.setSelection(currPage - 4, true);
				} else {
					bookGallery.setSelection(0, true);
				}
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			showNextPage();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			showPrevPage();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			finish();
			showMediaController();
			break;
		default:
			retval = super.onKeyUp(keyCode, event);
			break;
		}

		return retval;
	}

	/**
	 * Created during construction on the main thread, so every message runs on the UI thread.
	 * Exceptions are caught and logged per message so one failing step does not stop later ones.
	 */
	private Handler mediaHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				String audioUrl;

				switch (msg.what) {
				case MEDIA_PLAY:
					// A delayed MEDIA_PLAY that arrives after onPause is dropped here.
					if (active) {
						Page page = (Page) msg.obj;
						audioUrl = page.getAudioUrl();
						// When karaoke mode is on, the page's karaoke track replaces its audio;
						// otherwise a hint toast is shown once.
						if (page.getKaraokeUrl() != null) {
							if (karaokeMode) {
								audioUrl = page.getKaraokeUrl();
								Toast.makeText(BookActivity.this,
										R.string.bookKaraokeModeOnMessage,
										Toast.LENGTH_SHORT).show();
							} else if (showKaraokeModeMessage) {
								Toast.makeText(BookActivity.this,
										R.string.bookOpenKaraokeMessage,
										Toast.LENGTH_SHORT).show();
								showKaraokeModeMessage = false;
							}
						}
						if (audioUrl != null && audioUrl.length() > 0) {
							// The player is reset before each new source, which comes from a file
							// descriptor in the adapter's cache.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(adapter.getCache().get(
									audioUrl).getFD());
							mediaPlayer.prepare();

							// check if the page has subtitle lyrics
							if (page.getLyricsUrl() != null) {
								// Loads lyrics from the cached file under "book", refreshed by
								// REFRESH_MILLIS, shifted by the page's own offset.
								subtitlePlayer.prepare(adapter.getCache()
										.getFile(page.getLyricsUrl(), "book",
												BookAdapter.REFRESH_MILLIS), page
										.getLyricsOffset());
								mediaController
										.setMediaPlayer(new MediaController.MediaPlayerControl() {
											public boolean canPause() {
												return true;
											}

											public boolean canSeekBackward() {
												return true;
											}

											public boolean canSeekForward() {
												return true;
											}

											public int getBufferPercentage() {
												return 0;
											}

											public int getAudioSessionId() {
												return mediaPlayer.getAudioSessionId();
											}

											public int getCurrentPosition() {
												return mediaPlayer
														.getCurrentPosition();
											}

											public int getDuration() {
												return mediaPlayer
														.getDuration();
											}

											public boolean isPlaying() {
												return mediaPlayer.isPlaying();
											}

											public void pause() {
												mediaPlayer.pause();
												subtitlePlayer.cancel();
											}

											public void seekTo(int pos) {
												mediaPlayer.seekTo(pos);
												if (mediaPlayer.isPlaying()) {
													subtitlePlayer.start();
												}
											}

											// Reapplies the voice-mode volume before starting, so
											// a muted voice mode stays muted.
											public void start() {
												setVoiceMode(voiceMode, false);
												mediaPlayer.start();
												subtitlePlayer.start();
											}

											public void onControllerHide() {
												Log
														.i(TAG, "onControllerHide()...doing nothing");
											}
										});
								mediaController.setAnchorView(bookGallery);
								mediaController.setEnabled(true);
								Message showMsg = new Message();
								showMsg.what = SHOW_MEDIA_CONTROLLER;
								// delay showing for 0.5 seconds
								mediaHandler.sendMessageDelayed(showMsg, 500);
							} else {
								// Without lyrics, subtitles are cleared and the controller is
								// hidden, so SET_TEXT can show the page text.
								subtitlePlayer.clear();
								mediaController.setEnabled(false);
								mediaController.hide();
							}

							mediaPlayer.start();
							if (subtitlePlayer.hasParts()) {
								subtitlePlayer.start();
							}
							// Applied after start so the voice-mode volume (and focus request)
							// covers the new source; then the screen stays on during playback.
							setVoiceMode(voiceMode, false);
							lockScreen(true);

						} else {
							// A page with no audio waits 3 s, then NEXT_PAGE advances only if
							// movie mode is on.
							Message delayedMsg = new Message();
							delayedMsg.what = NEXT_PAGE;
							mediaHandler.sendMessageDelayed(delayedMsg,
									NO_AUDIO_MEDIA_DELAY);
						}
					}
					break;

				case DOWNLOAD_FAILED:
					Toast.makeText(BookActivity.this,
							R.string.bookFailMessage,
							Toast.LENGTH_LONG).show();
					BookActivity.this.finish();
					break;

				case CLOSE_BOOK:
					BookActivity.this.finish();
					break;

				case DOWNLOAD_COMPLETE:
					Log.i(TAG, "setting adapter of the book gallery");
					bookGallery.setAdapter(adapter);
					break;

				case DOWNLOAD_CANCEL:
					BookActivity.this.finish();
					break;

				case START_DOWLOAD:
					startDownload();
					break;

				case INIT_BOOK:
					initBook();
					break;

				case FIRST_PAGE:
					Log.i(TAG, "FIRST_PAGE: isLibrary(" + bookUrl + ") is "
							+ library.isLibrary(bookUrl));
					if (!library.isLibrary(bookUrl)) {
						Toast toast = Toast.makeText(BookActivity.this,
								R.string.addBookMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					break;

				case NEXT_PAGE:
					if (movieMode) {
						showNextPage();
					}
					break;

				case SHOW_MEDIA_CONTROLLER:
					mediaController.show();
					break;

				case SET_TEXT:
					// Uses the current selection, not msg.obj. Text is hidden on the first and
					// last page, so with 10 pages positions 0 and 9 hide it.
					if (active && !subtitlePlayer.hasParts()) {
						int pos = bookGallery.getSelectedItemPosition();
						// get the page given by the currently selected book
						// item
						Page currPage = (Page) adapter.getItem(pos);
						text.setText(currPage.getText());
						text.setVisibility(((pos == 0) || ((pos + 1) == adapter
								.getCount())) ? View.INVISIBLE : View.VISIBLE);
					}
					break;

				case PAUSE_MEDIA:
					pauseMedia();
					break;

				default:
					break;
				}

			} catch (Exception e) {
				Log.e(TAG, "FAILED TO HANDLE MESSAGE", e);
			}
		}

	};

	private void saveOption(String key, boolean val) {

		SharedPreferences settings = getSharedPreferences(Util
				.getPreferenceName(this, TAG), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, val);
		// commit writes the value synchronously before returning.
		editor.commit();
	}

	@Override
	protected void onResume() {
		// active is set before playMedia so that queued MEDIA_PLAY and SET_TEXT messages are
		// handled again; playMedia(0) restarts the page from the beginning.
		active = true;
		lockScreen(true);
		setVoiceMode(voiceMode, false);
		playMedia(0);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses, gives up focus and releases the lock, then clears active so any queued playback
		// is ignored.
		pauseMedia();
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		lockScreen(false);
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the wait toast from repeating after the activity is gone.
		if (initTimer != null) {
			initTimer.cancel();
		}
		if (mediaPlayer != null) {
			Log.i(TAG, "releasing mediaPlayer");
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Stops any running download once the activity is no longer visible.
		if (adapter != null) {
			adapter.stopDownload();
		}
		super.onStop();
	}
}
