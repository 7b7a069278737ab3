package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A session of the schedule. categoryId is its colour category (the agenda it belongs to),
 * speakersIds the people (App.getPersonMap()) on its panel, questions the number of audience
 * questions, inFeedback whether it takes questions and ratings. The lists also use Session rows
 * as section headers (isCategory(), the header text in title).
 */
public class Session {

	private int id;
	private String title = "";
	private String subtitle = "";
	private String address = "";
	private String info = "";
	private String www = "";
	private int categoryId = -1;
	private Date startDate;
	private Date endDate;
	private List<Integer> speakersIds = new ArrayList<Integer>();
	private int questions;
	private boolean favourite;
	private boolean inFeedback;
	private boolean category;

	public Session() {
	}

	public Session(int id, String title, String subtitle, String address, String info, String www, int categoryId,
			Date startDate, Date endDate, List<Integer> speakersIds, int questions, boolean favourite,
			boolean inFeedback) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.address = address;
		this.info = info;
		this.www = www;
		this.categoryId = categoryId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.speakersIds = speakersIds;
		this.questions = questions;
		this.favourite = favourite;
		this.inFeedback = inFeedback;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getAddress() {
		return address;
	}

	public String getInfo() {
		return info;
	}

	public String getWww() {
		return www;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public List<Integer> getSpeakersIds() {
		return speakersIds;
	}

	public int getQuestions() {
		return questions;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public boolean isInFeedback() {
		return inFeedback;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}
}
