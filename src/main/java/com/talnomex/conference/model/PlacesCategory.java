package com.talnomex.conference.model;

/** A category of places within a places group. */
public class PlacesCategory {

	private int id;
	private String name;

	public PlacesCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
