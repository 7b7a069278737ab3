/*
 * Holds one contact person's fields, all set once by the constructor and read through getters.
 * With no setters, a Contact does not change after it is built.
 */
package com.talnomex.conference.model;

/** A contact person of the event; the photo is Customization.STATIC_CONTACT + id + ... */
public class Contact {

	private int id;
	private String name;
	private String description;
	private String email;
	private String phone;
	/**
	 * Kept as given; this class does not read it.
	 */
	private int timestamp;

	public Contact(int id, String name, String description, String email, String phone, int timestamp) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.email = email;
		this.phone = phone;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
