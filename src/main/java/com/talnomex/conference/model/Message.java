package com.talnomex.conference.model;

import java.util.Date;

/** A private message of a conversation; toMe when the other person wrote it. */
public class Message {

	private int id;
	private String message;
	private Date when;
	private boolean toMe;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public boolean isToMe() {
		return toMe;
	}

	public void setToMe(boolean toMe) {
		this.toMe = toMe;
	}
}
