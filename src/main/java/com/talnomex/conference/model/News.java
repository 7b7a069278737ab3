package com.talnomex.conference.model;

/** A news entry of the event; it has a picture at imgUrl when timestamp > 0. */
public class News {

	private String content;
	private String date;
	private String imgUrl;
	private int timestamp;

	public News(String content, String date, String imgUrl, int timestamp) {
		this.content = content;
		this.date = date;
		this.imgUrl = imgUrl;
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
