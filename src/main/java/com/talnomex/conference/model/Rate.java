package com.talnomex.conference.model;

/** The user's rating of a session (a panel) in the feedback; the id is the session's id. */
public class Rate {

	private int id;
	private int rate;

	public Rate(int id, int rate) {
		this.id = id;
		this.rate = rate;
	}

	public int getId() {
		return id;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
}
