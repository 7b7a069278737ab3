/*
 * Immutable feed entry that JSonParser.getRSSNews builds from each "items" element, with the link
 * already made absolute by url().
 */
package com.talnomex.conference.model;

/** An item of the news feed. */
public class RSSItem {

	private String title;
	private String text;
	private String link;
	/**
	 * Left as the server's text, unlike Session's Date fields.
	 */
	private String date;

	public RSSItem(String title, String text, String link, String date) {
		this.title = title;
		this.text = text;
		this.link = link;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getLink() {
		return link;
	}

	public String getDate() {
		return date;
	}
}
