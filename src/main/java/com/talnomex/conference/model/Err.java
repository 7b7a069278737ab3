package com.talnomex.conference.model;

/** The code of the error a server reply carries (JSonParser.isError). */
public class Err {

	private int code;

	public Err(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
