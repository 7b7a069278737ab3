package com.talnomex.conference.model;

/** A forum topic: its author, age, replies and the number of people who posted in it. */
public class ForumTopic {

	private int id;
	private String title;
	private Person author;
	private long secondsAgo;
	private int replies;
	private int users;

	public ForumTopic(int id, String title, Person author, long secondsAgo, int replies, int users) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.secondsAgo = secondsAgo;
		this.replies = replies;
		this.users = users;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Person getAuthor() {
		return author;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}

	public int getReplies() {
		return replies;
	}

	public int getUsers() {
		return users;
	}
}
