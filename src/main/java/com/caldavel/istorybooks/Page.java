/*
 * Holds one page's fields as plain values filled through setters, each URL kept as given; only the
 * lyrics offset is converted, from text to int, on the way in.
 */
package com.caldavel.istorybooks;

/**
 * One page of a book as its content document lists it: the image, the text and the optional
 * audio, lyrics and karaoke files.
 */
public class Page {

	/**
	 * Read only by toString.
	 */
	private int number;
	private String imageUrl;
	private String text;
	private String audioUrl;
	private String lyricsUrl;
	private int lyricsOffset;
	private String karaokeUrl;

	public void setNumber(int number) {
		this.number = number;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getLyricsUrl() {
		return lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	/**
	 * Milliseconds added to each lyrics line's time.
	 */
	public int getLyricsOffset() {
		return lyricsOffset;
	}

	/**
	 * Takes the lyrics-offset attribute's text in milliseconds; a missing attribute means 0.
	 */
	public void setLyricsOffset(String lyricsOffset) {
		// Surrounding blanks are trimmed first, e.g. " 250 " gives 250; text that is not an
		// integer makes parseInt throw NumberFormatException, leaving the old value in place.
		this.lyricsOffset = lyricsOffset == null ? 0 : Integer
				.parseInt(lyricsOffset.trim());
	}

	public String getKaraokeUrl() {
		return karaokeUrl;
	}

	public void setKaraokeUrl(String karaokeUrl) {
		this.karaokeUrl = karaokeUrl;
	}

	public String toString() {
		return "Page(" + number + ", " + imageUrl + ")";
	}

}
