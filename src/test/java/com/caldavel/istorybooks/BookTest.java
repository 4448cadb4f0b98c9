/*
 * Round-trips a Book through its pipe-separated string: title, content URL, cover URL, width,
 * height and two trailing flags for portrait and library. The "|portrait" suffix of the title is
 * kept as a flag and stripped from getTitle. A string with too few fields gives null rather than a
 * Book.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Test
	public void savedBookComesBackEqualAndPortraitTitleIsSplit() {
		Book book = new Book();
		book.setTitle("Tales|portrait");
		book.setContentUrl("books/tales/content.xml");
		book.setCoverImageUrl("books/tales/cover.png");
		book.setCoverImageWidth(120);
		book.setCoverImageHeight(160);
		book.setLibrary(true);

		String saved = Book.toString(book);
		assertEquals("Tales|books/tales/content.xml|books/tales/cover.png|120|160|true|true", saved);
		Book back = Book.fromString(saved);
		assertTrue(back.equals(book));
		assertTrue(back.isPortrait() && back.isLibrary());
		assertEquals("Tales", back.getTitle());

		assertNull(Book.fromString("Tales|books/tales/content.xml|120|160"));
	}

}
