package com.talnomex.conference.model;

/** The error a server reply carries: its code and message (see JSonParser). */
public class ConnectionError {

	private int code;
	private String message;

	public ConnectionError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
