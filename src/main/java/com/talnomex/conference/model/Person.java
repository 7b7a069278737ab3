/*
 * Holds one person's fields; the full constructor sets the profile data, and setters add age, tags
 * and the two visibility flags. The second constructor makes a list header row, which keeps its
 * text in firstName and leaves the other text fields empty.
 */
package com.talnomex.conference.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A person of the event: an attendee (type 0), a speaker or a featured speaker. The lists also
 * use Person rows as section headers (isCategory(), the header text in firstName).
 */
public class Person implements Serializable {

	/**
	 * Fixes the serialized form's version, so that Person objects can be serialized.
	 */
	private static final long serialVersionUID = 1L;

	public static final int PersonTypeSpeaker = 1;
	public static final int PersonTypeSpeakerFeatured = 2;

	private int id;
	/**
	 * The text fields start as "", so a header row returns "" rather than null from getLastName
	 * and the other getters. The full constructor replaces them with whatever it is given.
	 */
	private String firstName = "";
	private String lastName = "";
	private String company = "";
	private String position = "";
	private String desc = "";
	/**
	 * PersonTypeSpeaker (1) and PersonTypeSpeakerFeatured (2) mark speakers;
	 * PersonFactory.getSpeakers selects people by these values.
	 */
	private int type;
	private String email = "";
	private String phone = "";
	private int imageTimestamp;
	private int age;
	/**
	 * Starts as an empty list, so getTags is non-null until setTags is given null.
	 */
	private List<String> tags = new ArrayList<String>();
	private boolean emailPublic;
	private boolean privateMsgPublic;
	/**
	 * Only the header-row constructor sets this flag; the full constructor leaves it false.
	 */
	private boolean category;

	public Person(int id, String firstName, String lastName, String company, String position, String desc,
			int type, String email, String phone, int imageTimestamp) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.position = position;
		this.desc = desc;
		this.type = type;
		this.email = email;
		this.phone = phone;
		this.imageTimestamp = imageTimestamp;
	}

	/** A section header row. */
	public Person(int id, String name, int type, boolean category) {
		this.id = id;
		this.firstName = name;
		this.type = type;
		this.category = category;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

	public String getDesc() {
		return desc;
	}

	public int getType() {
		return type;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public boolean isEmailPublic() {
		return emailPublic;
	}

	public void setEmailPublic(boolean emailPublic) {
		this.emailPublic = emailPublic;
	}

	public boolean isPrivateMsgPublic() {
		return privateMsgPublic;
	}

	public void setPrivateMsgPublic(boolean privateMsgPublic) {
		this.privateMsgPublic = privateMsgPublic;
	}

	public boolean isCategory() {
		return category;
	}
}
