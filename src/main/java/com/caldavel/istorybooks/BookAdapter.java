package com.caldavel.istorybooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookAdapter extends BaseWorkerAdapter {

	private static final String TAG = "BookAdapter";

	/**
	 * One week in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in int arithmetic.
	 */
	public static long REFRESH_MILLIS = 7 * 24 * 60 * 60 * 1000;

	private String contentUrl;

	private boolean library = false;
	private boolean portrait = false;
	private List<Page> pages = new ArrayList<Page>();

	/**
	 * Constructor for the BookAdapter class. The library value indicates
	 * whether the content is cached as a library or not.
	 * 
	 * @param ctx
	 *            The context for use.
	 * @param contentUrl
	 *            The URL of the book's content document.
	 * @param library
	 *            true if the content belongs to the library, false if it
	 *            belongs to the catalog.
	 * @param portrait
	 *            true if pages after the first are shown in portrait layout.
	 */
	public BookAdapter(Context ctx, String contentUrl, boolean library,
			boolean portrait) {
		super(ctx, ctx.getString(R.string.bookLoadingMessage));

		this.contentUrl = contentUrl;
		this.library = library;
		this.portrait = portrait;

		// Must run after contentUrl and library are assigned, because init reads them.
		init();
	}

	/**
	 * Initialize the pages that should belong to this Adapter. This is a
	 * separate method because the entire object needs to be initialized before
	 * the parser callback can be called, from within itself.
	 */
	private void init() {
		// Fetch the content document (cached) and parse its pages, including
		// the text that goes with each page image.
		try {
			// Library and catalog content are cached under separate keys. On failure, the adapter
			// keeps whatever pages were parsed before the error, possibly none.
			Xml.parse(
					getCache().get(contentUrl, library ? "library" : "catalog",
							REFRESH_MILLIS), Xml.Encoding.UTF_8, new XMLHandler());
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO INIT", e);
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Pages sharing an image URL get the same id.
		return pages.get(position).getImageUrl().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Page p = pages.get(position);

		// The first page always uses the plain full-screen image, even in portrait books.
		if (portrait && position != 0) {
			try {
				ViewGroup v = (ViewGroup) LayoutInflater.from(getContext())
						.inflate(R.layout.book_portrait_item, parent, false);

				Rect r = new Rect();
				v.getWindowVisibleDisplayFrame(r);

				for (int i = 0; i < v.getChildCount(); i++) {
					if (v.getChildAt(i) instanceof ImageView) {
						ImageView img = (ImageView) v.getChildAt(i);
						Bitmap b = BitmapFactory.decodeFile(getCache()
								.getFile(p.getImageUrl()).getAbsolutePath());

						// Scales the width so the image fills the visible height at its own aspect
						// ratio. For example, an 800x600 bitmap in a 480 px tall frame is
						// 800*480/600 = 640 wide. A null bitmap throws here and falls through to
						// the plain view.
						img.setLayoutParams(new LinearLayout.LayoutParams(b
								.getWidth()
								* r.height() / b.getHeight(), r.height()));

						img.setImageBitmap(b);
					} else if (v.getChildAt(i) instanceof TextView) {
						TextView tv = (TextView) v.getChildAt(i);
						tv.setText(p.getText());
						tv.setVisibility(View.VISIBLE);
					}
				}

				return v;
			} catch (Exception e) {
				Log.e(TAG, "FAILED TO CREATE PAGE VIEW", e);
			}
		}

		// Regular page, or the portrait view could not be created.

		ImageView img = new ImageView(getContext());

		Rect r = new Rect();
		img.getWindowVisibleDisplayFrame(r);

		img.setLayoutParams(new Gallery.LayoutParams(r.width(), r.height()));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setBackgroundResource(R.color.pageBorderColor);

		try {
			Bitmap b = BitmapFactory.decodeFile(getCache()
					.getFile(p.getImageUrl()).getAbsolutePath());

			img.setImageBitmap(b);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create Bitmap.", e);
		}

		return img;
	}

	public class XMLHandler extends DefaultHandler {

		private int number = 0;
		private Page page = null;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if ("a".equals(localName)) {
				page = new Page();
				// Pages are numbered from 1 in the document order of <a> elements.
				page.setNumber(++number);
				page.setImageUrl(attributes.getValue("href"));

				page.setText(attributes.getValue("title"));

				try {
					page.setAudioUrl(attributes.getValue("audio-file"));
					page.setLyricsUrl(attributes.getValue("lyrics-file"));
					page.setLyricsOffset(attributes.getValue("lyrics-offset"));
					page.setKaraokeUrl(attributes.getValue("karaoke-file"));
				} catch (Exception e) {
					Log.e(TAG, "Failed to set alt attributes", e);
				}
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if ("a".equals(localName) && page != null) {
				Log.i(TAG, "adding to list: " + page);
				Log.i(TAG, page + " text: " + page.getText());
				Log.i(TAG, page + " audio: " + page.getAudioUrl());

				pages.add(page);

				// Queues the page's files with the base adapter. Attributes missing from the
				// element come through as null.
				addUrl(page.getImageUrl());
				addUrl(page.getAudioUrl());
				addUrl(page.getLyricsUrl());
				addUrl(page.getKaraokeUrl());

				// Cleared so a closing <a> without a matching opening one adds nothing.
				page = null;
			}

			super.endElement(uri, localName, qName);
		}
	}

}
