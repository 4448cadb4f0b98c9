/*
 * Robolectric tests that open sample books through BookHost and check what BookActivity shows: the
 * progress dialog, the gallery's pages and the text's visibility, the portrait layout, reopening
 * from the cache, failure on bad books and closing on cancel. Each test starts from a fresh
 * Library, and the main looper is driven by hand with idle, so posted work runs only when a test
 * moves time on.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BookHost;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

	@Before
	public void setUp() throws Exception {
		// Library keeps a static instance; dropping it keeps one test's library changes out of the
		// next.
		LibraryTest.forgetLibrary();
	}

	static void idle(Duration duration) {
		// Runs the main looper's tasks due within duration; ZERO runs only what is due now, such
		// as the work posted by a selection.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void openingABookShowsItsPagesWithTextHiddenOnFirstAndLast() throws Exception {
		BookActivity activity = BookHost.open("fox/content.xml", false).get();
		Gallery gallery = activity.findViewById(R.id.book);
		TextView text = activity.findViewById(R.id.text);

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.bookLoadingMessage),
				shadowOf(dialog).getMessage());
		assertFalse(dialog.isShowing());
		// fox has five pages, 0 to 4; page 0 shows the title with its text hidden, and the last
		// page hides it again.
		assertEquals(5, gallery.getCount());
		assertEquals("The Fox", text.getText().toString());
		assertEquals(View.INVISIBLE, text.getVisibility());

		gallery.setSelection(1);
		idle(Duration.ZERO);
		assertEquals("A fox lived by the river.", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());

		gallery.setSelection(4);
		idle(Duration.ZERO);
		assertEquals(View.INVISIBLE, text.getVisibility());
	}

	@Test
	public void portraitBookShowsTextBesideTheScaledImageAndReopensFromTheCache()
			throws Exception {
		BookActivity activity = BookHost.open("owl/content.xml", true).get();
		Gallery gallery = activity.findViewById(R.id.book);
		assertEquals(activity.getString(R.string.addBookMessage),
				ShadowToast.getTextOfLatestToast());

		gallery.setSelection(1);
		idle(Duration.ZERO);
		LinearLayout page = (LinearLayout) gallery.getSelectedView();
		ImageView image = (ImageView) page.getChildAt(0);
		TextView text = (TextView) page.getChildAt(1);
		int height = image.getLayoutParams().height;
		assertTrue(height > 0);
		// The width keeps the 240:320 ratio at the given height, e.g. height 400 gives 240 * 400 /
		// 320 = 300.
		assertEquals(240 * height / 320, image.getLayoutParams().width);
		assertEquals("An owl woke up at dusk.", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());

		// all six files are in: a second opening needs no download and no dialog
		Dialog dialog = ShadowDialog.getLatestDialog();
		activity.finish();
		BookActivity again = BookHost.open("owl/content.xml", true).get();
		// owl has three pages.
		assertEquals(3, ((Gallery) again.findViewById(R.id.book)).getCount());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aBookWithoutPagesOrWithAMissingPageFileFailsAndCloses() throws Exception {
		BookActivity empty = BookHost.open("empty/content.xml", false).get();
		// An empty book fails only after a delay, so it is still open when open returns; a lost
		// page file fails during open itself.
		assertFalse(empty.isFinishing());
		idle(Duration.ofMillis(2000));
		assertTrue(empty.isFinishing());
		assertEquals(empty.getString(R.string.bookFailMessage),
				ShadowToast.getTextOfLatestToast());

		// Reset so the next assertion sees the lost book's toast, not the empty book's identical
		// one.
		ShadowToast.reset();
		BookActivity lost = BookHost.open("lost/content.xml", false).get();
		assertTrue(lost.isFinishing());
		assertEquals(lost.getString(R.string.bookFailMessage),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressDialogCloses() throws Exception {
		BookActivity activity = BookHost.open("fox/content.xml", false).get();
		ShadowDialog.getLatestDialog().cancel();
		// Lets what the cancel posted reach the activity before checking that it finishes.
		idle(Duration.ZERO);
		assertTrue(activity.isFinishing());
	}

}
