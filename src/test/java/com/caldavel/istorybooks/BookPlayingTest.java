/*
 * Robolectric tests of playing the fox book once open: timed track start, pause and resume with
 * the activity, movie mode, voice mute, library add and remove, karaoke, lyrics with the media
 * controller, media keys, flings, long press and audio focus. setUp opens the book, builds a
 * RoboMenu and lets the first 1.5 s pass so page 0's track is loaded. Each helper then moves the
 * main looper on so that posted work runs before asserting. BookHost.track and BookHost.player
 * expose the file and the player the activity uses.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.BookHost;

/**
 * Playing the sample book fox: pages 0 to 4, page 1 without audio, page 2 with lyrics, page 3
 * with a karaoke track.
 */
@RunWith(RobolectricTestRunner.class)
public class BookPlayingTest {

	/**
	 * Prefix of the track names as BookHost reports them; page n's track ends in n + 1, e.g. page
	 * 4 plays TRACK + "5.mp3".
	 */
	private static final String TRACK = "http-localhost-8765-fox-p";
	private ActivityController<BookActivity> controller;
	private BookActivity activity;
	private BookGallery gallery;
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		LibraryTest.forgetLibrary();
		controller = BookHost.open("fox/content.xml", false);
		activity = controller.get();
		gallery = activity.findViewById(R.id.book);
		menu = new RoboMenu(activity);
		// The menu is built and prepared by hand so that choose can find its items by id.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Passes the 1.5 s delay after selection, so page 0's track is already loaded in every
		// test.
		idle(1500);
	}

	private static void idle(long millis) {
		BookActivityTest.idle(Duration.ofMillis(millis));
	}

	private void select(int page) {
		gallery.setSelection(page);
		idle(0);
	}

	private MenuItem choose(int id) {
		MenuItem item = menu.findItem(id);
		activity.onOptionsItemSelected(item);
		idle(0);
		// Prepared again so titles and checked states show the choice just made.
		activity.onPrepareOptionsMenu(menu);
		return item;
	}

	private void key(int keyCode) {
		// Calls onKeyUp directly, so only the activity's own key handling is tested.
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(0);
	}

	private boolean saved(String key) {
		// Same file name as Util builds for tag BookActivity; mode 0 is MODE_PRIVATE.
		return activity.getSharedPreferences(Util.getPreferenceName(activity, "BookActivity"), 0)
				.getBoolean(key, false);
	}

	private float volume() {
		// The left channel's volume stands for the player's volume in every check.
		return ((ShadowMediaPlayer) Shadow.extract(BookHost.player)).getLeftVolume();
	}

	private List<View> windows() {
		// Every root view the activity's window manager holds, so popups such as the
		// MediaController or a long-press menu are counted too.
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
	}

	private void touch() {
		long now = SystemClock.uptimeMillis();
		// A bare ACTION_DOWN with no up; idling past the long-press timeout after it simulates a
		// long press.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	/** The first view of the given type in the activity's windows, or null. */
	private <T extends View> T find(Class<T> type) {
		// Searches depth-first and returns the first match in window order.
		for (View root : windows()) {
			T view = find(root, type);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Views that are not ViewGroups end the loop at once, so leaves return null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String text() {
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void aSelectedPagePlaysItsTrackAfterASecondAndAHalfWithTheScreenKeptOn() {
		assertEquals(TRACK + "1.mp3", BookHost.track);
		select(4);
		// Page 0's track stays until 1.5 s after page 4 is selected: unchanged at 1400 ms, page
		// 4's track at 1500 ms.
		idle(1400);
		assertEquals(TRACK + "1.mp3", BookHost.track);
		idle(100);
		assertEquals(TRACK + "5.mp3", BookHost.track);
		assertTrue(BookHost.player.isPlaying());
		// A wake lock is held while playing, and pausing the activity releases it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf((AudioManager) activity.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest() != null);

		controller.pause();
		assertFalse(BookHost.player.isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(500);
		controller.resume();
		assertTrue(BookHost.player.isPlaying());
		// Resuming starts the track again from 0, not from where the pause left it.
		assertEquals(0, BookHost.player.getCurrentPosition());
	}

	@Test
	public void movieModeTurnsThePageWhenTheTrackEndsAndIsSaved() {
		MenuItem item = choose(R.id.bookOptionsMovie);
		// The preference key is moveMode, as the activity saves it.
		assertTrue(item.isChecked() && saved("moveMode"));
		assertEquals(activity.getString(R.string.booksOptionsMovieModeChecked), item.getTitle());
		assertEquals(0, gallery.getSelectedItemPosition());

		// Past the end of page 0's track the gallery moves to page 1.
		idle(BookHost.TRACK_MILLIS + 100);
		assertEquals(1, gallery.getSelectedItemPosition());
		// page 1 has no audio: it moves on 3 s after its play time
		idle(1500 + 2900);
		assertEquals(1, gallery.getSelectedItemPosition());
		idle(100);
		assertEquals(2, gallery.getSelectedItemPosition());
		idle(1500);
		// Page 2 starts its own track 1.5 s after it was selected.
		assertEquals(TRACK + "3.mp3", BookHost.track);

		// switched off and on again while nothing plays, it moves on at once
		choose(R.id.bookOptionsMovie);
		idle(BookHost.TRACK_MILLIS);
		// With movie mode off, the end of the track leaves page 2 selected.
		assertEquals(2, gallery.getSelectedItemPosition());
		choose(R.id.bookOptionsMovie);
		assertEquals(3, gallery.getSelectedItemPosition());
	}

	@Test
	public void voiceModeMutesAndUnmutesAndIsSaved() {
		assertEquals(1.0f, volume(), 0);
		MenuItem item = choose(R.id.bookOptionsVoice);
		assertEquals(0.0f, volume(), 0);
		// Both an unchecked item and a saved false mean voice off, and the title changes to the
		// plain voice string.
		assertFalse(item.isChecked() || saved("voiceMode"));
		assertEquals(activity.getString(R.string.booksOptionsVoice), item.getTitle());
		choose(R.id.bookOptionsVoice);
		assertEquals(1.0f, volume(), 0);
		assertTrue(saved("voiceMode"));
	}

	@Test
	public void theLibraryItemRemovesAndAddsTheBook() {
		Library library = Library.getInstance(activity);
		MenuItem item = choose(R.id.bookOptionsAddRemove);
		assertFalse(library.isLibrary("fox/content.xml"));
		assertEquals(activity.getString(R.string.bookRemovedMessage),
				ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.booksOptionsAdd), item.getTitle());

		choose(R.id.bookOptionsAddRemove);
		assertTrue(library.isLibrary("fox/content.xml"));
		assertEquals(activity.getString(R.string.bookAddedMessage),
				ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.booksOptionsRemove), item.getTitle());
	}

	@Test
	public void theKaraokeItemShowsOnTheKaraokePageAndSwitchesTheTrack() {
		activity.onPrepareOptionsMenu(menu);
		// Page 0 has no karaoke track, so the item is hidden.
		assertFalse(menu.findItem(R.id.bookOptionsKaraoke).isVisible());
		select(3);
		idle(1500);
		// Reaching page 3 shows a toast offering karaoke.
		assertEquals(activity.getString(R.string.bookOpenKaraokeMessage),
				ShadowToast.getTextOfLatestToast());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.bookOptionsKaraoke).isVisible());

		choose(R.id.bookOptionsKaraoke);
		// The item swaps page 3's track to its -karaoke file and back, with a toast each way.
		assertEquals(TRACK + "4-karaoke.mp3", BookHost.track);
		assertEquals(activity.getString(R.string.bookKaraokeModeOnMessage),
				ShadowToast.getTextOfLatestToast());
		choose(R.id.bookOptionsKaraoke);
		assertEquals(TRACK + "4.mp3", BookHost.track);
		assertEquals(activity.getString(R.string.bookKaraokeModeOffMessage),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLyricsPageShowsTheLineDueAndAPageWithoutLyricsClearsIt() {
		select(2);
		// 800 ms into page 2's track, the line due is "shine on the river,".
		idle(1500 + 800);
		assertEquals("shine on the river,", text());
		MediaController media = find(MediaController.class);
		assertTrue(media.isShowing());

		// the controller's pause holds the line; its seek bar, moved on by 250 ms a step, shows the
		// line due at the new place
		media.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		idle(1000);
		assertFalse(BookHost.player.isPlaying());
		assertEquals("shine on the river,", text());
		media.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		SeekBar seek = find(media, SeekBar.class);
		// Fixes the step so each DPAD_RIGHT moves the bar by a known amount.
		seek.setKeyProgressIncrement(125);
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// 100 ms is one SubtitlePlayer poll step, so the next poll picks up the new position.
		idle(100);
		assertEquals("shine on my den,", text());

		// the controller hides after 3 s; a touch shows it again
		idle(3000);
		assertFalse(media.isShowing());
		touch();
		idle(0);
		assertTrue(media.isShowing());

		select(3);
		idle(1500);
		// Page 3 has no lyrics, so the text shows its page text in place of the last lyrics line,
		// and the controller is gone.
		assertEquals("Sing along with the fox!", text());
		assertFalse(media.isShowing());
	}

	@Test
	public void mediaKeysPauseSwitchMovieModeOnMoveFourPagesAtMostAndStopCloses() {
		// PAUSE stops the player; PLAY then turns movie mode on and, with nothing playing, moves
		// to page 1 at once.
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(BookHost.player.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(saved("moveMode"));
		assertEquals(1, gallery.getSelectedItemPosition());

		key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		// FAST_FORWARD and REWIND jump several pages but stop at the first and last pages; NEXT on
		// the last page stays there.
		assertEquals(4, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(4, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(3, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(0, gallery.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		// STOP closes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFastFlingTurnsOnePageAndALongPressOpensTheMenu() {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_MOVE, 100, 100, 0);
		// A velocity of -300 turns no page; -1000 moves forward one page and +1000 back one.
		gallery.onFling(e, e, -300, 0);
		idle(0);
		assertEquals(0, gallery.getSelectedItemPosition());
		gallery.onFling(e, e, -1000, 0);
		idle(0);
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.onFling(e, e, 1000, 0);
		idle(0);
		assertEquals(0, gallery.getSelectedItemPosition());

		int before = windows().size();
		touch();
		// Holding the touch for a second adds one window, the menu opened by the long press.
		idle(1000);
		assertEquals(before + 1, windows().size());
	}

	@Test
	public void audioFocusChangesPauseDuckResumeAndClose() {
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(
				(AudioManager) activity.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest().listener;
		// CAN_DUCK lowers the volume to 0.1 and GAIN restores 1.0; GAIN also restarts a player
		// paused by a transient loss, while LOSS closes the activity once posted work runs.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, volume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, volume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(BookHost.player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(BookHost.player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle(0);
		assertTrue(activity.isFinishing());
	}

}
