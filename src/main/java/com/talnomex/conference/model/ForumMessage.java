/*
 * Holds one forum post, built empty and then filled through setters, with no constructor that
 * takes values. The post's age is kept in seconds.
 */
package com.talnomex.conference.model;

/** A post of a forum topic. */
public class ForumMessage {

	private int id;
	private String message;
	private long secondsAgo;
	private Person author;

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

	public long getSecondsAgo() {
		return secondsAgo;
	}

	/**
	 * Takes an int and widens it to the long field.
	 */
	public void setSecondsAgo(int secondsAgo) {
		this.secondsAgo = secondsAgo;
	}

	public Person getAuthor() {
		return author;
	}

	public void setAuthor(Person author) {
		this.author = author;
	}
}
