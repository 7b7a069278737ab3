package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A page the event's data names for the menu: a content page of the event (PageFragment) or a
 * web link (WebPageFragment), with its name and address.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String url;

	public Page(int id, String name, String url) {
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
