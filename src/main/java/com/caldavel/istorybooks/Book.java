/*
 * Book holds one book entry: its title, content and cover URLs, cover size, and portrait and
 * library flags. toString(Book) and fromString turn it into and back from one pipe-delimited line.
 * setTitle turns a "|portrait" suffix into the portrait flag. equals and update work on the same
 * fields, leaving out library; update also leaves contentUrl alone.
 */
package com.caldavel.istorybooks;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Book {

	private static final String TAG = "Book";
	/**
	 * Seven fields in toString(Book) order. Text fields must be non-empty and free of '|', and
	 * sizes are digits only. find() also accepts extra text around a match.
	 */
	private static final Pattern STR_PATTERN = Pattern.compile("([^\\|]+)\\|([^\\|]+)\\|([^\\|]+)\\|([\\d]+)\\|([\\d]+)\\|(true|false)\\|(true|false)");

	private String coverImageUrl;
	private int coverImageWidth;
	private int coverImageHeight;
	private String title;
	private boolean portrait;
	private String contentUrl;
	private boolean library;

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public void setCoverImageUrl(String imageUrl) {
		this.coverImageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// For "Moon|portrait" the title becomes "Moon" and portrait is set true. A title without
		// the suffix never resets portrait to false.
		if (title != null && title.contains("|portrait")) {
			setPortrait(true);
			this.title = title.split("\\|")[0];
		} else {
			this.title = title;
		}
	}

	public boolean isPortrait() {
		return portrait;
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String toString() {
		return "Book(" + getContentUrl() + ", library:" + library + ")";
	}

	public int getCoverImageWidth() {
		return coverImageWidth;
	}

	public void setCoverImageWidth(int coverImageWidth) {
		this.coverImageWidth = coverImageWidth;
	}

	public int getCoverImageHeight() {
		return coverImageHeight;
	}

	public void setCoverImageHeight(int coverImageHeight) {
		this.coverImageHeight = coverImageHeight;
	}

	public boolean isLibrary() {
		return library;
	}

	public void setLibrary(boolean library) {
		this.library = library;
	}

	/**
	 * This overloads equals rather than overriding it, and ignores library. A null field on either
	 * side, or a null book, ends in the caught exception and gives false.
	 */
	public boolean equals(Book book) {
		boolean rval = false;

		try {
			if (contentUrl.equals(book.contentUrl)) {
				if (title.equals(book.title)) {
					if (coverImageUrl.equals(book.coverImageUrl)) {
						if (coverImageWidth == book.coverImageWidth) {
							if (coverImageHeight == book.coverImageHeight) {
								if (portrait == book.portrait) {
									rval = true;
								}
							}
						}
					}
				}
			}
		} catch (NullPointerException e) {
			rval = false;
		}

		return rval;
	}

	public void update(Book book) {
		this.title = book.title;
		this.coverImageUrl = book.coverImageUrl;
		this.coverImageWidth = book.coverImageWidth;
		this.coverImageHeight = book.coverImageHeight;
		this.portrait = book.portrait;
	}

	/**
	 * Null text fields are written as "null". Empty text fields or ones holding '|' cannot be
	 * parsed back by fromString.
	 */
	public static String toString(Book book) {
		StringBuffer buf = new StringBuffer();
		buf.append(book.title);
		buf.append("|");
		buf.append(book.contentUrl);
		buf.append("|");
		buf.append(book.coverImageUrl);
		buf.append("|");
		buf.append(book.coverImageWidth);
		buf.append("|");
		buf.append(book.coverImageHeight);
		buf.append("|");
		buf.append(book.portrait);
		buf.append("|");
		buf.append(book.library);
		return buf.toString();
	}

	/**
	 * Returns null when nothing matches. "Moon|c.xml|c.png|120|90|false|true" gives width 120,
	 * height 90 and library true. A digit run too large for int makes parseInt throw.
	 */
	public static Book fromString(String str) {
		Log.i(TAG, "fromString[" + str + "]");

		Book rval = null;

		Matcher matcher = STR_PATTERN.matcher(str);

		if (!matcher.find()) {
			Log.e(TAG, "Couldn't parse to Book [" + str + "]");
		} else {
			rval = new Book();
			rval.setTitle(matcher.group(1));
			rval.setContentUrl(matcher.group(2));
			rval.setCoverImageUrl(matcher.group(3));
			rval.setCoverImageWidth(Integer.parseInt(matcher.group(4)));
			rval.setCoverImageHeight(Integer.parseInt(matcher.group(5)));
			rval.setPortrait(Boolean.parseBoolean(matcher.group(6)));
			rval.setLibrary(Boolean.parseBoolean(matcher.group(7)));
		}

		return rval;
	}

}
