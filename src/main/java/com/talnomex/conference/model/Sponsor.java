package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A sponsor, exhibitor or shop of the event, in a named group (groupName; groupParam is the
 * group's kind: 0 sponsors, 1 exhibitors, 3 the app's own sponsors). The sponsor lists also use
 * Sponsor rows as group headers (isCategory()). The logo is Customization.STATIC_SPONSOR + id + ...
 */
public class Sponsor {

	private int id;
	private String description = "";
	private String email = "";
	private String phone = "";
	private String url = "";
	private String groupName = "";
	private int groupParam;
	private int isMain;
	private int timestamp;
	private List<Person> peopleGroups = new ArrayList<Person>();
	private boolean category;

	public Sponsor() {
	}

	public Sponsor(int id, String description, String email, String phone, String url, String groupName,
			int groupParam, int isMain, int timestamp, List<Person> peopleGroups) {
		this.id = id;
		this.description = description;
		this.email = email;
		this.phone = phone;
		this.url = url;
		this.groupName = groupName;
		this.groupParam = groupParam;
		this.isMain = isMain;
		this.timestamp = timestamp;
		this.peopleGroups = peopleGroups;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getUrl() {
		return url;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupParam() {
		return groupParam;
	}

	public int getIsMain() {
		return isMain;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public List<Person> getPeopleGroups() {
		return peopleGroups;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}
}
