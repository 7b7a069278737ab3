/*
 * Immutable deck record that JSonParser.getSlideDecks groups by session id; url arrives already
 * made absolute.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

/** A slide deck (a file) of a session. */
public class SlideDeck implements Serializable {

	/**
	 * Changing fields needs a new value for serialized copies.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String url;

	public SlideDeck(int id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
