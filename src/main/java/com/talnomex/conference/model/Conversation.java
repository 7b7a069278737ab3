package com.talnomex.conference.model;

import java.util.Date;

/** A conversation of the user with another person: its last message and when it was sent. */
public class Conversation {

	private Person with;
	private String message;
	private Date when;

	public Conversation(Person with, String message, Date when) {
		this.with = with;
		this.message = message;
		this.when = when;
	}

	public Person getWith() {
		return with;
	}

	public String getMessage() {
		return message;
	}

	public Date getWhen() {
		return when;
	}
}
