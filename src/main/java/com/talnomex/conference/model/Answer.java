package com.talnomex.conference.model;

/** One choice of a survey question. */
public class Answer {

	private int id;
	private String text;

	public Answer(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
