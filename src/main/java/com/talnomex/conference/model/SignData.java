package com.talnomex.conference.model;

/** What a sign-in gives: the user's id and the token sent with every later request. */
public class SignData {

	private int id;
	private String token;

	public SignData(int id, String token) {
		this.id = id;
		this.token = token;
	}

	public int getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
