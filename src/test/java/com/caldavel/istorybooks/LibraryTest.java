/*
 * Robolectric tests of the Library singleton built from the BookHost server's feeds: which books
 * land in the library and which in the catalog, and how adds and removes carry over to a new
 * instance. forgetLibrary clears the static field me so that getInstance builds afresh, both
 * between tests and within one.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BookHost;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		BookHost.startServer();
		forgetLibrary();
	}

	/** Drops the instance that Library keeps from an earlier test, as a new start of the app does. */
	static void forgetLibrary() throws Exception {
		// Reflection because me is private; renaming that field breaks every test that calls this.
		Field me = Library.class.getDeclaredField("me");
		me.setAccessible(true);
		me.set(null, null);
	}

	private static String urls(List<Book> books) {
		StringBuilder buf = new StringBuilder();
		for (Book book : books) {
			buf.append(book.getContentUrl()).append(' ');
		}
		// Content URLs separated by spaces in list order, so the assertions check order too.
		return buf.toString().trim();
	}

	@Test
	public void feedsSplitIntoLibraryAndCatalog() {
		Library library = Library.getInstance(activity);
		assertSame(library, Library.getInstance(activity));
		// A first start sees the feed's books as new: fox starts in the library, owl and empty in
		// the catalog, and getBookCount counts the catalog's two.
		assertTrue(library.hasNewBooks());
		assertEquals("fox/content.xml", urls(library.getLibrary()));
		assertFalse(library.isLibraryChanged());
		assertEquals("owl/content.xml empty/content.xml", urls(library.getCatalog()));
		assertEquals(2, library.getBookCount());
		assertTrue(library.getCatalog().get(0).isPortrait());
	}

	@Test
	public void addingAndRemovingBooksIsKeptInANewInstance() throws Exception {
		Library library = Library.getInstance(activity);
		library.addBookToLibary("owl/content.xml");
		library.removeBookFromLibrary("fox/content.xml");
		assertTrue(library.isLibraryChanged());
		assertTrue(library.isLibrary("owl/content.xml"));

		forgetLibrary();
		Library renewed = Library.getInstance(activity);
		// The new instance reloads the changed lists and finds no new books.
		assertFalse(renewed.hasNewBooks());
		assertEquals("owl/content.xml", urls(renewed.getLibrary()));
		assertEquals("fox/content.xml empty/content.xml", urls(renewed.getCatalog()));

		// an instance with no catalog books left is renewed
		renewed.addBookToLibary("fox/content.xml");
		renewed.addBookToLibary("empty/content.xml");
		// Both catalog books were moved to the library, so the count drops to 0.
		assertEquals(0, renewed.getBookCount());
		assertNotSame(renewed, Library.getInstance(activity));
	}

}
