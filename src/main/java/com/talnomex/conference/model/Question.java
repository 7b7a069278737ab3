package com.talnomex.conference.model;

/** An audience question of a session, with its votes and whether I voted it up (myVote 1). */
public class Question {

	private int id;
	private String message;
	private int votes;
	private int myVote;
	private long secondsago;
	private Person person;

	public Question(int id, String message, int votes, int myVote, long secondsago, Person person) {
		this.id = id;
		this.message = message;
		this.votes = votes;
		this.myVote = myVote;
		this.secondsago = secondsago;
		this.person = person;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public int getVotes() {
		return votes;
	}

	public int getMyVote() {
		return myVote;
	}

	public long getSecondsago() {
		return secondsago;
	}

	public Person getPerson() {
		return person;
	}
}
